package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the agenda of a company's shift and adjustment requests, paired with the company. Nothing
 * is built until users, jobs, requests, pay rules and adjustments have each arrived.
 */
public class ShiftRequestLiveData extends LiveData<Pair<ArrayList<AgendaItem>, Company>>
{
	private JobLiveData userLiveData;
	private Observer<Company> accountObserver;
	private boolean sourcesDropped;
	private Company account;
	private AppDatabase database;
	private Context context;
	private boolean usersLoaded, shiftsLoaded, employeesLoaded, typesLoaded, adjustmentsLoaded;
	private LiveData<List<User>> usersSource;
	private Observer<List<User>> usersObserver;
	private ArrayList<User> users;
	private LiveData<List<Job>> employeesSource;
	private Observer<List<Job>> employeesObserver;
	private ArrayList<Job> employees;
	private LiveData<List<ShiftRequest>> shiftsSource;
	private Observer<List<ShiftRequest>> shiftsObserver;
	private ArrayList<ShiftRequest> shifts;
	private LiveData<List<Expense>> adjustmentsSource;
	private Observer<List<Expense>> adjustmentsObserver;
	private ArrayList<Expense> adjustments;
	private LiveData<List<PayRule>> typesSource;
	private Observer<List<PayRule>> typesObserver;
	private HashMap<Long, PayRule> types;

	/**
	 * Construct our dependencies and observe the selected company,
	 * reloading the request sources whenever it changes.
	 */
	public ShiftRequestLiveData(Context context)
	{
		usersLoaded = shiftsLoaded = employeesLoaded = adjustmentsLoaded = typesLoaded = false;
		account = null;
		this.context = context;
		database = AppDatabase.getInstance(context);
		users = new ArrayList<>();
		employees = new ArrayList<>();
		shifts = new ArrayList<>();
		adjustments = new ArrayList<>();
		types = new HashMap<>();
		userLiveData = new JobLiveData(context);
		accountObserver = value ->
		{
			// A new company detaches the old sources before observing the new ones.
			account = value;
			usersLoaded = shiftsLoaded = employeesLoaded = adjustmentsLoaded = typesLoaded = false;
			removeObservers();
			observeSources();
		};
		userLiveData.observeForever(accountObserver);
	}

	/*
	 * Helper method for converting the model's type
	 * value into a presentable string
	 */
	private String statusText(ShiftRequest.RequestType type)
	{
		// -1 never reaches getString: unlisted types return "" first.
		int res = -1;
		switch (type)
		{
			case REQUEST_EDIT_SHIFT:
				res = R.string.shift_waiting_status;
				break;
			case CONFIRM_EDIT_SHIFT:
				res = R.string.shift_confirm_status;
				break;
			case REJECT_EDIT_SHIFT:
				res = R.string.shift_denied_status;
				break;
			case REQUEST_DELETE_SHIFT:
				res = R.string.shift_waiting_status;
				break;
			case REJECT_DELETE_SHIFT:
				res = R.string.shift_denied_status;
				break;
			case CONFIRM_DELETE_SHIFT:
				res = R.string.shift_confirm_status;
				break;
			default:
				return "";
		}

		return context.getString(res);
	}

	/**
	 * Helper method for loading a specific list of tracks requested from the database.
	 * The attached observer removes itself once the list loads.
	 */
	private void loadTracksAsync(List<Long> ids, boolean isOriginal, ValueCallback<List<Shift>> cb)
	{
		LiveData<List<Shift>> source =
			EntityQueries.loadTracksByIds(database, false, ids, isOriginal);
		source.observeForever(new Observer<List<Shift>>()
		{
			@Override
			public void onChanged(List<Shift> value)
			{
				cb.onValue(value);
				source.removeObserver(this);
			}
		});
	}

