/*
 * Lets the user pick a permission level, none or full control, for one employee and applies it on
 * confirm. The choice is held as a permission code in selectedId, which also goes to the adapter
 * as the list position and indexes Job.Permission.values(). On confirm the employee record is
 * fetched for the current company, updated, sent out as a local broadcast, and only then is the
 * screen closed. Arguments give the first selection and the employee id, and onSaveInstanceState
 * keeps selectedId across recreation.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.SingleSelectDayAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;

import java.util.ArrayList;

public class SelectPermissionFragment extends Fragment {

    private RecyclerView recyclerView;
    private SingleSelectDayAdapter adapter;
    /**
     * NONE comes first and FULL_CONTROL second; the list is built in onCreate because it needs
     * string resources.
     */
    private ArrayList<Pair<Job.Permission, String>> options;
    private Pair<Job.Permission, String> selectedOption;
    private EmployeeViewModel employeeViewModel;
    private long selectedId = -1;
    private long employeeId = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            selectedId = args.getLong("selected", 0);
            employeeId = args.getLong("employeeID", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_absent_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);

        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        confirmButton.setOnClickListener(v -> confirmSelection());
        cancelButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupList();

        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedID", 0);
        }
        // The stored code is passed to the adapter as a position, whether it came from the
        // arguments or the saved state.
        adapter.selectPosition((int) selectedId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        options = new ArrayList<>();
        options.add(new Pair<>(Job.Permission.NONE, getString(R.string.none)));
        options.add(new Pair<>(Job.Permission.FULL_CONTROL, getString(R.string.full_control)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("selectedID", selectedId);
    }

    /**
     * selectedOption is set only by the adapter callback, so without a tap the screen just closes,
     * even when a value was restored. With an option but no current employee or an employee id
     * below 1, nothing happens and the screen stays open.
     */
    private void confirmSelection() {
        if(selectedOption == null) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        Company company = employeeViewModel.getCurrentEmployee();
        if (company != null && employeeId >= 1) {

            // The company id is narrowed to int for the lookup; a null employee ends the callback
            // without closing the screen.
            employeeViewModel.fetchPeriod((int) company.toRef().getId(), employeeId, employee -> {
                if(employee == null) return;

                // Choosing full control also resets the role to 0 before the permission is set.
                if(selectedId == Job.Permission.FULL_CONTROL.getCode()) employee.setRole(0);
                employee.setPermission(Job.Permission.values()[(int) selectedId]);

                Intent intent = ScheduleHelper.createEmployeeUpdateIntent(employee);
                // sendBroadcastSync runs the matching receivers before it returns, so they handle
                // the update before popBackStack.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);

                requireActivity().getSupportFragmentManager().popBackStack();
            });
        }
    }

    private void setupList() {

        // Maps the tapped position to its option and keeps that option's code in selectedId.
        ValueCallback<Bundle> callback = arguments -> {

            int position = arguments.getInt("selected", -1);
            if (position != -1) {
                selectedOption = options.get(position);
                selectedId = selectedOption.first.getCode();
            }

        };

        adapter = new SingleSelectDayAdapter(requireContext(), false, options, callback);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(adapter);
    }

}
