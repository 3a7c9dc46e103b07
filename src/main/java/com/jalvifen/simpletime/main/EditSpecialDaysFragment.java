/*
 * Lists a company's pay rules, marks them active or inactive, and lets managers add, edit or
 * delete them. JobLiveData sends the current company to updateList, which rebuilds two lists: days
 * holds the rules that selections refer to, and items holds the adapter rows, including section
 * headers. Selection callbacks turn the adapter's selected rule ids back into positions in days,
 * and those positions drive the menu, the editor and the delete confirmation. With the newJob
 * argument and no company yet, the list shows the rules kept in SettingsViewModel instead.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.TrackAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class EditSpecialDaysFragment extends Fragment implements Activatable {

    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    private TrackAdapter adapter;
    private EmployeeViewModel sharedViewModel;
    private SettingsViewModel specialDaysViewModel;

    /**
     * Selections are indices into days, while the adapter shows items, which can also hold header
     * rows.
     */
    private ArrayList<PayRule> days;
    private ArrayList<TrackAdapter.TrackItem> items;
    /**
     * Saved and restored under the "selectedItems" key.
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * Runs when deletion is confirmed in the "delete" dialog.
     */
    private ValueCallback selectionCallback;

    /**
     * Read from the arguments in onAttach. It controls the add and next buttons in onCreateView
     * and the fallback list in updateList.
     */
    private boolean newJob;

    public EditSpecialDaysFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds days and items from the company and reapplies the selection as adapter rows. With
     * no company, the list is refilled from SettingsViewModel.rateList only when newJob is set;
     * otherwise it is left untouched.
     */
    private void updateList(Company company) {
        if (company == null) {
            if (newJob) {
                items.clear();
                days.clear();
                days.addAll(specialDaysViewModel.rateList);
                for (PayRule day : days) {
                    items.add(new TrackAdapter.TrackItem(day));
                }
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Archived companies, and companies the user can manage, show the add button.
        boolean canManage = company.isArchived() || company.canManage(sharedViewModel.getUserId());
        fab.setVisibility(canManage ? View.VISIBLE : View.GONE);

        days.clear();
        items.clear();

        boolean admin = company.isArchived() || company.canManage(sharedViewModel.getUserId());
        ArrayList<TrackAdapter.TrackItem> activeItems = new ArrayList<>();
        ArrayList<TrackAdapter.TrackItem> firedItems = new ArrayList<>();
        HashMap<PayRule, TrackAdapter.TrackItem> itemOfRule = new HashMap<>();

        for (PayRule day : company.getPayRules()) {
            TrackAdapter.TrackItem item = new TrackAdapter.TrackItem(day);
            itemOfRule.put(day, item);

            if (day.isActive()) {
                activeItems.add(item);
            } else {
                firedItems.add(item);
            }
        }

        // Headers appear only when at least one rule is inactive. Example: 3 active and 1 inactive
        // rule give 6 rows: a header, 3 rules, a header and 1 rule.
        if (firedItems.isEmpty()) {
            items.addAll(activeItems);
        } else {
            items.add(new TrackAdapter.TrackItem(true, getString(R.string.active_header)));
            items.addAll(activeItems);
            items.add(new TrackAdapter.TrackItem(true, getString(R.string.fired_header))); // Fired items
            items.addAll(firedItems);
        }

        // Non-admins get only active rules in days, so their positions count active rules only.
        // Example: for rules [A active, B inactive, C active], position 1 is B for an admin but C
        // otherwise.
        if (admin) {
            days.addAll(company.getPayRules());
        } else {
            for (PayRule day : company.getPayRules()) {
                if (day.isActive()) {
                    days.add(day);
                }
            }
        }


        // Selected positions index days, while the adapter keeps rows of items, headers included.
        // Each selected rule is turned into the row of its item before the selection is reapplied.
        ArrayList<Integer> selectedRows = new ArrayList<>();
        for (Integer position : selectedPositions) {
            if (position >= 0 && position < days.size()) {
                // Example: with rules [A active, B inactive, C active], items are [header, A, C,
                // header, B], so position 1 (B) becomes row 4.
                selectedRows.add(items.indexOf(itemOfRule.get(days.get(position))));
            }
        }
        adapter.setSelectedIds(selectedRows);
        adapter.notifyDataSetChanged();
    }

    /**
     * The only effect is to clear the adapter's selection.
     */
    private void refreshAdapter() {
        adapter.clearSelection();
    }

    /**
     * The message is singular for one selected rule and plural otherwise. The "delete" tag lets
     * onActivityCreated find the dialog after recreation.
     */
    private void confirmDelete() {
        boolean single = selectedPositions.size() == 1;
        String msg = getString(single ? R.string.confirm_delete_adjustment : R.string.confirm_delete_adjustments);
        AlertDialogFragment odf = AlertDialogFragment.newInstance(msg, getString(R.string.delete),
                getString(R.string.no), true, selectionCallback);
        odf.show(requireActivity().getSupportFragmentManager(), "delete");
    }

    /**
     * Needs exactly one selection. Enum fields are passed as ordinals, and newJob is forwarded so
     * the editor knows which mode it is in.
     */
    private void editSelected() {
        if (selectedPositions.size() != 1)
            return;

        Bundle bundle = new Bundle();
        PayRule rule = days.get(selectedPositions.get(0));
        bundle.putBoolean("newJob", newJob);
        bundle.putLong("id", rule.getId());
        bundle.putString("name", rule.getName());
        bundle.putInt("type", rule.getType().ordinal());
        bundle.putInt("plan", rule.getPlan().ordinal());
        bundle.putInt("period", rule.getPeriod().ordinal());
        bundle.putFloat( "value", rule.getValue());
        bundle.putBoolean("autoConfirm", rule.isAutoConfirm());
        bundle.putBoolean("active", rule.isActive());
        bundle.putString("info", rule.getInfo());

        ScheduleHelper.broadcastSwitchFragment(requireContext(), AddAdjustmentFragment.class.getSimpleName(), bundle);
        // The selection is cleared once the editor has been requested.
        refreshAdapter();
    }

    private void setupRecyclerView() {
        // Clears the positions first. Users who cannot manage the company end with an empty
        // selection; here, unlike in updateList, being archived alone is not enough. Otherwise
        // every position whose rule id the adapter reports selected is collected, and each index
        // is added only once.
        ValueCallback<Bundle> allSelectionCallback = params -> {
            Company company = sharedViewModel.getCurrentEmployee();
            selectedPositions.clear();
            if (company == null || !company.canManage(sharedViewModel.getUserId())) {
                return;
            }

            int size = params.getInt("size", 0);
            if (size > 0) {
                ArrayList<Long> selected = adapter.getSelectedIds();
                for (int i = 0; i < days.size(); ++i) {
                    if (selected.contains(days.get(i).getId()) && !selectedPositions.contains(i)) {
                        selectedPositions.add(i);
                    }
                }
            }

            requireActivity().invalidateOptionsMenu();
        };

        // Runs only for exactly one reported row. It maps that row back to its position in days
        // and then opens the editor, with no manage check.
        ValueCallback<Bundle> singleSelectionCallback = params -> {
            int size = params.getInt("size", 0);
            if (size != 1) {
                return;
            }
            selectedPositions.clear();
            ArrayList<Long> selected = adapter.getSelectedIds();
            for (int i = 0; i < days.size(); ++i) {
                if (selected.contains(days.get(i).getId())  && !selectedPositions.contains(i)) {
                    selectedPositions.add(i);
                }
            }

            requireActivity().invalidateOptionsMenu();
            editSelected();
        };

        Context ctx = requireContext();
        // The adapter gets the items list, which updateList clears and refills in place.
        adapter = new TrackAdapter(requireContext(), true, items, allSelectionCallback, singleSelectionCallback);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_special_days, container, false);
        recyclerView = view.findViewById(R.id.specialDaysRecyclerView);
        fab = view.findViewById(R.id.fab);
        Button nextBtn = view.findViewById(R.id.nextButton);

        // The first visibility comes from newJob; updateList decides it again once a company is
        // known.
        fab.setVisibility(newJob ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("newJob", newJob);
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AddAdjustmentFragment.class.getSimpleName(), bundle);
        });

        // "Next" leaves the screen through the activity's back handling.
        nextBtn.setOnClickListener(v -> requireActivity().onBackPressed());
        nextBtn.setVisibility(newJob ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to false when the argument is missing.
            newJob = bundle.getBoolean("newJob", false);
        }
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
        // The adapter must exist before the observer below can call updateList.
        setupRecyclerView();

        if (savedInstanceState != null) {
            // The restored positions replace the empty list, and the next updateList maps them to
            // rows.
            selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("delete");
            if (fragment != null)
                ((AlertDialogFragment) fragment).setCallback(selectionCallback);

            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (fragment != null)
                ((AlertDialogFragment) fragment).setCallback(params -> { });
        }

        JobLiveData jobsLiveData = new JobLiveData(requireContext());
        // Each emission rebuilds days, items and the selected rows.
        jobsLiveData.observe(getViewLifecycleOwner(), this::updateList);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.delete_item);
        MenuItem editItem = menu.findItem(R.id.edit_item);

        Company company = sharedViewModel.getCurrentEmployee();
        // Delete needs an archived company and a non-empty selection; edit needs exactly one
        // selected rule.
        if (deleteItem != null)
            deleteItem.setVisible(company != null && company.isArchived() && !selectedPositions.isEmpty());
        if (editItem != null)
            editItem.setVisible(selectedPositions.size() == 1);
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
        setHasOptionsMenu(true);
        specialDaysViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        days = new ArrayList<>();
        items = new ArrayList<>();
        selectedPositions = new ArrayList<>();
        // Deletes the selected rules only for an archived company; in any other company it does
        // nothing. The positions index days directly.
        selectionCallback = params -> {
            Company company = sharedViewModel.getCurrentEmployee();
            if (company == null)
                return;
            if (company.isArchived()) {
                // delete from database
                for (Integer position : selectedPositions) {
                    PayRule job = days.get(position);
                    sharedViewModel.deleteObject(job);
                }

                adapter.clearSelection();
            }
        };
    }

    @Override
    public boolean isActive() {
        // Clears a non-empty selection and returns true; with no selection it returns false and
        // changes nothing.
        if (selectedPositions != null && selectedPositions.size() > 0) {
            refreshAdapter();
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onActivityCreated reads back.
        outState.putIntegerArrayList("selectedItems", selectedPositions);
    }
}
