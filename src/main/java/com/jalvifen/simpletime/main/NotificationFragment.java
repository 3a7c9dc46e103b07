/*
 * Lists the current job's pending shift and adjustment requests in a RecyclerView and lets a
 * manager confirm or reject them. onCreate creates the shared list and the two callbacks, which
 * loadAdapter then hands to RequestAdapter, so onCreate must run before onActivityCreated. Each
 * ShiftRequestLiveData emission refills the list in place, notifies the adapter and shows the
 * empty text when nothing is pending. Tapping a row broadcasts a switch to
 * NotificationContainerFragment, and confirm or reject sends a local broadcast carrying the job
 * stamp and the request's ids.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.adapters.RequestAdapter;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.ShiftRequestLiveData;

import java.util.ArrayList;

public class NotificationFragment extends Fragment {
    private TextView emptyView;
    private RecyclerView recyclerView = null;
    private EmployeeViewModel viewModel;
    private RequestAdapter adapter;
    /**
     * Shared with the adapter and both callbacks; positions from the callbacks index into this
     * list.
     */
    private ArrayList<AgendaItem> notifications;
    private ValueCallback<Integer> itemClickListener;
    private ValueCallback<Bundle> confirmListener;

    // region Private Methods
    private void loadAdapter(Company company) {
        // With no company the adapter stays null. The observer in onActivityCreated builds it later from the
        // company in the data.
        if (company == null) {
            return;
        }

        Context context = requireContext();
        // owner is true when the company's canManage accepts the current user id; the adapter
        // receives it as a flag.
        boolean owner = company.canManage(viewModel.getUserId());
        adapter = new RequestAdapter(context, owner, notifications, itemClickListener, confirmListener);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Delete requests use the delete-confirm action and every other type uses the track-confirm
     * action. The job stamp is built with its flag false, and sendBroadcastSync runs the
     * registered receivers before returning.
     */
    private void sendShiftConfirmBroadcast(boolean result, long jobId, ShiftRequest request) {
        if (request == null) {
            return;
        }
        String action = request.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT ? "simple_time.action.request_confirm_delete_track" : "simple_time.action.request_confirm_track";
        Intent intent = new Intent(action);
        Bundle args = new Bundle();
        Stamp stamp = new Stamp(jobId, false);
        String jobID = Stamp.serialize(stamp);
        args.putString("jobID", jobID);
        args.putBoolean("confirm", result);
        args.putLong("employeeID", request.getUserId());
        args.putLong("notificationID", request.getId());
        args.putLong("editShiftID", request.getEditShift());
        args.putLong("oldShiftID", request.getOldShift());
        args.putBoolean("isOriginal", request.isOriginal());
        intent.putExtra("args", args);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    /**
     * Unlike the shift path, the stamp takes the expense's own flagged state, and the expense id
     * goes under "id".
     */
    private void sendAdjustmentConfirmBroadcast(boolean result, Expense expense) {
        String action = "simple_time.action.request_confirm_adjustment_request";
        Intent intent = new Intent(action);
        Bundle args = new Bundle();
        Stamp stamp = new Stamp(expense.getJobId(), expense.isFlagged());
        String jobID = Stamp.serialize(stamp);
        args.putString("jobID", jobID);
        args.putBoolean("confirm", result);
        args.putLong("employeeID", expense.getUserId());
        args.putLong("id", expense.getId());
        intent.putExtra("args", args);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    /**
     * Asks for notifications unless a preference named after the serialized job stamp plus
     * "-request_notifications" is stored as true, e.g. stamp S gives key
     * "S-request_notifications".
     */
    private void sendNotificationsRequest() {
        SharedPreferences preferences = ScheduleHelper.getPreferences(requireContext());
        String jobID = Stamp.serialize(viewModel.getCurrentJob());
        String key = String.format("%s-%s", jobID, "request_notifications");
        if (!preferences.contains(key) || !preferences.getBoolean(key, false)) {
            Intent intent = new Intent("simple_time.action.request_notifications");
            Bundle args = new Bundle();
            args.putString("jobID", jobID);
            intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
        }
    }
    // endregion

    // region Overriding methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        recyclerView = view.findViewById(R.id.notificationList);
        emptyView = view.findViewById(R.id.notificationInfo);
        // Hidden until the first emission decides whether the list is empty.
        emptyView.setVisibility(View.GONE);
        return view;
    }

    // Sets up the list and keeps it in sync with the job's pending requests.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the list from the current company if it is already known; otherwise the observer
        // builds it later.
        loadAdapter(viewModel.getCurrentEmployee());
        sendNotificationsRequest();
        ShiftRequestLiveData dataSource = new ShiftRequestLiveData(requireContext());
        dataSource.observe(this.getViewLifecycleOwner(), item -> {
            try {
                // Emissions missing the request list or the company are ignored, which also keeps
                // adapter from being used while still null.
                if (item == null || item.first == null || item.second == null) {
                    return;
                }
                // Covers the case where the current company was null when onActivityCreated first ran.
                if (adapter == null) {
                    loadAdapter(item.second);
                }
                notifications.clear();
                notifications.addAll(item.first);
                adapter.notifyDataSetChanged();
                // Shows the empty text only after the refill, so it reflects the new contents.
                emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                // Any failure while refreshing is shown as a toast instead of being thrown from
                // the observer.
                CommonUtils.showToast(requireContext(), " " + ex.getMessage());
            }
        });
    }
    // endregion

    // Creates the list and the item click and confirm callbacks.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        notifications = new ArrayList<>();
        // Opens the pager for the tapped item. Shift and adjustment requests both switch to
        // NotificationContainerFragment with their id, and "type" set to 0 for shifts or 1 for
        // adjustments. Other item types do nothing, and an index out of range throws inside the
        // try and is only printed.
        itemClickListener = notificationIndex -> {
            try {
                AgendaItem item = notifications.get(notificationIndex);
                if (item == null)
                    return;
                Bundle args;
                Context context;
                String tag = null;
                switch (item.getUser()) {
                    case SHIFT:
                        ShiftRequest request = (ShiftRequest) item.getSource();
                        long id = request.getId();
                        args = new Bundle();
                        args.putLong("id", id);
                        args.putInt("type", 0);
                        context = requireContext();
                        tag = NotificationContainerFragment.class.getSimpleName();
                        break;
                    case ADJUSTMENT:
                        Expense originator = (Expense) item.getSource();
                        id = originator.getId();
                        args = new Bundle();
                        args.putLong("id", id);
                        args.putInt("type", 1);
                        context = requireContext();
                        tag = NotificationContainerFragment.class.getSimpleName();
                        break;
                    default:
                        return;
                }
                ScheduleHelper.broadcastSwitchFragment(context, tag, args);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        };
        // Handles a confirm or reject from the adapter. The bundle must hold "confirm" and a "pos"
        // inside the list; pos defaults to -1 when missing, so such calls are dropped.
        confirmListener = callbacks -> {
            if (!callbacks.containsKey("confirm"))
                return;
            boolean confirm = callbacks.getBoolean("confirm");
            int pos = callbacks.getInt("pos", -1);
            if (pos == -1 || pos >= notifications.size())
                return;
            AgendaItem agendaItem = notifications.get(pos);
            switch (agendaItem.getUser()) {
                case SHIFT:
                    ShiftRequest request = (ShiftRequest) agendaItem.getSource();
                    // A shift confirmation is stamped with the request's own job id.
                    sendShiftConfirmBroadcast(confirm, request.getJobId(), request);
                    break;
                case ADJUSTMENT:
                    Expense originator = (Expense) agendaItem.getSource();
                    sendAdjustmentConfirmBroadcast(confirm, originator);
                    break;
            }
        };
    }

}
