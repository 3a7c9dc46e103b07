/*
 * One page of a week strip. It keeps the week's first day, loads shifts, day entries and expenses
 * for the seven days from there, and sorts their weekdays into four index lists that become
 * WeekView markers. Selection works both ways. Tapping a day stores the date in the
 * activity-scoped view model. A local selected-date broadcast makes each resumed page read that
 * date back and highlight its weekday. The week start comes from the arguments in onCreate or from
 * saved state, and the receiver is built in onActivityCreated, before onResume registers it.
 */
package com.jalvifen.simpletime.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.CustomControls.WeekView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TrackRequestLiveData;

import java.util.ArrayList;

public class WeekFragment extends Fragment {

    private BroadcastReceiver dateChangeReceiver;
    /**
     * The first day of the shown week, after setDate moves the given date back.
     */
    private DateValue date;
    private EmployeeViewModel viewModel;
    private WeekView weekView = null;
    /**
     * Weekday as getDayOfWeek returns it. The event lists below store that value minus 1.
     */
    private int selectedDay;
    /**
     * Zero-based weekday indexes, one per matching item, so duplicates are possible. Each load
     * result refills them.
     */
    private ArrayList<Integer> approvedDays;
    private ArrayList<Integer> waitingDays;
    private ArrayList<Integer> absentDays;
    private ArrayList<Integer> adjustmentDays;

    public WeekFragment()
    {
    }

