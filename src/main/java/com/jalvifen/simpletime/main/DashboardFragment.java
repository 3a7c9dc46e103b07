/*
 * Drives a dashboard screen that shows today's worked time and income, a running timer for the
 * open shift, pay-period totals, and a list of either workdays for one job or per-job totals for
 * several. Several LiveData sources are observed in onActivityCreated, and each feeds an apply or
 * update method. Those methods refill lists shared by the fragment (employeeRows, employeeEntries,
 * selectedShifts, absentDays, dayStatsByKey, listItems) and then update the views. A Handler loop
 * recomputes today's totals every second while a shift is open. Buttons move to other screens
 * through ScheduleHelper broadcasts, fragment transactions or local broadcast intents. The
 * lifecycle order matters: onCreate builds the collections and dialog callbacks, onCreateView
 * binds views and listeners, and onActivityCreated wires the adapter and observers.
 */
package com.jalvifen.simpletime.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EmployeesFilterView;
import com.jalvifen.simpletime.CustomControls.SectorProgressView;
import com.jalvifen.simpletime.CustomControls.TimerView;
import com.jalvifen.simpletime.adapters.DashboardAdapter;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.CalendarEvent;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.LogEntry;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.model.WorkDay;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ExcelExporter;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.EntryViewModel;
import com.jalvifen.simpletime.viewmodel.FilteredEntriesLiveData;
import com.jalvifen.simpletime.viewmodel.SheetLiveData;
import com.jalvifen.simpletime.viewmodel.SummaryLiveData;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The fields below carry state between asynchronous LiveData callbacks and click handlers, so a
 * handler always sees the values from the latest update, not from when it was registered.
 */
public class DashboardFragment extends Fragment {

    /**
     * Delay in milliseconds between runs of refreshTask, so an open shift's duration and pay tick
     * once per second.
     */
    private static final int REFRESH_DELAY = 1000;

    /**
     * Built in onCreate; each run reposts itself, so the loop keeps going until stopRefresh
     * removes the pending post.
     */
    private Runnable refreshTask;
    /**
     * True when the saved date range equals the computed current payroll period; chooses between
     * the "current payroll" title and an explicit date range.
     */
    private boolean isCurrentPayroll;
    /**
     * True only when the shown jobs share one period definition, so DateRangeFragment may offer
     * the current-payroll choice.
     */
    private boolean enableCurrentPayroll;
    /**
     * The open shift reported by FilteredEntriesLiveData, or null; read later by toggleTrack, the
     * edit and delete buttons, and deleteTrackCallback.
     */
    private Shift openTrack;

    private TextView currentDateText;
    private TextView dateRangeText;
    private TextView customRangeText;
    private TextView todaySpentLabel;
    private TextView todayDurationText;
    private TextView todayIncomeText;
    private EmployeesFilterView employeesFilter;
    private SectorProgressView sectorProgress;
    private ImageView playButton;
    private ImageButton editShiftButton;
    private ImageButton deleteShiftButton;
    private ImageButton lockPeriodButton;
    private ImageButton syncButton;
    private TimerView currentShiftTimer;
    private TextView currentShiftText;
    private TextView prevPayrollText;
    private TextView currentPayrollText;
    private Button addAbsentDayButton;
    private Button addAdjustmentButton;
    private Button addShiftButton;
    private EntryViewModel trackViewModel;
    private EmployeeViewModel jobViewModel;
    /**
     * Selected report range, loaded from preferences or defaulted to the current month in
     * onActivityCreated; drives titles, export and the export URL.
     */
    private DateValue startDate;
    private DateValue endDate;
    /**
     * Bounds of the current payroll period, set only by restoreOrSaveRange and passed on to
     * DateRangeFragment.
     */
    private DateValue payrollStart;
    private DateValue payrollEnd;
    /**
     * Day before the current payroll period starts; set by applyPayrollData and again by the lock
     * button, then read by lockDateCallback.
     */
    private DateValue lockDate;
    private Handler handler;
    /**
     * Today's rows per employee and job: shifts, a day entry whose units key into dayStatsByKey,
     * and expenses; summed by updateTodayTotals and used by the lock actions.
     */
    private ArrayList<Pair2<Pair2<User,Job>,Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>,Float>>> employeeRows;
    /**
     * Per-job workdays, day entries and expenses for the selected range; summed by
     * updateCustomRangeTotal.
     */
    private ArrayList<Quadruple<Job,ArrayList<WorkDay>,ArrayList<ShiftEntry>,ArrayList<Expense>>> employeeEntries;
    /**
     * Filled only when a single job is shown; selectedShifts and absentDays are what exportPayroll
     * writes to the spreadsheet.
     */
    private ArrayList<WorkDay> selectedShifts;
    private ArrayList<ShiftEntry> absentDays;
    /**
     * AbsentDay records keyed by the units value of a ShiftEntry; refilled from the sheet data.
     */
    private HashMap<Long, AbsentDay> dayStatsByKey;
    /**
     * The same list instance is handed to DashboardAdapter, so it must be cleared and refilled in
     * place, never reassigned.
     */
    private ArrayList<Indexed> listItems;
    private DashboardAdapter employeesAdapter;
    private RecyclerView employeesRecycler;
    /**
     * Starts true and is reset to true on each sheet update; only the single-job branch can make
     * it false, which switches the lock icon and makes export ask for confirmation.
     */
    private boolean isLocked = true;
    /**
     * Dialog callbacks kept as fields so onActivityCreated can reattach them to dialogs restored
     * by tag after recreation.
     */
    private ValueCallback<Bundle> lockDateCallback;
    private ValueCallback<Bundle> exportCallback;
    private ValueCallback<Bundle> deleteTrackCallback;
    private ValueCallback<Bundle> deleteAbsentCallback;

    /**
     * Returns the start and end of the pay period containing today. MONTH: on the 10th with
     * startPeriod 15, the day is before 15, so it steps back a month and sets day 15; the end is
     * one month later minus a day, the 14th of this month. WEEK: startPeriod is a weekday number;
     * with startPeriod 6 and today 3, days is 3, which is positive, so it becomes -4 and the start
     * lies four days back. TWO_WEEK: startPeriod is a timestamp anchor moved in 14-day steps. Any
     * other type leaves both ends at today.
     */
    private Pair2<DateValue,DateValue> getPayrollPeriod(Settings2.PeriodType periodType, long startPeriod){
        DateValue dateValue = new DateValue();
        dateValue.clearTime();
        // Placeholder; every handled type replaces it in the second switch.
        DateValue end = new DateValue(dateValue);
        switch (periodType) {

            case MONTH:
                if (dateValue.getDay() < startPeriod) {
                    dateValue.addMonths(-1);
                }
                dateValue.setDay((int)startPeriod);
                break;
            case WEEK: {
                // A positive difference would put the start in the future, so subtracting 7 moves
                // it to the same weekday last week; zero means today is the start.
                int days = (int) startPeriod - dateValue.getDayOfWeek();
                if (days > 0){
                    days -= 7;
                }
                dateValue.addDays(days);
            }
            break;
            case TWO_WEEK: {
                // Keeps today as start, then reuses dateValue as the anchor date to be stepped.
                DateValue start = dateValue;
                dateValue = new DateValue(startPeriod);
                dateValue.clearTime();
                // Anchor in the past: advance in 14-day steps while the next step would still be
                // on or before today, so the result is the latest cycle start not after today.
                if (start.isAfter(dateValue)) {
                    while (true){
                        DateValue next = dateValue.copy();
                        next.addDays(14);
                        if (next.isAfter(start)){
                            break;
                        }
                        dateValue.addDays(14);
                    }
                }else {
                    // Anchor on or after today: step back 14 days at a time until it is no longer
                    // after today.
                    while (true){
                        if (dateValue.isAfter(start)) {
                            dateValue.addDays(-14);
                        }else {
                            break;
                        }
                    }
                }

            }
            break;
        }

        // Ends are inclusive: a month minus one day, 7 days (start plus 6), or 14 days (start plus
        // 13).
        switch (periodType) {
            case MONTH:
                end = new DateValue(dateValue);
                end.addMonths(1);
                end.addDays(-1);
                break;
            case WEEK:
                end = new DateValue(dateValue);
                end.addDays(6);
                break;
            case TWO_WEEK:
                end = new DateValue(dateValue);
                end.addDays(13);
                break;
        }
        return new Pair2<DateValue, DateValue>(dateValue,end);
    }

