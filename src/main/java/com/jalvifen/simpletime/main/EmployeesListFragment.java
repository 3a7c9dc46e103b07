/*
 * Shows users paired with their jobs as a sectioned list, built from the payroll LiveData of the
 * activity-scoped EmployeeViewModel. onCreate fetches the shared view models and creates the row
 * list. onCreateView inflates the layout and wires the add button. onActivityCreated builds the
 * adapter in setupList before it starts observing, and each payroll emission then rebuilds the
 * rows in place. Tapping a row fetches that employee's period for the current job, applies it to
 * the shared SettingsViewModel and broadcasts a switch to JobSettingsFragment2.
 */
package com.jalvifen.simpletime.main;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.EmployeeListAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmployeesListFragment extends Fragment {
    private RecyclerView recyclerView;
    private EmployeeListAdapter adapter;
    /**
     * The observer clears and refills this same instance, which is the one passed to the adapter's
     * constructor, rather than assigning a new list.
     */
    private ArrayList<EmployeeListAdapter.EmployeeRow> items;
    private EmployeeViewModel employeeViewModel;
    /**
     * Receives the fetched period in the row click handler before the settings screen is opened.
     */
    private SettingsViewModel jobEmployeeViewModel;
    private ValueCallback<Pair<Integer, Integer>> onEmployeeClick;

    private void setupList() {
        // The pair's first value is used as the employee id and its second is ignored. Nothing
        // happens when there is no current job or the fetch returns null. The id is put into args
        // before the fetch, and the nested callback reads args later.
        onEmployeeClick = (idType) -> {
            Bundle args = new Bundle();
            args.putLong("id", idType.first);
            Stamp job = employeeViewModel.getCurrentJob();
            if (job == null) return;
            employeeViewModel.fetchPeriod(job.getId(), idType.first, (jobEmployee) -> {
                if (jobEmployee == null) return;
                jobEmployeeViewModel.applySettings(jobEmployee);
                ScheduleHelper.broadcastSwitchFragment(requireContext(), JobSettingsFragment2.class.getSimpleName(), args);
            });
        };

        // The device time zone is the fallback, replaced by the current employee's zone when one
        // is set.
        String defaultTZ = DateValue.getDefaultTimeZone().getID();
        if (employeeViewModel.getCurrentEmployee() != null)
            defaultTZ = employeeViewModel.getCurrentEmployee().getTimeZone();
        adapter = new EmployeeListAdapter(requireContext(), defaultTZ, items, onEmployeeClick);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), linearLayoutManager.getOrientation()));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_employees_list, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);

        FloatingActionButton fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AddEmployeeFragment.class.getSimpleName(), null);
        });
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
        // Requires setupList to have run, because the observer uses adapter on every emission.
        employeeViewModel.getPayrollLive().observe(getViewLifecycleOwner(), (payroll) -> {
            items.clear();
            ArrayList<EmployeeListAdapter.EmployeeRow> newRows = new ArrayList<>();
            ArrayList<EmployeeListAdapter.EmployeeRow> openRows = new ArrayList<>();
            ArrayList<EmployeeListAdapter.EmployeeRow> firedRows = new ArrayList<>();

            List<Pair<User, Job>> jobs = payroll.first;
            HashMap<Integer, List<Shift>> shiftsMap = payroll.second;
            for (Pair<User, Job> jobPair : jobs) {
                // Shifts are keyed by user id. A user with no entry gets no active shift and 0
                // recorded seconds.
                List<Shift> shifts = shiftsMap.get(jobPair.first.getId());
                Shift activeShift = null;
                int recorded = 0;
                if (shifts != null && !shifts.isEmpty()) {
                    for (Shift shift : shifts) {
                        // If several shifts have no end, the last one in list order becomes the
                        // active shift.
                        if (shift.getEnd() == null)
                            activeShift = shift;
                        // Only shifts that have ended, are not deleted and are approved are
                        // counted. For example, approved ended shifts of 3600 and 1800 seconds
                        // give a recorded total of 5400, and a pending shift adds nothing.
                        if (shift.getEnd() != null && !shift.isDeleted() && shift.getStatus() == Shift.ShiftStatus.approved)
                            recorded += shift.getDurationSeconds();
                    }
                }

                EmployeeListAdapter.EmployeeRow row = new EmployeeListAdapter.EmployeeRow(new Pair<>(jobPair, new Pair<>(activeShift, recorded)));
                Company.CompanyStatus status = jobPair.second.getStatus();
                // Rows whose job status is not OPEN, NEW or FIRED are left out of the list.
                if (status == Company.CompanyStatus.OPEN) {
                    openRows.add(row);
                } else if (status == Company.CompanyStatus.NEW) {
                    newRows.add(row);
                } else if (status == Company.CompanyStatus.FIRED) {
                    firedRows.add(row);
                }
            }
            // Headers appear only when needed. Open rows alone produce no headers. One NEW row
            // plus open rows produce: invitation header, the new row, active header, then the open
            // rows.
            boolean newHasRows = !newRows.isEmpty();
            boolean firedHasRows = !firedRows.isEmpty();
            if (newHasRows) {
                items.add(new EmployeeListAdapter.EmployeeRow(true, getString(R.string.invitation_header)));
                items.addAll(newRows);
            }
            if (newHasRows || firedHasRows)
                items.add(new EmployeeListAdapter.EmployeeRow(true, getString(R.string.active_header)));
            items.addAll(openRows);
            if (firedHasRows) {
                items.add(new EmployeeListAdapter.EmployeeRow(true, getString(R.string.fired_header)));
                items.addAll(firedRows);
            }
            // A full refresh, because the whole list was rebuilt.
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        employeeViewModel = new ViewModelProvider(requireActivity())
                .get(EmployeeViewModel.class);
        jobEmployeeViewModel = new ViewModelProvider(requireActivity())
                .get(SettingsViewModel.class);
        // Created here so it exists before setupList hands it to the adapter in onActivityCreated.
        this.items = new ArrayList<>();
    }
}
