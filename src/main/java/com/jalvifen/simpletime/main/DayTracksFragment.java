/*
 * Shows one day's time entries for the employee selected in the activity-wide EmployeeViewModel,
 * along with total time, total pay, a strip of pay breakdown rows and a warning about shifts that
 * end on this day. The date comes from the fragment arguments. onAttach creates the shared lists,
 * onCreateView binds the views and builds both adapters, and onActivityCreated starts two
 * observers: TimesheetLiveData feeds updateSummaries, which rebuilds the rows and totals, and
 * getTimesheetData fills payPeriod and absentDays, which the single-job path reads. Selected
 * shifts are held in selectedTracks, which is kept in step with the adapter and the options menu;
 * the menu offers edit for exactly one shift and delete for one or more. The selection is saved
 * and restored across recreation.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.EmployeeDayInfoAdapter;
import com.jalvifen.simpletime.adapters.IncomeAdapter;
import com.jalvifen.simpletime.adapters.TimeTrackAdapter;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Sextuple;
import com.jalvifen.simpletime.model.ValueItem;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Activatable so a caller can ask it to drop a pending shift selection; isActive
 * reports whether there was one to drop.
 */
public class DayTracksFragment extends Fragment implements Activatable {


    /**
     * Activity-scoped, so it is shared with the other fragments of the same activity; set in
     * onCreate before any observer or callback reads it.
     */
    private EmployeeViewModel viewModel;

    /**
     * Set only by updateSingleJob. It names the end time of a shift that started on another day
     * and finishes on this one.
     */
    private TextView warningInfoView;
    private ImageView warningIcon;
    private ImageView lockIcon;
    private TextView totalTimeView;
    private TextView totalSalaryView;
    private TextView emptyView;

    private RecyclerView detailsRecycler;
    /**
     * Horizontal list of pay rows bound to summaryItems. Both update paths fill summaryItems in
     * place and then notify this adapter.
     */
    private IncomeAdapter detailsAdapter = null;

    private RecyclerView itemsRecycler;
    private TimeTrackAdapter itemsAdapter = null;

    /**
     * The same list instance is handed to TimeTrackAdapter, so rows are rebuilt in place and then
     * announced with notifyDataSetChanged. Row index 3 holds a Shift, 11 an AbsentDay and 12 a
     * LabelItem with the expense total.
     */
    private ArrayList<ValueItem> listRows = null;

    /**
     * Read from the arguments in onCreate and set to -1 when a key is missing. They define the day
     * that every filter and broadcast in this fragment uses.
     */
    private int year, month, day;
    /**
     * Created only in setupDetailsList, so it stays null when the layout has no details list.
     */
    private ArrayList<Pair2<String,String>> summaryItems;

    private ValueCallback<ValueItem> rowClickListener;

    /**
     * When its getUnits value is above zero, it is matched against the id of an entry in
     * absentDays to find the absence recorded for this day.
     */
    private ShiftEntry payPeriod;
    private ArrayList<AbsentDay> absentDays;


    /**
     * Created in onAttach. Selection callbacks either clear it or replace it with the adapter's
     * list of selected entries, and the options menu and delete callback read it.
     */
    private ArrayList<Shift> selectedTracks = null;
    /**
     * Built in onCreateView. It is handed to the confirm dialog and set again on a dialog restored
     * after recreation, because the restored dialog would otherwise hold no callback from this
     * instance.
     */
    private ValueCallback<Bundle> deleteDialogCallback;

