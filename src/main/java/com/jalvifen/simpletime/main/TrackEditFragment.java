/*
 * Edits the clock-in and clock-out times of a work shift, with one time-picker page each in a
 * ViewPager, plus three quick date buttons. The factory methods set the fields. onCreate fetches
 * the activity-scoped EmployeeViewModel. onCreateView wires the views and the two dialog
 * callbacks. onActivityCreated builds the pages, restores state after re-creation and attaches the
 * listeners. TimePickerFragment pages report through onShiftResult, which changes startTime and
 * endTime in place. Saving checks a set of rules through one-shot LiveData reads, then either
 * stores the shift or broadcasts an approval request.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.TimePickerFragment;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.adapters.FragmentTabsAdapter;
import com.jalvifen.simpletime.interfaces.ShiftCallback;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.FadePageTransformer;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.EntryViewModel;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TrackEditFragment extends Fragment implements ShiftCallback {

    private EmployeeViewModel trackViewModel;
    private EntryViewModel shiftViewModel;
    private DatePickerDialog datePickerDialog;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private Button confirmButton = null, cancelButton = null;
    /**
     * Index of the selected tab: 0 edits startTime, 1 edits endTime; it survives re-creation
     * through the saved state.
     */
    private int activeTab = 0;
    private Button todayDateButton = null, tomorrowDateButton = null, afterTomorrowButton = null;
    /**
     * The three dates behind the quick date buttons, built by initDateOptions and read by index 0
     * to 2.
     */
    private ArrayList<DateValue> dateOptions = null;
    /**
     * True when the shift has no end yet; then only the start is edited, the tab strip is hidden
     * and saveTrack takes its own branch.
     */
    private boolean editOpenTrack = false;
    /**
     * lockedDate comes from the summary LiveData and can be null; a start before it is refused on
     * save.
     */
    private DateValue startTime = null, endTime = null, lockedDate = null;
    /**
     * editedTrack is the shift passed to newEditInstance; currentTrack is the second element of
     * the view model's current selection, observed only for open shifts.
     */
    private Shift currentTrack = null, editedTrack = null;
    private Company employee = null;
    private ValueCallback deleteListener, conflictListener;
    /**
     * Cleared by onShiftResult and kept across re-creation under "enableAutoChangeTab".
     */
    private boolean autoChangeTab = true;
    /**
     * Set when a date picker was showing before re-creation; onResume then clicks the today button
     * to open it again.
     */
    private boolean pendingDateClick = false;

    /**
     * The start and end are copies, so editing here leaves the passed shift untouched until a new
     * Shift is built on save. isStart true selects tab 0 (clock in), false selects tab 1 (clock
     * out).
     */
    public static TrackEditFragment newEditInstance(Shift shift, boolean isStart) {
        // Set the values to the date time values of the track
        DateValue start = shift.getStart().copy();
        DateValue end = shift.getEnd().copy();
        TrackEditFragment fragment = new TrackEditFragment();
        fragment.setEditedTrack(shift);
        fragment.setTimes(start, end);
        fragment.setActiveTabFromStart(isStart);

        Bundle arguments = new Bundle();
        arguments.putString("startTime", start.format("yyyy-MM-dd HH:mm:ss"));
        arguments.putString("endTime", end.format("yyyy-MM-dd HH:mm:ss"));
        arguments.putBoolean("isStart", isStart);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * A null end marks an open shift: editOpenTrack is set from it, endTime stays null and only
     * the start goes into the arguments.
     */
    public static TrackEditFragment newInstance(DateValue start, DateValue end) {
        TrackEditFragment fragment = new TrackEditFragment();
        fragment.setTimes(start, end);
        fragment.setEditOpenTrack(end == null);
        Bundle arguments = new Bundle();
        arguments.putBoolean("editOpenTrack", end == null);
        arguments.putString("startTime", start.format("yyyy-MM-dd HH:mm:ss"));
        if (end != null) {
            arguments.putString("endTime", end.format("yyyy-MM-dd HH:mm:ss"));
        }

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Fills overlap_message with the conflicting shift's start and end, each written as its time
     * in the locale's time pattern followed by its date in the locale's date pattern.
     */
    private String buildOverlapMessage(Context context, Shift conflict) {
        DateValue cStart = conflict.getStart();
        DateValue cEnd = conflict.getEnd();
        String timeFormat = DateValue.getTimePattern(requireContext());
        String cStartStr = String.format("%s %s", cStart.format(timeFormat), cStart.format(DateValue.getDatePattern(context)));
        String cEndStr = String.format("%s %s", cEnd.format(timeFormat), cEnd.format(DateValue.getDatePattern(context)));
        return String.format(getString(R.string.overlap_message), cStartStr, cEndStr);
    }

    /**
     * Exactly one button gets the light text colour and the selected state when the index is 0 to
     * 2; any other index leaves all three unselected in unselectedColor.
     */
    private void highlightDateButton(int selectedIndex, int unselectedColor) {
        int selectTextColor = getResources().getColor(R.color.light_text, null);

        todayDateButton.setTextColor(selectedIndex == 0 ? selectTextColor : unselectedColor);
        tomorrowDateButton.setTextColor(selectedIndex == 1 ? selectTextColor : unselectedColor);
        afterTomorrowButton.setTextColor(selectedIndex == 2 ? selectTextColor : unselectedColor);

        todayDateButton.setSelected(selectedIndex == 0);
        tomorrowDateButton.setSelected(selectedIndex == 1);
        afterTomorrowButton.setSelected(selectedIndex == 2);
    }

    private void setEditedTrack(Shift shift) {
        this.editedTrack = shift;
    }

    private void setTimes(DateValue start, DateValue end) {
        this.startTime = start;
        this.endTime = end;
    }

    @Override
    public void onDestroy() {
        // Puts the base app theme back on the context's theme before the fragment goes away.
        requireContext().getTheme().applyStyle(R.style.AppTheme, true);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingDateClick) {
            // The flag is cleared first, so the picker opens again only on the first resume after
            // restoring.
            pendingDateClick = false;
            todayDateButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_track_fragment, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        confirmButton = (Button) view.findViewById(R.id.confirmButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        todayDateButton = (Button) view.findViewById(R.id.todayDateButton);
        tomorrowDateButton = view.findViewById(R.id.tomorrowDateButton);
        afterTomorrowButton = view.findViewById(R.id.afterTomorrowButton);
        // Open-shift edits give the extra date buttons the start style and other edits the end
        // style; updateDateButtons adjusts them again per tab.
        int style = editOpenTrack ? R.drawable.edit_track_start_button_style :
                R.drawable.edit_track_end_button_style;
        tomorrowDateButton.setBackground(ContextCompat.getDrawable(requireContext(), style));
        afterTomorrowButton.setBackground(ContextCompat.getDrawable(requireContext(), style));
        ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
        // Runs when the delete confirmation is accepted. It does nothing unless the current job
        // stamp is local; otherwise it deletes the edited and the current shift where present. It
        // then pops back immediately, so the editor is gone before anything else runs.
        deleteListener = value -> {
            Stamp jobId = trackViewModel.getCurrentJob();
            if (!jobId.isLocal()) {
                return;
            }
            if (editedTrack != null) {
                trackViewModel.deleteObject(editedTrack);
            }

            if( currentTrack != null){
                trackViewModel.deleteObject(currentTrack);
            }
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        };

        // Runs when the day-total conflict dialog is accepted. It reads the day total for the
        // start date, creates one if none exists, stores it with 0 units, then clicks confirm, so
        // saveTrack runs again and now passes the day-total check.
        conflictListener = value -> {
            Stamp job = trackViewModel.getCurrentJob();
            if (job == null || !job.isLocal() || startTime == null) {
                return;
            }

            CompositeId relationId = new CompositeId((int) trackViewModel.getUserId(), job);
            // Create the ShiftEntry with 0 and save it
            LiveData<ShiftEntry> entryLiveData = trackViewModel.getDayTotal(startTime);
            entryLiveData.observe(getViewLifecycleOwner(), shiftEntry-> {
                // Removing the observers on the first value makes this a one-shot read; otherwise
                // every later change to the day total would insert again and click confirm again.
                entryLiveData.removeObservers(getViewLifecycleOwner());
                if (shiftEntry == null) {
                    shiftEntry = new ShiftEntry(relationId, startTime);
                }
                shiftEntry.setUnits(0L);
                trackViewModel.insertObject(shiftEntry);
                confirmButton.performClick();
            });
        };

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracking_info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Seconds are set to 0 on both sides, so the times compare by minute. Only a start change on a
     * closed shift can clear autoChangeTab, and only when the minute differs: a start of 08:15
     * picked as 08:30 sets reopen, while 08:15 picked as 09:15 does not.
     */
    @Override
    public void onShiftResult(boolean isStart, DateValue dateValue) {
        boolean reopen = false;
        if (isStart) {
            reopen = startTime.getMinute() != dateValue.getMinute() && !editOpenTrack;
            startTime.setHour(dateValue.getHour());
            startTime.setMinute(dateValue.getMinute());
            startTime.setSecond(0);
        } else {
            endTime.setHour(dateValue.getHour());
            endTime.setMinute(dateValue.getMinute());
            endTime.setSecond(0);
        }
        if (reopen && autoChangeTab) {
            autoChangeTab = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shiftViewModel = new ViewModelProvider(requireActivity()).get(EntryViewModel.class);
        // The session arrives asynchronously; buildTrack and saveTrack use employee directly, so
        // saving expects the session to have delivered a value.
        trackViewModel.getSession().observe(getViewLifecycleOwner(), employee -> this.employee = employee);

        trackViewModel.getSummaryLive().observe(getViewLifecycleOwner(), summary-> {
            lockedDate = null;
            if( summary != null ){
                lockedDate = summary.getLockDate();
            }
        });

        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getChildFragmentManager());
        // On a fresh start the pages come from the fields the factory set; the clock-out page
        // exists only when there is an end time.
        if (savedInstanceState == null) {
            adapter.addFragment(TimePickerFragment.newInstance(true, this, startTime.getHour(), startTime.getMinute()), getString(R.string.clock_in));
            if (endTime != null) {
                adapter.addFragment(TimePickerFragment.newInstance(false, this, endTime.getHour(), endTime.getMinute()), getString(R.string.clock_out));
            }
        } else {
            // After re-creation the system builds a new instance, so the factory-set fields are
            // empty and come back from the saved bundle; endTime reuses startTime's zone.
            editOpenTrack = savedInstanceState.getBoolean("editOpenTrack", false);
            autoChangeTab = savedInstanceState.getBoolean("enableAutoChangeTab", false);
            activeTab = savedInstanceState.getInt("activeTab", 0);
            if (startTime == null) {
                startTime = new DateValue(savedInstanceState.getString("timezone"),
                        savedInstanceState.getString("startTime"), "yyyy-MM-dd HH:mm:ss");
            }
            if( !editOpenTrack && endTime == null){
                endTime = new DateValue(startTime.getZoneId(),
                        savedInstanceState.getString("endTime"), "yyyy-MM-dd HH:mm:ss");
            }

            if (savedInstanceState.getString("editedTrack") != null) {
                editedTrack = Shift.fromJsonString( savedInstanceState.getString("editedTrack"));
            }
            if (savedInstanceState.getBoolean("showDatePicker", false)) {
                pendingDateClick = true;
            }

            // The child fragment manager has already re-created the picker pages; each is bound to
            // this fragment as listener again and added to the new adapter, titled by its isStart
            // argument.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            String clockIn = getString(R.string.clock_in);
            String clockOut = getString(R.string.clock_out);
            for (Fragment fragment : fragments) {
                if (fragment instanceof TimePickerFragment) {
                    ((TimePickerFragment) fragment).setListener(this);
                    if( fragment.getArguments() != null) {
                        adapter.addFragment(fragment, fragment.getArguments().getBoolean("isStart") ? clockIn : clockOut);

                    }
                }
            }

            // Dialogs shown before re-creation have lost their callbacks. The "deleteAbsent" one
            // gets conflictListener back, the "deleteTrack" one gets deleteListener back, and the
            // generic message dialog gets a no-op.
            Fragment fragDelete = requireActivity().getSupportFragmentManager().findFragmentByTag("deleteAbsent");
            if (fragDelete != null) {
                ((AlertDialogFragment) fragDelete).setCallback(conflictListener);
            }

            fragDelete = requireActivity().getSupportFragmentManager().findFragmentByTag("deleteTrack");
            if (fragDelete != null) {
                ((AlertDialogFragment) fragDelete).setCallback(deleteListener);
            }

            fragDelete = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (fragDelete != null) {
                ((AlertDialogFragment) fragDelete).setCallback(value -> {
                });
            }
        }

        // An open shift has only the clock-in page, so the tab strip is hidden.
        if (editOpenTrack) {
            tabLayout.setVisibility(View.GONE);
            trackViewModel.getCurrentSelection().observe(getViewLifecycleOwner(), pair -> currentTrack = pair.second);
        }
        initDateOptions();
        refreshDateButtons();

        // Copied into a local so the lambda sees this value; the selection runs 100 ms later,
        // after setupWithViewPager below has created the tabs.
        int activeTab_ = activeTab;
        new Handler().postDelayed(() -> {
            TabLayout.Tab tab = tabLayout.getTabAt(activeTab_);
            if (tab != null) {
                tab.select();
            }
        }, 100);

        viewPager.setAdapter(adapter);
        // Use a custom transformer to get the fade transition effect
        viewPager.setPageTransformer(false, new FadePageTransformer());

        tabLayout.setupWithViewPager(viewPager);
        confirmButton.setOnClickListener(v -> saveTrack());
        cancelButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        // The today button opens the full date picker only on the clock-in tab of a closed shift;
        // in every other case it applies the first date option.
        todayDateButton.setOnClickListener(view -> {
            if( activeTab == 0 && !editOpenTrack ) {
                showDatePicker();
            }
            else {
                applyDateOption(0);
            }
        });
        tomorrowDateButton.setOnClickListener(view -> applyDateOption(1));
        afterTomorrowButton.setOnClickListener(view -> applyDateOption(2));
        updateDateButtons(activeTab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // activeTab follows the page, so the date buttons and the date picker act on the
                // time being edited.
                activeTab = tab.getPosition();
                updateDateButtons(activeTab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Until the session has delivered a Company, both items keep their inflated visibility.
        MenuItem deleteTrackMenu = menu.findItem(R.id.delete_track);
        MenuItem editTrackMenu = menu.findItem(R.id.edit_track);

        // Deleting is only offered for approved employees; editing is never offered here
        if (employee == null) {
            super.onPrepareOptionsMenu(menu);
            return;
        }
        if( deleteTrackMenu != null ) {
            deleteTrackMenu.setVisible(employee.isArchived());
        }
        if( editTrackMenu != null ) {
            editTrackMenu.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_track) {
            // Tagged "deleteTrack" so onActivityCreated can attach deleteListener again after
            // re-creation.
            AlertDialogFragment.newInstance(getString(R.string.delete_shift_message),
                    getString(R.string.yes), getString(R.string.no), true, deleteListener).show(requireActivity().getSupportFragmentManager(), "deleteTrack");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Fetched here because the listeners made in onCreateView and the observers set in
        // onActivityCreated both use it; the activity scope shares it with other fragments of the
        // same activity.
        trackViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editedTrack != null) {
            outState.putString("editedTrack", editedTrack.toJson().toString());
        }

        // Saved as whether endTime is null, the same rule newInstance uses.
        outState.putBoolean("editOpenTrack", endTime == null);
        outState.putString("startTime", startTime.format("yyyy-MM-dd HH:mm:ss"));
        if( endTime != null ) {
            outState.putString("endTime", endTime.format("yyyy-MM-dd HH:mm:ss"));
        }

        outState.putInt("activeTab", activeTab);
        outState.putBoolean("enableAutoChangeTab", autoChangeTab);

        if( startTime != null ){
            outState.putString("timezone", startTime.getZoneId());
        }

        // Only a picker that is on screen is recorded; it is reopened later through
        // pendingDateClick.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            outState.putBoolean("showDatePicker", true);
        }
    }

    /**
     * For an open shift the options start at the current date and step back a day each, giving
     * today, yesterday and the day before. Otherwise they start at the start date and step
     * forward, so a start on the 10th gives the 10th, 11th and 12th.
     */
    private void initDateOptions() {
        dateOptions = new ArrayList<>();
        DateValue date;
        if (editOpenTrack) {
            date = new DateValue();
            for (int i = 0; i < 3; i++) {
                // Each option is a copy because date keeps being shifted in the loop.
                dateOptions.add(date.copy());
                date.addDays(-1);
            }
        } else {
            date = startTime.copy();
            for (int i = 0; i < 3; i++) {
                dateOptions.add(date.copy());
                date.addDays(1);
            }
        }
    }

    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener dateListener = (view, year, monthOfYear, dayOfMonth) -> {
            // DatePickerDialog months are zero-based, so 1 is added here and 1 is subtracted when
            // the dialog is opened below.
            monthOfYear += 1;
            if (activeTab == 0) {
                // Picking the date that is already set changes nothing.
                if( startTime.getYear() == year && startTime.getMonth() == monthOfYear && startTime.getDay() == dayOfMonth ){
                    return;
                }
                DateValue oldDate = endTime.copy();
                // Both copies are cut to midnight, so only calendar days count in the span that is
                // later added to the moved end date.
                oldDate.setHour(0);
                oldDate.setMinute(0);
                oldDate.setSecond(0);
                // calculate day span, by time since midnight, then set the day span
                DateValue oldIn = startTime.copy();
                oldIn.setHour(0);
                oldIn.setMinute(0);
                oldIn.setSecond(0);

                // Calculate the day span
                int daySpan = oldDate.daysBetween(oldIn);
                // Start and end both move to the picked date, then the end is shifted by daySpan,
                // so the end keeps its day offset from the start.
                startTime.setYear(year);
                startTime.setMonth(monthOfYear);
                startTime.setDay(dayOfMonth);
                endTime.setYear(year);
                endTime.setMonth(monthOfYear);
                endTime.setDay(dayOfMonth);
                endTime.addDays(daySpan);

                // The options are built from startTime, so they and the button labels are rebuilt
                // after the start date moves.
                initDateOptions();
                refreshDateButtons();
            }

        };

        datePickerDialog = new DatePickerDialog(requireContext(), R.style.StartDatePickerTheme, dateListener,
                startTime.getYear(), startTime.getMonth() - 1, startTime.getDay());
        datePickerDialog.show();
    }

    /**
     * On the clock-in tab of a closed shift only the today button shows. Otherwise tomorrow shows,
     * and after-tomorrow shows only for closed shifts.
     */
    private void updateDateButtons(int tab) {
        boolean inTab = tab == 0;
        int visible = (!inTab || editOpenTrack) ? View.VISIBLE : View.INVISIBLE;
        tomorrowDateButton.setVisibility(visible);
        afterTomorrowButton.setVisibility(editOpenTrack ? View.INVISIBLE : visible);

        if( editOpenTrack ) {
            todayDateButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.edit_track_start_button_style));
            tomorrowDateButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.edit_track_start_button_style));
            afterTomorrowButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.edit_track_start_button_style));
            DateValue selected = startTime;
            int selectedColor = getResources().getColor(R.color.arrive_color, null);
            int dateVal = selected.getDay();
            int matchIndex = 0;
            // Only the day of month is compared, first with option 1 and then with option 2, and
            // index 0 is the fallback; with options on the 10th, 11th and 12th and a start on the
            // 11th, index 1 is highlighted.
            if (dateVal == dateOptions.get(1).getDay()) {
                matchIndex = 1;
            } else if (dateVal == dateOptions.get(2).getDay()) {
                matchIndex = 2;
            }
            highlightDateButton(matchIndex, selectedColor);
            return;
        }

        // On the clock-in tab only the today button is visible, so it is simply styled as
        // selected.
        if (inTab) {
            todayDateButton.setBackgroundResource(R.drawable.date_button_selected_start);
            todayDateButton.setTextColor(getResources().getColor(R.color.light_text, null));
        } else {
            int selectedColor = getResources().getColor(R.color.exit_color, null);
            DateValue selected = endTime;
            int dateVal = selected.getDay();
            int matchIndex = 0;
            if (dateVal == dateOptions.get(1).getDay()) {
                matchIndex = 1;
            } else if (dateVal == dateOptions.get(2).getDay()) {
                matchIndex = 2;
            }
            highlightDateButton(matchIndex, selectedColor);
            todayDateButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.edit_track_end_button_style));
        }
    }

    /**
     * Copies only the year, month and day of the chosen option into the edited time and keeps its
     * hour and minute; an open shift changes its start and a closed one its end. The buttons are
     * then refreshed as for tab 1, which for an open shift takes the editOpenTrack branch.
     */
    private void applyDateOption(int optionIndex) {
        DateValue o = dateOptions.get(optionIndex);
        DateValue d = editOpenTrack ? startTime : endTime;
        d.setYear(o.getYear());
        d.setMonth(o.getMonth());
        d.setDay(o.getDay());
        updateDateButtons(1);
    }

    private void confirmDeleteAbsent() {
        String message = String.format(getString(R.string.shift_conflict_absent_message),
                startTime.format(DateValue.getDatePattern(requireContext())));

        // Tagged "deleteAbsent" so onActivityCreated can attach conflictListener again after
        // re-creation.
        AlertDialogFragment.newInstance(message, getString(R.string.ok), getString(R.string.cancel_btn),
                        true, conflictListener).show(requireActivity().getSupportFragmentManager(), "deleteAbsent");
    }

    /**
     * Builds a new Shift from copies of both times, with the approved status when isArchived() is
     * true and waiting otherwise. A new shift starts with ids -1 and -100, and an approved one
     * takes shiftViewModel.getVersion() as its id. An edit of an original shift gets id -1 with
     * the edited id as originalId, so editing shift 42 gives id -1 and originalId 42; an edit of
     * any other shift keeps its id and gets originalId -1.
     */
    private Shift buildTrack() {
        boolean employeeApproved = employee.isArchived();
        Shift.ShiftStatus shiftStatus = employeeApproved ? Shift.ShiftStatus.approved :
                                        Shift.ShiftStatus.waiting;
        Shift track = new Shift(-1, -100, startTime.copy(), endTime.copy(), shiftStatus);

        if (editedTrack != null) {
            track = new Shift(editedTrack.getId(), editedTrack.getOriginalId(),
                            startTime.copy(), endTime.copy(), shiftStatus);
            track.setOriginal(editedTrack.isOriginal());
            if( track.isOriginal() ){
                track.setId(-1);
                track.setOriginalId(editedTrack.getId());
            }
            else{
                track.setOriginalId(-1);
            }
        } else if (employeeApproved) {
            track.setId(shiftViewModel.getVersion());
        }

        // The relation pairs the user id, cast to int, with the session Company's reference.
        CompositeId relationId = new CompositeId((int) trackViewModel.getUserId(), employee.toRef());
        track.setRelation(relationId);
        return track;
    }


    /**
     * Both branches read data once and act in the callback, so validation finishes after saveTrack
     * has already returned.
     */
    private void saveTrack() {
        if (editOpenTrack) {
            // Check the current day for overlapping entries (including the one that was pressed in edit)
            LiveData<List<Shift>> liveData =
                    trackViewModel.getEntriesLive(startTime.getYear(),
                            startTime.getMonth(),
                            startTime.getDay(), false);
            liveData.observe(getViewLifecycleOwner(), entries -> {
                // Observers are removed on the first value so a later change in the day's entries
                // does not run the check again.
                liveData.removeObservers(getViewLifecycleOwner());
                boolean isValid = true;
                String message = "";
                if (entries != null) {
                    DateValue end = DateValue.parse(currentTrack.getStart().getZoneId());
                    Shift temp = null;
                    int count = 0;
                    // The shift being edited is accepted unless startTime is after end. Every
                    // other shift is tested for overlap with a span from startTime to end; the
                    // first overlap stops the loop, and counting more than 3 shifts that do not
                    // overlap refuses the save.
                    for (Shift e : entries) {
                        if (e.getId() == currentTrack.getId()) {
                            // Warn the user he can't change the time for the future.
                            if (!startTime.isAfter(end)) {
                                continue;
                            }
                            message = getString(R.string.future_shift_message);
                            isValid = false;
                            break;
                        } else {
                            temp = new Shift(-1, -1, startTime, end, Shift.ShiftStatus.approved);
                            if (e.overlaps(temp)) {
                                message = buildOverlapMessage(requireContext(), e);
                                isValid = false;
                                break;
                            } else {
                                count += 1;
                            }
                        }
                    }
                    if (count > 3) {
                        isValid = false;
                        message = getString(R.string.max_tracks_message);
                    }
                }

                if (!isValid) {
                    showMessage(message);
                    return;
                }
                // Only when isArchived() is true is the new start stored and the screen closed;
                // otherwise the callback ends here.
                if (employee.isArchived()) {
                    currentTrack.setStart(startTime);
                    shiftViewModel.addShift(currentTrack);
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            });
            return;
        }

        // A closed shift needs both times and a strictly earlier start, so equal start and end are
        // refused.
        if (startTime == null || endTime == null || !startTime.isBefore(endTime)) {
            showMessage(getString(R.string.time_validation_message));
            return;
        }

        if( lockedDate != null && startTime.isBefore(lockedDate) ){
            // Don't allow moving the track into a locked timesheet date
            showMessage(getString(R.string.alert_date_locked));
            return;
        }

        Shift track = buildTrack();

        // Check for overlapping tracks that are not rejected.
        LiveData<List<Shift>> entriesLiveData = trackViewModel.getEntriesInRange(track.getStart(), track.getEnd());
        entriesLiveData.observe(getViewLifecycleOwner(), entries-> {
            entriesLiveData.removeObservers(getViewLifecycleOwner());
            boolean isValid = true;
            String message = "";
            if (entries != null) {
                // The edited shift's own id is left out of the overlap test so it does not clash
                // with its stored copy; for a new shift the built track's id is used.
                long editedTrackId = editedTrack != null ? editedTrack.getId() : track.getId();

                for (Shift e : entries) {
                    // Check if the track is an Open track and if it's after or before the closed track
                    if( e.getEnd() == null ){
                        if( !track.getEnd().isAfter(e.getStart()) ){
                            continue;
                        }
                        isValid = false;
                        message = getString(R.string.open_track_overlap_message);
                        break;
                    }
                    // Rejected shifts never count as overlaps.
                    if (e.getStatus() != Shift.ShiftStatus.reject) {
                        if (editedTrackId != e.getId() && track.overlaps(e)) {
                            isValid = false;
                            message = buildOverlapMessage(requireContext(), e);
                            break;
                        }
                    }
                }
            }
            if (!isValid) {
                showMessage(message);
                return;
            }

            // Reads the timesheet of the start day once; the second element of pair.first is the
            // day total.
            LiveData<? extends Pair> summaryData =
                    trackViewModel.getTimesheetData(track.getStart().getYear(),
                    track.getStart().getMonth(), track.getStart().getDay(), false);
            summaryData.observe(getViewLifecycleOwner(), pair->{
                // A day total already recorded for this day has to be cleared first
                ShiftEntry dayTotal = (ShiftEntry) ((Pair) pair.first).second;
                summaryData.removeObservers(getViewLifecycleOwner());
                // A day total with units above 0 stops the save and asks to clear it; accepting
                // runs conflictListener, which zeroes it and clicks confirm, so this whole chain
                // runs again.
                if( dayTotal != null && dayTotal.getUnits() > 0 ){
                    confirmDeleteAbsent();
                    return;
                }
                // When isArchived() is true the shift is saved directly. Otherwise a synchronous
                // local broadcast carries the user, job, shift JSON, time zone and manager flag as
                // the approval request. sendBroadcastSync delivers it to the registered receivers
                // before it returns, so the pop below comes after delivery.
                if( employee.isArchived()){
                    trackViewModel.saveEntry(track);
                }
                else{
                    // Send request to manager for approval
                    long userId = trackViewModel.getUserId();
                    Intent intent = new Intent("simple_time.action.request_update_track");
                    Bundle bundle = new Bundle();
                    bundle.putLong("userID", userId);
                    bundle.putString("jobID", Stamp.serialize(employee.toRef()));
                    bundle.putString("shift", track.toJson().toString());
                    bundle.putString("timezone", employee.getTimeZone());
                    boolean isOwner = employee.canManage(userId);
                    bundle.putBoolean("isManager", isOwner);
                    intent.putExtra("args", bundle);

                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                }
                requireActivity().getSupportFragmentManager().popBackStack();
            });
        });
    }

    /**
     * Each label shows the day of month above the abbreviated month name of its option.
     */
    private void refreshDateButtons() {
        todayDateButton.setText(String.format("%s\n%s", dateOptions.get(0).getDay(), dateOptions.get(0).format("MMM")));
        tomorrowDateButton.setText(String.format("%s\n%s", dateOptions.get(1).getDay(), dateOptions.get(1).format("MMM")));
        afterTomorrowButton.setText(String.format("%s\n%s", dateOptions.get(2).getDay(), dateOptions.get(2).format("MMM")));
    }

    private void setActiveTabFromStart(boolean isStart) {
        activeTab = isStart ? 0 : 1;
    }

    private void setEditOpenTrack(boolean open) {
        this.editOpenTrack = open;
    }

    /**
     * An alert with only an OK button: the negative label is empty and the callback does nothing.
     */
    private void showMessage(String message) {
        AlertDialogFragment.newInstance(
                message,
                getString(R.string.ok),
                "", true,
                value -> {
        }).show(requireActivity().getSupportFragmentManager());
    }
}
