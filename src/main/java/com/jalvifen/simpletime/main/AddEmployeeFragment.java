/*
 * Lets the user look up another user by display ID and send a request to add them as an employee.
 * The search button broadcasts a find-user request, and the add button broadcasts an add-employee
 * request; both go out synchronously through LocalBroadcastManager and carry the current company
 * as "jobID". Replies come back as "simple_time.action.server_result" broadcasts, which the
 * receiver built in onCreate passes to handleServerResult. The receiver is registered only between
 * onResume and onPause. The found user's ID is kept in selectedUserId between the find reply and
 * the add request.
 */
package com.jalvifen.simpletime.main;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;

public class AddEmployeeFragment extends Fragment implements Activatable {

    /**
     * Restored alerts are looked up in onActivityCreated(Bundle) by AlertDialogFragment's simple class name.
     */
    private final String ADD_TAG = AlertDialogFragment.class.getSimpleName();

    private EmployeeViewModel viewModel;
    private BroadcastReceiver receiver;

    /**
     * Empty means no user has been found yet. It is set only from a successful find-user reply and
     * cleared after a successful add.
     */
    private String selectedUserId = "";
    private EditText displayIdInput = null;
    private Button addButton = null;
    private TextView employeeNameView = null;
    private RoundImageView employeeImageView = null;

    /**
     * Does nothing when the view model has no current company. The reply is matched back to this
     * request by "action" and "jobID" in handleServerResult.
     */
    private void requestFindUser(String displayId) {
        Company company = viewModel.getCurrentEmployee();
        if (company == null) return;

        Intent intent = new Intent("simple_time.action.request_find_user");
        Bundle args = new Bundle();
        args.putString("displayID", displayId);
        args.putString("jobID", Stamp.serialize(company.toRef()));
        args.putFloat("hourlyWage", 0);

        intent.putExtra("args", args);
        // sendBroadcastSync delivers to every registered receiver on this thread before it
        // returns.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    private void showMessage(String message) {
        AlertDialogFragment.newInstance(message, getString(R.string.ok), "", true, result -> {}).show(requireActivity().getSupportFragmentManager());
    }

    /**
     * Replies are dropped when there is no current company. The same company's ref is what both
     * requests send as "jobID".
     */
    private void handleServerResult(Bundle args) {
        Company company = viewModel.getCurrentEmployee();
        if (company == null) return;

        String action = args.getString("action", "");
        boolean result = args.getBoolean("result", false);
        // A missing "jobID" is parsed from an empty string, so it can only pass the matches check
        // if Stamp.parse("") matches the company's ref.
        Stamp jobID = Stamp.parse(args.getString("jobID", ""));

        switch (action) {
            case "simple_time.action.request_add_employee":
                // For add replies, a company mismatch or a missing "displayID" ends with a toast.
                // The find-user branch below drops the same cases silently.
                if (!company.toRef().matches(jobID)) { CommonUtils.showToast(requireContext(), "simple_time.action.request_add_employee jobID not equal"); return; }
                if (!args.containsKey("displayID")) { CommonUtils.showToast(requireContext(), "simple_time.action.request_add_employee no displayID"); return; }

                if (result) {
                    // Clearing selectedUserId together with hiding the add button means a second
                    // tap cannot resend the same request.
                    selectedUserId = "";
                    employeeImageView.setVisibility(View.GONE);
                    displayIdInput.setText("");
                    employeeNameView.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);

                    showMessage("A request was sent to the user....");
                }
                else {
                    // Only the presence of the "error" key picks the max-employees alert; its
                    // value is never read.
                    String message = args.containsKey("error") ? getString(R.string.max_employees_alert) : "User not added";
                    showMessage(message);
                }
                break;
            case "simple_time.action.request_find_user":
                if (!company.toRef().matches(jobID)) return;
                if (!args.containsKey("displayID")) return;

                if (result) {
                    // The selected ID comes from the reply, not from the text field. Editing the
                    // field after a search does not change who gets added.
                    selectedUserId = args.getString("displayID", "");
                    String firstName = args.getString("first", "");
                    String lastName = args.getString("last", "");
                    PersonName name = new PersonName(firstName, lastName);

                    employeeImageView.setVisibility(View.VISIBLE);
                    employeeImageView.setText(name.getInitial());
                    employeeNameView.setText(name.toString());
                    employeeNameView.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                }
                else {
                    showMessage("find user failed");
                }
                break;
        }
    }

    private void requestAddEmployee() {
        // Repeats the check in the add button's listener, so a direct call with nothing selected
        // sends nothing.
        if (selectedUserId.isEmpty()) return;
        Company company = viewModel.getCurrentEmployee();
        if (company == null) return;

        Intent intent = new Intent("simple_time.action.request_add_employee");
        Bundle args = new Bundle();
        args.putString("displayID", selectedUserId);
        args.putFloat("hourlyWage", 0);
        // Unlike the find request, this one also sends the company's currency. The wage is fixed
        // at 0 in both requests.
        args.putString("currency", company.getSettings().getCurrency());
        args.putString("jobID", Stamp.serialize(company.toRef()));

        intent.putExtra("args", args);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("simple_time.action.server_result");
        // Only server results that arrive while resumed are handled. A reply sent while paused is
        // never delivered to this fragment.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_employee, container, false);

        displayIdInput = view.findViewById(R.id.displayID);
        Button searchButton = view.findViewById(R.id.searchButton);
        employeeImageView = view.findViewById(R.id.employeeImageView);
        employeeNameView = view.findViewById(R.id.employeeTextView);
        addButton = view.findViewById(R.id.addButton);

        // The result widgets stay hidden until a successful find-user reply makes them visible.
        employeeImageView.setVisibility(View.GONE);
        employeeNameView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        searchButton.setOnClickListener(v -> {
            // The input is trimmed, so "  ab " searches for "ab", and an all-space entry counts as
            // empty and shows the error instead.
            String displayId = displayIdInput.getText().toString().trim();
            if (displayId.isEmpty()) {
                displayIdInput.setError(getResources().getString(R.string.empty_data));
                return;
            }

            requestFindUser(displayId);
        });

        addButton.setOnClickListener(v -> {
            if (selectedUserId.equals("")) {
                CommonUtils.showToast(requireContext(), "not valid");
                return;
            }

            requestAddEmployee();
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager)requireActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        // The searchable info is set only when the search service is available; otherwise the
        // SearchView is left without it.
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A dialog restored after recreation gets the same empty callback that showMessage
            // passes.
            Fragment dlg = requireActivity().getSupportFragmentManager().findFragmentByTag(ADD_TAG);
            if (dlg != null) {
                AlertDialogFragment foundDialog = (AlertDialogFragment) dlg;
                foundDialog.setCallback(result -> {});
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The view model is scoped to the activity, so the current company is the one other
        // fragments of that activity see.
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        // The receiver is built once per fragment instance so that onPause unregisters the same
        // object that onResume registered.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String val = intent.getAction();
                if (val == null) return;

                switch (val) {
                    case "simple_time.action.server_result":
                        // The reply bundle is read from the "data" extra, while outgoing requests
                        // put theirs under "args".
                        Bundle args = intent.getBundleExtra("data");
                        if (args == null) return;

                        handleServerResult(args);

                        break;
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // Always hides the soft keyboard and returns false.
        CommonUtils.hideKeyboard(requireActivity());
        return false;
    }
}
