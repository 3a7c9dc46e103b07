/*
 * Shows absent-day entries in a multi-select list, with a button to add an entry, an edit action
 * for a single selection and a delete action after confirmation. Adding and editing hand off to
 * AddAbsentDayFragment through ScheduleHelper.broadcastSwitchFragment with an argument Bundle,
 * while deleting goes straight to EmployeeViewModel.deleteObjects. The entries come from
 * SettingsViewModel.expenses when EmployeeViewModel has no current job, and from
 * getRecordsForJob() when it has one; both paths copy into specialDays, which backs the adapter.
 * Selection indexes reported by the adapter drive menu visibility, edit and delete, and they are
 * saved and reapplied on recreation.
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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.AbsentDayAdapter;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class EditSpecialDaysFragment2 extends Fragment implements Activatable {

    private FloatingActionButton addButton;
    private RecyclerView recyclerView;
    /**
     * The instance given to specialDaysAdapter; both loading paths clear and refill it rather than
     * replacing it.
     */
    private ArrayList<AbsentDay> specialDays;
    /**
     * Supplies the expenses list used when there is no current job.
     */
    private SettingsViewModel employeeViewModel;
    /**
     * Supplies the current job, the records for that job and deleteObjects.
     */
    private EmployeeViewModel specialDaysViewModel;
    private AbsentDayAdapter specialDaysAdapter;
    private ValueCallback deleteCallback;
    /**
     * Selected row indexes from the adapter, used as indexes into specialDays by editSelectedDay
     * and the delete callback.
     */
    private ArrayList<Integer> selectedPositions;

    public EditSpecialDaysFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_edit_special_days, container, false);
        recyclerView = root.findViewById(R.id.specialDaysRecyclerView);
        addButton = root.findViewById(R.id.fab);

        Button nextButton = root.findViewById(R.id.nextButton);
        addButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            // The new entry's id is one more than the largest id in the list, computed at click
            // time.
            data.putLong("id", nextSpecialDayId());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AddAbsentDayFragment.class.getSimpleName(), data);
        });
        // specialDaysViewModel is already set because onCreate runs before onCreateView. The next
        // button shows only when there is no current job, and it goes back like the system back
        // button.
        nextButton.setVisibility(specialDaysViewModel.getCurrentJob() != null ? View.GONE : View.VISIBLE);
        nextButton.setOnClickListener((v) ->
                requireActivity().onBackPressed()
        );
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        employeeViewModel = new ViewModelProvider(requireActivity()).
                get(SettingsViewModel.class);

        specialDaysViewModel = new ViewModelProvider(requireActivity()).
                get(EmployeeViewModel.class);

        specialDays = new ArrayList<>();

        selectedPositions = new ArrayList<>();

        // The callback must exist before onActivityCreated reattaches it to a restored "delete"
        // dialog.
        createDeleteCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created first because the restore step and both loading paths call
        // specialDaysAdapter.
        setupRecyclerView();

        // Dialogs restored by the fragment manager come back without their callbacks; the
        // confirmation gets deleteCallback again, and one tagged with the AlertDialogFragment
        // class name gets a callback that does nothing.
        if (null != savedInstanceState) {
            selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("delete");
            if (null != fragment) {
                ((AlertDialogFragment) fragment).setCallback(deleteCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (null != fragment) {
                ((AlertDialogFragment) fragment).setCallback(data -> {
                });
            }
        }

        // Without a current job, the list is a one-time copy of the expenses and the saved
        // selection is restored once. With a job, the list follows the records LiveData, and each
        // emission restores the saved selection after recreation.
        if (specialDaysViewModel.getCurrentJob() == null) {
            specialDays.clear();
            specialDays.addAll(employeeViewModel.expenses);
            if (savedInstanceState != null) {
                specialDaysAdapter.setSelectedIds(selectedPositions);
            }
            specialDaysAdapter.notifyDataSetChanged();
        } else {
            specialDaysViewModel.getRecordsForJob().observe(getViewLifecycleOwner(), absentDays -> {
                specialDays.clear();
                specialDays.addAll(absentDays);
                if (savedInstanceState != null) {
                    specialDaysAdapter.setSelectedIds(selectedPositions);
                }
                specialDaysAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Starts from 0, keeps the largest id seen, then adds one: ids 1, 4 and 2 give 5, and an empty
     * list gives 1; ids of 0 or below never raise the result.
     */
    private long nextSpecialDayId() {
        long result = 0;
        for (AbsentDay c: specialDays) {
            if (result < c.getId()) {
                result = c.getId();
            }
        }
        result++;
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete shows for one or more selected rows and edit only for exactly one; the selection
        // callback invalidates the menu so this runs again after each change.
        MenuItem deleteMenuItem = menu.findItem(R.id.delete_item);
        MenuItem editMenuItem = menu.findItem(R.id.edit_item);

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(!selectedPositions.isEmpty());
        }

        if (editMenuItem != null) {
            editMenuItem.setVisible(selectedPositions.size() == 1);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                confirmDeleteDays();
                break;
            case R.id.edit_item:
                editSelectedDay();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void confirmDeleteDays() {
        // Tagged "delete" so that a restored copy gets deleteCallback back in onActivityCreated.
        AlertDialogFragment.newInstance(getString(R.string.delete_absent_day_message),
                getString(R.string.yes), getString(R.string.no),
                true, deleteCallback)
                .show(requireActivity().getSupportFragmentManager(), "delete");
    }

    /**
     * Passes the selected entry's id, name, duration and color with "edit" set to true, so the
     * target fragment starts from the current values. The selection is cleared right after the
     * switch is broadcast.
     */
    private void editSelectedDay() {
        if (selectedPositions.size() != 1) {
            return;
        }
        int index = selectedPositions.get(0);
        AbsentDay absentDay = specialDays.get(index);
        Bundle data = new Bundle();
        data.putBoolean("edit", true);
        data.putLong("id", absentDay.getId());
        data.putString("name", absentDay.getName());
        data.putInt("duration", absentDay.getDuration());
        data.putInt("color", absentDay.getColor());
        ScheduleHelper.broadcastSwitchFragment(requireContext(), AddAbsentDayFragment.class.getSimpleName(), data);
        clearSelection();
    }

    private void createDeleteCallback() {
        // Collects the selected entries and refuses the whole request if any index is below 4. For
        // selection [6, 2] the flag turns false at 2, so a notice is shown and nothing is deleted;
        // [4, 7] passes.
        deleteCallback = data -> {
            ArrayList<Object> objects = new ArrayList<>();
            // the first four entries are defaults and must not be deleted
            boolean allowDelete = true;
            for (Integer index:
                 selectedPositions) {
                if (allowDelete && index >= 4) {
                    allowDelete = true;
                } else {
                    allowDelete = false;
                }
                AbsentDay absentDay = specialDays.get(index);
                objects.add(absentDay);
            }
            if (!allowDelete) {
                AlertDialogFragment.newInstance(getString(R.string.avoid_delete_default_message),
                        getString(R.string.ok), null,
                        true, data1 -> {
                                })
                        .show(requireActivity().getSupportFragmentManager());
                return;
            }
            // Deletes the collected entries through the view model, then clears the selection.
            specialDaysViewModel.deleteObjects(objects);
            clearSelection();
        };
    }

    private void clearSelection() {
        specialDaysAdapter.clearSelection();
    }

    private void setupRecyclerView() {
        // A reported "size" of 0, which is also the default when the key is missing, empties
        // selectedPositions; otherwise the adapter's list is adopted. The menu is then rebuilt so
        // delete and edit visibility follow.
        ValueCallback<Bundle> callback = data -> {
            int size = data.getInt("size", 0);
            if (size == 0) {
                selectedPositions.clear();
            } else {
                // The values from getSelectedIds() are used by the rest of this class as positions
                // in specialDays.
                selectedPositions = specialDaysAdapter.getSelectedIds();
            }

            requireActivity().invalidateOptionsMenu();
        };

        Context context = this.requireContext();
        specialDaysAdapter = new AbsentDayAdapter(requireContext(), true, specialDays, callback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(specialDaysAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "selectedItems" in onActivityCreated and handed to setSelectedIds when the
        // list is filled.
        outState.putIntegerArrayList("selectedItems", selectedPositions);
    }

    @Override
    public boolean isActive() {
        // With a non-empty selection, clears it and returns true; otherwise returns false and
        // changes nothing.
        if (selectedPositions != null && selectedPositions.size() > 0) {
            clearSelection();
            return true;
        }
        return false;
    }
}
