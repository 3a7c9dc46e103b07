/*
 * Shows a growing list of day sections for the selected members, lets an owner select days to
 * delete, lock a member's period up to a date, and open the detail view for a day. The selected
 * days live in selectedDates, keyed by section position; the adapter, the options menu and the
 * delete flow all read this map. TimesheetLiveData2 supplies the company, the selected member-job
 * pairs and the member type, which decide whether the filter is shown and whether locking is
 * allowed. onCreate must create the map and the listeners before onActivityCreated builds the
 * adapter with them. The selection and a pending lock date are saved as strings and restored when
 * the fragment is recreated, and surviving dialogs are given this instance's listeners again.
 */
package com.jalvifen.simpletime.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.EmployeesFilterView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.PeriodSectionAdapter;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewFragment extends Fragment {


    private EmployeeViewModel trackViewModel;
    private EmployeesFilterView filterView;
    private RecyclerView tracksRecyclerView;
    private PeriodSectionAdapter adapter;
    /**
     * Number of sections the adapter shows; it grows by 24 each time the list is scrolled to its
     * end.
     */
    private int daysShown = 24;
    /**
     * Maps a section position to the days selected in it; a key is present only while its list is
     * not empty.
     */
    private HashMap<Integer, ArrayList<DateValue>> selectedDates;
    private ValueCallback<Pair2<Integer, DateValue>> toggleDateListener;
    private ValueCallback<DateValue> dateClickListener;
    private ValueCallback<Bundle> deleteDialogListener;
    private ValueCallback<Bundle> confirmLockListener;
    private ValueCallback<DateValue> lockDateListener;
    /**
     * Company from the live data: it decides whether the filter shows, whether locking and
     * deleting are allowed, and which reference the lock request sends.
     */
    private Company lockPeriod;
    private ArrayList<Pair2<User, Job>> selectedShifts;
    /**
     * Lock date that passed all checks and waits for the user to confirm it in the lock dialog.
     */
    private DateValue pendingLockDate;

    /**
     * Shows the filter only when the company exists, is not archived and the current user can
     * manage it. Each option is labelled by the member type: the job note for GROUP, the job
     * comment for ROLE, otherwise the user's full name. Outside MEMBER mode repeated labels are
     * merged, so two members in group "A" give one option; in MEMBER mode every pair gets its own
     * option.
     */
    private void updateFilterView(Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType> mutableTriple) {
        ArrayList<Pair2<User, Job>> members = mutableTriple.second;
        boolean isOwner = lockPeriod != null && !lockPeriod.isArchived() && lockPeriod.canManage(trackViewModel.getUserId());
        int visibility = isOwner ? View.VISIBLE : View.GONE;
        filterView.setVisibility(visibility);
        if (!isOwner)
            return;
        ArrayList<Triple<String, String, Integer>> options = new ArrayList<>();
        boolean isFullView = mutableTriple.third == CommonUtils.MemberType.MEMBER;

        ArrayList<String> employerFullNames = new ArrayList<>();
        for (Pair2<User, Job> pair : members) {
            String name;
            if (mutableTriple.third == CommonUtils.MemberType.GROUP) {
                name = pair.second.getNote();
            } else if (mutableTriple.third == CommonUtils.MemberType.ROLE) {
                name = pair.second.getComment();
            } else {
                name = pair.first.getFullName();
            }
            if (!isFullView && employerFullNames.contains(name))
                continue;
            if (!isFullView) {
                employerFullNames.add(name);
            }
            options.add(new Triple<>(name, pair.second.getComment(), pair.second.getColor()));
        }
        filterView.setItems(options);
        filterView.setType(mutableTriple.third);
    }

    /**
     * Compares the date with a DateValue made by the no-argument constructor; the lock flow uses
     * this to refuse future dates.
     */
    private boolean isFutureDate(DateValue value) {
        DateValue now = new DateValue();
        return value.isAfter(now);
    }

    /**
     * Clears every selection, redraws all rows and rebuilds the menu so the delete item hides
     * again.
     */
    private void resetSelection() {
        selectedDates.clear();
        adapter.notifyDataSetChanged();
        requireActivity().invalidateOptionsMenu();
    }

    private void initListeners() {
        // Toggles one day in one section: a day already in the list is removed, any other day is
        // added, and a section with no list gets a new one. Tapping day 5 in section 3 twice adds
        // it and then removes it, and the empty list removes key 3, so the map's size keeps
        // counting only sections with selections.
        toggleDateListener = pair -> {
            ArrayList<DateValue> values = selectedDates.get(pair.first);
            if (values != null) {
                DateValue match = null;
                for (DateValue value : values) {
                    if (value.isSameDay(pair.second)) {
                        match = value;
                        break;
                    }
                }
                if (match != null) {
                    values.remove(match);
                } else {
                    values.add(pair.second);
                }
            } else {
                values = new ArrayList<>();
                values.add(pair.second);
            }
            if (values.isEmpty())
                selectedDates.remove(pair.first);
            else
                selectedDates.put(pair.first, values);
            // Only the touched section is redrawn, then the menu is rebuilt to show or hide the
            // delete item.
            adapter.notifyItemChanged(pair.first);
            requireActivity().invalidateOptionsMenu();
        };
        // Stores the clicked day as the view model's start date and asks the activity, by
        // broadcast, to switch to the day detail screen with its year, month and day; the
        // selection is dropped on leaving.
        dateClickListener = clickedDate -> {
            trackViewModel.setStartDate(clickedDate);
            Bundle args = new Bundle();
            args.putInt("year", clickedDate.getYear());
            args.putInt("month", clickedDate.getMonth());
            args.putInt("day", clickedDate.getDay());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), TracksInfoFragment.class.getSimpleName(), args);
            resetSelection();
        };
        // Checks a lock request in order and stops at the first failure: a company must exist,
        // exactly one member must be selected, and the user must be able to manage the company. A
        // future date shows an alert. After that the member's shifts are fetched, and any shift
        // starting after the lock date blocks the lock; then the expenses are fetched, and any
        // pending expense dated after it blocks it. Each check runs inside the previous fetch's
        // callback, so the confirm dialog opens only after both fetches pass.
        lockDateListener = lockDate -> {
            if (lockPeriod == null)
                return;
            if (selectedShifts.size() != 1)
                return;
            if (!lockPeriod.canManage(trackViewModel.getUserId()))
                return;
            if (isFutureDate(lockDate)) {
                AlertDialogFragment.newInstance(getString(R.string.unable_lock_future_message), getString(R.string.ok), "", true, bundle -> {
                }).show(requireActivity().getSupportFragmentManager(), "futureDialog");
                return;
            }
            Pair2<User, Job> selectedPair = selectedShifts.get(0);
            Job selectedJob = selectedPair.second;
            if (selectedJob == null)
                return;
            CompositeId compositeId = new CompositeId(selectedJob.getUserId(), lockPeriod.toRef());
            trackViewModel.fetchEntriesFor(compositeId, shifts -> {
                boolean valid = true;
                for (Shift shift : shifts) {
                    if (shift.getStart().isAfter(lockDate)) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    AlertDialogFragment.newInstance(getString(R.string.alert_lock_period_with_edit_shift), getString(R.string.ok), "", true, bundle -> {
                    }).show(requireActivity().getSupportFragmentManager(), "openRequestsDialog");
                    return;
                }
                ArrayList<CompositeId> compositeIds = new ArrayList<>();
                compositeIds.add(compositeId);
                trackViewModel.fetchWithJob(compositeIds, expenses -> {
                    boolean isSafe = true;
                    for (Expense expense : expenses) {
                        if (expense.isPending() && expense.getDate().isAfter(lockDate))
                            isSafe = false;
                    }
                    if (!isSafe) {
                        AlertDialogFragment.newInstance(getString(R.string.alert_lock_period_with_pending_requests), getString(R.string.ok), "", true, bundle -> {
                        }).show(requireActivity().getSupportFragmentManager(), "openRequestsDialog");
                        return;
                    }
                    // Kept in a field because the confirm dialog's callback receives no date; it
                    // is also saved and restored with the instance state.
                    pendingLockDate = lockDate;
                    AlertDialogFragment.newInstance(String.format(getString(R.string.confirm_lock_date_message), lockDate.format(DateValue.getDatePattern(requireContext()))), getString(R.string.lock), getString(R.string.cancel_btn), true, confirmLockListener).show(requireActivity().getSupportFragmentManager(), "lockDateDialog");
                });

            });
        };
        // Repeats the guards because the selection or company may change while the dialog is open
        // or after the fragment is recreated. It sends the lock request as a local broadcast with
        // the serialized company reference, the member's user id and the date in "yyyy-MM-dd
        // HH:mm:ss".
        confirmLockListener = bundle -> {
            if (lockPeriod == null)
                return;
            if (selectedShifts.size() != 1)
                return;
            if (pendingLockDate == null)
                return;
            Pair2<User, Job> selectedPair = selectedShifts.get(0);
            Intent requestIntent = new Intent("simple_time.action.request_update_lock_date");
            Bundle lockBundle = new Bundle();
            lockBundle.putString("jobID", Stamp.serialize(lockPeriod.toRef()));
            lockBundle.putInt("employeeID", selectedPair.first.getId());
            lockBundle.putString("lockDate", pendingLockDate.format("yyyy-MM-dd HH:mm:ss"));
            requestIntent.putExtra("args", lockBundle);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(requestIntent);
        };
        // Runs after the delete dialog is confirmed, and only while the company is archived. For
        // every selected day it deletes that day's shifts, its day total and each object returned
        // by fetchEmployeeIds, then clears the selection.
        deleteDialogListener = bundle -> {
            if (lockPeriod == null || !lockPeriod.isArchived())
                return;
            if (selectedDates == null || selectedDates.isEmpty()) {
                CommonUtils.showToast(requireContext(), "no selected shifts");
            } else {
                for (Map.Entry<Integer, ArrayList<DateValue>> entry : selectedDates.entrySet()) {
                    ArrayList<DateValue> dayList = entry.getValue();
                    for (DateValue date : dayList) {
                        LiveData<List<Shift>> entriesLive = trackViewModel.getEntriesLive(date.getYear(), date.getMonth(), date.getDay(), false);
                        entriesLive.observe(getViewLifecycleOwner(), shifts -> {
                            // The observer removes itself on the first result, so the shifts are
                            // deleted once and later updates of the same live data delete nothing
                            // more.
                            entriesLive.removeObservers(getViewLifecycleOwner());
                            for (Shift shift : shifts) {
                                trackViewModel.deleteObject(shift);
                            }
                        });
                        trackViewModel.fetchDayTotal(date, dayTotal -> {
                            trackViewModel.deleteObject(dayTotal);
                        });
                        trackViewModel.fetchEmployeeIds(date, ids -> {
                            for (Object id : ids) {
                                trackViewModel.deleteObject(id);
                            }
                        });
                    }
                }
                resetSelection();
            }

        };
    }

    /**
     * Builds the list with the current count, the shared selection map and the three row
     * listeners, so it must run after initListeners.
     */
    private void setupRecyclerView() {
        LinearLayoutManager llm = new LinearLayoutManager(requireContext());
        tracksRecyclerView.setLayoutManager(llm);
        tracksRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                requireContext(), DividerItemDecoration.VERTICAL);
        tracksRecyclerView.addItemDecoration(itemDecoration);
        adapter = new PeriodSectionAdapter(daysShown, selectedDates, toggleDateListener, dateClickListener, lockDateListener);
        tracksRecyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_overview, container, false);
        filterView = view.findViewById(R.id.filterView);
        View header = view.findViewById(R.id.header);
        header.setClickable(false);
        header.setFocusable(false);
        tracksRecyclerView = view.findViewById(R.id.tracksRecyclerView);
        // Hidden until the live data has decided whether the user is an owner.
        filterView.setVisibility(View.GONE);
        filterView.setOnClickListener(b -> {
            ScheduleHelper.broadcastSwitchFragment(requireContext(), EmployeeFilterFragment.class.getSimpleName(), new Bundle());
        });
        tracksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list is at its bottom; each such scroll
                // state change adds 24 more sections, so 24 becomes 48, then 72.
                if (!recyclerView.canScrollVertically(1)) {
                    daysShown += 24;
                    adapter.setCount(daysShown);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracking_info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the selection saved by onSaveInstanceState: each entry holds a section and a
        // JSON array, stored as a string, of days in "dd-MM-yyyy". A parse error stops the
        // restore, and the entries read before it are kept.
        if (savedInstanceState != null) {
            try {
                String selectedItemsString = savedInstanceState.getString("selectedItems");
                JSONArray selectedItemsJson = new JSONArray(selectedItemsString);
                for (int i = 0; i < selectedItemsJson.length(); i++) {
                    JSONObject obj = selectedItemsJson.getJSONObject(i);
                    ArrayList<DateValue> dates = new ArrayList<>();
                    JSONArray datesJson = new JSONArray(obj.getString("dates"));
                    for (int j = 0; j < datesJson.length(); j++) {
                        DateValue date = new DateValue(datesJson.getString(j), "dd-MM-yyyy");
                        dates.add(date);
                    }
                    selectedDates.put(obj.getInt("section"), dates);
                }
                requireActivity().invalidateOptionsMenu();
            } catch (Exception ex) {
            }
            // Dialogs kept across recreation still hold listeners from the old instance, so each
            // one found by its tag gets a listener of this instance: no-op ones for the info
            // alerts, the delete and lock listeners for the confirm dialogs.
            Fragment dateDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("futureDialog");
            if (dateDialog != null) {
                AlertDialogFragment dialog = (AlertDialogFragment) dateDialog;
                dialog.setCallback(bundle -> {

                });
            }
            Fragment lockDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("deleteDialog");
            if (lockDialog != null) {
                AlertDialogFragment dialog = (AlertDialogFragment) lockDialog;
                dialog.setCallback(deleteDialogListener);
            }
            Fragment requestsDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("openRequestsDialog");
            if (requestsDialog != null) {
                AlertDialogFragment dialog = (AlertDialogFragment) requestsDialog;
                dialog.setCallback(bundle -> {

                });
            }
            // Restored before the lock dialog is rebound, so confirming it after recreation still
            // has a date to send.
            String pendingLockString = savedInstanceState.getString("pendingLockDate");
            if (pendingLockString != null) {
                try {
                    pendingLockDate = new DateValue(pendingLockString, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception ex) {
                }
            }
            Fragment lockDateDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("lockDateDialog");
            if (lockDateDialog != null) {
                AlertDialogFragment dialog = (AlertDialogFragment) lockDateDialog;
                dialog.setCallback(confirmLockListener);
            }
        }
        // Built after the restore so the adapter starts with the restored selection.
        setupRecyclerView();
        TimesheetLiveData2 data = new TimesheetLiveData2(requireContext());
        // Each update replaces the company and the selected members that the lock and delete flows
        // read, then refreshes the filter.
        data.observe(getViewLifecycleOwner(), triple -> {
            lockPeriod = triple.first;
            selectedShifts = triple.second;
            updateFilterView(triple);
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The delete item shows while any section has a selected day; the edit item is always
        // hidden on this screen.
        MenuItem manageButton = menu.findItem(R.id.delete_track);
        MenuItem addButton = menu.findItem(R.id.edit_track);
        if (manageButton != null) {
            manageButton.setVisible(selectedDates.size() > 0);
        }
        if (addButton != null) {
            addButton.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a company no menu item is handled here.
        if (lockPeriod == null)
            return false;
        int id = item.getItemId();
        if (id == R.id.delete_track) {
            // Deleting needs an archived company and at least one selected day; otherwise the tap
            // is consumed and nothing happens.
            if (selectedDates == null || selectedDates.isEmpty() || !lockPeriod.isArchived()) {
                return true;
            }
            boolean selectedIsEmpty = true;
            for (Map.Entry<Integer, ArrayList<DateValue>> entry : selectedDates.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    selectedIsEmpty = false;
                    break;
                }
            }
            if (selectedIsEmpty)
                return true;
            String confirmationText = getString(R.string.delete_income_message);
            // Tagged "deleteDialog" so onActivityCreated can give it the delete listener again
            // after recreation.
            AlertDialogFragment.newInstance(confirmationText, getString(R.string.yes), getString(R.string.no), true, deleteDialogListener).show(requireActivity().getSupportFragmentManager(), "deleteDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to the activity, so the same view model instance is shared with the other
        // fragments of that activity.
        trackViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        selectedDates = new HashMap<>();
        selectedShifts = new ArrayList<>();
        // Creates the listeners after the selection map and member list exist, because the
        // listeners use both.
        initListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JSONArray selectedItemsJson = new JSONArray();
        for (Map.Entry<Integer, ArrayList<DateValue>> entry : selectedDates.entrySet()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("section", entry.getKey());
                JSONArray datesJson = new JSONArray();
                for (DateValue date : entry.getValue()) {
                    datesJson.put(date.format("dd-MM-yyyy"));
                }
                obj.put("dates", datesJson.toString());
                selectedItemsJson.put(obj);
            } catch (JSONException ex) {

            }

        }
        outState.putString("selectedItems", selectedItemsJson.toString());
        if (pendingLockDate != null) {
            outState.putString("pendingLockDate", pendingLockDate.format("yyyy-MM-dd HH:mm:ss"));
        }
    }

}