	/**
	 * Helper method to find the shifts referenced by the shift requests
	 * that are missing locally, and to request those.
	 */
	private void requestOldTracks()
	{
		if(account == null || context == null) return;
		final Company requestAccount = account;

		List<Long> editIDs = new ArrayList<>();
		List<Long> deleteIDs = new ArrayList<>();
		// Each map value is (shift id, requesting user id, flag). The flag is true only for
		// entries in deleteObservers, whose lookup passes editing = true.
		HashMap<Long, Triple<Long, Integer, Boolean>> editObservers = new HashMap<>();
		HashMap<Long, Triple<Long, Integer, Boolean>> deleteObservers = new HashMap<>();
		for(ShiftRequest request : shifts)
		{
			// Edit stages - we always need the edited shift,
			// plus the old shift when there is one.
			ShiftRequest.RequestType type = request.getType();
			if(type == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT ||
				type == ShiftRequest.RequestType.CONFIRM_EDIT_SHIFT ||
				type == ShiftRequest.RequestType.REJECT_EDIT_SHIFT)
			{
				long id = request.getEditShift();
				editIDs.add(id);
				editObservers.put(id, new Triple<>(id, (int)request.getUserId(), false));

				// An old shift id above 0 also needs fetching. isOriginal decides which lookup it
				// joins.
				if(request.getOldShift() > 0)
				{
					id = request.getOldShift();
					boolean isOriginal = request.isOriginal();

					if(isOriginal)
					{
						deleteIDs.add(id);
						deleteObservers.put(id, new Triple<>(id, (int)request.getUserId(), true));
					}
					else
					{
						editIDs.add(id);
						editObservers.put(id, new Triple<>(id, (int)request.getUserId(), false));
					}
				}
			}
			else if(request.isDeleteRequest())
			{
				boolean isOriginal = request.isOriginal();
				// For a delete, an original request refers to the old shift; otherwise it refers
				// to the edited one.
				long id = isOriginal ? request.getOldShift() : request.getEditShift();
				if(isOriginal)
				{
					deleteIDs.add(id);
					deleteObservers.put(id, new Triple<>(id, (int)request.getUserId(), true));
				}
				else
				{
					editIDs.add(id);
					editObservers.put(id, new Triple<>(id, (int)request.getUserId(), false));
				}
			}
		}

		// Find which of the referenced shifts are missing locally
		// and request those.
		loadTracksAsync(deleteIDs, true, values ->
		{
			// Shifts found locally drop out. Only the map of those still missing is sent, and it
			// holds one entry per id even if the list repeats one. The two lookups send separate
			// intents.
			for(Shift shift : values)
			{
				// Boxing to Long makes remove match the Long keys and elements by value, not as an
				// index.
				deleteIDs.remove(Long.valueOf(shift.getId()));
				deleteObservers.remove(Long.valueOf(shift.getId()));
			}

			// Everything is present locally, so nothing is broadcast.
			if(deleteObservers.size() == 0)
				return;

			Intent intent = new Intent("simple_time.action.request_old_tracks");
			Bundle args = new Bundle();
			args.putString("jobID", Stamp.serialize(requestAccount.toRef()));
			args.putString("timezone", requestAccount.getTimeZone());
			intent.putExtra("args", args);
			intent.putExtra("map", deleteObservers);
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		});
		loadTracksAsync(editIDs, false, values ->
		{
			for(Shift shift : values)
			{
				editIDs.remove(Long.valueOf(shift.getId()));
				editObservers.remove(Long.valueOf(shift.getId()));
			}

			if(editObservers.size() == 0)
				return;

			Intent intent = new Intent("simple_time.action.request_old_tracks");
			Bundle args = new Bundle();
			args.putString("jobID", Stamp.serialize(requestAccount.toRef()));
			args.putString("timezone", requestAccount.getTimeZone());
			intent.putExtra("args", args);
			intent.putExtra("map", editObservers);
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		});
	}

	/**
	 * Helper method to build the agenda items of the shift and adjustment requests,
	 * with the pending ones first and the rest after them, each group sorted
	 * and reversed.
	 */
	private Pair<ArrayList<AgendaItem>, Company> buildRequests()
	{
		// Users are joined to jobs by user id. Jobs with no loaded user are skipped, and any
		// request whose user has no relation is skipped below.
		HashMap<Integer, Pair<User, Job>> userRelations = new HashMap<>();
		HashMap<Integer, User> oldUsers = new HashMap<>();
		for(User oldUser : users)
			oldUsers.put(oldUser.getId(), oldUser);
		for(Job oldEmployee : employees)
		{
			User user = oldUsers.get(oldEmployee.getUserId());
			if(user == null)
				continue;

			userRelations.put(oldEmployee.getUserId(), new Pair<>(user, oldEmployee));
		}

		ArrayList<AgendaItem> pending = new ArrayList<>();
		ArrayList<AgendaItem> notPending = new ArrayList<>();
		for(ShiftRequest shift : shifts)
		{
			ShiftRequest.RequestType type = shift.getType();
			Pair<User, Job> relation = userRelations.get((int)shift.getUserId());
			if(relation == null) continue;
			// An old shift above 0 gives the edit title and otherwise the add title; a delete
			// request overrides both.
			int desc =
				shift.getOldShift() > 0 ? R.string.edit_shift_request_title :
					R.string.add_new_shift_request_title;
			if(shift.isDeleteRequest()) desc = R.string.delete_shift_request_title;
			AgendaItem item =
				new AgendaItem(AgendaItem.Kind.SHIFT, shift.getTime(), shift, relation.first,
					relation.second,
					context.getString(desc), statusText(type));

			// Only the REQUEST_ stages count as pending; confirmed and rejected ones go after.
			if(type == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT ||
				type == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT)
			{
				pending.add(item);
			}
			else
			{
				notPending.add(item);
			}
		}

		for(Expense expense : adjustments)
		{
			Pair<User, Job> relation = userRelations.get((int)expense.getUserId());
			if(relation == null) continue;

			// Build the title of the purpose of adjustment/bonus
			PayRule type = types.get(expense.getTypeId());
			// Adjustments whose pay rule is not loaded are left out. setTitle changes the loaded
			// Expense object itself.
			if(type == null) continue;
			expense.setTitle(type.getName());

			// Build the title for what the user did about this expense
			int desc;
			// The delete title needs both flags, so a deletion that is no longer pending shows the
			// add title.
			if(expense.isPending() && expense.isPendingDeletion())
				desc = R.string.delete_adjustment_request_title;
			else
				desc = R.string.add_new_adjustment_request_title;
			String formatTitle = String.format(context.getString(desc), expense.getTitle());

			// Build the spec of the result of the request
			String status;
			// Approved takes precedence over pending.
			if(expense.isApproved())
				status = context.getString(R.string.shift_confirm_status);
			else if(expense.isPending())
				status = context.getString(R.string.shift_waiting_status);
			else
				status = context.getString(R.string.shift_denied_status);

			AgendaItem item =
				new AgendaItem(AgendaItem.Kind.ADJUSTMENT, expense.getCreated(), expense,
					relation.first, relation.second,
					formatTitle, status);
			if(expense.isPending())
				pending.add(item);
			else
				notPending.add(item);
		}
		// Sorting then reversing puts each group in the reverse of AgendaItem's natural order.
		Collections.sort(pending);
		Collections.reverse(pending);

		Collections.sort(notPending);
		Collections.reverse(notPending);

		// The rest follow after the pending ones
		pending.addAll(notPending);
		// AppCache gets the merged list, pending items first.
		AppCache.getInstance().setPersons(pending);
		return new Pair<>(pending, account);
	}

