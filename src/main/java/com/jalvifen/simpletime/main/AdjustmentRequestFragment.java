/*
 * Shows one pay adjustment, or a custom amount for a whole day when typeId is 0, and lets the user
 * create, edit, approve, deny, cancel or delete it. Arguments read in onAttach seed requestId,
 * typeId, amount, note and date, and the view-model's LiveData fills the entry list, the locked
 * date and the pay types. Dialog callbacks change amount, note, date or selectedType and then call
 * refreshViews, which sets button visibility and labels and recomputes the total. When the current
 * employee isArchived, changes are written directly through the view-model; otherwise they go out
 * as local broadcasts that carry an "args" bundle, and the fragment pops itself off the back
 * stack.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialogFragment;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared state is kept in fields so that the lifecycle methods, the dialog callbacks and the
 * LiveData observers all read and write the same values.
 */
public class AdjustmentRequestFragment extends Fragment {

	private EmployeeViewModel viewModel;
	private Button cancelButton;
	private Button confirmButton;
	private Button cancelRequestButton;
	private TextView dateTextView;
	private TextView typeTextView;
	private TextView noteTextView;
	private TextView amountTextView;
	private TextView totalTextView;
	private ImageButton editDateButton;
	private ImageButton editTypeButton;
	private ImageButton editAmountButton;
	private ImageButton editNoteButton;

	/**
	 * A value of -1 means no existing request; only a value above 0 makes the entries observer
	 * look the request up, and saveAdjustment treats anything below 1 as a new entry.
	 */
	private long requestId = -1;
	private ArrayList<PayRule> adjustmentTypes;
	private ArrayList<Expense> adjustmentRequests;

	/**
	 * A value of 0 selects the custom day-amount mode, above 0 picks the PayRule with that id once
	 * types load, and below 0 picks the first loaded type.
	 */
	private long typeId;
	private DateValue date = new DateValue();
	/**
	 * Set from the summary LiveData; a non-archived save dated before it is refused with an alert.
	 */
	private DateValue lockedDate = null;
	private PayRule selectedType = null;

	private float amount = 0;
	private String note = "";
	private DatePickerDialog datePickerDialog;
	private Expense adjustmentRequest;
	private ValueCallback<Bundle> confirmListener;
	private ValueCallback<Bundle> amountListener;
	private ValueCallback<Bundle> noteListener;

	/**
	 * The first flag governs date and type editing and the second governs amount and note;
	 * disabled text views also stop forwarding taps to their edit buttons.
	 */
	private void updateEditButtons(boolean isVisible, boolean isEnabled) {
		editDateButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		editTypeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		editAmountButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		editNoteButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		dateTextView.setEnabled(isVisible);
		typeTextView.setEnabled(isVisible);
		amountTextView.setEnabled(isEnabled);
		noteTextView.setEnabled(isEnabled);
	}

	/**
	 * Manager-side approve or deny of another user's request, keyed by that request owner's user
	 * id; without a loaded request it returns without doing anything and the screen stays open.
	 */
	private void sendConfirmation(boolean is_approved) {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null || adjustmentRequest == null){
			return;
		}

