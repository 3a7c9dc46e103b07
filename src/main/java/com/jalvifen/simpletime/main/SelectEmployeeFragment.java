/*
 * Picks a group for the employee being edited, reusing the absent-list layout with its date row
 * hidden. Groups and their managers arrive together from getLookupData; each group is paired with
 * its manager's display name before it is shown, and the row matching selectedId is preselected.
 * Row taps update selectedItem and selectedId through the adapter callback, and both confirm and
 * cancel leave through popBackStack.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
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
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.MultiSelectDayAdapter;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

/**
 * Single-choice list of groups. Row 0 is always a synthetic "general" group with id 0, labelled
 * with the company manager's name. Confirming stores the chosen group id in
 * periodViewModel.groupId.
 */
public class SelectEmployeeFragment extends Fragment  {
    private RecyclerView recyclerView;
    private MultiSelectDayAdapter adapter;
    private ArrayList<Pair<Group, String>> items;
    private Group selectedItem;

    /**
     * Group id to preselect; 0 or less selects row 0, the general group.
     */
    private long selectedId = -1;
    /**
     * Taken from the "employeeID" argument; confirming needs a value of 1 or more.
     */
    private long employeeId = -1;

    private EmployeeViewModel employeeViewModel;
    private SettingsViewModel periodViewModel;

    /**
     * Without a current employee or a valid employeeId this returns without closing, so the screen
     * stays open and groupId is unchanged.
     */
    private void confirmSelection() {
        if (selectedItem != null) {
            if (employeeViewModel.getCurrentEmployee()==null || employeeId<1)
                return;

            // The group id is narrowed to int for the view model.
            periodViewModel.groupId = (int) selectedItem.getId();
        }
        // Also reached with no selection, which leaves groupId unchanged.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void setupRecyclerView() {
        // The row index arrives under "selected"; -1 is ignored.
        ValueCallback<Bundle> valueCallback = (Bundle b) -> {
            int pos = b.getInt("selected", -1);
            if (pos != -1) {
                selectedItem = items.get(pos).first;
                selectedId = selectedItem.getId();
            }
        };

        adapter = new MultiSelectDayAdapter(requireContext(), false, items, valueCallback, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_select_absent_list, container, false);
        // The shared layout's date text and edit button are hidden, since this list has no date.
        View dateTextView=v.findViewById(R.id.dateTextView);
        dateTextView.setVisibility(View.GONE);
        View editDateButton=v.findViewById(R.id.editDateButton);
        editDateButton.setVisibility(View.GONE);

        recyclerView= v.findViewById(R.id.recyclerView);

        Button confirmButton= v.findViewById(R.id.confirmButton);
        Button cancelButton= v.findViewById(R.id.cancelButton);

        confirmButton.setOnClickListener(x->confirmSelection());
        cancelButton.setOnClickListener(x-> requireActivity().getSupportFragmentManager().popBackStack());

        return v;
    }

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedID", 0);
        }

        employeeViewModel.getLookupData().observe(getViewLifecycleOwner(), result-> {
            items.clear();
            // The current employee's company supplies the general row's manager name and company
            // id.
            Company company = employeeViewModel.getCurrentEmployee();

            String managerName = String.format("%s %s", company.getManagerName(), company.getManagerLastName());
            Group general = new Group(0L, company.toRef().getId(), getString(R.string.general), 0L);
            items.add(new Pair(general, managerName));

            for (Group gr : result.first) {
                // The manager is looked up in result.second by the manager id cast to int; when
                // that gives null, the company manager's name is used instead.
                User user = result.second.get((int) gr.getManagerId());

                String mName = user==null ? managerName : user.getFullName();
                items.add(new Pair(gr, mName));
            }

            // Row 0 always exists, so pos stays valid even when no id matches, and selectedItem is
            // set after every emission.
            int pos=0;
            if (selectedId>0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).first.getId() == selectedId) {
                        pos=i;
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();
            adapter.selectPosition(pos);
            selectedItem = items.get(pos).first;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        periodViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        items = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Same key as the read in onActivityCreated(Bundle). The argument key is "selected".
        bundle.putLong("selectedID", selectedId);
    }
}
