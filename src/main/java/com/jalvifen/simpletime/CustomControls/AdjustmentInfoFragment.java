/*
 * Shows one expense adjustment request, loaded by its id, and lets the viewer approve, deny or
 * cancel it by sending local broadcasts. onAttach reads the request id from the arguments.
 * onCreate gets the activity-scoped EmployeeViewModel and builds the callback used by the cancel
 * confirmation dialog. onCreateView binds the views with both buttons hidden, and
 * onActivityCreated starts observing the request, then fills in the fields and button visibility.
 * The click handlers and the dialog callback all read the most recently observed request from a
 * field, so they do nothing until a non-null value has arrived.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimeEntryLiveData;

public class AdjustmentInfoFragment extends Fragment {

	private TextView titleView;
	private TextView dateView;
	private TextView amountView;
	private TextView noteView;
	private TextView statusView;
	private Button confirmButton;
	private Button denyButton;
	/**
	 * Latest value delivered by TimeEntryLiveData; while it is null, sendResponse and
	 * sendCancelRequest return without broadcasting.
	 */
	private Expense request;
	private EmployeeViewModel viewModel;
	/**
	 * Stays 0 when the fragment has no arguments and becomes -1 when the arguments lack "id".
	 */
	private long requestId;
	/**
	 * Built in onCreate so it exists before the dialog is shown or re-attached; it ignores the
	 * bundle it receives and just sends the cancel or delete request.
	 */
	private ValueCallback<Bundle> resultListener;

	/**
	 * Packs the serialized current job, the approve flag, the request owner's id and the request
	 * id under "args". sendBroadcastSync runs every matching local receiver before this method
	 * returns.
	 */
	private void sendResponse (boolean isApprove) {
		Stamp stamp = viewModel.getCurrentJob ();
		if (request == null || stamp == null) {
			return;
		}

		Intent confirmIntent = new Intent ("simple_time.action.request_confirm_adjustment_request");
		Bundle args = new Bundle ();
		String jobId = Stamp.serialize (stamp);
		args.putString ("jobID", jobId);
		args.putBoolean ("confirm", isApprove);
		args.putLong ("employeeID", request.getUserId ());
		args.putLong ("id", request.getId ());

		confirmIntent.putExtra ("args", args);

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance (requireContext ());
		manager.sendBroadcastSync (confirmIntent);
	}

	private void sendCancelRequest () {
		Stamp stamp = viewModel.getCurrentJob ();

		if (request == null || stamp == null) {
			return;
		}

		// Approved requests are deleted rather than cancelled. Note that the owner id goes under
		// "userID" here but under "employeeID" in sendResponse, and this broadcast is queued
		// rather than delivered synchronously.
		String action = request.isApproved () ? "simple_time.action.request_delete_adjustment_request" : "simple_time.action.request_cancel_adjustment_request";
		Intent cancelRequestIntent = new Intent (action);
		Bundle args = new Bundle ();
		args.putString ("jobID", Stamp.serialize (stamp));
		args.putLong ("userID", request.getUserId ());
		args.putLong ("id", request.getId ());
		cancelRequestIntent.putExtra ("args", args);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance (requireContext ());
		manager.sendBroadcast (cancelRequestIntent);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.fragment_adjustment_info, container, false);
		titleView = view.findViewById (R.id.titleTextView);
		dateView = view.findViewById (R.id.dateTextView);
		amountView = view.findViewById (R.id.amountTextView);
		noteView = view.findViewById (R.id.noteTextView);
		statusView = view.findViewById (R.id.statusTextView);
		confirmButton = view.findViewById (R.id.confirmButton);
		denyButton = view.findViewById (R.id.denyButton);
		// Both buttons start hidden; the observer in onActivityCreated reveals them once the
		// request's state and the viewer's rights are known.
		confirmButton.setVisibility (View.GONE);
		denyButton.setVisibility (View.GONE);

		confirmButton.setOnClickListener (v -> sendResponse (true));

		denyButton.setOnClickListener (v -> {
			// The deny button also serves as cancel: the viewer's id is compared with the request
			// owner's id to choose between the two.
			long userId = viewModel.getUserId ();
			if (request == null) {
				return;
			}

			if (userId == request.getUserId ()) {
				// request owner: confirm cancel request
				AlertDialogFragment dialog = AlertDialogFragment.newInstance (
				getString (R.string.confirm_cancel_shift_request),
				getString (R.string.yes),
				getString (R.string.no),
				true,
				resultListener);

				// The tag must match the lookup in onActivityCreated so that a restored dialog
				// gets this instance's listener back.
				dialog.show (requireActivity ().getSupportFragmentManager (), "cancelRequestDialog");
			} else {
				// another user: deny request
				sendResponse (false);
			}
		});

		return view;
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach (context);

		Bundle args = getArguments ();
		if (args != null) {
			requestId = args.getLong ("id", -1);
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		// After recreation the fragment manager restores the dialog, but resultListener belongs to
		// this new fragment instance, so it is attached again here.
		if (savedInstanceState != null) {
			Fragment fragment = requireActivity().getSupportFragmentManager ().findFragmentByTag ("cancelRequestDialog");

			if (fragment != null) {
				((AlertDialogFragment) fragment).setCallback (resultListener);
			}
		}

		// Without a current company nothing is observed, so every field stays empty and both
		// buttons stay hidden.
		Company company = viewModel.getCurrentEmployee ();
		if (company == null) {
			return;
		}

		boolean isSuperUser = company.canManage (viewModel.getUserId ());
		TimeEntryLiveData dataSource = new TimeEntryLiveData (requireContext (), company.toRef (), requestId);
		// Observing with the view lifecycle owner stops updates once the view is destroyed.
		dataSource.observe (getViewLifecycleOwner (), request -> {
			this.request = request;
			if (request != null) {
				dateView.setText (request.getDate ().format (DateValue.getDatePattern (requireContext ())));
				// The delete wording is used only when the request is both pending and pending
				// deletion; otherwise the add wording is shown.
				int resId = request.isPending () && request.isPendingDeletion () ? R.string.delete_adjustment_request_title : R.string.add_new_adjustment_request_title;
				titleView.setText (String.format(getString (resId), request.getTitle ()));
				amountView.setText ("" + request.getRate ());

				String note = request.getNote ().isEmpty () ? getString (R.string.undefined) : request.getNote ();
				noteView.setText (note);

				// Approved maps to the confirmed text; otherwise pending maps to waiting, and
				// anything else maps to denied.
				resId = request.isApproved () ?
				        R.string.shift_confirm_status : request.isPending () ?
				                                        R.string.shift_waiting_status : R.string.shift_denied_status;
				statusView.setText (getString (resId));
				// Confirm is shown only to managers while the request is pending, and deny is
				// shown to any viewer while it is pending. For example, a non-manager who does not
				// own a pending request sees only deny.
				confirmButton.setVisibility (isSuperUser && request.isPending () ? View.VISIBLE : View.GONE);
				denyButton.setVisibility (!request.isPending () ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		FragmentActivity activity = requireActivity ();
		viewModel = new androidx.lifecycle.ViewModelProvider (activity).get (EmployeeViewModel.class);
		resultListener = bundle -> sendCancelRequest ();
	}
}