	/**
	 * Helper method for subscribing to the company's users, jobs,
	 * shift requests, pay rules and adjustments.
	 */
	private void observeSources()
	{
		if(account == null)
		{
			onActive();
			return;
		}

		// Observe the users and employees of the company
		usersSource = EntityQueries.observeUsers(database, account.toRef());
		usersObserver = values ->
		{
			usersLoaded = true;
			users.clear();
			users.addAll(values);
			onActive();
		};
		usersSource.observeForever(usersObserver);

		// Jobs are queried by the company ref id narrowed to int.
		employeesSource = EntityQueries.observeJobsByType(database, (int)account.toRef().getId());
		employeesObserver = values ->
		{
			employeesLoaded = true;
			employees.clear();
			employees.addAll(values);
			onActive();
		};
		employeesSource.observeForever(employeesObserver);

		// Now we fetch all the shift requests of the company
		shiftsSource = EntityQueries.observePayrolls(database, account.toRef());
		shiftsObserver = values ->
		{
			shiftsLoaded = true;
			shifts.clear();
			shifts.addAll(values);

			// Every delivery of requests reruns the lookup, so a sync may be requested again until
			// the shifts exist locally.
			requestOldTracks();
			onActive();
		};
		shiftsSource.observeForever(shiftsObserver);

		// Track types are for adjustment activities
		typesSource = EntityQueries.loadPayRules(database, account.toRef());
		typesObserver = values ->
		{
			types.clear();
			for(PayRule type : values)
				types.put(type.getId(), type);
			typesLoaded = true;
			onActive();
		};
		typesSource.observeForever(typesObserver);

		// Adjustment requests of the company
		adjustmentsSource = EntityQueries.observeExpenses(database, account.toRef());
		adjustmentsObserver = values ->
		{
			adjustmentsLoaded = true;
			adjustments.clear();
			adjustments.addAll(values);
			onActive();
		};
		adjustmentsSource.observeForever(adjustmentsObserver);
	}

	/**
	 * Helper method for removing the observers that may be attached even
	 * after the activity/fragment of this task is gone.
	 */
	private void removeObservers()
	{
		if(usersSource != null && usersObserver != null)
			usersSource.removeObserver(usersObserver);
		if(shiftsSource != null && shiftsObserver != null)
			shiftsSource.removeObserver(shiftsObserver);
		if(typesSource != null && typesObserver != null)
			typesSource.removeObserver(typesObserver);
		if(adjustmentsSource != null && adjustmentsObserver != null)
			adjustmentsSource.removeObserver(adjustmentsObserver);
		if(employeesSource != null && employeesObserver != null)
			employeesSource.removeObserver(employeesObserver);
	}

	@Override
	protected void onActive()
	{
		super.onActive();
		// The company observer dropped by onInactive is attached again; it observes the sources.
		if(sourcesDropped)
		{
			sourcesDropped = false;
			userLiveData.observeForever(accountObserver);
		}
		boolean isFullyLoaded =
			usersLoaded && shiftsLoaded && employeesLoaded && adjustmentsLoaded && typesLoaded;
		// The loaded flags are set false whenever the company is delivered, so a rebuild waits
		// until all five sources of the current company have arrived.
		if(isFullyLoaded)
			setValue(buildRequests());
	}

	@Override
	protected void onInactive()
	{
		super.onInactive();
		removeObservers();
		// The company callback is cleared too, not only the source callbacks.
		if(userLiveData != null)
			userLiveData.clearObservers();
		sourcesDropped = true;
	}
}