    /**
     * Shows today's date in the device's pattern. When the company zone's raw offset differs from
     * the device's, it instead shows the company's day as a range in device time. For a device at
     * UTC+2 and a company at UTC+0, the difference is 7200000 ms, which is 120 minutes, so the
     * range runs from 02:00 today to 02:00 tomorrow. getRawOffset ignores daylight saving, so only
     * standard offsets are compared.
     */
    private void updateHeaderDate(Company company) {
        String title;
        DateValue d = new DateValue();
        String datePattern = DateValue.getDatePattern(requireContext());
        title = d.format(datePattern);
        if (company != null){
            int defaultOffset = DateValue.getDefaultTimeZone().getRawOffset();
            int offset = TimeZone.getTimeZone(company.getTimeZone()).getRawOffset();
            if (defaultOffset != offset) {
                d.setHour(0);
                d.setMinute(0);
                d.addMinutes((defaultOffset - offset) / 60000);
                datePattern = DateValue.getDatePattern(requireContext());
                String timePattern = DateValue.getTimePattern(requireContext());
                String d1 = String.format("%s %s", d.format(datePattern), d.format(timePattern));
                d.addDays(1);
                title = String.format("%s - %s", d1, String.format("%s %s", d.format(datePattern), d.format(timePattern)));
            }
        }
        currentDateText.setText(title);
    }

    /**
     * Rebuilds all range-dependent state from the sheet data: data.first holds per-job workdays,
     * day entries and expenses, and data.second holds absent-day stats. With exactly one job it
     * lists that job's workdays as calendar events and computes lock state. Otherwise it lists one
     * total row per job and checks whether all jobs share one pay period. An empty job list also
     * takes the second branch.
     */
    private void applyPayrollData(Pair2<ArrayList<Quadruple<Job, ArrayList<WorkDay>, ArrayList<ShiftEntry>,ArrayList<Expense>>>,
            HashMap<Long, AbsentDay>> data) {
        dayStatsByKey.clear();
        dayStatsByKey.putAll(data.second);
        listItems.clear();
        // Reset so that the multi-job branch, which never evaluates a lock date, always shows the
        // locked icon.
        isLocked = true;
        employeeEntries.clear();
        employeeEntries.addAll(data.first);
        selectedShifts.clear();
        absentDays.clear();
        // Must follow the refill of employeeEntries, because the total is summed from that list.
        updateCustomRangeTotal();
        DateValue dateLockPeriod;
        if (data.first.size() == 1) {
            Job job = data.first.get(0).first;
            Quadruple<Job, ArrayList<WorkDay>, ArrayList<ShiftEntry>,ArrayList<Expense>> entry = data.first.get(0);
            ArrayList<CalendarEvent> entries = new ArrayList<>();
            for (WorkDay workday : entry.second){
                // getTitle holds the workday's date as "dd-MM-yyyy"; getNumber is formatted as
                // seconds and getEndHour as the day's pay.
                DateValue dateValue = new DateValue(workday.getTitle(),"dd-MM-yyyy");
                String hours = String.format("%s %s", DateValue.formatSeconds(workday.getNumber()),getString(R.string.hour_sign));
                String salary = PayCalculator.formatCurrency(requireContext(),entry.first.getCurrency(), workday.getEndHour(),false);
                CalendarEvent e = new CalendarEvent(dateValue, salary, hours,workday.isHoliday(),false);
                entries.add(e);
                selectedShifts.add(workday);
            }
            if (entry.third != null){
                absentDays.addAll(entry.third);
            }
            // selectedShifts stays in natural order for export, while events are sorted and then
            // reversed so the list shows them in the opposite order.
            Collections.sort(selectedShifts);
            Collections.sort(entries);
            Collections.reverse(entries);
            // The "shifts" header is added only when there is at least one event.
            if (entries.size() > 0) {
                LabelItem i = new LabelItem("shifts", 1);
                listItems.add(i);
            }
            listItems.addAll(entries);
            isCurrentPayroll = restoreOrSaveRange(job.getPeriodType(), job.getStartPeriod());
            enableCurrentPayroll = true;
            // Lock date is the day before the current period starts; for a period starting on the
            // 15th it is the 14th.
            dateLockPeriod = getPayrollPeriod(job.getPeriodType(), job.getStartPeriod()).first;
            dateLockPeriod.addDays(-1);
            lockDate = dateLockPeriod;
            // Locked when the job's stored lock date is on or after the computed lock date; a null
            // lock date on either side counts as unlocked.
            isLocked = isBeforeLock(job.getLockDate());
        }else{
            // Defaults that the first job's values replace at index 0.
            Settings2.PeriodType periodType = Settings2.PeriodType.MONTH;
            long startPeriod= 1;
            LabelItem i = new LabelItem("employees", 1);
            listItems.add(i);
            boolean equal = true;
            for (int index = 0; index < data.first.size(); index++) {
                Quadruple<Job, ArrayList<WorkDay>, ArrayList<ShiftEntry>,ArrayList<Expense>> entry =
                        data.first.get(index);
                boolean isFix = entry.first.getSalaryType() == Settings2.RateType.FIX;
                if (index == 0){
                    periodType = entry.first.getPeriodType();
                    startPeriod = entry.first.getStartPeriod();
                }else {
                    // Most types compare the raw start value. For TWO_WEEK, two anchors describe
                    // the same cycle when they differ by a whole number of 14-day steps. With
                    // anchors on the 1st and the 15th, the 1st is stepped once to the 15th and
                    // matches. With the 1st and the 8th, it steps past to the 15th and does not
                    // match.
                    boolean pStartPeriod = startPeriod == entry.first.getStartPeriod();
                    if (periodType == Settings2.PeriodType.TWO_WEEK) {
                        DateValue start = new DateValue(entry.first.getStartPeriod());
                        start.clearTime();
                        DateValue startCurrentPayroll = new DateValue(startPeriod);
                        startCurrentPayroll.clearTime();
                        pStartPeriod = start.isSameDay(startCurrentPayroll);
                        if (!pStartPeriod) {
                            if (start.isAfter(startCurrentPayroll)) {
                                while (start.isAfter(startCurrentPayroll)) {
                                    startCurrentPayroll.addDays(14);
                                }
                            } else {
                                while (start.isBefore(startCurrentPayroll)) {
                                    startCurrentPayroll.addDays(-14);
                                }
                            }
                            pStartPeriod = start.isSameDay(startCurrentPayroll);
                        }
                    }
                    // Once one job differs from the first job's period, equal stays false for the
                    // rest of the loop.
                    if (equal && periodType == entry.first.getPeriodType() && pStartPeriod){
                        equal = true;
                    }else {
                        equal = false;
                    }
                }
                // True only when every workday is a holiday; a job with no workdays keeps it true.
                boolean allHoliday = true;
                float rate = 0;
                int totalSeconds = 0;
                for (WorkDay workday : entry.second){
                    totalSeconds += workday.getNumber();
                    rate += workday.getEndHour();
                    if (allHoliday && workday.isHoliday()) {
                        allHoliday = true;
                    }else {
                        allHoliday = false;
                    }
                }
                // One summary row per job: total seconds, summed pay, the all-holiday flag and
                // whether its salary type is FIX.
                LogEntry le = new LogEntry(entry.first,totalSeconds, rate,allHoliday,isFix);
                listItems.add(le);
            }

            isCurrentPayroll = equal;
            if (isCurrentPayroll) {
                // Only when all jobs share a period is the saved range compared with that period.
                isCurrentPayroll = restoreOrSaveRange(periodType, startPeriod);
            }
            enableCurrentPayroll = equal;
        }
        // The whole list was rebuilt, so a full refresh is used rather than item-level
        // notifications.
        employeesAdapter.notifyDataSetChanged();
        lockPeriodButton.setImageResource(isLocked? R.drawable.ic_lock_24dp : R.drawable.ic_unlock_24dp );
        lockPeriodButton.setColorFilter(getResources().getColor(R.color.dark_text, null), PorterDuff.Mode.SRC_ATOP);
        String title;
        String datePattern = DateValue.getDatePattern(requireContext());
        if (isCurrentPayroll) {
            title = getString(R.string.current_payroll);
        } else {
            // Shows the explicit selected range when it differs from the current payroll period.
            title = String.format(getString(R.string.dates_range_format), startDate.format(datePattern), endDate.format(datePattern));
        }
        dateRangeText.setText(title);
    }

