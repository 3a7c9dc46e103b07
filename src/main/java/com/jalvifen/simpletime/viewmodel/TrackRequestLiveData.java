/*
 * Collects the shifts, day entries and expenses of the selected company's members, over either one
 * month or a date range, and emits them as a triple of flat lists. A member observer on
 * TimesheetLiveData2 drives everything: each delivery resets the maps and flags, detaches the old
 * queries and calls loadSources. loadSources broadcasts a sync request for uncached members, then
 * attaches company-wide shift and expense queries plus one day-entry query per selected member.
 * Each query callback files its rows by user id and calls onActive, which builds the result once
 * shifts and expenses have both arrived.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackRequestLiveData extends LiveData<Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>>>
{
	// Dependencies
	private Context context;
	private AppDatabase database;
	private SharedPreferences prefs;

	// Properties
	private TimesheetLiveData2 userLiveData;
	/**
	 * Set by onInactive and cleared by onActive, which reattaches the member observer only while
	 * this flag is set.
	 */
	private boolean sourcesDropped;
	private Company user;
	private Observer<Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType>> userObserver;
	private ArrayList<Pair2<User, Job>> userPairs;
	private DateValue startDate, endDate;
	/**
	 * Each query is kept with its own observer so that removeSources can detach exactly what
	 * loadSources attached.
	 */
	private ArrayList<Pair2<LiveData<List<Shift>>, Observer<List<Shift>>>> shiftSources;
	private ArrayList<Pair2<LiveData<List<ShiftEntry>>, Observer<List<ShiftEntry>>>> trackSources;
	private ArrayList<Pair2<LiveData<List<Expense>>, Observer<List<Expense>>>> adjustmentSources;
	/**
	 * Each map is keyed by user id and refilled on each delivery of its query.
	 */
	private HashMap<Integer, ArrayList<Shift>> shiftsByUser;
	private HashMap<Integer, List<ShiftEntry>> tracksByUser;
	private HashMap<Integer, ArrayList<Expense>> adjustmentsByUser;
	/**
	 * Both must be true before a result is emitted, and both are reset on every member delivery.
	 */
	private boolean hasShifts = false;
	private boolean hasAdjustments = false;

	/**
	 * Construct the task and observe the selected company's members, loading their
	 * shifts, tracks and adjustments into maps keyed by user id.
	 */
	public TrackRequestLiveData(Context context, DateValue startDate, DateValue endDate)
	{
		this.context = context;
		database = AppDatabase.getInstance(context);
		prefs = ScheduleHelper.getPreferences(context);
		this.startDate = startDate;
		this.endDate = endDate;
		shiftSources = new ArrayList<>();
		trackSources = new ArrayList<>();
		adjustmentSources = new ArrayList<>();
		shiftsByUser = new HashMap<>();
		tracksByUser = new HashMap<>();
		adjustmentsByUser = new HashMap<>();
		userPairs = new ArrayList<>();

		userLiveData = new TimesheetLiveData2(context);
		// Old queries are detached before the maps are cleared and new ones attached, so results
		// for the previous company or member list stop arriving.
		userObserver = values ->
		{
			user = values.first;
			userPairs = values.second;
			removeSources();
			hasShifts = false;
			hasAdjustments = false;
			shiftsByUser.clear();
			tracksByUser.clear();
			adjustmentsByUser.clear();
			loadSources();
		};
		userLiveData.observeForever(userObserver);
	}

	/**
	 * Flattens day entries in userPairs order; members with a missing or empty list add nothing,
	 * and entries filed under ids outside userPairs are dropped.
	 */
	private ArrayList<ShiftEntry> gatherTracks()
	{
		ArrayList<ShiftEntry> all = new ArrayList<>();
		for(Pair2<User, Job> pair : userPairs)
		{
			List<ShiftEntry> userShifts = tracksByUser.get(pair.first.getId());
			if(userShifts == null || userShifts.isEmpty())
				continue;
			else
				all.addAll(userShifts);
		}

		return all;
	}

	private void requestMissingTracks()
	{
		if(context == null || user == null || user.isArchived()) return;
		if(userPairs == null || userPairs.isEmpty()) return;

		long userId = prefs.getLong("userID", -1);
		boolean hasWritePermissions =
			user.getOwnerId() == userId || user.getPermission() == Job.Permission.FULL_CONTROL;

		// If company owner/manager is actually referencing a specific employee,
		// don't request tracks for *all* employees.
		int processor;
		// Example: a manager viewing one member checks only that member's id, while viewing three
		// members gives -1 and checks each one. A user without write permission checks only their
		// own stored id.
		if(hasWritePermissions)
			processor = userPairs.size() == 1 ? userPairs.get(0).first.getId() : -1;
		else
			processor = (int)userId;

		ArrayList<Long> missingUsers = new ArrayList<>();
		if(hasWritePermissions && processor == -1)
		{
			// Write permission holder processing all users
			for(Pair2<User, Job> pair : userPairs)
			{
				CompositeId key = new CompositeId(pair.first.getId(), user.toRef());
				AppCache.CheckResult result = AppCache.getInstance().getResult(key, startDate);
				// Only an explicit NO adds the member; any other cache result counts as covered
				// and skips the sync.
				if(result == AppCache.CheckResult.NO)
					missingUsers.add((long)pair.first.getId());
			}
		}
		else
		{
			// Possibly a single user processing their own
			CompositeId key = new CompositeId(processor, user.toRef());
			AppCache.CheckResult result = AppCache.getInstance().getResult(key, startDate);
			if(result == AppCache.CheckResult.NO)
				missingUsers.add((long)processor);
		}

		if(missingUsers.isEmpty()) return; // Everything is cached, so no need to continue.

		// Some time entries for this period are missing, so request their sync.
		Intent intent = new Intent("simple_time.action.request_tracks");
		Bundle args = new Bundle();
		args.putString("jobID", Stamp.serialize(user.toRef()));
		args.putString("timezone", user.getTimeZone());
		args.putInt("year", startDate.getYear());
		args.putInt("month", startDate.getMonth());
		args.putSerializable("ids", missingUsers);
		intent.putExtra("args", args);
		// The receiver gets the company reference, timezone, startDate's year and month and the
		// missing ids; sendBroadcastSync runs the registered receivers before returning.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}

	/**
	 * Shifts and expenses are concatenated in userPairs order, leaving out rows of users not in
	 * userPairs. An empty member list yields three empty lists.
	 */
	private Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>> buildResult()
	{
		ArrayList<Shift> allShifts = new ArrayList<>();
		ArrayList<Expense> allAdjustments = new ArrayList<>();
		if(userPairs == null || userPairs.isEmpty())
			return new Triple<>(allShifts, new ArrayList<>(), new ArrayList<>());

		for(Pair2<User, Job> pair : userPairs)
		{
			ArrayList<Shift> userShifts = shiftsByUser.get(pair.first.getId());
			if(userShifts != null)
				allShifts.addAll(userShifts);

			ArrayList<Expense> userExpenses = adjustmentsByUser.get(pair.first.getId());
			if(userExpenses != null)
				allAdjustments.addAll(userExpenses);
		}

		return new Triple<>(allShifts, gatherTracks(), allAdjustments);
	}

	private void loadSources()
	{
		// onActive() still runs here, and its own checks decide whether a result is built.
		if(user == null || userPairs == null || startDate == null || userPairs.isEmpty())
		{
			onActive();
			return;
		}

		// By this point we know if we have the correct user pairs and the schedule data.
		// Request sync of any tracks missing from the cache for the selected company.
		requestMissingTracks();

		// Resolve the current user; -2 marks a user that skipped login
		int processor = (int)prefs.getLong("userID", -1);
		if(processor == -1 && prefs.getBoolean("skipLogin", false))
			processor = -2;

		// Here processor is the stored id, -1 or -2, so write access rests on the owner id
		// equalling that value or on FULL_CONTROL.
		boolean hasWritePermissions =
			user.getOwnerId() == processor ||
				user.getPermission() == Job.Permission.FULL_CONTROL;

		// If company owner/manager is actually referencing a specific employee,
		// don't request tracks for *all* employees.
		if(!user.isArchived() && hasWritePermissions)
			processor = userPairs.size() == 1 ? userPairs.get(0).first.getId() : -1;

		LiveData<List<Shift>> shiftSource;
		LiveData<List<Expense>> adjustmentSource;
		// A null endDate selects month mode, keyed by startDate's year and month; otherwise both
		// dates are passed to the range queries.
		if(endDate == null)
		{
			shiftSource =
				EntityQueries.observeTracksForKeyInPeriod(database, user.toRef(), startDate.getYear(),
					startDate.getMonth());
			adjustmentSource =
				EntityQueries.loadShiftsForHolderRange(database, user.toRef(), startDate.getYear(), startDate.getMonth());
		}
		else
		{
			shiftSource = EntityQueries.loadTracksByKeyInPeriod(database, user.toRef(), startDate, endDate);
			adjustmentSource = EntityQueries.loadShiftsBetweenDates(database, user.toRef(), startDate, endDate);
		}

		// Listen for shifts first
		Observer<List<Shift>> shiftObserver = values ->
		{
			// The map is cleared first so that rows gone from the database disappear; shifts are
			// grouped by their relation's id.
			shiftsByUser.clear();
			for(Shift entry : values)
			{
				int id = entry.getRelation().getId();
				ArrayList<Shift> userList = shiftsByUser.get(id);
				if(userList == null)
					userList = new ArrayList<>();
				userList.add(entry);
				shiftsByUser.put(id, userList);
			}
			hasShifts = true;
			onActive();
		};
		shiftSource.observeForever(shiftObserver);
		shiftSources.add(new Pair2<>(shiftSource, shiftObserver));

		// Listen for adjustments second
		Observer<List<Expense>> adjustmentObserver = values ->
		{
			adjustmentsByUser.clear();
			for(Expense entry : values)
			{
				// Expenses are grouped by their userId field, narrowed to int.
				int id = (int)entry.userId;
				ArrayList<Expense> userList = adjustmentsByUser.get(id);
				if(userList == null)
					userList = new ArrayList<>();
				userList.add(entry);
				adjustmentsByUser.put(id, userList);
			}
			hasAdjustments = true;
			onActive();
		};
		adjustmentSource.observeForever(adjustmentObserver);
		adjustmentSources.add(new Pair2<>(adjustmentSource, adjustmentObserver));

		for(Pair2<User, Job> pair : userPairs)
		{
			int id = pair.first.getId();
			// A positive processor narrows the day-entry queries to that one member, while -1 or
			// -2 loads every member. Example: a user without write access with id 7 gets one query
			// for member 7, and none if 7 is not in userPairs.
			if(processor > 0 && processor != id)
				continue;

			CompositeId key = new CompositeId(id, user.toRef());
			LiveData<List<ShiftEntry>> trackSource;
			if(endDate == null)
				trackSource = EntityQueries.loadDayEntriesForMonth(database, key, startDate.getYear(), startDate.getMonth());
			else
				trackSource = EntityQueries.loadDayEntriesInRange(database, key, startDate, endDate);
			Observer<List<ShiftEntry>> trackObserver = values ->
			{
				// The member's latest list replaces the previous one; pair is captured per
				// iteration, so each callback files under its own member id.
				tracksByUser.put(pair.first.getId(), values);
				onActive();
			};
			trackSource.observeForever(trackObserver);
			trackSources.add(new Pair2<>(trackSource, trackObserver));
		}
	}

	/**
	 * Helper method to remove all the observers of the sources, used on
	 * reloading and inactivation.
	 */
	private void removeSources()
	{
		// Entries with a null part are skipped; each list is cleared so the next load holds only
		// its own pairs.
		if(shiftSources != null && !shiftSources.isEmpty())
		{
			for(Pair2<LiveData<List<Shift>>, Observer<List<Shift>>> pair : shiftSources)
			{
				if(pair.first == null || pair.second == null) continue;
				pair.first.removeObserver(pair.second);
			}
			shiftSources.clear();
		}

		if(trackSources != null && !trackSources.isEmpty())
		{
			for(Pair2<LiveData<List<ShiftEntry>>, Observer<List<ShiftEntry>>> pair : trackSources)
			{
				if(pair.first == null || pair.second == null) continue;
				pair.first.removeObserver(pair.second);
			}
			trackSources.clear();
		}

		if(adjustmentSources != null && !adjustmentSources.isEmpty())
		{
			for(Pair2<LiveData<List<Expense>>, Observer<List<Expense>>> pair : adjustmentSources)
			{
				if(pair.first == null || pair.second == null) continue;
				pair.first.removeObserver(pair.second);
			}
			adjustmentSources.clear();
		}
	}

	@Override
	protected void onActive()
	{
		super.onActive();
		// The member observer dropped by onInactive is attached again; it reloads the sources.
		if(sourcesDropped)
		{
			sourcesDropped = false;
			userLiveData.observeForever(userObserver);
		}
		// Track lists do not gate the result; a user whose tracks have not arrived contributes
		// none yet. hasShifts and hasAdjustments are reset whenever the members reload.
		boolean isFullyLoaded = hasShifts && hasAdjustments;
		// Without members nothing is emitted, even when both flags are set.
		if(userPairs == null || userPairs.isEmpty() || !isFullyLoaded) return;

		setValue(buildResult());
	}

	@Override
	protected void onInactive()
	{
		super.onInactive();
		// The member observer is removed first, so no member delivery can attach new queries while
		// inactive.
		if(userLiveData != null && userObserver != null)
			userLiveData.removeObserver(userObserver);
		removeSources();
		sourcesDropped = true;
	}
}