		Intent intent_broadcast = new Intent("simple_time.action.request_confirm_adjustment_request");
		Bundle args = new Bundle();
		args.putString("jobID", Stamp.serialize(ee.toRef()));
		// manager side operation on employee's expense
		args.putLong("employeeID", adjustmentRequest.getUserId());
		args.putLong("id", requestId);
		args.putBoolean("confirm", is_approved);
		intent_broadcast.putExtra("args", args);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent_broadcast);
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Silently returns and keeps the screen open while the amount is 0 or no type is selected.
	 */
	private void saveAdjustment() {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null){
			return;
		}
		if (amount == 0 || selectedType == null || date == null) {
			return;
		}
		if (ee.isArchived()){
			long user_id = viewModel.getUserId();
			// A new local id is the largest id in adjustmentRequests plus one, e.g. ids 3 and 7
			// give 8, and an empty list gives 1.
			if (requestId < 1) {  // new entry
				requestId = 0;
				for (Expense item : adjustmentRequests) {
					if (item.getId() > requestId) {
						requestId = item.getId();
					}
				}
				++requestId;
			}
			// Local entries are stored as already APPROVED, with the creation date set to now and
			// the adjustment date taken from the chosen date.
			Expense request = new Expense(
					requestId,
					ee.getId(),
					ee.isArchived(),
					user_id,
					new DateValue(),
					date,
					selectedType.getId(),
					amount,
					note,
					Expense.ExpenseStatus.APPROVED
			);
			viewModel.insertObject(request);
		} else {
			// ensure we do not send adjustments dated before the locked date
			if (lockedDate != null && date.isBefore(lockedDate)) {
				AlertDialogFragment noPayDialog = AlertDialogFragment.newInstance(
					getString(R.string.alert_date_locked),
					getString(R.string.ok),
					"",
					true, bundle1 -> {
					}
				);
				noPayDialog.show(getActivity().getSupportFragmentManager());
				return;
			}
			// A requestId of 0 or more selects the update action, but the id itself is only sent
			// when it is above 0.
			String entry_action = "simple_time.action.request_add_adjustment_request";
			if (requestId >= 0) {
				entry_action = "simple_time.action.request_update_adjustment_request";
			}
			Intent intent_broadcast = new Intent(entry_action);
			Bundle args = new Bundle();
			args.putString("jobID", Stamp.serialize(ee.toRef()));
			if (requestId > 0) {
				args.putLong("id", requestId);
			}
			args.putLong("type", selectedType.getId());
			args.putFloat("amount", amount);
			args.putString("note", note);
			args.putInt("year", date.getYear());
			// The month is 1-based here, because showDatePicker adds one to the picker's 0-based
			// month.
			args.putInt("month", date.getMonth());
			args.putInt("day", date.getDay());
			intent_broadcast.putExtra("args", args);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent_broadcast);
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Returns the raw amount in custom mode, and 0 while a typed entry's PayRule has not loaded
	 * yet.
	 */
	private float calculateTotal() {
		if (typeId != 0 && selectedType == null) {
			return 0;
		}
		if (typeId == 0) {
			return amount;
		}
		if (selectedType.isBracketPlan()) {
			// Tiered rates depend on every entry of this type on the same day, so those entries
			// are priced together with a temporary copy of the current input.
			ArrayList<Expense> tiered_list = new ArrayList<>();
			for (Expense item : adjustmentRequests) {
				if (!date.isSameDay(item.getDate())) {
					continue;
				}
				// The request being edited is skipped, so that its stored version is not counted
				// next to current_entry.
				if ((adjustmentRequest == null || adjustmentRequest.getId() != item.getId()) && item.getTypeId() == selectedType.getId()) {
					tiered_list.add(item);
				}
			}
			Expense current_entry = new Expense(-1,
					selectedType.getJobId(),
					true,
					-1,
					date, date,
					selectedType.getId(),
					amount, note, Expense.ExpenseStatus.APPROVED);
			tiered_list.add(current_entry);
			PayCalculator.applyTierRates(selectedType, tiered_list);
			// applyTierRates fills in totals on the list entries, and only the temporary entry's
			// share is shown.
			return current_entry.getTotal();
		}
		// Example: PER_UNIT with 3 units at 12.5 gives 37.5; PERCENTAGE with 200 at 15 gives
		// 200*15/100 = 30; CUSTOM passes the amount through; any other type totals 0.
		switch (selectedType.getType()) {
			case PER_UNIT:
				return (amount * selectedType.getValue());
			case PERCENTAGE:
				return (amount * selectedType.getValue() / 100);
			case CUSTOM: return amount;
		}
		return 0;
	}

	/**
	 * The message reads as delete for archived employees and as cancel otherwise; the tag lets
	 * onActivityCreated rebind confirmListener after recreation.
	 */
	private void confirmDelete() {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null){
			return;
		}
		AlertDialogFragment confirmDlg = AlertDialogFragment.newInstance(
			getString(ee.isArchived() ? R.string.confirm_delete_adjustment_request
			        : R.string.confirm_cancel_adjustment_request),
			getString(R.string.delete),
			getString(R.string.cancel_btn),
			true, confirmListener
		);
		confirmDlg.show(getActivity().getSupportFragmentManager(), "confirmCancelRequestDialog");
	}

	/**
	 * A day entry with zero units is removed outright; otherwise only its amount and comment are
	 * cleared, so the recorded units are kept.
	 */
	private void removeDayAdjustments() {
		if (viewModel.getCurrentEmployee() == null) {
			return;
		}
		viewModel.fetchDayTotal(date, entry -> {
			if (entry == null) {
				return;
			}
			if (entry.getUnits() == 0) {
				viewModel.deleteObject(entry);
			} else {
				entry.setAmount(0f);
				entry.setComment("");
				viewModel.insertObject(entry);
			}
		});
	}

	/**
	 * Built once in onCreate, so that the same listener objects can be reattached to restored
	 * dialogs in onActivityCreated.
	 */
	private void initCallbacks (){
		amountListener = result -> {
			String amount_str = result.getString("value", "");
			// Input that doesn't parse, such as a lone "-", is ignored and the old amount is kept.
			try {
				amount = Float.parseFloat(amount_str);
			} catch (NumberFormatException e) {
				return;
			}
			refreshViews();
		};
		noteListener = result -> {
			note = result.getString("value", "");
			refreshViews();
		};
		// Runs when the delete or cancel confirmation is accepted.
		confirmListener = result -> {
			Company ee = viewModel.getCurrentEmployee();
			if (ee == null) {
				return;
			} else if (ee.isArchived()) {
				// In custom mode the day's bonus is cleared as well before the entry is deleted.
				if (typeId == 0) {
					removeDayAdjustments();
				} else if (adjustmentRequest == null){
					return;
				}
				viewModel.deleteObject(adjustmentRequest);
			} else {
				if (adjustmentRequest == null){
					return;
				}
				// Already approved entries are asked to be deleted, while pending ones are
				// withdrawn with a cancel action.
				String entry_action = adjustmentRequest.isApproved() ?
						"simple_time.action.request_delete_adjustment_request" :
						"simple_time.action.request_cancel_adjustment_request";
				Intent intent_broadcast = new Intent(entry_action);
				Bundle args = new Bundle();
				args.putString("jobID", Stamp.serialize(ee.toRef()));
				args.putLong("userID", adjustmentRequest.getUserId());
				args.putLong("id", requestId);
				intent_broadcast.putExtra("args", args);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent_broadcast);
			}
			getActivity().getSupportFragmentManager().popBackStack();
		};
	}

	/**
	 * A manager looking at someone else's request turns Cancel into a denial; in every other case
	 * Cancel just closes the screen.
	 */
	private void onCancelClicked() {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null){
			return;
		}

		// cancel possible_request by user or reject submitted by employee
		if (ee.isArchived() || adjustmentRequest == null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}
		boolean is_manager = ee.canManage(viewModel.getUserId());
		// True when the request belongs to the signed-in user.
		boolean is_senior = adjustmentRequest.getUserId() == viewModel.getUserId();
		if (is_manager && !is_senior) {
			sendConfirmation(false);
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Custom mode (typeId 0) writes a day bonus; otherwise the button either approves another
	 * user's request or saves the input.
	 */
	private void onSaveClicked()  {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null){
			return;
		}

		boolean is_manager = ee.canManage(viewModel.getUserId());
		boolean is_senior = adjustmentRequest != null &&
				adjustmentRequest.getUserId() == viewModel.getUserId();

		// day amount edit
		if (typeId == 0) {
			if (ee.isArchived()) {
				CompositeId day_id = new CompositeId((int)viewModel.getUserId(), ee.toRef());
				// The day entry is created when none exists yet, so the first bonus for a date
				// still gets stored.
				viewModel.getDayTotal(date).observe(
					getViewLifecycleOwner(), entry -> {
						if (entry == null) {
							entry = new ShiftEntry(day_id, date);
						}
						entry.setAmount(amount);
						entry.setComment(note);
						viewModel.insertObject(entry);
						getActivity().getSupportFragmentManager().popBackStack();
					}
				);
			} else {
				ArrayList<Integer> employees = viewModel.getFilteredEmployees();
				// A day bonus needs exactly one target employee, taken from the filtered list.
				if (employees.size() != 1) {
					CommonUtils.showToast(getContext(), "Can't do this action");
					return;
				}

				Intent intent_broadcast = new Intent("simple_time.action.request_set_day_info");
				Bundle args = new Bundle();
				args.putString("jobID", Stamp.serialize(ee.toRef()));
				args.putInt("employeeID", employees.get(0));
				args.putFloat("bonus", amount);
				args.putString("note", note);
				args.putInt("year", date.getYear());
				args.putInt("month", date.getMonth());
				args.putInt("day", date.getDay());
				intent_broadcast.putExtra("args", args);
				// sendBroadcastSync runs the receivers before returning, so the broadcast is
				// handled before the fragment pops.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent_broadcast);
				getActivity().getSupportFragmentManager().popBackStack();
			}
			return;
		}

		// On a non-archived employee, another user's request can only be approved, and only by a
		// manager; non-managers get no action.
		if (!ee.isArchived() && adjustmentRequest != null && !is_senior) {
			// manager_view: confirm/deny is submitted
			if (is_manager) {
				sendConfirmation(true);
			}
		} else if (typeId != 0){
			saveAdjustment();
		}
	}

	/**
	 * Replaces the type list on each fetch, but picks selectedType only while none is chosen, so a
	 * user's pick is never overwritten; typeId 0 leaves it null.
	 */
	private void loadAdjustmentTypes() {
		viewModel.fetchJobs(job -> {
			adjustmentTypes.clear();
			adjustmentTypes.addAll(job);
			if (selectedType == null && !adjustmentTypes.isEmpty()) {
				if (typeId > 0) {
					for (PayRule option : adjustmentTypes) {
						if (option.getId() == typeId) {
							selectedType = option;
							break;
						}
					}
				} else if (typeId < 0){
					selectedType = adjustmentTypes.get(0);
				}
				refreshViews();
			}
		});
	}

	/**
	 * DatePickerDialog months are 0-based and DateValue months are 1-based; e.g. March is stored
	 * as 3, opened as 2, and 2 returned by the picker is stored back as 3.
	 */
	private void showDatePicker() {
		if (viewModel.getCurrentEmployee() == null) {
			return;
		}
		DatePickerDialog.OnDateSetListener listener = (view, year1, monthOfYear, dayOfMonth) -> {
			date.setYear(year1);
			date.setMonth(monthOfYear + 1);
			date.setDay(dayOfMonth);
			refreshViews();
		};
		datePickerDialog = new DatePickerDialog(getContext(),
				com.jalvifen.simpletime.R.style.DatePickerTheme, listener,
				date.getYear(), date.getMonth() - 1, date.getDay());
		datePickerDialog.show();
	}

	/**
	 * Called after every input change and load, so labels, button states and the total always
	 * follow the current fields.
	 */
	private void refreshViews() {
		Company ee = viewModel.getCurrentEmployee();
		if (ee == null) {
			return;
		}
		boolean is_custom_amount = typeId == 0;
		dateTextView.setText(date.format(DateValue.getDatePattern(getContext())));
		amountTextView.setText(String.format("%s", amount));
		String note_text = note.isEmpty() ? getString(R.string.undefined) : note;
		noteTextView.setText(note_text);
		String type_text = selectedType == null ?
				getString(R.string.undefined) : selectedType.getName();
		if (is_custom_amount) {
			type_text = getString(R.string.custom);
		}
		typeTextView.setText(type_text);

		boolean is_manager = ee.canManage(viewModel.getUserId());
		// A missing request counts as the user's own, because it is being created now.
		boolean is_senior = adjustmentRequest == null ||
				adjustmentRequest.getUserId() == viewModel.getUserId();

		// hiding irrelevant elements, enabling editing where required
		boolean show_details = false;
		boolean show_cancel = true;
		boolean show_code = false;
		String cancel_lbl = getString(R.string.cancel_btn);
		String confirm_lbl = getString(R.string.ok);
		// Archived: date and type are editable except in custom mode, and amount and note are
		// always editable.
		if (ee.isArchived()) {
			show_details = !is_custom_amount;
			show_cancel = true;
		} else if (adjustmentRequest != null) {
			// Non-archived, existing request: only a non-manager may edit, and only while the
			// request is neither approved nor pending deletion.
			show_details = !(is_manager ||
					adjustmentRequest.isApproved() ||
					adjustmentRequest.isPendingDeletion());
			show_cancel = show_details;
			// A manager viewing another user's pending request gets Deny and Confirm instead of
			// Cancel and OK.
			if (is_manager && !is_senior && adjustmentRequest.isPending()) {
				cancel_lbl = getString(R.string.deny);
				confirm_lbl = getString(R.string.confirm);
				show_code = true;
			}
		} else {
			show_details = !is_custom_amount;
			// A new custom day amount can only be edited by a manager.
			show_cancel = is_custom_amount ? is_manager : true;
		}
		updateEditButtons(show_details, show_cancel);
		// A non-manager viewing a pending request gets a dedicated cancel-request button, and the
		// plain cancel button is then hidden.
		boolean show_cancel_request = !ee.isArchived()
				&&!is_manager && adjustmentRequest != null && adjustmentRequest.isPending();
		confirmButton.setVisibility(
				show_details || show_cancel || show_code
						? View.VISIBLE : View.GONE
		);
		confirmButton.setText(confirm_lbl);
		cancelButton.setVisibility(
				!show_cancel_request && (show_details || show_cancel || show_code)
						? View.VISIBLE : View.GONE
		);
		cancelButton.setText(cancel_lbl);
		int button_label = (adjustmentRequest != null && adjustmentRequest.isPendingDeletion())
				? R.string.cancel_delete
				: R.string.cancel_request;
		cancelRequestButton.setText(button_label);
		cancelRequestButton.setVisibility(
				show_cancel_request ? View.VISIBLE : View.GONE);

		float total = calculateTotal();
		String currency = ee.getSettings().getCurrency();
		totalTextView.setText(PayCalculator.formatCurrencyCompact(getContext(), currency, total, false, false));
	}

	/**
	 * Wires every edit button to its dialog; the text views forward taps to those buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_adjustment_request, container, false);
		dateTextView = view.findViewById(R.id.dateTextView);
		typeTextView = view.findViewById(R.id.typeTextView);
		amountTextView = view.findViewById(R.id.amountTextView);
		totalTextView = view.findViewById(R.id.totalTextView);
		noteTextView = view.findViewById(R.id.noteTextView);
		confirmButton = view.findViewById(R.id.confirmButton);
		cancelButton = view.findViewById(R.id.cancelButton);
		cancelRequestButton = view.findViewById(R.id.cancelRequestButton);
		editDateButton = view.findViewById(R.id.editDateButton);
		editTypeButton = view.findViewById(R.id.editTypeButton);
		editAmountButton = view.findViewById(R.id.editAmountButton);
		editNoteButton = view.findViewById(R.id.editNoteButton);

		editTypeButton.setOnClickListener(view1 -> {
			PopupMenu popup = new PopupMenu(getContext(), editTypeButton);
			for (PayRule item : adjustmentTypes) {
				if (!item.isActive()) {
					continue;
				}
				// The menu item id is the PayRule id cast to int, and the click handler compares
				// it back as a long to find the type.
				popup.getMenu().add(1, (int)item.getId(), 1, item.getName());
			}
			popup.setOnMenuItemClickListener(item -> {
				for (PayRule element : adjustmentTypes) {
					if (element.getId() == (long)item.getItemId()) {
						selectedType = element;
						break;
					}
				}
				refreshViews();
				return true;
			});
			popup.show();
		});
		editDateButton.setOnClickListener(view1 -> showDatePicker());
		editAmountButton.setOnClickListener(view1 -> {
			// The amount is prefilled with no decimals, e.g. 12.7 shows as 13; signed input and a
			// minimum of Integer.MIN_VALUE allow negative adjustments.
			EditTextDialog dialog = EditTextDialog.newInstance(
					getString(R.string.set_amount),
					EditTextDialog.InputType.SIGNED_NUMBER,
					String.format(Locale.getDefault(), "%.0f", amount),
					null,
					amountListener
			);
			dialog.setMinValue(Integer.MIN_VALUE);
			// The "value" and "note" tags are how onActivityCreated finds these dialogs again to
			// reattach listeners.
			dialog.show(getActivity().getSupportFragmentManager(), "value");
		});
		editNoteButton.setOnClickListener(view1 -> {
			EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(
					getString(R.string.set_note),
					getString(R.string.enter_text),
					note,
					noteListener
			);
			dialog.setAllowEmpty(true);
			dialog.setMaxLength(128);
			dialog.show(getActivity().getSupportFragmentManager(), "note");
		});
		cancelButton.setOnClickListener(view1 -> onCancelClicked());
		confirmButton.setOnClickListener(view1 -> onSaveClicked());
		cancelRequestButton.setOnClickListener(view1 -> confirmDelete());
		dateTextView.setOnClickListener(view1 -> editDateButton.performClick()
		);

		typeTextView.setOnClickListener(view1 -> editTypeButton.performClick()
		);
		amountTextView.setOnClickListener(view1 -> editAmountButton.performClick()
		);
		noteTextView.setOnClickListener(view1 -> editNoteButton.performClick()
		);

		return view;
	}

	/**
	 * Runs before onCreate and seeds the fields from arguments; missing date parts default to 0,
	 * and missing type and id default to -1.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle args = getArguments();
		if (args != null) {
			requestId = args.getLong("id", -1);
			note = args.getString("note", "");
			amount = args.getFloat("amount", 0f);
			typeId = args.getLong("type", -1);
			int day = args.getInt("day", 0);
			int month = args.getInt("month", 0);
			int year = args.getInt("year", 0);
			date.setYear(year);
			date.setMonth(month);
			date.setDay(day);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actions_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Saved state overrides the arguments; a typeId saved while no type was selected comes back as
	 * 0, which is custom mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			typeId = savedInstanceState.getLong("type", 0);
			amount = savedInstanceState.getFloat("amount", 0f);
			note = savedInstanceState.getString("note", "");

			// Each restored dialog gets this instance's listener, so that its result reaches the
			// current fields.
			Fragment dlg_fragment = getActivity().getSupportFragmentManager().findFragmentByTag("confirmCancelRequestDialog");
			if (dlg_fragment != null) {
				((AlertDialogFragment) dlg_fragment).setCallback(confirmListener);
			}
			dlg_fragment = getActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
			if (dlg_fragment != null) {
				((AlertDialogFragment) dlg_fragment).setCallback(result -> {
				});
			}
			dlg_fragment = getActivity().getSupportFragmentManager().findFragmentByTag("value");
			if (dlg_fragment != null) {
				((EditTextDialog) dlg_fragment).setCallback(amountListener);
			}
			dlg_fragment = getActivity().getSupportFragmentManager().findFragmentByTag("note");
			if (dlg_fragment != null) {
				((EditTextDialogFragment) dlg_fragment).setCallback(noteListener);
			}
		}
		viewModel.getEmployeeEntries().observe(
			getViewLifecycleOwner(), list -> {
				// The list is refilled on every change, because id generation and tier totals read
				// it.
				adjustmentRequests.clear();
				adjustmentRequests.addAll(list);
				if (requestId <= 0) {
					return;
				}
				// find the edited request
				Expense found = null;
				for (Expense entry : adjustmentRequests) {
					if (entry.getId() == requestId) {
						found = entry;
						break;
					}
				}
				if (found == null) {
					return;
				}
				adjustmentRequest = found;
				// An invalid request makes the screen pop instead of showing stale data.
				if (!adjustmentRequest.isValid()) {
					getActivity().getSupportFragmentManager().popBackStack();
					return;  // exit on deleted or invalid container
				}
				refreshViews();
				// The delete menu item depends on adjustmentRequest, so the menu is rebuilt once
				// it is found.
				getActivity().invalidateOptionsMenu();
			}
		);
		// observe summary to know the locked date
		viewModel.getSummaryLive().observe(
			getViewLifecycleOwner(), details -> {
				lockedDate = null;
				if (details != null) {
					lockedDate = details.getLockDate();
				}
			}
		);
		loadAdjustmentTypes();
		refreshViews();
	}

	/**
	 * Delete shows for an archived employee in custom mode; otherwise it needs the user's own
	 * request, which must also be approved unless the employee is archived.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem delete_item = menu.findItem(R.id.delete_item);
		MenuItem edit_item = menu.findItem(R.id.edit_item);
		Company ee = viewModel.getCurrentEmployee();
		boolean is_flex = ee != null && ee.isArchived();
		if (delete_item != null) {
			boolean can_delete = adjustmentRequest != null &&
					adjustmentRequest.getUserId() == viewModel.getUserId() &&
							(is_flex || adjustmentRequest.isApproved());
			delete_item.setVisible(!is_flex || typeId != 0 ? can_delete : true);
		}
		if (edit_item != null) {
			edit_item.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int menu_item = item.getItemId();

		if (menu_item == R.id.delete_item) {
			confirmDelete();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The view-model, lists and callbacks must exist before onActivityCreated attaches observers
	 * and rebinds dialogs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		viewModel = new ViewModelProvider(getActivity()).get(EmployeeViewModel.class);
		adjustmentTypes = new ArrayList<>();
		adjustmentRequests = new ArrayList<>();
		initCallbacks();
	}

	/**
	 * The type id is saved only when a type is selected; the date is not saved and comes back from
	 * the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedType != null) {
			outState.putLong("type", selectedType.getId());
		}
		outState.putFloat("amount", amount);
		outState.putString("note", note);
	}
}