    /**
     * Packs the time zone and the three date parts into the arguments bundle; onCreate reads the
     * date parts back with a default of -1.
     */
    public static DayTracksFragment newInstance(String timeZone, DateValue date) {

        DayTracksFragment fragment = new DayTracksFragment();
        Bundle args = new Bundle();
        args.putString("timeZone", timeZone);
        args.putInt("year", date.getYear());
        args.putInt("month", date.getMonth());
        args.putInt("day", date.getDay());


        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Builds the salary text for the single-job path. For a non-FIX rate it adds breakdown parts
     * first, second and third to the passed amount, plus the pay of a matching absence. Returns an
     * empty string when there is no employee or no settings.
     */
    private String formatSalary_(int totalMinutes, float totalSalary) {


        Company emp = viewModel.getCurrentEmployee();
        if (emp == null || emp.getSettings() == null)
            return "";

        boolean isFixed = emp.getSettings().getRateType() == Settings2.RateType.FIX;
        if (!isFixed) {

            Sextuple breakdown = PayCalculator.computeBreakdown(
                    emp.getSettings(),
                    totalMinutes,
                    viewModel.isOvertimeEnabled(false),
                    isSelectedDateWeekend(),
                    viewModel.isOvertimeEnabled(true)
            );

            totalSalary += (Float) breakdown.first +
                    (Float) breakdown.second +
                    (Float) breakdown.third;

        }

        // Absence pay is added only for a non-fixed rate. For example, an absence with getDuration
        // 480 and a base rate of 15 adds 480 / 60 × 15 = 120.
        if (payPeriod != null && !isFixed && payPeriod.getUnits() > 0) {

            for (AbsentDay entry : absentDays) {

                if (entry.getId() == payPeriod.getUnits()) {

                    totalSalary += (entry.getDuration() / 60f) * emp.getSettings().getBaseRate();

                    break;
                }
            }
        }

        return PayCalculator.formatCurrency(requireContext(), emp.getSettings().getCurrency(), totalSalary, false);
    }

    /**
     * Path for an archived employee. It fills listRows with rows for expenses, the matching
     * absence and the shifts, in that order. It then sets the total time, salary, warning and
     * empty views, and refreshes the details strip through updateDetails.
     */
    private void updateSingleJob(float baseHours, ArrayList<Shift> shifts, ArrayList<Expense> expenses, float hire) {


        Company employee = viewModel.getCurrentEmployee();

        if (employee == null)
            return;

        // The day's hourly wage is written into the employee's settings before updateDetails reads
        // those settings for the breakdown.
        employee.getSettings().setBaseRate(baseHours);

        // Rows are rebuilt from scratch on each call. The adapter shares this list and is told
        // about the change at the end.
        listRows.clear();

        boolean showExpenses = false;
        float totalExpenses = 0;

        // Only valid expenses count toward the total, and the summary row appears only when at
        // least one expense is valid.
        for (Expense e : expenses) {

            if (e.isValid()) {

                totalExpenses += e.getTotal();
                showExpenses = true;
            }
        }

        if (showExpenses) {

            // expenses summary row
            String exLabel = PayCalculator.formatCurrency(requireContext(), employee.getSettings().getCurrency(), totalExpenses, false);
            listRows.add(new ValueItem(12, new LabelItem(exLabel, 12)));

        }

        // Adds the single absence whose id equals the pay period's unit count. The loop stops at
        // the first match, so duplicate ids add only one row.
        if (payPeriod != null && payPeriod.getUnits() > 0) {

            for (AbsentDay entry : absentDays) {

                if (entry.getId() == payPeriod.getUnits()) {

                    // absent day row
                    listRows.add(new ValueItem(11, entry));

                    break;
                }
            }
        }

        int totalMinutes = 0;
        boolean showWarning = false;

        // The check compares only the day of month of the start. A shift is listed when it starts
        // on that day number. Otherwise, if it ends on that day number, it raises the warning, and
        // the text keeps the last such shift's end time.
        for (Shift shift : shifts) {

            if (shift.getStart().getDay() == this.day) {


                // time entry row
                listRows.add(new ValueItem(3, shift));

                // Only approved shifts that have an end add time to the total. Pending or rejected
                // shifts are still listed but count as zero.
                if (shift.getStatus() == Shift.ShiftStatus.approved) {

                    if (shift.getEnd() != null)
                        totalMinutes += shift.getDurationSeconds();
                }

            } else if (shift.getEnd() != null && shift.getEnd().getDay() == this.day) {

                showWarning = true;

                String res = getResources().getString(R.string.exit_track_info);

                res = String.format("%s %s", res, shift.getEnd().format(DateValue.getTimePattern(requireContext())));

                warningInfoView.setText(res);

            }
        }

        String res = String.format("%s %s", DateValue.formatSeconds(totalMinutes), getString(R.string.hour_sign));

        totalTimeView.setText(res);

        // hire plus the valid expense total is the starting amount. formatSalary_ then adds the
        // hourly breakdown and any absence pay to it.
        float salaryValue = hire + totalExpenses;
        res = formatSalary_(totalMinutes, salaryValue);

        totalSalaryView.setText(res);


        updateDetails(employee.getSettings(), totalMinutes);

        this.warningInfoView.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
        this.warningIcon.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);


        // The empty view shows only when no row of any kind was added, so a lone expense or
        // absence row hides it.
        emptyView.setVisibility(!listRows.isEmpty() ? View.INVISIBLE : View.VISIBLE);


        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Fills summaryItems with up to three labelled pay rows from the same breakdown formatSalary_
     * uses. Rows are built only when overtime is enabled, there is tracked time, and a fixed or
     * max rate is set. It returns early without touching the strip if the layout has no details
     * list or the breakdown lacks any of its first three parts.
     */
    private void updateDetails(Settings2 settings, int totalMinutes) {

        if (this.detailsRecycler == null)
            return;


        Sextuple breakdown = PayCalculator.computeBreakdown(
                settings,
                totalMinutes,
                viewModel.isOvertimeEnabled(false),
                isSelectedDateWeekend(),
                viewModel.isOvertimeEnabled(true)
        );

        if (breakdown.first == null || breakdown.second == null || breakdown.third == null)
            return;

        String sumName = getString(R.string.pay);
        String sign3, sign4;
        Context cnt = requireContext();
        summaryItems.clear();


        if (viewModel.isOvertimeEnabled(false) && totalMinutes > 0 && (settings.getFixedRate() > 0 || settings.getMaxRate() > 0)) {

            sign3 = PayCalculator.formatCurrency(cnt, settings.getCurrency(), (Float) breakdown.fourth, true);
            sign4 = PayCalculator.formatCurrency(cnt, settings.getCurrency(), (Float) breakdown.fifth, true);

            summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign3),
                    PayCalculator.formatCurrency(cnt, settings.getCurrency(), (Float) breakdown.first, false)));

            summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign4),
                    PayCalculator.formatCurrency(cnt, settings.getCurrency(), (Float) breakdown.second, false)));

            // The third row, built from the sixth and third breakdown parts, appears only when a
            // min rate or rounding step is set. So the strip holds two or three rows, or none.
            if (settings.getMinRate() > 0 || settings.getRoundingStep() > 0) {

                sign3 = PayCalculator.formatCurrency(requireContext(), settings.getCurrency(), (Float) breakdown.sixth, false);

                summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign3),
                        PayCalculator.formatCurrency(cnt, settings.getCurrency(), (Float) breakdown.third, false)));
            }
        }

        // The strip is hidden for a FIX rate type even when rows were built, and whenever no rows
        // were built.
        boolean visible = settings.getRateType() != Settings2.RateType.FIX && !summaryItems.isEmpty();
        this.detailsRecycler.setVisibility(visible ? View.VISIBLE : View.GONE);

        this.detailsAdapter.notifyDataSetChanged();
    }


    /**
     * Called on every TimesheetLiveData emission with one entry per user and job pair. Each entry
     * carries that pair's shifts, a ShiftEntry, expenses and a float that is added to the salary
     * when the job's salary type is FIX. An archived employee is handed to updateSingleJob using
     * only the first entry. Otherwise each entry is reduced to a duration and salary string for
     * the per-employee list. Nothing happens when the list is empty.
     */
    private void updateSummaries(List<Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>>> stamps) {

        Company emp = viewModel.getCurrentEmployee();

        if (emp == null || stamps.isEmpty())
            return;

        if (emp.isArchived()) {


            updateSingleJob(stamps.get(0).first.second.getHourlyWage(),
                    stamps.get(0).second.first,
                    stamps.get(0).second.third,
                    stamps.get(0).second.fourth
            );

            return;
        }


        ArrayList<Pair2<Pair2<User, Job>, Pair2<String, String>>> temp = new ArrayList<>();

        boolean hasExpenses = false;
        boolean waitForApproval = false;
        float totalExpenses = 0;
        float totalSalary = 0;
        int totalDuration = 0;

        boolean isFixedSalary = false;

        for (Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>> p : stamps) {

            // listRows is cleared at the start of each pass, so after the loop it holds the rows
            // of the last entry. That is the only entry when there is exactly one, which is the
            // case that shows them.
            this.listRows.clear();


            int totalMinutes = 0;

            // Deleted shifts are skipped, as are shifts with status approved_in_progress or
            // reject, and shifts whose start is not on the selected date. The rest are listed, and
            // only approved ones add their duration to the total.
            for (Shift shift : p.second.first) {


                if (shift.isDeleted())
                    continue;

                if (shift.getStatus() == Shift.ShiftStatus.approved_in_progress ||
                        shift.getStatus() == Shift.ShiftStatus.reject)
                    continue;

                if (!shift.getStart().isSameDay(new DateValue(this.year, this.month, this.day)))
                    continue;


                if (shift.getStatus() == Shift.ShiftStatus.approved)
                    totalMinutes += shift.getDurationSeconds();


                this.listRows.add(new ValueItem(3, shift));

            }


            float p3 = 0;

            for (Expense e : p.second.third) {

                if (e.isValid()) {

                    p3 += e.getTotal();
                    hasExpenses = true;
                }

                // A pending expense does not add to the total, but it still makes the expense row
                // appear and marks the total as awaiting approval.
                if (e.isPending()) {

                    hasExpenses = true;

                    waitForApproval = true;
                }
            }

            totalExpenses += p3;

            if (p.first.second.getSalaryType() == Settings2.RateType.FIX)
                totalSalary += p.second.fourth;


            // The flag passed to calculateWageForDuration is true when the selected weekday is
            // among the job's parsed working days.
            boolean isWeekend = p.first.second.parseWorkingDays().contains(new DateValue(this.year, this.month, this.day).getDayOfWeek());

            float tempSalary = PayCalculator.calculateWageForDuration(p.first.second, totalMinutes, isWeekend) + p3;


            String currency = PayCalculator.formatCurrency(requireContext(), emp.getSettings().getCurrency(), tempSalary, false);
            String duration = String.format("%s %s", DateValue.formatSeconds(totalMinutes), getString(R.string.hour_sign));


            totalDuration += totalMinutes;
            totalSalary += tempSalary;

            temp.add(new Pair2<>(p.first, new Pair2<>(duration, currency)));
        }


        String totalSalaryCurrency = emp.getSettings().getCurrency();
        boolean showPayBreakdown = false;

        // With exactly one entry the shift list is shown with selection and editing. With several,
        // a read-only per-employee summary replaces it and any selection is cleared.
        if (temp.size() == 1) {


            // The total is formatted in the job's currency here. With several entries it stays in
            // the employee settings' currency.
            totalSalaryCurrency = stamps.get(0).first.second.getCurrency();

            isFixedSalary = stamps.get(0).first.second.getSalaryType() == Settings2.RateType.FIX;

            // showPayBreakdown is true only for a non-fixed job with overtime enabled. It decides
            // whether the pay breakdown rows are built and whether the details list is shown.
            showPayBreakdown = !isFixedSalary && stamps.get(0).first.second.isOvertimeEnabled();


            // A fresh adapter is built on every emission, so these callbacks are re-created with
            // it. Selecting is refused, and the adapter's selection cleared, when the job belongs
            // to another user than the view model's user.
            final ValueCallback<Bundle> callback = args2 -> {


                int selectedCount = args2.getInt("size", 0);

                if (temp.get(0).first.second.getUserId() != viewModel.getUserId()) {

                    DayTracksFragment.this.itemsAdapter.clearSelection();

                    return;
                }

                if (selectedCount == 0)
                    selectedTracks.clear();
                else
                    selectedTracks = DayTracksFragment.this.itemsAdapter.getSelectedEntries();

                requireActivity().invalidateOptionsMenu();
            };

            // Only the view model's own user may open a track for editing. The selection is reset
            // to just this track before openEditTrack, which needs exactly one selected track.
            final ValueCallback<Pair2<Shift, Boolean>> clickCallback = pair -> {

                if (pair == null || pair.second == null)
                    return;

                Shift track = pair.first;

                if (track.getRelation().getId() != viewModel.getUserId())
                    return;

                clearSelection();

                selectedTracks.add(track);

                openEditTrack(pair.second);
            };


            // Looks up the pending edit or delete request behind a shift. The request type is
            // chosen from whether the status is delete_waiting. If a request is found, the view
            // switches to the notification screen with its id; if none is found, only a toast is
            // shown.
            final ValueCallback<Shift> pendingCallback = stamp -> {

                AppDatabase appDatabase = AppDatabase.getInstance(requireContext());

                ShiftRequest.RequestType requestType = stamp.getStatus() == Shift.ShiftStatus.delete_waiting ? ShiftRequest.RequestType.REQUEST_DELETE_SHIFT : ShiftRequest.RequestType.REQUEST_EDIT_SHIFT;

                EntityQueries.observeShiftByEditAction(appDatabase, stamp.getId(), stamp.isOriginal(), requestType, request -> {

                    if (request == null) {

                        CommonUtils.showToast(requireContext(), "No edit request found");
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putLong("id", request.getId());

                    ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
                    ScheduleHelper.broadcastSwitchFragment(requireContext(), NotificationContainerFragment.class.getSimpleName(), args);
                });

            };

            this.itemsAdapter = new TimeTrackAdapter(requireContext(), this.listRows, callback, clickCallback, pendingCallback, this.rowClickListener);

            this.itemsRecycler.setAdapter(this.itemsAdapter);

        } else {

            // No clearSelection is needed before this point in the single-entry branch because a
            // new TimeTrackAdapter starts there. Here the old adapter is still in itemsAdapter, so
            // its selection is cleared.
            EmployeeDayInfoAdapter adapter = new EmployeeDayInfoAdapter(temp);

            this.itemsRecycler.setAdapter(adapter);

            clearSelection();
        }

        String totalTimeStr = String.format("%s %s", DateValue.formatSeconds(totalDuration), getString(R.string.hour_sign));
        this.totalTimeView.setText(totalTimeStr);

        // With a single FIX-salary job the amount is replaced by the fixed label. With several
        // jobs, FIX amounts are summed into the number like any other.
        String salaryStr = isFixedSalary ?
                getString(R.string.fixed) :
                PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, totalSalary, false);

        this.totalSalaryView.setText(salaryStr);


        // The breakdown is shown only for a single non-fixed job with overtime enabled and some
        // tracked time. Rows are added only when breakdown parts second or third are positive and
        // base hours or the second multiplier is set. The third row also needs overtime or the
        // third multiplier.
        if (showPayBreakdown && totalDuration > 0) {


            this.summaryItems.clear();

            Job job = stamps.get(0).first.second;


            Sextuple bd = PayCalculator.computeDayBreakdown(job, totalDuration);

            if ((Float) bd.second > 0 || (Float) bd.third > 0)
                if (job.getBaseHours() > 0 || job.getMultiplier2() > 0) {

                    String sumName = getString(R.string.pay);
                    String sign3 = PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.fourth, true);
                    String sign4 = PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.fifth, true);

                    summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign3),
                            PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.first, false)));

                    summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign4),
                            PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.second, false)));

                    if (job.getOvertime() > 0 || job.getMultiplier3() > 0) {

                        sign3 = PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.sixth, false);

                        summaryItems.add(new Pair2<>(String.format("%s (%s)", sumName, sign3),
                                PayCalculator.formatCurrency(requireContext(), totalSalaryCurrency, (Float) bd.third, false)));
                    }
                }
        }


        // The expense row is inserted at position 0, above the shift rows. The label's last
        // argument is false while any expense is pending.
        if (hasExpenses) {

            String res = PayCalculator.formatCurrency(requireContext(), emp.getSettings().getCurrency(), totalExpenses, false);

            listRows.add(0, new ValueItem(12, new LabelItem(res, 12, !waitForApproval)));
        }


        this.warningInfoView.setVisibility(View.INVISIBLE);
        this.warningIcon.setVisibility(View.INVISIBLE);


        // The empty view shows when there are no entries, or when the single entry produced no
        // rows at all.
        emptyView.setVisibility(temp.isEmpty() || (temp.size() == 1 && listRows.isEmpty()) ? View.VISIBLE : View.INVISIBLE);

        DateValue lockDate = stamps.get(0).first.second.getLockDate();

        DateValue selectedDate = new DateValue(this.year, this.month, this.day);

        // The lock icon shows only for a single entry whose job has a lock date and whose selected
        // date is not before that lock date.
        boolean hideLock = stamps.size() != 1 || lockDate == null || selectedDate.isBefore(lockDate);

        this.lockIcon.setVisibility(hideLock ? View.GONE : View.VISIBLE);

        if (this.detailsRecycler != null) {

            this.detailsAdapter.notifyDataSetChanged();

            this.detailsRecycler.setVisibility(showPayBreakdown ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Opens the editor for the one selected track. It does nothing for zero or several. The
     * boolean picks the start or end side. The fragment is created from the track before
     * clearSelection empties the list, so that order must stay.
     */
    private void openEditTrack(boolean isStart) {

        if (selectedTracks.size() != 1)
            return;

        TrackEditFragment fragment = TrackEditFragment.newEditInstance(selectedTracks.get(0), isStart);

        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack("EditTrackFragment")
                .replace(R.id.container, fragment)
                .commit();

        clearSelection();
    }

    /**
     * Empties both the fragment's and the adapter's selection and rebuilds the menu so delete and
     * edit hide. Before any adapter exists it only shows a toast and returns.
     */
    private void clearSelection() {

        if (this.itemsAdapter == null) {

            CommonUtils.showToast(getContext(), "clearSelection => adapter is null");

            return;
        }

        this.selectedTracks.clear();

        this.itemsAdapter.clearSelection();

        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Builds the initial adapter over listRows with selection, edit and pending-request callbacks.
     * updateSummaries later replaces it when a single entry is shown.
     */
    private void setupItemsList() {


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        itemsRecycler.setLayoutManager(linearLayoutManager);
        itemsRecycler.setItemAnimator(new DefaultItemAnimator());
        itemsRecycler.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // A count of zero clears the list in place. Otherwise the list is replaced by the
        // adapter's selected entries, and the menu is rebuilt either way.
        ValueCallback<Bundle> callback = args2 -> {

            int selectedCount = args2.getInt("size", 0);

            if (selectedCount == 0)
                selectedTracks.clear();
            else
                selectedTracks = itemsAdapter.getSelectedEntries();

            requireActivity().invalidateOptionsMenu();
        };

        // A null pair or a null second value is ignored. The boolean in second (true for the
        // arrive side, false for the exit side) picks the editor's start or end tab.
        ValueCallback<Pair2<Shift, Boolean>> clickCallback = pair -> {

            if (pair == null || pair.second == null)
                return;

            Shift track = pair.first;

            if (track.getRelation().getId() != viewModel.getUserId())
                return;


            clearSelection();

            selectedTracks.add(track);

            openEditTrack(pair.second);
        };


        // Unlike the copy in updateSummaries, this variant switches to the notification screen
        // without first broadcasting a current-day update.
        ValueCallback<Shift> pendingCallback = stamp -> {

            AppDatabase appDatabase = AppDatabase.getInstance(requireContext());

            ShiftRequest.RequestType requestType = stamp.getStatus() == Shift.ShiftStatus.delete_waiting ? ShiftRequest.RequestType.REQUEST_DELETE_SHIFT : ShiftRequest.RequestType.REQUEST_EDIT_SHIFT;

            EntityQueries.observeShiftByEditAction(appDatabase, stamp.getId(), stamp.isOriginal(), requestType, request -> {

                if (request == null) {

                    CommonUtils.showToast(requireContext(), "No edit request found");
                    return;
                }

                Bundle args = new Bundle();
                args.putLong("id", request.getId());

                ScheduleHelper.broadcastSwitchFragment(requireContext(), NotificationContainerFragment.class.getSimpleName(), args);

            });
        };


        this.itemsAdapter = new TimeTrackAdapter(requireContext(), this.listRows, callback, clickCallback, pendingCallback, this.rowClickListener);

        this.itemsRecycler.setAdapter(this.itemsAdapter);
    }

    /**
     * Sets up the horizontal pay strip and creates summaryItems. Both are skipped when the layout
     * has no details list.
     */
    private void setupDetailsList() {

        if (this.detailsRecycler == null)
            return;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        detailsRecycler.setLayoutManager(linearLayoutManager);
        detailsRecycler.setItemAnimator(new DefaultItemAnimator());


        this.summaryItems = new ArrayList<>();


        // Tapping a pay row opens shift details only when the target is unambiguous. For an
        // archived employee the id comes from the stored userID preference, or -1 if it is absent.
        // Otherwise the id is the single filtered employee. The id is narrowed to int for the
        // bundle.
        ValueCallback<Integer> callback = pos -> {


            ArrayList<Integer> selectedEmployees = viewModel.getFilteredEmployees();

            Company employee = viewModel.getCurrentEmployee();

            if (employee == null)
                return;

            if (employee.isArchived() || selectedEmployees.size() == 1) {

                long employeeId = employee.isArchived() ? ScheduleHelper.getPreferences(requireContext()).getLong("userID", -1L) : selectedEmployees.get(0);

                Bundle args = new Bundle();
                args.putInt("year", year);
                args.putInt("month", month);
                args.putInt("day", day);
                args.putInt("id", (int) employeeId);


                ScheduleHelper.broadcastSwitchFragment(requireContext(), ShiftDetailsFragment.class.getSimpleName(), args);
                ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);

            }
        };

        this.detailsAdapter = new IncomeAdapter(this.summaryItems, callback);

        this.detailsRecycler.setAdapter(this.detailsAdapter);
    }

    /**
     * Used by the single-job breakdown. The weekend set comes from the view model, while
     * updateSummaries reads working days from each job.
     */
    private boolean isSelectedDateWeekend() {

        return viewModel.getWeekendDays().contains(new DateValue(year, month, day).getDayOfWeek());
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Only the contents are cleared. The list object created in onAttach stays, so menu and
        // selection code that runs later does not meet null.
        this.selectedTracks.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // View lookups come first because both setup methods and the later updates write to these
        // fields.
        View view = inflater.inflate(R.layout.fragment_day_tracks, container, false);

        warningInfoView = view.findViewById(R.id.warningInfo);
        warningIcon = view.findViewById(R.id.warningIcon);
        lockIcon = view.findViewById(R.id.lockImageView);
        totalTimeView = view.findViewById(R.id.totalTimeTextView);
        totalSalaryView = view.findViewById(R.id.totalSalaryTextView);
        detailsRecycler = view.findViewById(R.id.detailsRecyclerView);
        itemsRecycler = view.findViewById(R.id.itemsRecyclerView);
        emptyView = view.findViewById(R.id.emptyView);

        this.warningInfoView.setVisibility(View.INVISIBLE);
        this.warningIcon.setVisibility(View.INVISIBLE);

        this.lockIcon.setVisibility(View.GONE);

        // The details list must be set up before any update runs, since summaryItems is created
        // there.
        setupDetailsList();

        setupItemsList();

        // Runs when the delete dialog is confirmed. Selected shifts of a local job are deleted
        // directly through the view model. For any other job it sends a local broadcast that asks
        // for deletion, carrying the user id, serialized job, a JSON array of id and isOriginal
        // pairs, and whether the user can manage the company. In both cases the selection is
        // cleared afterwards.
        this.deleteDialogCallback = (args) -> {

            Company company = viewModel.getCurrentEmployee();

            Stamp job = viewModel.getCurrentJob();

            if (selectedTracks == null || selectedTracks.size() == 0) {

                CommonUtils.showToast(getContext(), "selectedTracks is null " + day);

                return;
            }

            if (job.isLocal()) {

                for (Shift item : selectedTracks) {

                    viewModel.deleteObject(item);
                }

                clearSelection();

                return;
            }

            JSONArray tracks = new JSONArray();

            for (Shift item : selectedTracks) {

                // A shift whose JSON object fails to build is logged and left out of the request,
                // and the rest are still sent.
                try {

                    JSONObject object = new JSONObject();
                    object.put("id", item.getId());
                    object.put("isOriginal", item.isOriginal());

                    tracks.put(object);

                } catch (Exception e) {

                    CommonUtils.logError(e.getMessage());
                }
            }

            Intent intent = new Intent("simple_time.action.request_delete_track");

            Bundle requestArgs = new Bundle();
            requestArgs.putLong("userID", viewModel.getUserId());
            requestArgs.putString("jobID", Stamp.serialize(job));
            requestArgs.putString("shifts", tracks.toString());
            requestArgs.putBoolean("isManager", company.canManage(viewModel.getUserId()));
            intent.putExtra("args", requestArgs);

            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);

            clearSelection();
        };

        return view;
    }

    /**
     * The lists are created here, before any view exists, so callbacks, the menu and
     * onSaveInstanceState can rely on them being non-null.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.selectedTracks = new ArrayList<>();

        this.absentDays = new ArrayList<>();

        this.listRows = new ArrayList<>();


        // Handles taps on the summary rows. Index 11 opens absence selection with the absence id
        // and the date as dd-MM-yyyy. Index 12 opens the day's adjustment requests. Any other row
        // returns before the current-day broadcast.
        this.rowClickListener = row -> {

            Bundle args;

            switch (row.getIndex()) {

                // absent day row
                case 11:

                    long id = ((AbsentDay) row.getValue()).getId();

                    args = new Bundle();

                    String date = new DateValue(this.year, this.month, this.day).format("dd-MM-yyyy");

                    args.putLong("selected", id);

                    args.putString("date", date);

                    ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment.class.getSimpleName(), args);

                    break;

                // expenses summary row
                case 12:

                    args = new Bundle();

                    args.putInt("year", this.year);
                    args.putInt("month", this.month);
                    args.putInt("day", this.day);

                    ScheduleHelper.broadcastSwitchFragment(requireContext(), AdjustmentRequestsDayFragment.class.getSimpleName(), args);

                    break;

                default:

                    return;
            }

            ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.tracking_info_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Reattaches the callback to a delete dialog that survived recreation, using the same tag
     * pattern that onOptionsItemSelected shows it with, so the two format strings must stay equal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(String.format("deleteDialog-%s-%s-%s",
                    day, month, year));

            if (fragment != null)
                ((AlertDialogFragment) fragment).setCallback(this.deleteDialogCallback);
        }

        // Single-element array so the observer lambda can change it. Selection is restored only on
        // the first emission after recreation, not on later data updates.
        final boolean[] selectionRestored = {false};

        new TimesheetLiveData(requireActivity(), new DateValue(this.year, this.month, this.day), true).observe(getViewLifecycleOwner(), stamps -> {


            updateSummaries(stamps);


            if (savedInstanceState != null && !selectionRestored[0]) {

                selectionRestored[0] = true;

                long[] originals = savedInstanceState.getLongArray("originalsTracks");
                long[] edited = savedInstanceState.getLongArray("editTracks");

                // Matches saved ids against shift rows by position in listRows. Original and
                // edited tracks are looked up in separate id lists, so the same id in both groups
                // is not confused. Positions include any expense row at the top, because the
                // adapter uses the same list.
                SparseBooleanArray selectedItems = new SparseBooleanArray();

                for (int i = 0; i < listRows.size(); i++) {

                    ValueItem row = listRows.get(i);

                    if (row.getIndex() == 3) {

                        Shift track = (Shift) row.getValue();

                        boolean done = track.isOriginal() ? CommonUtils.toLongList(originals).contains(track.getId()) : CommonUtils.toLongList(edited).contains(track.getId());

                        if (done)
                            selectedItems.put(i, true);
                    }
                }


                itemsAdapter.setSelectedItems(selectedItems);

                selectedTracks = itemsAdapter.getSelectedEntries();

                requireActivity().invalidateOptionsMenu();
            }

        });


        // data.first is a Pair whose second item is the pay period, and data.second is the
        // collection of absences. These fields are only read on later single-job updates, not
        // pushed to the views here.
        viewModel.getTimesheetData(year, month, day, true).observe(getViewLifecycleOwner(), data -> {

            payPeriod = (ShiftEntry) ((Pair) data.first).second;

            absentDays.clear();

            absentDays.addAll((Collection) data.second);
        });
    }

    /**
     * Delete shows for one or more selected tracks, edit only for exactly one. The current-day
     * broadcast receives true when the selected date differs from the date parsed from the
     * employee's time zone.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item_delete = menu.findItem(R.id.delete_track);

        MenuItem item_edit = menu.findItem(R.id.edit_track);

        if (item_delete != null)
            item_delete.setVisible(selectedTracks.size() > 0);

        if (item_edit != null)
            item_edit.setVisible(selectedTracks.size() == 1);


        super.onPrepareOptionsMenu(menu);

        Company employee = viewModel.getCurrentEmployee();


        if (employee == null)
            return;

        DateValue date = DateValue.parse(employee.getTimeZone());

        boolean sameDate = date.getYear() == this.year && date.getMonth() == this.month && date.getDay() == this.day;

        ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), !sameDate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.delete_track:

                // An empty selection consumes the click without showing the dialog.
                if (selectedTracks.size() == 0)
                    return true;

                AlertDialogFragment.newInstance(
                        getString(R.string.delete_shift_message), getString(R.string.yes), getString(R.string.no),
                        true, deleteDialogCallback)

                        .show(requireActivity().getSupportFragmentManager(), String.format("deleteDialog-%s-%s-%s",
                                day, month, year));
                return true;

            // Edit opens the start side of the single selected track, then falls through to the
            // superclass result.
            case R.id.edit_track:

                this.openEditTrack(true);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the options menu and reads the date arguments. The view model comes from the
     * activity so data loaded elsewhere in the activity is shared here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        this.viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        Bundle args = this.getArguments();

        if (args != null) {

            this.year = args.getInt("year", -1);
            this.month = args.getInt("month", -1);
            this.day = args.getInt("day", -1);
        }
    }

    /**
     * Returns true after clearing a selection that exists, and false when there was nothing
     * selected.
     */
    @Override
    public boolean isActive() {

        if (selectedTracks != null && selectedTracks.size() > 0) {

            clearSelection();

            return true;
        }

        return false;
    }

    /**
     * Splits the selection by isOriginal into two id arrays. onActivityCreated reads them back
     * under the same keys to select the matching rows once data arrives.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        ArrayList<Long> originals = new ArrayList<>();
        ArrayList<Long> editTracks = new ArrayList<>();

        for (Shift track : selectedTracks) {

            if (track.isOriginal())
                originals.add(track.getId());
            else
                editTracks.add(track.getId());
        }


        outState.putLongArray("originalsTracks", CommonUtils.toPrimitiveLongArray(originals));
        outState.putLongArray("editTracks", CommonUtils.toPrimitiveLongArray(editTracks));

    }
}
