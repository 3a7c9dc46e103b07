/*
 * Shows one day's adjustment requests for the current company and lets the user open, edit or
 * delete them. The day comes from the fragment arguments, and the company, member list and filter
 * come from the activity-scoped EmployeeViewModel. Two LiveData sources drive the screen: one
 * refills the request list and the total for that date, the other fills the member filter and
 * decides whether the add button shows. Selected rows are kept as positions in the request list,
 * and those positions drive the options menu and the delete callback. The callbacks and lists are
 * created in onCreate, the date is read in onAttach, views are bound in onCreateView, and
 * everything is wired in onActivityCreated.
 */
package com.jalvifen.simpletime.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.EmployeesFilterView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.AdjustmentAdapter;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.BillableEntriesLiveData;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class AdjustmentRequestsDayFragment extends Fragment {

    /**
     * Tapping this opens EmployeeFilterFragment. It only becomes visible once showRequests finds a
     * company the user may manage.
     */
    private EmployeesFilterView filterView;
    private TextView totalTextView;
    private TextView currentDayTextView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    private AdjustmentAdapter adapter;
    /**
     * The list is created once in onCreate and after that only cleared and refilled, so the
     * instance handed to AdjustmentAdapter is never replaced.
     */
    private ArrayList<Expense> requests;

    /**
     * Starts as the default currency in onAttach. It is then replaced by the company's currency in
     * onActivityCreated, and by the job's currency when showRequests gets exactly one member.
     */
    private String currencyCode;

    private EmployeeViewModel viewModel;
    /**
     * Positions into requests, not record ids. They are taken from the adapter's selection, saved
     * in onSaveInstanceState and restored in onActivityCreated.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * Passed to the delete confirmation dialog and run when the user confirms.
     */
    private ValueCallback actionCallback;

    /**
     * Filled from the "year", "month" and "day" arguments in onAttach. Each one is 0 when its key
     * is missing.
     */
    private int year;
    private int month;
    private int day;

    public AdjustmentRequestsDayFragment() {
        // Required empty public constructor
    }

    /**
     * data.first is the company, data.second pairs each user with a job, and data.third says
     * whether the filter lists groups, roles or members. The currency step runs for every caller,
     * but only managers get filter items. Labels come from the job note for GROUP, the job comment
     * for ROLE, and the user's full name otherwise.
     */
    private void showRequests(Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType> data) {
        Company company = data.first;

        ArrayList<Pair2<User, Job>> users = data.second;

        // An archived company also hides the filter, even for a user who can manage it.
        boolean canManage = company != null && !company.isArchived() && company.canManage(viewModel.getUserId());
        filterView.setVisibility(canManage ? View.VISIBLE : View.INVISIBLE);

        // The job's currency is used only when exactly one pair is present and that pair has a
        // job.
        if (users.size() == 1) {
            if (users.get(0).second != null) {
                currencyCode = users.get(0).second.getCurrency();
                adapter.setCurrency(currencyCode);
            }
        }

        // Returning after the currency step lets non-managers still get the single member's
        // currency.
        if (!canManage)
            return;

        ArrayList<Triple<String, String, Integer>> items = new ArrayList<>();
        // Only MEMBER lists keep repeated labels. Example: under GROUP, two users whose jobs both
        // have the note "Crew A" give a single "Crew A" item.
        boolean allowDuplicates = data.third == CommonUtils.MemberType.MEMBER;

        ArrayList<Object> ids = new ArrayList<>();

        for (Pair2<User, Job> user : users) {
            String item;
            if (data.third == CommonUtils.MemberType.GROUP) {
                item = user.second.getNote();
            } else if (data.third == CommonUtils.MemberType.ROLE) {
                item = user.second.getComment();
            } else {
                item = user.first.getFullName();
            }

            // ids holds the labels already added, so contains scans the whole list for each user.
            if (allowDuplicates || !ids.contains(item)) {
                ids.add(item);
                // Each filter item carries the label, the job comment and the job color.
                items.add(new Triple<>(item, user.second.getComment(), user.second.getColor()));
            }
        }

        filterView.setItems(items);
        filterView.setType(data.third);
    }

    /**
     * Does nothing without a current company. The wording is singular or plural by selection size,
     * and archived companies get the "adjustment" text instead of "adjustment request". The
     * "delete" tag lets onActivityCreated find this dialog after recreation.
     */
    private void confirmDelete() {
        Company company = viewModel.getCurrentEmployee();
        if (company == null)
            return;

        boolean single = selectedItems.size() == 1;
        String msg = getString(single ? R.string.confirm_delete_adjustment_request : R.string.confirm_delete_adjustment_requests);
        AlertDialogFragment odf = AlertDialogFragment.newInstance(
                company.isArchived() ? getString(single ? R.string.confirm_delete_adjustment : R.string.confirm_delete_adjustments) : msg,
                getString(R.string.delete), getString(R.string.cancel_btn), true, actionCallback);
        odf.show(requireActivity().getSupportFragmentManager(), "delete");
    }

    /**
     * Takes the first selected position from the adapter as an index into requests. It sends that
     * request's id, rate, note and type together with the day to AdjustmentRequestFragment. It
     * then clears the selection and invalidates the menu so edit and delete are checked again.
     */
    private void editSelected() {
        if (requests.isEmpty())
            return;

        ArrayList<Integer> selected = adapter.getSelectedIds();
        if (selected.isEmpty())
            return;

        Expense request = requests.get(selected.get(0));

        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        bundle.putLong("id", request.getId());
        bundle.putFloat("amount", request.getRate());
        bundle.putString("note", request.getNote());
        bundle.putLong("type", request.getTypeId());

        ScheduleHelper.broadcastSwitchFragment(requireContext(), AdjustmentRequestFragment.class.getSimpleName(), bundle);
        adapter.clearSelection();

        requireActivity().invalidateOptionsMenu();
    }

    /**
     * "Single personal" means the filter holds exactly one id, the current user's. The result is
     * applied inside the fetchJobs callback, so the button changes only when the jobs arrive. The
     * company is captured before the fetch starts.
     */
    private void updateFabVisibility() {
        Company company = viewModel.getCurrentEmployee();

        ArrayList<Integer> filteredUsers = viewModel.getFilteredEmployees();
        boolean isSinglePersonal = filteredUsers.size() == 1 && filteredUsers.get(0) == viewModel.getUserId();

        viewModel.fetchJobs(jobs -> {
            boolean hasActiveRules = false;
            // Stops at the first active rule; one is enough.
            for (PayRule day : jobs) {
                if (day.isActive()) {
                    hasActiveRules = true;
                    break;
                }
            }

            // The button needs a company and at least one active rule. On top of that, the company
            // must be archived or the filter must be the single personal one.
            boolean canOpenRequest = company != null && hasActiveRules && (company.isArchived() || isSinglePersonal);
            fab.setVisibility(canOpenRequest ? View.VISIBLE : View.GONE);
        });
    }

    @SuppressLint("DefaultLocale")
    private void updateTotals() {
        // Only requests where isValid() is true count. Example: totals 10, 5 and 3 with the 5
        // invalid give 13.
        float total = 0;
        for (Expense request : requests) {
            if (request.isValid()) {
                total += request.getTotal();
            }
        }

        // Shows the total label followed by the compact currency amount in currencyCode.
        totalTextView.setText(String.format("%s %s", getString(R.string.total), PayCalculator.formatCurrencyCompact(requireContext(), currencyCode, total, false, false)));

        DateValue adj = new DateValue(year, month, day);
        // The day label is formatted with the device date pattern from DateValue.
        currentDayTextView.setText(adj.format(DateValue.getDatePattern(requireContext())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_adjustment_requests_day, container, false);
        filterView = view.findViewById(R.id.filterView);
        currentDayTextView = view.findViewById(R.id.currentDayTextView);
        totalTextView = view.findViewById(R.id.totalTextView);
        recyclerView = view.findViewById(R.id.recyclerView);
        fab = view.findViewById(R.id.fab);

        // Kept hidden until showRequests knows whether the user can manage the company.
        filterView.setVisibility(View.INVISIBLE);
        filterView.setOnClickListener(v -> ScheduleHelper.broadcastSwitchFragment(requireContext(), EmployeeFilterFragment.class.getSimpleName(), new Bundle()));
        // Only the day is passed, with no id, unlike editSelected, which also sends the request's
        // fields.
        fab.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("year", year);
            bundle.putInt("month", month);
            bundle.putInt("day", day);
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AdjustmentRequestFragment.class.getSimpleName(), bundle);
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Read here so the date is set before onCreateView and onActivityCreated use it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            day = bundle.getInt("day", 0);
            month = bundle.getInt("month", 0);
            year = bundle.getInt("year", 0);
        }

        // Gives updateTotals a currency to format with before the company is known.
        currencyCode = Settings2.defaultCurrencyCode();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Inflate the list actions menu
        inflater.inflate(R.menu.actions_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the selected positions. It also gives the new instance's actionCallback to a
        // "delete" dialog restored by the fragment manager, and an empty callback to any dialog
        // tagged with the AlertDialogFragment class name.
        if (savedInstanceState != null) {
            selectedItems = savedInstanceState.getIntegerArrayList("selectedItems");

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("delete");
            if (fragment != null)
                ((AlertDialogFragment) fragment).setCallback(actionCallback);

            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (fragment != null)
                ((AlertDialogFragment) fragment).setCallback(params -> { });
        }

        // A reported size of 0 clears the selection; any other size copies the adapter's selected
        // ids. Either way the menu is invalidated so onPrepareOptionsMenu runs again.
        ValueCallback<Bundle> allSelectionCallback = params -> {
            int size = params.getInt("size", 0);
            if (size == 0) {
                selectedItems.clear();
            } else {
                selectedItems = adapter.getSelectedIds();
            }
            requireActivity().invalidateOptionsMenu();
        };

        // Opens the editor only when exactly one row is reported.
        ValueCallback<Bundle> singleSelectionCallback = params -> {
            int size = params.getInt("size", 0);
            if (size != 1) {
                return;
            }
            editSelected();
        };

        Company company = viewModel.getCurrentEmployee();
        // The company's currency replaces the default before the adapter is built with it.
        currencyCode = company != null ? company.getSettings().getCurrency() : Settings2.defaultCurrencyCode();
        Context ctx =requireContext();
        adapter = new AdjustmentAdapter(requireContext(), currencyCode, true, requests, allSelectionCallback, singleSelectionCallback);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));

        BillableEntriesLiveData requestsLiveData = new BillableEntriesLiveData(requireContext(), year, month, day);
        requestsLiveData.observe(getViewLifecycleOwner(), data -> {
            requests.clear();
            requests.addAll(data);
            // Selection is reapplied before notifying, so restored positions survive each reload.
            adapter.setSelectedIds(selectedItems);
            adapter.notifyDataSetChanged();
            updateTotals();
        });

        TimesheetLiveData2 usersLiveData = new TimesheetLiveData2(requireContext());
        usersLiveData.observe(getViewLifecycleOwner(), data -> {
            showRequests(data);
            updateFabVisibility();
        });

        // Shows the day label and a zero total before any data arrives.
        updateTotals();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Delete shows for a non-empty selection when the company is archived. Otherwise it needs
        // the single personal filter and every selected request approved. Example: positions [0,
        // 2] where request 2 is not approved hide it. Positions at or past requests.size() are
        // skipped. Edit needs a company and exactly one selection; without a company its
        // visibility is left unchanged.
        MenuItem deleteItem = menu.findItem(R.id.delete_item);
        MenuItem editItem = menu.findItem(R.id.edit_item);

        Company company = viewModel.getCurrentEmployee();
        boolean archived = company != null && company.isArchived();
        if (deleteItem != null) {
            ArrayList<Integer> filteredUsers = viewModel.getFilteredEmployees();

            boolean isSinglePersonal = filteredUsers.size() == 1 && filteredUsers.get(0) == viewModel.getUserId();
            
            // Starts true, so the loop can only turn it false. The archived case never reads it.
            boolean containApproved = true;
            if (!archived && isSinglePersonal) {
                for (Integer position : selectedItems) {
                    if (position < requests.size())
                        containApproved = containApproved && requests.get(position).isApproved();
                }
            }

            deleteItem.setVisible(!selectedItems.isEmpty() && (archived || (containApproved && isSinglePersonal)));
        }
        if (company != null && editItem != null)
            editItem.setVisible(selectedItems.size() == 1);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                confirmDelete();
                return true;
            case R.id.edit_item:
                editSelected();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below are not invoked. The view model comes
        // from the activity, so fragments of the same activity share it.
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        requests = new ArrayList<>();
        selectedItems = new ArrayList<>();
        // In an archived company each selected request is deleted locally. Otherwise a broadcast
        // asks for deletion when the request is approved, or for cancellation when it is not. Both
        // branches clear the selection afterwards. Positions index requests directly with no
        // bounds check.
        actionCallback = params -> {
            Company company = viewModel.getCurrentEmployee();
            if (company == null) {
                return;
            }

            if (company.isArchived()) {
                for (Integer position : selectedItems) {
                    Expense request = requests.get(position);
                    // An id of 0 is tied to the stored day total for this date. That entry is
                    // deleted when it has no units; otherwise its amount and comment are reset and it is
                    // saved.
                    if (request.getId() == 0) {
                        viewModel.fetchDayTotal(new DateValue(year, month, day), entry -> {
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
                    } else {
                        // Any non-zero id is a stored request and is deleted as it is.
                        viewModel.deleteObject(request);
                    }
                }
            } else if (!selectedItems.isEmpty()) {
                for (Integer position : selectedItems) {
                    Expense request = requests.get(position);
                    String action = request.isApproved() ? "simple_time.action.request_delete_adjustment_request" : "simple_time.action.request_cancel_adjustment_request";
                    Intent intent = new Intent(action);
                    Bundle bundle = new Bundle();
                    // The args bundle identifies the request by the serialized company reference,
                    // the owner's user id and the request id.
                    bundle.putString("jobID", Stamp.serialize(company.toRef()));
                    bundle.putLong("userID", request.getUserId());
                    bundle.putLong("id", request.getId());
                    intent.putExtra("args", bundle);
                    // LocalBroadcastManager delivers only to receivers registered within this
                    // app's process.
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
                }
            } else {
                // With no selection in a non-archived company nothing is sent.
                return;
            }


            // Reached only after one of the two branches above has acted.
            adapter.clearSelection();
        };
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions are saved as they are and are only valid against the same list order after
        // restore.
        outState.putIntegerArrayList("selectedItems", selectedItems);
    }
}
