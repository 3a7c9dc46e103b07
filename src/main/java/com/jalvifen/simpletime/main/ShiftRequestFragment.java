/*
 * Shows a single shift request, found by the "id" argument, either to the employer or to the
 * employee who made it. onCreate gets the activity-scoped EmployeeViewModel, onAttach reads
 * requestId, onCreateView wires views and buttons, and onActivityCreated observes the record. Each
 * emission runs bindRequest, which sets buttons, colors, title, status and date; bindDetails then
 * loads the name and one or two shifts asynchronously into the new and original time sections.
 * Confirm and deny send synchronous local broadcasts with a bundle of ids; a requester's deny
 * instead opens a yes/no dialog that sends a cancel broadcast and pops the back stack.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;

public class ShiftRequestFragment extends Fragment {
    private EmployeeViewModel viewModel;
    /**
     * Stays -1 when there are no arguments or no "id" key.
     */
    private long requestId = -1;
    /**
     * Stored in onAttach; applyStatusStyle resolves its colors through it.
     */
    private Context context;

    private TextView titleView;
    private TextView nameView;
    private TextView dateView;
    private Button confirmButton = null;
    private Button denyButton = null;
    private TextView firstSectionHeader;
    private TextView originalTimeHeader;
    private TextView startOrigTimeHeader;
    private TextView endOrigTimeHeader;
    private TextView startNewTimeView;
    private TextView endNewTimeView;
    private TextView startOrigTimeView;
    private TextView endOrigTimeView;
    private TextView totalOrigTimeHeader;
    private TextView totalNewTimeView;
    private TextView totalOrigTimeView;
    private TextView statusTextView;

    /**
     * Set on each emission by bindRequest and may be null, so every method that sends a broadcast
     * checks it first.
     */
    private ShiftRequest shiftRequest;

    private ValueCallback<Bundle> cancelDialogListener;

    /**
     * Maps the six handled types to three texts: REQUEST types read as waiting, CONFIRM types as
     * confirmed, and REJECT types as denied. statusID keeps 0 for any other type.
     */
    private String getStatusText(ShiftRequest.RequestType type) {
        int statusID = 0;

        switch (type) {
            case REQUEST_EDIT_SHIFT:
            case REQUEST_DELETE_SHIFT:
                statusID = R.string.shift_waiting_status;
                break;
            case CONFIRM_EDIT_SHIFT:
            case CONFIRM_DELETE_SHIFT:
                statusID = R.string.shift_confirm_status;
                break;
            case REJECT_EDIT_SHIFT:
            case REJECT_DELETE_SHIFT:
                statusID = R.string.shift_denied_status;
                break;
        }

        return getString(statusID);
    }

    private void observeEmployee(int userID, ValueCallback<User> callback) {
        // Unlike observeShift, this stays subscribed for the view's lifetime and calls the
        // callback on every emission.
        viewModel.getEmployee(userID).observe(getViewLifecycleOwner(), callback::onValue);
    }

    /**
     * Delivers only the first emitted value, because the observer removes itself after one
     * callback. It is bound to the view lifecycle, so it is also detached when the view is destroyed.
     */
    private void observeShift(CompositeId compositeId, long id, boolean isOriginal, ValueCallback<Shift> callback) {
        LiveData<Shift> liveData = viewModel.getEntry(compositeId, id, isOriginal);

        liveData.observe(getViewLifecycleOwner(), new Observer<Shift>() {
            @Override
            public void onChanged(Shift shift) {
                callback.onValue(shift);
                // Removing the observer inside onChanged is what limits delivery to the first
                // value.
                liveData.removeObserver(this);
            }
        });
    }

    /**
     * isNew picks which section's three views get the text, while id and isOriginal pick the entry
     * to load. Start and end are shown as time, then date, separated by a space; duration is
     * formatSeconds of the shift length followed by the hour sign.
     */
    private void bindShiftTimes(CompositeId compositeId, boolean isNew, long id, boolean isOriginal) {
        String datePattern = DateValue.getDatePattern(requireContext());
        String timePattern = DateValue.getTimePattern(requireContext());

        observeShift(compositeId, id, isOriginal, shift -> {
            // When the shift is null, only a toast is shown and the section keeps its previous
            // text.
            if(shift == null) {
                CommonUtils.showToast(requireContext(),
                        String.format("(%s) Tell robin to getShift (%s)", shiftRequest.getUserId(), id));
            }
            else {
                String start = String.format("%s %s", shift.getStart().format(timePattern), shift.getStart().format(datePattern));
                String end = String.format("%s %s", shift.getEnd().format(timePattern), shift.getEnd().format(datePattern));
                // getDurationSeconds is cast to int before formatting.
                String duration = String.format("%s %s", DateValue.formatSeconds(((int) shift.getDurationSeconds())), getString(R.string.hour_sign));

                TextView startView, endView, durationView;

                if(isNew) {
                    startView = startNewTimeView;
                    endView = endNewTimeView;
                    durationView = totalNewTimeView;
                }
                else {
                    startView = startOrigTimeView;
                    endView = endOrigTimeView;
                    durationView = totalOrigTimeView;
                }

                startView.setText(start);
                endView.setText(end);
                durationView.setText(duration);
            }
        });
    }

    private void bindRequest(ShiftRequest request) {
        this.shiftRequest = request;

        Company currentEmployee = viewModel.getCurrentEmployee();
        long currentUserId = viewModel.getUserId();
        // Owning the current company or having FULL_CONTROL permission counts as employer; a null
        // current company never does.
        boolean isEmployer = currentEmployee != null && (currentEmployee.getOwnerId() == currentUserId || currentEmployee.getPermission() == Job.Permission.FULL_CONTROL);

        // Buttons appear only for pending requests. Confirm is shown to employers only, and deny
        // to everyone, labelled Deny for an employer and Cancel otherwise. For example, an
        // employee viewing their own REQUEST_EDIT_SHIFT sees only Cancel, while any CONFIRM or
        // REJECT type hides both buttons.
        boolean showButtons = request != null && (request.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT || request.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT);
        confirmButton.setVisibility((isEmployer && showButtons) ? View.VISIBLE : View.GONE);
        denyButton.setVisibility((showButtons) ? View.VISIBLE : View.GONE);
        denyButton.setText((isEmployer) ? R.string.deny : R.string.cancel_btn);

        // Must follow the assignment above, since it reads the field; with a null request, both it
        // and the check below return early.
        applyStatusStyle();

        if(request == null)
            return;

        // A positive old shift means an edit, anything else an added shift. Any delete type then
        // overrides the title, so REQUEST_DELETE_SHIFT with old shift 7 shows the delete title.
        int titleID = (request.getOldShift() > 0)
                ? R.string.edit_shift_request_title
                : R.string.add_new_shift_request_title;

        ShiftRequest.RequestType type = request.getType();
        titleID = (type == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT
                        || type == ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT
                        || type == ShiftRequest.RequestType.REJECT_DELETE_SHIFT)
                ? R.string.delete_shift_request_title
                : titleID;

        //Set status (confirmed, denied, waiting)
        String status = getStatusText(request.getType());

        statusTextView.setText(status);
        titleView.setText(getString(titleID));

        //Set the date of the request
        String datePattern = DateValue.getDatePattern(requireContext());
        String dateText = request.getTime().format(datePattern);

        dateView.setText(dateText);

        bindDetails(isEmployer);
    }

    private void sendConfirmation(boolean confirm) {
        Stamp currentJob = viewModel.getCurrentJob();

        // Without a loaded request or a current job, nothing is sent.
        if(shiftRequest == null || currentJob == null)
            return;

        String action = "simple_time.action.request_confirm_track";

        // Only a pending delete switches the action; every other type uses the edit confirmation
        // action.
        if(shiftRequest.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT)
            action = "simple_time.action.request_confirm_delete_track";

        Intent intent = new Intent(action);
        Bundle args = new Bundle();

        args.putString("jobID", Stamp.serialize(currentJob));
        args.putBoolean("confirm", confirm);

        args.putLong("employeeID", shiftRequest.getUserId());
        args.putLong("notificationID", shiftRequest.getId());

        args.putLong("editShiftID", shiftRequest.getEditShift());
        args.putLong("oldShiftID", shiftRequest.getOldShift());

        args.putBoolean("isOriginal", shiftRequest.isOriginal());

        intent.putExtra("args", args);
        // sendBroadcastSync returns only after the registered receivers have run, and
        // confirm=false is how an employer's deny is sent.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    private void setOriginalVisible(boolean show) {
        // Covers all seven views of the original-time section.
        int visibility = (show) ? View.VISIBLE : View.GONE;

        originalTimeHeader.setVisibility(visibility);
        startOrigTimeHeader.setVisibility(visibility);
        endOrigTimeHeader.setVisibility(visibility);
        startOrigTimeView.setVisibility(visibility);
        endOrigTimeView.setVisibility(visibility);
        totalOrigTimeHeader.setVisibility(visibility);
        totalOrigTimeView.setVisibility(visibility);
    }

    private void bindDetails(boolean isEmployer) {
        Company currentEmployee = viewModel.getCurrentEmployee();

        if(currentEmployee == null || shiftRequest == null)
            return;

        // An employer sees the requester's name, or an empty string if no user is found; the
        // requester sees the "you" text.
        if(isEmployer)
            observeEmployee((int)shiftRequest.getUserId(), user -> {
                String name = (user != null) ? user.toString() : "";
                nameView.setText(name);
            });
        else
            nameView.setText(R.string.you);

        // The shifts are looked up under the requester's id, cast to int, together with the
        // current company's reference.
        CompositeId compositeId = new CompositeId((int)shiftRequest.getUserId(), currentEmployee.toRef());

        long shiftId = shiftRequest.getEditShift();
        long oldShiftId = shiftRequest.getOldShift();
        // The original section is visible only when both ids are positive. For example, edit shift
        // 8 and old shift 5 shows both sections.
        boolean showOriginal = (shiftId > 0 && oldShiftId > 0);
        setOriginalVisible(showOriginal);

        if(shiftRequest.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT
                || shiftRequest.getType() == ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT
                || shiftRequest.getType() == ShiftRequest.RequestType.REJECT_DELETE_SHIFT)
            firstSectionHeader.setText(R.string.original_time);

        boolean isOriginal = false;
        // True only for the three delete types with a negative edit shift id. In that case the
        // request's isOriginal flag is used; otherwise the first section loads the edit shift with
        // isOriginal false.
        boolean showNew = (shiftRequest.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT || shiftRequest.getType() == ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT || shiftRequest.getType() == ShiftRequest.RequestType.REJECT_DELETE_SHIFT) && (shiftId < 0);

        // a delete request without an edited shift shows the old shift in the first section
        if(showNew) {
            isOriginal = shiftRequest.isOriginal();
            shiftId = oldShiftId;
        }

        // For example, a delete with edit shift -1 and old shift 5 loads shift 5 into the first
        // section. The original section stays hidden because -1 is not positive, yet the call
        // below still fills its views. A new-shift request with old shift 0 loads only the first
        // section.
        bindShiftTimes(compositeId, true, shiftId, isOriginal);
        if(oldShiftId > 0)
            bindShiftTimes(compositeId, false, oldShiftId, shiftRequest.isOriginal());
    }

    private void sendCancelRequest() {
        Stamp currentJob = viewModel.getCurrentJob();

        if(shiftRequest == null || currentJob == null)
            return;
        boolean isOriginal = shiftRequest.isOriginal();

        // The edit shift is sent, except for a pending delete whose isOriginal flag is set, which
        // sends the old shift instead.
        long oldShiftId = shiftRequest.getEditShift();

        if(shiftRequest.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT && isOriginal)
            oldShiftId = shiftRequest.getOldShift();

        Intent intent = new Intent("simple_time.action.request_cancel_edit_request");
        Bundle args = new Bundle();

        args.putString("jobID", Stamp.serialize(currentJob));
        args.putLong("notificationID", shiftRequest.getId());

        args.putLong("employeeID", shiftRequest.getUserId());
        args.putLong("editShiftID", oldShiftId);
        args.putBoolean("isOriginal", isOriginal);

        intent.putExtra("args", args);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);

        // Runs after the synchronous broadcast, so the receivers have handled the cancel before
        // this screen is popped.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Pending requests tint the new times with the waiting color. A confirmed edit or a rejected
     * delete colors the new times for arrival and exit and strikes through the original times. A
     * confirmed delete or a rejected edit tints and strikes through the new times. Strike-through
     * flags are only ever OR'd in here, never removed.
     */
    private void applyStatusStyle() {
        if(shiftRequest == null)
            return;

        TextView startNewLabel, endNewLabel, startOldLabel, endOldLabel;
        startNewLabel = startNewTimeView;
        endNewLabel = endNewTimeView;
        startOldLabel = startOrigTimeView;
        endOldLabel = endOrigTimeView;
        switch (shiftRequest.getType()) {
            case REQUEST_EDIT_SHIFT:
            case REQUEST_DELETE_SHIFT:
                startNewLabel.setTextColor(ContextCompat.getColor(context, R.color.waiting_color));
                endNewLabel.setTextColor(ContextCompat.getColor(context, R.color.waiting_color));
                break;
            case CONFIRM_EDIT_SHIFT:
            case REJECT_DELETE_SHIFT:
                startNewLabel.setTextColor(ContextCompat.getColor(context, R.color.arrive_color));
                endNewLabel.setTextColor(ContextCompat.getColor(context, R.color.exit_color));

                startOldLabel.setPaintFlags(startOldLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                endOldLabel.setPaintFlags(endOldLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case CONFIRM_DELETE_SHIFT:
            case REJECT_EDIT_SHIFT:
                startNewLabel.setTextColor(ContextCompat.getColor(context, R.color.waiting_color));
                endNewLabel.setTextColor(ContextCompat.getColor(context, R.color.waiting_color));

                startNewLabel.setPaintFlags(startNewLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                endNewLabel.setPaintFlags(endNewLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_notification_info, container, false);

        titleView = root.findViewById(R.id.titleView);
        nameView = root.findViewById(R.id.nameView);
        dateView = root.findViewById(R.id.dateView);
        confirmButton = root.findViewById(R.id.confirmButton);
        denyButton = root.findViewById(R.id.denyButton);

        firstSectionHeader = root.findViewById(R.id.firstSectionHeader);
        startNewTimeView = root.findViewById(R.id.startNewTimeView);
        endNewTimeView = root.findViewById(R.id.endNewTimeView);
        originalTimeHeader = root.findViewById(R.id.originalTimeHeader);
        startOrigTimeHeader = root.findViewById(R.id.startOrigTimeHeader);
        endOrigTimeHeader = root.findViewById(R.id.endOrigTimeHeader);
        totalNewTimeView = root.findViewById(R.id.totalNewTimeView);
        totalOrigTimeHeader = root.findViewById(R.id.totalOrigTimeHeader);
        totalOrigTimeView = root.findViewById(R.id.totalOrigTimeView);

        // The original start and end times sit in the views with the startTime2View and
        // endTime2View ids.
        startOrigTimeView = root.findViewById(R.id.startTime2View);
        endOrigTimeView = root.findViewById(R.id.endTime2View);

        statusTextView = root.findViewById(R.id.statusTextView);

        confirmButton.setOnClickListener(e -> sendConfirmation(true));

        denyButton.setOnClickListener(e -> {
            long currentId = viewModel.getUserId();

            // Taps that arrive before the record has loaded do nothing.
            if(shiftRequest == null)
                return;

            // The requester is asked to confirm the cancel through a dialog tagged
            // "cancelRequestDialog"; anyone else sends a denial straight away.
            if(currentId == shiftRequest.getUserId()) {
                AlertDialogFragment.newInstance(getString(R.string.confirm_cancel_shift_request),
                                getString(R.string.yes), getString(R.string.no), true, cancelDialogListener)
                        .show(requireActivity().getSupportFragmentManager(), "cancelRequestDialog");

            }
            else
                sendConfirmation(false);
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        Bundle args = getArguments();
        // Runs before onActivityCreated, so requestId is set before the record is observed.
        if(args != null)
            requestId = args.getLong("id", -1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation, the restored dialog has lost its callback, so the listener is attached
        // again through the same tag.
        if(savedInstanceState != null) {
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("cancelRequestDialog");

            if(fragment != null)
                ((AlertDialogFragment)fragment).setCallback(cancelDialogListener);
        }

        // Bound to the view lifecycle, so bindRequest runs again whenever the record changes while
        // the view exists.
        viewModel.getRecord(requestId).observe(getViewLifecycleOwner(), this::bindRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        // The result bundle is not inspected: whenever the dialog calls back, the cancel request
        // is sent.
        cancelDialogListener = result -> sendCancelRequest();
    }
}
