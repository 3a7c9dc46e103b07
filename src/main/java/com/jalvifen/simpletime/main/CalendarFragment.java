/*
 * Shows one month on a CalendarView and marks each day by the state of that month's shifts, shift
 * entries and expenses; tapping a day opens the track details for that date. newInstance stores
 * the time zone, year and month as arguments, onCreate reads them and creates the four day lists,
 * and onCreateView points the calendar at that month. onActivityCreated observes
 * TrackRequestLiveData, refills the day lists on every emission and then calls updateEvents, which
 * turns the lists into day marks. updateEvents is only called from that observer, after all four
 * lists have been refilled.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.CalendarView;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TrackRequestLiveData;

import java.util.ArrayList;

public class CalendarFragment extends Fragment implements CalendarView.OnDaySelectListener {

    // region Fields
    private static final String ARG_TIME_ZONE = "timeZone";
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private int year;
    private int month;
    private String timeZone;
    private EmployeeViewModel viewModel;
    /**
     * Day-of-month numbers with an approved shift; a day appears once per shift, so two shifts
     * starting on the 4th add 4 twice.
     */
    private ArrayList<Integer> activeDays;
    /**
     * Days with a waiting or delete-waiting shift, or with a valid expense that is not approved.
     */
    private ArrayList<Integer> waitingDays;
    /**
     * Days with a shift entry whose units are above zero.
     */
    private ArrayList<Integer> absentDays;
    /**
     * Days with a shift entry whose amount is above zero, plus days with an approved expense that
     * are not already waiting.
     */
    private ArrayList<Integer> adjustmentDays;
    private CalendarView calendarView = null;
    // endregion

    // region Factory and Helper Methods
    public static CalendarFragment newInstance(String timeZone, DateValue date) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TIME_ZONE, timeZone);
        args.putInt(ARG_YEAR, date.getYear());
        args.putInt(ARG_MONTH, date.getMonth());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A day that is both active and waiting gets one BOTH mark instead of two, e.g. active [3,5]
     * and waiting [5,9] give (3,ACTIVE), (5,BOTH), (9,WAITING). Absent and adjustment days are
     * added without any overlap check, so one day can end up in several pairs.
     */
    private void updateEvents() {
        ArrayList<Pair<Integer, CalendarView.DayMark>> events = new ArrayList<>();
        ArrayList<Integer> both = new ArrayList<>();
        for (int day : new ArrayList<>(activeDays)) {
            Pair<Integer, CalendarView.DayMark> pair;
            if (waitingDays.contains(day)) {
                pair = new Pair<>(day, CalendarView.DayMark.BOTH);
                both.add(day);
            } else {
                pair = new Pair<>(day, CalendarView.DayMark.ACTIVE);
            }
            events.add(pair);
        }
        for (int day : waitingDays) {
            if (both.contains(day))
                continue;
            events.add(new Pair<>(day, CalendarView.DayMark.WAITING));
        }
        for (int day : absentDays) {
            events.add(new Pair<>(day, CalendarView.DayMark.ABSENT));
        }
        for (int day : adjustmentDays) {
            events.add(new Pair<>(day, CalendarView.DayMark.ADJUSTMENT));
        }
        calendarView.setEvents(events);
    }
    // endregion

    // region Overriding Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setSelectDayListener(this);
        try {
            // A failure here is only logged and the view is still returned, so the fragment
            // appears even if the month (possibly -1 when arguments were missing) is rejected.
            calendarView.setDisplayedMonth(timeZone, year, month);
        } catch (Exception ex) {
            CommonUtils.logError("CalendarFragment Exception " + ex.getMessage());
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    // endregion

    // region Public Methods
    @Override
    public void onDaySelected(int day) {
        Bundle data = new Bundle();
        data.putInt("day", day);
        data.putInt("month", month);
        data.putInt("year", year);
        data.putString("timezone", timeZone);
        viewModel.setStartDate(new DateValue(timeZone, year, month, day));
        ScheduleHelper.broadcastSwitchFragment(requireContext(), TracksInfoFragment.class.getSimpleName(), data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Loads the month's shifts, entries and adjustments and marks their days on the calendar.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data is requested from day 1 of the displayed month.
        DateValue start = new DateValue(year, month, 1);
        TrackRequestLiveData dataSource = new TrackRequestLiveData(requireContext(), start, null);
        dataSource.observe(getViewLifecycleOwner(), item -> {
            // The lists are cleared on every emission so the marks show only the latest data
            // rather than adding up across updates.
            absentDays.clear();
            activeDays.clear();
            adjustmentDays.clear();
            waitingDays.clear();

            ArrayList<Shift> t1Items = item.first;
            // Deleted shifts are skipped; approved ones mark active days, waiting and
            // delete_waiting ones mark waiting days, and any other status is dropped. Only the
            // start day is used, so a shift crossing midnight marks just the day it began.
            for (Shift shift : t1Items) {
                if (shift.isDeleted())
                    continue;
                boolean active = shift.getStatus() == Shift.ShiftStatus.approved;
                boolean waiting = shift.getStatus() == Shift.ShiftStatus.waiting || shift.getStatus() == Shift.ShiftStatus.delete_waiting;
                ArrayList<Integer> ref = null;
                if (active) {
                    ref = activeDays;
                } else {
                    if (waiting)
                        ref = waitingDays;
                    else
                        continue;
                }
                ref.add(shift.getStart().getDay());
            }

            ArrayList<ShiftEntry> t2Items = item.second;
            // One entry can mark the same day both as an adjustment (amount above zero) and as
            // absent (units above zero).
            for (ShiftEntry source : t2Items) {
                if (source.getAmount() > 0.0f) {
                    adjustmentDays.add(source.getDate().getDay());
                }
                if (source.getUnits() > 0) {
                    absentDays.add(source.getDate().getDay());
                }
            }

            ArrayList<Expense> t3Items = item.third;
            // Expenses run last so they can override entry results: an approved expense adds its
            // day to adjustments only when it is neither waiting nor already listed, while an
            // unapproved one makes the day waiting and takes it out of adjustments. Example: an
            // entry with amount 5.0 on day 12 gives adjustments [12]; an unapproved expense on day
            // 12 then gives waiting [12] and adjustments [].
            for (Expense source : t3Items) {
                if (!source.isValid())
                    continue;
                // The day is boxed as Integer so that remove(day) below removes the first matching
                // value rather than the element at that index.
                Integer day = source.getDate().getDay();
                if (source.isApproved()) {
                    if (!waitingDays.contains(day) && !adjustmentDays.contains(day))
                        adjustmentDays.add(day);
                } else {
                    waitingDays.add(day);
                    adjustmentDays.remove(day);
                }
            }
            updateEvents();
        });
    }
    // endregion

    // Creates the day lists and reads the time zone, year and month arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists must exist before the observer in onActivityCreated clears and fills them.
        activeDays = new ArrayList<>();
        waitingDays = new ArrayList<>();
        absentDays = new ArrayList<>();
        adjustmentDays = new ArrayList<>();
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        this.setHasOptionsMenu(true);

        Bundle args = this.getArguments();
        if (args != null) {
            // When arguments exist but a key is missing, year and month become -1; with no
            // arguments at all they stay 0 and timeZone stays null.
            this.timeZone = args.getString(ARG_TIME_ZONE, "");
            this.year = args.getInt(ARG_YEAR, -1);
            this.month = args.getInt(ARG_MONTH, -1);
        }
    }
}