    /**
     * Stores the zone and the date parts, which onCreate uses to rebuild the date.
     */
    public static WeekFragment newInstance(DateValue date, int position)
    {
        WeekFragment frag = new WeekFragment();
        Bundle args = new Bundle();
        args.putInt("tag", position);
        args.putString("timezone",date.getZoneId());
        args.putInt("year",date.getYear());
        args.putInt("month",date.getMonth());
        args.putInt("day",date.getDay());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Works on a copy, so the caller's date is not moved. A date whose weekday number is 4 goes
     * back 3 days, to the day numbered 1, and 4 becomes the selected day.
     */
    private void setDate(DateValue value)
    {
        final DateValue date = value.copy();
        setSelectedDay(date.getDayOfWeek());
        date.addDays(1 - selectedDay);
        this.date = date;
    }

    private void setSelectedDay(int day)
    {
        this.selectedDay = day;
    }

    private void loadEvents()
    {
        // Without arguments or saved state, date is null and nothing is loaded.
        if(date == null)
        {
            return;
        }

        final FragmentActivity context = requireActivity();
        final DateValue mStartDate = date;
        // The end is a copy, so adding 7 days leaves the start unchanged.
        final DateValue mEndDate = mStartDate.copy();
        mEndDate.addDays(7);

        TrackRequestLiveData liveData = new TrackRequestLiveData(context, mStartDate, mEndDate);
        liveData.observe(getViewLifecycleOwner(), result -> {
            // Clearing first makes each result replace the previous markers instead of adding to
            // them.
            this.absentDays.clear();
            this.approvedDays.clear();
            this.adjustmentDays.clear();
            this.waitingDays.clear();

            for(Shift shift : result.first) {
                if(!shift.isDeleted()) {
                    boolean include = false;
                    ArrayList<Integer> addTo = null;
                    // Approved shifts count as approved, waiting and delete_waiting count as
                    // waiting, and other statuses are ignored.
                    if(shift.getStatus() == Shift.ShiftStatus.approved) {
                        include = true;
                        addTo = approvedDays;
                    }
                    else if(shift.getStatus() == Shift.ShiftStatus.waiting || shift.getStatus() == Shift.ShiftStatus.delete_waiting) {
                        include = true;
                        addTo = waitingDays;
                    }

                    if(include) {
                        int day = shift.getStart().getDayOfWeek() - 1;
                        addTo.add(day);
                    }
                }
            }

            for(ShiftEntry shiftEntry: result.second)
            {
                // One entry can mark a day both as an adjustment (positive amount) and as absent
                // (positive units).
                if (shiftEntry.getAmount() > 0) {
                    int day = shiftEntry.getDate().getDayOfWeek() - 1;
                    adjustmentDays.add(day);
                }
                if (shiftEntry.getUnits() > 0) {
                    int day = shiftEntry.getDate().getDayOfWeek() - 1;
                    absentDays.add(day);
                }
            }

            for(Expense expense : result.third) {
                if(!expense.isValid()) {
                    continue;
                }
                // day is boxed as Integer, so remove(day) removes that value, not the element at
                // that index. Only the first occurrence goes.
                Integer day = expense.getDate().getDayOfWeek() - 1;
                if(expense.isApproved()) {
                    // An approved expense adds an adjustment only if the day is not already
                    // waiting or adjusted. An unapproved one marks the day waiting and removes an
                    // adjustment.
                    if(!waitingDays.contains(day) && !adjustmentDays.contains(day)) {
                        adjustmentDays.add(day);
                    }
                }
                else {
                    waitingDays.add(day);
                    adjustmentDays.remove(day);
                }
            }
            publishEvents();
        });
    }

    private void refreshSelection()
    {
        weekView.setSelectedDay(selectedDay);
    }

    /**
     * A day that is both approved and waiting becomes BOTH instead of ACTIVE and WAITING. Absent
     * and adjustment markers are added on top without de-duplication. For example, approved [2, 2]
     * and waiting [2] give two BOTH pairs and no WAITING.
     */
    private void publishEvents(){
        ArrayList<Pair<Integer, WeekView.EventState>> events = new ArrayList<>();

        // add both and approved events and waiting
        ArrayList<Integer> both = new ArrayList<>();
        ArrayList<Integer> approvedCopy = new ArrayList<>(approvedDays);
        for (int day : approvedCopy) {
            if (waitingDays.contains(day)) {
                both.add(day);
                events.add(new Pair<>(day, WeekView.EventState.BOTH));
            } else {
                events.add(new Pair<>(day, WeekView.EventState.ACTIVE));
            }
        }
        for (int day: waitingDays)
        {
            if(!both.contains(day))
            {
                events.add(new Pair<>(day, WeekView.EventState.WAITING));
            }
        }

        for (int day: absentDays)
        {
            events.add(new Pair<>(day, WeekView.EventState.ABSENT));
        }

        for (int day: adjustmentDays)
        {
            events.add(new Pair<>(day, WeekView.EventState.ADJUSTMENT));
        }

        weekView.setEvents(events);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so only resumed pages react to date changes.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(dateChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter dateChangeFilter = new IntentFilter("simple_time.action.selected_date_changed");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(dateChangeReceiver, dateChangeFilter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_week, container, false);
        weekView = (WeekView) view.findViewById(R.id.weekView);
        // Highlights the tapped weekday and stores the full date in the shared view model.
        weekView.setOnSelectListener((year, month, day) -> {
            final DateValue selectedDate = new DateValue(year, month, day);
            setSelectedDay(selectedDate.getDayOfWeek());
            refreshSelection();

            viewModel.setSelectedDate(selectedDate);
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state overrides the date from the arguments. If its keys are missing, a toast is
        // shown and the argument date is kept. The selected day defaults to 1.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("timezone") && savedInstanceState.containsKey("startWeek")) {
                String timezone = savedInstanceState.getString("timezone");
                String dateString = savedInstanceState.getString("startWeek");
                date = new DateValue(timezone, dateString, "yyyy-MM-dd HH:mm:ss");
            }
            else
            {
                CommonUtils.showToast(requireContext(), "WeekFragment with no timezone and date");
            }
            setSelectedDay(savedInstanceState.getInt("dayOfWeek", 1));
        }

        weekView.setWeekDate(date);
        refreshSelection();
        loadEvents();

        dateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if(action == null) {
                    return;
                }

                // The date is read from the view model, not from the intent. A null date leaves
                // the highlight unchanged.
                if(action.equals("simple_time.action.selected_date_changed")) {
                    final DateValue selectedDate = viewModel.getSelectedDate();
                    if(selectedDate == null) {
                        return;
                    }

                    final int dayOfWeek = selectedDate.getDayOfWeek();
                    setSelectedDay(dayOfWeek);
                    refreshSelection();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        approvedDays = new ArrayList<>();
        waitingDays = new ArrayList<>();
        absentDays = new ArrayList<>();
        adjustmentDays = new ArrayList<>();


        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
		
        Bundle b = this.getArguments();
        if(b != null) {
            String timezone = b.getString("timezone", "");
            int year = b.getInt("year", -1);
            int month = b.getInt("month", -1);
            int day = b.getInt("day", -1);
            setDate(new DateValue(timezone, year, month, day, 0, 0, 0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(date != null) {
            outState.putString("timezone", date.getZoneId());
            outState.putString("startWeek", date.format("yyyy-MM-dd HH:mm:ss"));
            outState.putInt("dayOfWeek", selectedDay);
        }
    }
}
