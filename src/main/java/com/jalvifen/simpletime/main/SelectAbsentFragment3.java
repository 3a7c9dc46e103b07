/*
 * Shows the roles as a single-choice list with a general entry first and, on confirm, stores the
 * chosen role id in the shared settings view model. Arguments supply the first selected id and the
 * employee id; onActivityCreated creates the adapter, restores the id after recreation and
 * rebuilds the list each time the jobs LiveData emits. The adapter callback keeps selectedItem and
 * selectedId in step with taps, and onSaveInstanceState carries selectedId across recreation.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.MultiSelectAdapter;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

/**
 * Picks one role, with a "general" entry at position 0 with id 0. The chosen id is stored in
 * shiftViewModel.roleId.
 */
public class SelectAbsentFragment3 extends Fragment {
    private RecyclerView recyclerView;
    private MultiSelectAdapter adapter;
    private ArrayList<Role> items;
    private Role selectedItem;
    private EmployeeViewModel employeeViewModel;

    private SettingsViewModel shiftViewModel;
    /**
     * -1 until the arguments are read; a missing "selected" argument gives 0, and any id of 0 or
     * below selects the general entry.
     */
    private long selectedId = -1;
    /**
     * Stays -1 when there are no arguments, so confirmSelection then writes nothing.
     */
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

        View dateTextView = view.findViewById(R.id.dateTextView);
        View editDateButton = view.findViewById(R.id.editDateButton);

        // The shared layout also holds date controls, which this screen does not use.
        dateTextView.setVisibility(View.GONE);
        editDateButton.setVisibility(View.GONE);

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

        // Bound to the view lifecycle, so the observer stops with the view. Each emission rebuilds
        // the list and selects the role whose id equals selectedId, or position 0 when none does:
        // with selectedId 5 and roles with ids 3 and 5, the list is general, 3, 5 and position 2
        // is chosen.
        employeeViewModel.getJobs().observe(getViewLifecycleOwner(), roles -> {
            items.clear();
            items.add(0, new Role(0, 0, getString(R.string.general)));
            items.addAll(roles);

            int selectedPosition = 0;

            if (selectedId > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == selectedId) {
                        selectedPosition = i;
                        break;
                    }
                }
            }

            // The adapter learns about the new contents before the selection is set on it.
            adapter.notifyDataSetChanged();
            adapter.selectSingle(selectedPosition);
            selectedItem = items.get(selectedPosition);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shiftViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        items = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("selectedID", selectedId);
    }

    /**
     * With a role chosen but no current employee or an employee id below 1, it returns without
     * closing the screen; with nothing chosen it closes without writing.
     */
    private void confirmSelection() {
        if(selectedItem != null) {
            if (employeeViewModel.getCurrentEmployee() == null || employeeId < 1) {
                return;
            }
            shiftViewModel.roleId = (int) selectedItem.getId();
        }

        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void setupList() {

        // The adapter reports the tapped position under "selected", with -1 meaning no selection.
        ValueCallback<Bundle> callback = arguments -> {

            int position = arguments.getInt("selected", -1);
            if (position != -1) {
                selectedItem = items.get(position);
                selectedId = selectedItem.getId();
            }

        };

        adapter = new MultiSelectAdapter(requireContext(), false, items, callback);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(adapter);
    }

}