    /**
     * Builds the spreadsheet file name from the startDate and endDate fields, then writes one
     * sheet with the given rows and opens the share flow. The range parameters go only into the
     * sheet itself.
     */
    private void exportSheet(String job,String timeZone, String employee,boolean fixSalary,float currentRate,
                             DateValue startRange, DateValue endRange, ArrayList<ShiftEntry> absentDays, ArrayList<WorkDay> tracks) {
        String fileName = "TimeSheet (%s)";
        String range;
        // a range within one month is written as "dd-dd.MM.yyyy"
        if (startDate.getYear() == endDate.getYear() && startDate.getMonth() == endDate.getMonth() ) {
            range = String.format("%s-%s", startDate.format("dd"), endDate.format("dd.MM.yyyy"));
        }else {
            // Ranges spanning months or years repeat the full date on both sides.
            range = String.format("%s-%s", startDate.format("dd.MM.yyyy"), endDate.format("dd.MM.yyyy"));
        }
        // The file name becomes "TimeSheet (range)", with the range built above.
        fileName = String.format(fileName, range);
        ExcelExporter exporter = new ExcelExporter(requireContext(), fileName);
        // The sheet must be created before share() so there is content to send.
        exporter.createSheet("Sheet1", job, timeZone, employee, fixSalary, currentRate, startRange, endRange, tracks, absentDays);
        exporter.share();
    }

