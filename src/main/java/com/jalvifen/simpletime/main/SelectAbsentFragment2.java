/*
 * Shows the jobs from the employee view model's overview LiveData as a single-choice list and, on
 * confirm, writes the chosen job's user id to periodViewModel.lastId. The row to preselect comes
 * from the "selected" argument or, after recreation, from saved state, and each list emission
 * applies it again. Taps on rows update selectedItem and selectedId through the adapter callback,
 * and cancel just pops the back stack.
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
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.SelectableItemAdapter;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

public class SelectAbsentFragment2 extends Fragment {
    private RecyclerView recyclerView;
    private SelectableItemAdapter adapter;
    private ArrayList<Job> items;
    private Job selectedItem;
    /**
     * User id of the chosen row; 0 or less means no preselection, so row 0 is used.
     */
    private long selectedId = -1;

    private EmployeeViewModel employeeViewModel;
    private SettingsViewModel periodViewModel;

    /**
     * With no row chosen this only closes the screen. With a row chosen but no current employee it
     * returns without closing, so the screen stays open and lastId is unchanged.
     */
    private void confirmSelection() {
        if (selectedItem != null) {
            if (employeeViewModel.getCurrentEmployee()==null)
                return;

            periodViewModel.lastId = selectedItem.getUserId();
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void setupRecyclerView() {
        // The adapter reports a tap as a Bundle holding the row index under "selected"; -1 is
        // ignored.
        ValueCallback<Bundle> valueCallback = (Bundle b) -> {
            int pos = b.getInt("selected", -1);
            if (pos != -1) {
                selectedItem = items.get(pos);
                selectedId = selectedItem.getUserId();
            }
        };

        // The adapter is given the same items list that the observer refills in place, so
        // notifyDataSetChanged is enough to show new data.
        adapter = new SelectableItemAdapter(requireContext(), false, items, valueCallback, null);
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
            // A default of 0 means no preselection.
            selectedId = args.getLong("selected", 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the observer below first runs. A saved-state value
        // overrides the one from the arguments.
        setupRecyclerView();
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedID", 0);
        }

        // Each emission replaces the whole list and re-finds the chosen row by user id. If the id
        // is not found, row 0 is used. An empty result leaves nothing selected.
        employeeViewModel.getOverviewLive().observe(getViewLifecycleOwner(), result-> {
            items.clear();
            items.addAll(result);

            int pos=0;
            if (selectedId>0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getUserId() == selectedId) {
                        pos=i;
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();
            if (items.isEmpty()) {
                selectedItem = null;
                return;
            }
            adapter.selectSingle(pos);
            selectedItem = items.get(pos);
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        periodViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

        // The list is created once for the fragment and only cleared and refilled later, so the
        // adapter always sees the current rows.
        items = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Same key as the read in onActivityCreated(Bundle). The argument key is "selected".
        bundle.putLong("selectedID", selectedId);
    }
}