    /**
     * Updates the live timer from the filter-scoped open-shift list; exactly one item means an
     * open shift. It also fades the edit and delete buttons in or out when that availability
     * changes. Nothing happens until a company is selected.
     */
    private void updateTimerState(ArrayList<Pair2<Integer,Shift>> infoList){
        Company selectedJob = jobViewModel.getCurrentEmployee();
        if (selectedJob == null){
            return;
        }
        // A single item whose shift is null still shows the timer area, but at zero and stopped.
        boolean hasOpenShift = infoList.size() == 1;
        boolean animate = false;
        int iconResource = R.drawable.ic_play_arrow_white_24dp;
        int seconds = 0;
        openTrack = null;
        if (hasOpenShift) {
            openTrack = infoList.get(0).second;
            if (openTrack != null) {
                // The start is re-read as wall-clock text in the company zone, so both ends of the
                // difference use the same zone.
                seconds = DateValue.parse(selectedJob.getTimeZone()).secondsBetween(new DateValue(selectedJob.getTimeZone(), openTrack.getStart().format("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
                iconResource = R.drawable.ic_pause_white_24dp;
                animate = true;
            }
        }
        currentShiftTimer.setSecondPast(seconds);
        if (animate){
            currentShiftTimer.start();
        }else {
            currentShiftTimer.stop();
        }
        playButton.setImageResource(iconResource);
        boolean editDelete = selectedJob.isArchived() && openTrack != null;
        // The fade-out below leaves the buttons VISIBLE at alpha 0, so alpha 0 also counts as
        // hidden here; otherwise they could not fade back in.
        if ((editShiftButton.getVisibility() == View.GONE || editShiftButton.getAlpha() == 0) && editDelete) {
            deleteShiftButton.setVisibility(View.VISIBLE);
            deleteShiftButton.setAlpha(0f);
            ViewPropertyAnimatorCompat deleteAnimator = ViewCompat.animate(deleteShiftButton);
            deleteAnimator.alpha(1f);
            deleteAnimator.setDuration(400L);

            editShiftButton.setVisibility(View.VISIBLE);
            editShiftButton.setAlpha(0f);
            ViewPropertyAnimatorCompat editAnimator = ViewCompat.animate(editShiftButton);
            editAnimator.alpha(1f);
            editAnimator.setDuration(400L);
        }else if (editShiftButton.getVisibility() == View.VISIBLE && !editDelete){
            ViewPropertyAnimatorCompat deleteAnimator = ViewCompat.animate(deleteShiftButton);
            deleteAnimator.alpha(0f);
            deleteAnimator.setDuration(400L);

            ViewPropertyAnimatorCompat editAnimator = ViewCompat.animate(editShiftButton);
            editAnimator.alpha(0f);
            editAnimator.setDuration(400L);
        }

        editShiftButton.setEnabled(editDelete);
        deleteShiftButton.setEnabled(editDelete);

        currentShiftTimer.setVisibility(hasOpenShift ? View.VISIBLE : View.GONE);
        currentShiftText.setVisibility(hasOpenShift ? View.VISIBLE : View.GONE);
    }

    /**
     * Reacts to filter changes. The filter chip is shown only to a manager of a company that is
     * not archived. The timer widgets are shown only when the selection is exactly the current
     * user. The chip is filled with names chosen by member type: group note, role comment or full
     * name.
     */
    private void applyEmployeeFilter(Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType> info) {

        Company job = info.first;
        ArrayList<Pair2<User, Job>> selectedEmployees = info.second;
        boolean showFilter = job != null && !job.isArchived() && job.canManage(jobViewModel.getUserId());
        setFilterVisible(showFilter);
        sectorProgress.setVisibility(selectedEmployees != null && selectedEmployees.size() == 1 && selectedEmployees.get(0).first.getId() == jobViewModel.getUserId() ? View.VISIBLE :View.GONE);
        playButton.setVisibility(selectedEmployees != null && selectedEmployees.size() == 1 && selectedEmployees.get(0).first.getId() == jobViewModel.getUserId() ? View.VISIBLE :View.GONE);
        if (showFilter && selectedEmployees != null) {
            ArrayList<Triple<String, String,Integer>> employees = new ArrayList<>();
            // Individual members are always listed; for groups and roles, each name is listed once
            // even when several employees share it.
            boolean allowSelection = info.third == CommonUtils.MemberType.MEMBER;
            ArrayList<String> ids = new ArrayList<>();
            for (Pair2<User, Job> e : selectedEmployees) {
                String name;
                if (info.third == CommonUtils.MemberType.GROUP) {
                    name = e.second.getNote();
                } else if (info.third == CommonUtils.MemberType.ROLE) {
                    name = e.second.getComment();
                } else {
                    name = e.first.getFullName();
                }
                // groups and roles are listed once per name
                if (allowSelection || !ids.contains(name)) {
                    if (!allowSelection) {
                        ids.add(name);
                    }
                    // Each chip item carries the display name, the job comment and the job color.
                    employees.add(new Triple<>(name, e.second.getComment(), e.second.getColor()));
                }

            }
            employeesFilter.setItems(employees);
            employeesFilter.setType(info.third);
        }
    }

    /**
     * Replaces today's rows and restarts the refresh loop only if a shift is open. Stopping first
     * keeps two posted loops from running side by side.
     */
    private void applyOpenTracks(List<Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>,Float>>> employeeEntries) {
        employeeRows.clear();
        employeeRows.addAll(employeeEntries);
        stopRefresh();
        boolean openShift = updateTodayTotals();
        if (openShift){
            // Runs one tick at once; the task reposts itself from there.
            refreshNow();
        }
    }

    /**
     * Stores the current payroll bounds, then checks them against the range saved for the job id
     * kept in preferences. If a range is saved, it returns whether both ends fall on the same days
     * as the period. If none is saved, it saves the period as the range and returns true. The
     * stored format matches the one onActivityCreated reads back.
     */
    private boolean restoreOrSaveRange(Settings2.PeriodType periodType, long startPeriod){
        Pair2<DateValue,  DateValue > range = getPayrollPeriod(periodType, startPeriod);
        payrollStart = range.first;
        payrollEnd = range.second;

        SharedPreferences sharedPref = ScheduleHelper.getPreferences(requireContext());
        String keyStartRange = String.format("%s-start-range",sharedPref.getString("jobID",""));
        String keyEndRange = String.format("%s-end-range",sharedPref.getString("jobID",""));
        boolean exist = sharedPref.contains(keyStartRange) && sharedPref.contains(keyEndRange);
        if (exist){
            DateValue start = new DateValue(sharedPref.getString(keyStartRange,""),"yyyy-MM-dd HH:mm:ss");
            DateValue end = new DateValue(sharedPref.getString(keyEndRange,""),"yyyy-MM-dd HH:mm:ss");
            return range.first.isSameDay(start) && range.second.isSameDay(end);
        }else{
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(keyStartRange,range.first.format("yyyy-MM-dd HH:mm:ss"));
            editor.putString(keyEndRange,range.second.format("yyyy-MM-dd HH:mm:ss"));
            editor.apply();
        }
        return true;
    }

    /**
     * True when the computed lock date is not after the given one, meaning the job is already
     * locked through the day before the current period.
     */
    private boolean isBeforeLock(DateValue lockDate){
        if (lockDate != null && this.lockDate != null){
            return !this.lockDate.isAfter(lockDate);
        }
        return false;
    }

    private void setFilterVisible(boolean visible){
        employeesFilter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Local export for a company whose isArchived() is true: old spreadsheets are removed, then
     * the selected range's workdays and absent days are written under the name stored in
     * preferences. Other companies are not handled here; the export button sends them to
     * openExportUrl.
     */
    private void exportPayroll(){
        Company selectedJob = jobViewModel.getCurrentEmployee();
        if (selectedJob == null){
            CommonUtils.showToast(requireContext(),"try to export selectedJob == null");
            return;
        }
        if (selectedJob.isArchived()) {
            float rate = selectedJob.getSettings().getBaseRate();
            boolean isFixedSalary = selectedJob.getSettings().getRateType() == Settings2.RateType.FIX;
            deleteExportFiles();
            SharedPreferences sharedPref = ScheduleHelper.getPreferences(requireContext());
            String employeeName = String.format("%s %s",sharedPref.getString("name",""),sharedPref.getString("lastName",""));
            exportSheet(selectedJob.getName(), selectedJob.getTimeZone(), employeeName,isFixedSalary, rate, startDate, endDate, absentDays, selectedShifts);
        }
    }

    /**
     * Shows the summed pay of every job's workdays in the selected range, using the first job's
     * currency. If there is no company or no entries, it returns early and the previous text
     * stays. It also runs on every refresh tick.
     */
    private void updateCustomRangeTotal(){
        if (jobViewModel.getCurrentEmployee() == null){
            return;
        }
        if (employeeEntries.size() == 0){
            return;
        }
        float totalReport = 0;
        String currency = employeeEntries.get(0).first.getCurrency();
        boolean isFix = false;
        for (Quadruple<Job,ArrayList<WorkDay>,ArrayList<ShiftEntry>,ArrayList<Expense>> entry : employeeEntries){
            if (!isFix) {
                isFix = entry.first.getSalaryType() == Settings2.RateType.FIX;
            }
            for (WorkDay shift : entry.second) {
                totalReport += shift.getEndHour();
            }
        }
        String pay = PayCalculator.formatCurrencyCompact(requireContext(),currency,totalReport,false, true);
        customRangeText.setText(pay);
    }

    /**
     * Removes earlier spreadsheets from the app's external files subdirectory before a new export;
     * other files are skipped. A failed delete is logged and the loop goes on.
     */
    private void deleteExportFiles(){
        String excelFilePath = "/BatchTime";
        File root = requireContext().getExternalFilesDir("");
        String path = root.getAbsolutePath() + excelFilePath;
        File dir = new File(path);
        if (dir.isDirectory())
        {
            String[] files = dir.list();
            // list() returns null on an I/O error, so the loop is guarded.
            if (files != null){
                for (String file : files)
                {
                    if (!CommonUtils.isXlsFile(file)){
                        continue;
                    }
                    File f = new File(dir, file);
                    boolean delete = f.delete();
                    if (!delete){
                        CommonUtils.logError("export failed to delete file " + file);
                    }

                }
            }
        }
    }

    /**
     * Opens a web export in the browser for the selected range. The query carries the session
     * token, job id, range dates as yyyy-MM-dd and the filtered employee ids as their list text.
     * The host is chosen by CommonUtils.DEBUG_MODE.
     */
    private void openExportUrl(){
        Company job = jobViewModel.getCurrentEmployee();
        if (job == null){
            return;
        }
        Uri uri;
        String token = TokenManager.getInstance().getToken();

        String employeeIDs = jobViewModel.getFilteredEmployees().toString();
        String fillable = String.format("token=%s&job=%s&start=%s&end=%s&ids=%s",token,job.getId(),
                startDate.format("yyyy-MM-dd"),endDate.format("yyyy-MM-dd"),employeeIDs);
        String domain = "production.example";
        if (CommonUtils.DEBUG_MODE){
           domain = "staging.example";
        }
        uri = Uri.parse("https://"+domain+"/export?" + fillable);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Attaches the adapter to the shared listItems. A tap on a calendar day stores that day as the
     * view model's start date and switches to TracksInfoFragment with the day, month, year and
     * company time zone. It must run before the sheet observer fires, since applyPayrollData
     * notifies this adapter.
     */
    private void setupEmployeesList(){
        ValueCallback<DateValue> dateCallback = date -> {

            Company job = jobViewModel.getCurrentEmployee();
            if (job == null){
                return;
            }
            int day = date.getDay();
            int month = date.getMonth();
            int year = date.getYear();
            String timezone = jobViewModel.getCurrentEmployee().getTimeZone();
            Bundle args = new Bundle();
            args.putInt("day",day);
            args.putInt("month",month);
            args.putInt("year",year);
            args.putString("timezone",timezone);
            jobViewModel.setStartDate(new DateValue(timezone,year,month,day));
            ScheduleHelper.broadcastSwitchFragment(requireContext(), TracksInfoFragment.class.getSimpleName(), args);
        };
        employeesAdapter = new DashboardAdapter(requireContext(),listItems,dateCallback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        employeesRecycler.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        employeesRecycler.setItemAnimator(itemAnimator);
        employeesRecycler.setAdapter(employeesAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        employeesRecycler.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Starts or stops the shift. For a company whose isArchived() is true, it saves through
     * trackViewModel with the current openTrack, first cancelling the start-shift reminder when no
     * shift is open or the end-shift reminder when one is. Other companies get a local broadcast
     * asking the host to set the time, carrying the user, serialized job and zone.
     */
    private void toggleTrack() {
        Company selectedJob = jobViewModel.getCurrentEmployee();
        if (selectedJob == null){
            return;
        }
        if (selectedJob.isArchived()) {
            boolean isPauseTimes = openTrack != null;
            if (openTrack != null){
                DateValue now = DateValue.parse(selectedJob.getTimeZone());
                // An open shift whose start is not before now in the company zone can't be closed;
                // a dialog is shown and nothing is saved.
                if (!openTrack.getStart().isBefore(now)) {
                    String title = getString(R.string.time_validation_message);
                    String message = "";
                    String action = getString(R.string.ok);
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, action, message, true, (args) -> {
                    });
                    fragment.show(requireActivity().getSupportFragmentManager(), "deviceTimeErrorDialog");
                    return;
                }
            }
            NotificationHelper.NotificationType type = isPauseTimes? NotificationHelper.NotificationType.REMAINDER_END_SHIFT : NotificationHelper.NotificationType.REMAINDER_START_SHIFT;
            NotificationHelper.cancelNotification(requireContext(),type,selectedJob.toRef(),new Bundle());
            trackViewModel.saveShift(selectedJob,openTrack);
        } else {
            Intent intent = new Intent("simple_time.action.request_set_time");
            Bundle args = new Bundle();
            args.putLong("userID", jobViewModel.getUserId());
            args.putString("jobID", Stamp.serialize(selectedJob.toRef()));
            args.putString("timezone", selectedJob.getTimeZone());
            intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        }
    }

    /**
     * Runs a tick at once, and that tick schedules the next one.
     */
    private void refreshNow() {
        refreshTask.run();
    }

    private void stopRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Sums today's seconds and income over employeeRows, updates the today labels and buttons, and
     * returns whether any shift is open. Deleted, approved_in_progress and reject shifts are
     * skipped. Open shifts count up to now, and closed shifts count only when approved. Pay is
     * added only for salary types other than FIX, but valid expenses are added for every row. The
     * currency comes from the last row, or "USD" when there are no rows.
     */
    private boolean updateTodayTotals() {
        float todayIncome = 0;
        int totalSeconds = 0;
        boolean hasOpenShift = false;
        String currency = "USD";
        for (Pair2<Pair2<User, Job>,Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>,Float>> pair : employeeRows) {
            boolean isFix = pair.first.second.getSalaryType() == Settings2.RateType.FIX;
            int sec = 0;
            for(Shift shift :pair.second.first) {
                // Shifts in any other status, such as pending, are skipped by the approved check
                // below unless they are still open.
                if (!shift.isDeleted() && shift.getStatus() != Shift.ShiftStatus.approved_in_progress && shift.getStatus() != Shift.ShiftStatus.reject) {
                    if (shift.getEnd() == null) {
                        // open shift: count the time passed since its start
                        DateValue now = DateValue.parse(shift.getStart().getZoneId());
                        DateValue start = shift.getStart();
                        if (jobViewModel.getCurrentEmployee() != null) {
                            now = DateValue.parse(jobViewModel.getCurrentEmployee().getTimeZone());
                            now.useDefaultZone();
                            // Both ends are moved into the company zone and then the default zone,
                            // so the difference uses one consistent clock.
                            start = new DateValue(jobViewModel.getCurrentEmployee().getTimeZone(),start.format("yyyy-MM-dd HH:mm:ss"),"yyyy-MM-dd HH:mm:ss");
                            start.useDefaultZone();
                        }
                        sec += now.secondsBetween(start);
                        hasOpenShift = true;
                        // An open shift has no stored duration, so the approved branch below is
                        // skipped for it.
                        continue;
                    }
                    if (shift.getStatus() == Shift.ShiftStatus.approved) {
                        sec += shift.getDurationSeconds();
                    }
                }
            }
            totalSeconds += sec;
            if (!isFix) {
                // Tells the wage calculation whether today's weekday, taken from the device clock,
                // is one of the job's working days.
                boolean isTodayWorkingDay = pair.first.second.parseWorkingDays().contains((new DateValue()).getDayOfWeek());

                float todayPay = PayCalculator.calculateWageForDuration(pair.first.second, sec, isTodayWorkingDay);
                todayIncome += todayPay;
                ShiftEntry entry = pair.second.second;
                if (entry != null && entry.getUnits() > 0) {
                    AbsentDay absentDay = dayStatsByKey.get(entry.getUnits());
                    if (absentDay != null && absentDay.getDuration() > 0) {
                        // Absent-day duration is in minutes: a wage of 20 with a duration of 480
                        // adds 20 times 8, which is 160.
                        todayIncome += pair.first.second.getHourlyWage() * (absentDay.getDuration() / 60f);
                    }
                }
            }
            if (pair.first.second != null){
                currency = pair.first.second.getCurrency();
            }
            for(Expense expense : pair.second.third){
                if (expense.isValid()) {
                    todayIncome += expense.getTotal();
                }
            }

        }

        todayDurationText.setText(String.format("%s %s", DateValue.formatSeconds(totalSeconds),getString(R.string.hour_sign)));
        String text = PayCalculator.formatCurrency(requireContext(),currency,todayIncome,false);
        todayIncomeText.setText(text);

        Company selectedJob = jobViewModel.getCurrentEmployee();
        boolean addAbsent = false;
        boolean hasActiveRule = false;
        boolean isFilterSingleSelf = false;
        if (selectedJob != null){
            long userId = jobViewModel.getUserId();
            // Managers of a company that is not archived see the "spent" label; everyone else sees
            // "pay".
            int spentStringResourceId = !selectedJob.isArchived() && selectedJob.canManage(userId) ? R.string.today_spent : R.string.today_pay;
            todaySpentLabel.setText(spentStringResourceId);
            // Adding an absent day is offered only for a company whose isArchived() is true, with
            // no open shift and zero seconds today.
            addAbsent = selectedJob.isArchived() && !hasOpenShift && totalSeconds == 0;
            // The add-shift and adjustment buttons need today's rows to be exactly the current
            // user's.
            isFilterSingleSelf = employeeRows.size() == 1 && employeeRows.get(0).first.first.getId() == userId;
            if (isFilterSingleSelf) {
                // The adjustment button needs at least one active pay rule.
                for (PayRule rule : selectedJob.getPayRules()) {
                    if (rule.isActive()) {
                        hasActiveRule = true;
                        break;
                    }
                }
            }
        }
        addAbsentDayButton.setVisibility(addAbsent ? View.VISIBLE : View.GONE);
        addAdjustmentButton.setVisibility(hasActiveRule ? View.VISIBLE : View.GONE);
        addShiftButton.setVisibility(isFilterSingleSelf ? View.VISIBLE : View.GONE);
        return hasOpenShift;
    }

    /**
     * Stops the loop so the handler does not keep running the task after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefresh();
    }

    /**
     * Binds views and sets click listeners. The listeners read state such as openTrack,
     * employeeRows and the date fields when clicked, so they always act on the latest data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Header
        currentDateText = view.findViewById(R.id.currentDateTextView);

        //Today
        employeesFilter = view.findViewById(R.id.filterView);
        sectorProgress = view.findViewById(R.id.spv);
        playButton = view.findViewById(R.id.playButton);
        editShiftButton = view.findViewById(R.id.editShiftButton);
        deleteShiftButton = view.findViewById(R.id.deleteShiftButton);
        syncButton = view.findViewById(R.id.syncButton);
        currentShiftText = view.findViewById(R.id.currentShiftTextView);
        addAbsentDayButton = view.findViewById(R.id.addAbsentDayButton);
        addAdjustmentButton = view.findViewById(R.id.addAdjustmentButton);
        addShiftButton = view.findViewById(R.id.addShiftButton);
        todaySpentLabel = view.findViewById(R.id.todaySpentHeader);
        todayDurationText = view.findViewById(R.id.todayDurationTextView);
        todayIncomeText = view.findViewById(R.id.todayIncomeTextView);
        currentShiftTimer = view.findViewById(R.id.currentShiftTimer);


        // Pay Period
        dateRangeText = view.findViewById(R.id.dateRangeTextView);
        customRangeText = view.findViewById(R.id.customRangeTextView);
        prevPayrollText = view.findViewById(R.id.prevPayrollTextView);
        currentPayrollText = view.findViewById(R.id.currentPayrollTextView);
        lockPeriodButton = view.findViewById(R.id.lockPeriodButton);
        ImageButton exportButton = view.findViewById(R.id.exportImageButton);
        // Initial tint; applyPayrollData later replaces it with the dark text color.
        lockPeriodButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white));

        // Lists
        employeesRecycler = view.findViewById(R.id.employeesRecyclerView);

        // Hidden until the observers decide; the filter, sync and edit/delete buttons are shown
        // again by the LiveData handlers or by onActivityCreated.
        employeesFilter.setVisibility(View.GONE);
        editShiftButton.setVisibility(View.GONE);
        deleteShiftButton.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);

        employeesFilter.setOnClickListener(v -> {
            ScheduleHelper.broadcastSwitchFragment(requireContext(), EmployeeFilterFragment.class.getSimpleName(), new Bundle());
        });
        // Before toggling, it checks today's day total. If an absent day is recorded (units above
        // 0), it asks to remove it first through deleteAbsentCallback. Otherwise a local job
        // toggles at once, and a remote job first fetches its period and toggles only if one is
        // returned.
        playButton.setOnClickListener(v -> {
            Stamp job = jobViewModel.getCurrentJob();
            if (job == null){
                return;
            }
            DateValue start = DateValue.parse(DateValue.getDefaultTimeZone().getID());
            final DateValue todayDate = start;
            jobViewModel.fetchDayTotal(todayDate, dayTotal -> {
                boolean status = dayTotal != null && dayTotal.getUnits() > 0;
                if (status){
                    String title = String.format(getString(R.string.shift_conflict_absent_message),todayDate.format(DateValue.getDatePattern(requireContext())));
                    String action = getString(R.string.ok);
                    String cancel = getString(R.string.cancel_btn);
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, action, cancel,true, deleteAbsentCallback,null);
                    fragment.show(requireActivity().getSupportFragmentManager(), "confirmDeleteAbsentDayDialog");
                }else {
                    if (job.isLocal()) {
                        toggleTrack();
                    }else {
                        long userId = jobViewModel.getUserId();
                        jobViewModel.fetchPeriod(job.getId(), userId, j -> {
                            if (j == null){
                                return;
                            }
                            j.isMonitorScreen();
                            toggleTrack();
                        });
                    }
                }
            });

        });

        // Opens absent-day selection for today, passing the current absent kind (0 when none) and
        // the date, then broadcasts a current-day update.
        addAbsentDayButton.setOnClickListener(v -> {
            DateValue start = DateValue.parse(DateValue.getDefaultTimeZone().getID());
            final DateValue todayDate = start;
            jobViewModel.fetchDayTotal(todayDate, absentDay -> {
                long selected = absentDay == null ? 0 : absentDay.getUnits();
                Bundle args = new Bundle();
                args.putLong("selected",selected);
                args.putString("date",todayDate.format("dd-MM-yyyy"));
                ScheduleHelper.broadcastSwitchFragment(requireContext(),SelectAbsentFragment.class.getSimpleName(),args);
                ScheduleHelper.broadcastUpdateCurrentDay(requireContext(),false);
            });

        });

        addAdjustmentButton.setOnClickListener(v -> {
            DateValue start = DateValue.parse(DateValue.getDefaultTimeZone().getID());
            Bundle args = new Bundle();
            args.putInt("year",start.getYear());
            args.putInt("month",start.getMonth());
            args.putInt("day",start.getDay());
            ScheduleHelper.broadcastSwitchFragment(requireContext(),AdjustmentRequestFragment.class.getSimpleName(),args);
        });

        // Opens the shift editor for today, with today as both arguments, and adds it to the back
        // stack so Back returns here.
        addShiftButton.setOnClickListener(v -> {
            DateValue start = DateValue.parse(DateValue.getDefaultTimeZone().getID());
            final DateValue todayDate = start;

            TrackEditFragment fragment = TrackEditFragment.newInstance(todayDate,todayDate.copy());
            FragmentTransaction fragManager = requireActivity().getSupportFragmentManager().beginTransaction();
            fragManager.addToBackStack("EditTrackFragment");
            fragManager.replace(R.id.container, fragment);
            fragManager.commit();
        });

        // Opens the editor on the open shift's start time; the second argument is null here,
        // unlike the add button. Transaction errors are logged, not thrown.
        editShiftButton.setOnClickListener(v -> {
            if (jobViewModel.getCurrentEmployee() == null) {
                return;
            }
            Shift track = openTrack;
            if (track == null) {
                return;
            }
            try {
                TrackEditFragment fragment = TrackEditFragment.newInstance(track.getStart().copy(),null);
                FragmentTransaction fragManager = requireActivity().getSupportFragmentManager().beginTransaction();
                fragManager.addToBackStack("EditTrackFragment");
                fragManager.replace(R.id.container, fragment);
                fragManager.commit();

            } catch (Exception e) {
                CommonUtils.logError("TimeTrackerFragment " + e.getMessage());
            }


        });

        // The "deleteOpenTrack" tag lets onActivityCreated reattach deleteTrackCallback after
        // recreation.
        deleteShiftButton.setOnClickListener(v -> {
            if (jobViewModel.getCurrentEmployee() == null) {
                return;
            }
            if (openTrack == null) {
                return;
            }
            String title = getString(R.string.delete_shift_message);
            String message = getString(R.string.delete);
            String action = getString(R.string.cancel_btn);
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, message, action, true, deleteTrackCallback, null);
            fragment.show(requireActivity().getSupportFragmentManager(), "deleteOpenTrack");
        });

        // Locks the previous pay period. Only managers of a company that is not archived can do
        // this, and only when today's rows exist. The lock date comes from the first row's job.
        // Any non-deleted shift returned for these employees that starts before the lock date
        // blocks it, as does any pending expense dated before it. Only then does the confirm
        // dialog with lockDateCallback appear.
        lockPeriodButton.setOnClickListener(v -> {
            Company selectedJob = jobViewModel.getCurrentEmployee();
            if (selectedJob == null || selectedJob.isArchived()){
                return;
            }
            if (!selectedJob.canManage(jobViewModel.getUserId())){
                return;
            }
            if (employeeRows.size() == 0){
                CommonUtils.showToast(requireContext(),"Help");
                return;
            }
            ArrayList<CompositeId> idList = new ArrayList<>();
            for (Pair2<Pair2<User,Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>,Float>> row: employeeRows){
                int userId = row.first.second.getUserId();
                CompositeId compositeId = new CompositeId(userId,selectedJob.toRef());
                idList.add(compositeId);
            }
            Job job = employeeRows.get(0).first.second;
            DateValue dateLockPeriod = getPayrollPeriod(job.getPeriodType(), job.getStartPeriod()).first;
            dateLockPeriod.addDays(-1);
            // Stored in the field so lockDateCallback, which runs later from the dialog, sends the
            // same date.
            lockDate = dateLockPeriod;
            jobViewModel.fetchEntriesByKeys(idList, (data) -> {
                boolean valid = true;
                for (Shift t : data){
                    if (!t.isDeleted() && t.getStart().isBefore(lockDate)){
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    String title = getString(R.string.alert_lock_period_with_edit_shift);
                    String action = getString(R.string.ok);
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, action, "", true, (args) -> {
                    },null);
                    fragment.show(requireActivity().getSupportFragmentManager(), "openRequestsDialog");
                    return;
                }
                jobViewModel.fetchWithJob(idList, (expensesWithJob) -> {
                    boolean validEntries = true;
                    for (Expense e: expensesWithJob){
                        if (e.isPending() && e.getDate().isBefore(lockDate)){
                            validEntries = false;
                            break;
                        }
                    }
                    DialogFragment fragment;
                    FragmentManager manager;
                    String tag;
                    if (!validEntries){
                        String title = getString(R.string.alert_lock_period_with_pending_requests);
                        String action = getString(R.string.ok);
                        fragment = AlertDialogFragment.newInstance(title, action, "", true, (args) -> {
                        },null);
                        manager = requireActivity().getSupportFragmentManager();
                        tag = "openRequestsDialog";
                    }else {
                        String title = String.format(getString(R.string.confirm_lock_date_message), lockDate.format(DateValue.getDatePattern(requireContext())));
                        String message = getString(R.string.lock);
                        String action = getString(R.string.cancel_btn);
                        fragment = AlertDialogFragment.newInstance(title, message, action, true, lockDateCallback, null);
                        manager = requireActivity().getSupportFragmentManager();
                        tag = "lockDateDialog";
                    }
                    fragment.show(manager,tag);
                });

            });
        });

        // Export needs startDate strictly before endDate. For a company that is not archived, a
        // locked period opens the web export at once, while an unlocked one asks first through
        // exportCallback. A company whose isArchived() is true builds the local spreadsheet
        // instead.
        exportButton.setOnClickListener(v -> {
            Company job = jobViewModel.getCurrentEmployee();
            if (job == null){
                return;
            }

            boolean isEndAfterStart = startDate != null && endDate != null && startDate.isBefore(endDate);
            if (!isEndAfterStart) {
                String title = getString(R.string.export_time_validation_message);
                String action = getString(R.string.ok);
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, action, "", true, (args) -> {
                },null);
                fragment.show(requireActivity().getSupportFragmentManager());
                return;
            }
            if (!job.isArchived()) {
                if (isLocked){
                    openExportUrl();
                }else {
                    String title = getString(R.string.confirm_export_message);
                    String message = getString(R.string.continue_);
                    String action = getString(R.string.cancel_btn);
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, message, action, true, exportCallback);
                    fragment.show(requireActivity().getSupportFragmentManager(), "exportDialog");
                }
            }else {
                exportPayroll();
            }
        });
        // Opens the range picker with the current range and, once computed, the payroll bounds. It
        // is offered the current-payroll state only when all shown jobs share a period.
        dateRangeText.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("start",startDate.format("yyyy-MM-dd HH:mm:ss"));
            args.putString("end",endDate.format("yyyy-MM-dd HH:mm:ss"));
            if (payrollStart != null && payrollEnd != null){
                args.putString("startCurrentPayroll",payrollStart.format("yyyy-MM-dd HH:mm:ss"));
                args.putString("endCurrentPayroll",payrollEnd.format("yyyy-MM-dd HH:mm:ss"));
            }

            args.putBoolean("isCurrentPayroll",isCurrentPayroll && enableCurrentPayroll);
            args.putBoolean("enableCurrentPayroll",enableCurrentPayroll);
            ScheduleHelper.broadcastSwitchFragment(requireContext(), DateRangeFragment.class.getSimpleName(),args);
        });

        // Sends one lock-date update broadcast per row of today's data, all with the same job and
        // lock date. It does nothing if the lock date was never computed.
        lockDateCallback = (args)->{
            Company selectedJob = jobViewModel.getCurrentEmployee();
            if (selectedJob == null){
                return;
            }
            if (employeeRows.size() == 0){
                return;
            }
            if (lockDate == null){
                return;
            }
            for (Pair2<Pair2<User,Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>,Float>> row: this.employeeRows) {
                Intent intent = new Intent("simple_time.action.request_update_lock_date");
                Bundle arg = new Bundle();
                arg.putString("jobID", Stamp.serialize(selectedJob.toRef()) );
                arg.putInt("employeeID", row.first.second.getUserId());
                arg.putString("lockDate", lockDate.format("yyyy-MM-dd HH:mm:ss") );
                intent.putExtra("args", arg);
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }
        };


        // Asks the host to refresh the job; this applies only to a company that is not archived.
        syncButton.setOnClickListener(v -> {
            Company job = jobViewModel.getCurrentEmployee();
            if (job == null || job.isArchived()){
                return;
            }
            Intent intent = new Intent("simple_time.action.request_refresh_job");
            Bundle args = new Bundle();
            args.putString("jobID", Stamp.serialize(job.toRef()));
            intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);

        });
        return view;
    }

    /**
     * Runs after the views exist. It sets up the list first, works out today in the company's
     * zone, restores or defaults the selected range, then starts the observers. After recreation
     * it reattaches callbacks to restored dialogs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupEmployeesList();
        Company job = jobViewModel.getCurrentEmployee();
        Stamp selectedJob = jobViewModel.getCurrentJob();
        if (selectedJob == null || selectedJob.isLocal()){
            setFilterVisible(false);
        }
        // Initial state only; the previous-payroll observer below sets this visibility again
        // whenever its summary arrives.
        lockPeriodButton.setVisibility(job == null || job.isArchived() ? View.GONE : View.VISIBLE);
        boolean canManage = job != null && !job.isArchived() && job.canManage(jobViewModel.getUserId());
        syncButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
        DateValue today = new DateValue();
        if (job != null) {
             today = DateValue.parse(job.getTimeZone());
        }
        updateHeaderDate(job);

        SharedPreferences sharedPref = ScheduleHelper.getPreferences(requireContext());
        String keyStartRange = String.format("%s-start-range",sharedPref.getString("jobID",""));
        String keyEndRange = String.format("%s-end-range",sharedPref.getString("jobID",""));
        boolean exist = sharedPref.contains(keyStartRange) && sharedPref.contains(keyEndRange);
        if (exist){
            startDate = new DateValue(sharedPref.getString(keyStartRange,""),"yyyy-MM-dd HH:mm:ss");
            endDate = new DateValue(sharedPref.getString(keyEndRange,""),"yyyy-MM-dd HH:mm:ss");
        }else {
            // With no saved range, it defaults to the first through the last day of today's month.
            startDate = new DateValue(today.getYear(),today.getMonth(),1);
            endDate = new DateValue(today.getYear(),today.getMonth(),today.getDaysInMonth());
        }

        // Filter
        new TimesheetLiveData2(requireContext()).observe(getViewLifecycleOwner(), this::applyEmployeeFilter);
        // Today
        new TimesheetLiveData(requireContext(),today, false).observe(getViewLifecycleOwner(), this::applyOpenTracks);
        new FilteredEntriesLiveData(requireContext()).observe(getViewLifecycleOwner(), this::updateTimerState);

        // View Log
        new SheetLiveData(requireContext()).observe(getViewLifecycleOwner(), this::applyPayrollData);

        // Summary
        new SummaryLiveData(requireContext(),false).observe(getViewLifecycleOwner(), summary -> {
            // "----" stands in when there is no summary.
            String summaryText = summary != null ? PayCalculator.formatCurrencyCompact(requireContext(),summary.second,summary.first,false,true) : "----";
            currentPayrollText.setText(summaryText);
        });
        SummaryLiveData prevPayroll = new SummaryLiveData(requireContext(),true);
        prevPayroll.observe(getViewLifecycleOwner(), summary -> {
            String summaryText = summary != null ? PayCalculator.formatCurrencyCompact(requireContext(),summary.second,summary.first,false,true) : "----";
            // The lock button is shown only when a previous payroll summary exists and the job
            // selected at setup is not local.
            int visibility = summary != null && selectedJob != null && !selectedJob.isLocal() ? View.VISIBLE : View.GONE;
            lockPeriodButton.setVisibility(visibility);
            prevPayrollText.setText(summaryText);
        });

        // Restored dialogs belong to the FragmentManager, so after recreation they need this new
        // instance's callbacks. Each tag here matches one used when a dialog is shown.
        if (savedInstanceState != null) {
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("lockDateDialog");
            if (fragment != null) {
                AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
                dialogFragment.setCallback(lockDateCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("openRequestsDialog");
            if (fragment != null) {
                AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
                dialogFragment.setCallback((args)->{});
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("confirmDeleteAbsentDayDialog");
            if (fragment != null) {
                AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
                dialogFragment.setCallback(deleteAbsentCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("exportDialog");
            if (fragment != null) {
                AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
                dialogFragment.setCallback(exportCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("deleteOpenTrack");
            if (fragment != null) {
                AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
                dialogFragment.setCallback(deleteTrackCallback);
            }
        }
    }
    /**
     * Creates state that outlives the view: view models scoped to the activity and shared with
     * other screens, the shared collections, the handler for the current thread's looper, and the
     * dialog callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jobViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        trackViewModel = new ViewModelProvider(requireActivity()).get(EntryViewModel.class);
        listItems = new ArrayList<>();
        employeeRows = new ArrayList<>();
        selectedShifts = new ArrayList<>();
        dayStatsByKey = new HashMap<>();
        absentDays = new ArrayList<>();
        employeeEntries = new ArrayList<>();
        handler = new Handler();
        isCurrentPayroll = true;
        // The repost sits in finally, so an error in one tick does not end the loop.
        refreshTask = () -> {
            try {
                updateTodayTotals();
                updateCustomRangeTotal();
            } finally {
                handler.postDelayed(refreshTask, REFRESH_DELAY);
            }
        };

        // Deletes whichever shift is open at confirm time, not at the moment the dialog was shown.
        deleteTrackCallback = (args) -> {
          trackViewModel.deleteShift(openTrack);
        };
        // Clears today's absent day by setting its units to 0, saves it, and only then toggles the
        // shift, so the new shift does not clash with the absent day.
        deleteAbsentCallback = (args) -> {
            if (jobViewModel.getCurrentJob() == null) {
                return;
            }
          jobViewModel.fetchDayTotal(new DateValue(), dayTotal -> {
              if (dayTotal == null) {
                  return;
              }
              dayTotal.setUnits(0);
              jobViewModel.insertObject(dayTotal);
              toggleTrack();
          });
        };
        // Confirmed export of an unlocked period goes to the same web export as a locked one.
        exportCallback = args -> {
            openExportUrl();
        };

    }
}
