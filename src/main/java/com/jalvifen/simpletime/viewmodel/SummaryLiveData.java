/*
 * Keeps a running pay total for one contract, limited to the employee ids stored as a JSON array
 * under the "filteredEmployees" preference, and publishes it as a Triple of amount, currency and a
 * Boolean that computeTotal sets to true. Each contract delivered by the JobLiveData clears the
 * loaded flags and calls observeSources, which subscribes to the contract's timesheets, pay rules,
 * adjustments and daily records. Each timesheet delivery calls observeDetails, which fixes the
 * period with computePeriod and subscribes to shifts, extras and fees inside it. Every observer
 * refills its shared map and calls onActive, which emits computeTotal once timesheets, adjustments
 * and daily records have each arrived.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SummaryLiveData extends LiveData<Triple<Float, String, Boolean>> {

    private SharedPreferences prefs;
    private AppDatabase database;
    private Company contract;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Ids parsed from the "filteredEmployees" JSON array. Only timesheets whose user id appears
     * here are summed, and observeDetails builds its query ids from this list.
     */
    private ArrayList<Long> filteredEmployeeIds;
    /**
     * The contract's timesheets, or a single virtual timesheet built from the contract settings
     * when the contract is archived. The list is cleared and refilled on every timesheet delivery.
     */
    private ArrayList<Job> timesheets;
    /**
     * Shifts keyed by their relation id, with deleted and rejected shifts left out. computeTotal
     * reads this map using the timesheet's user id as the key.
     */
    private HashMap<Integer, ArrayList<Shift>> entriesByEmployee;
    /**
     * When true, computePeriod moves the computed window back by one period: one month, seven days
     * or one two-week step.
     */
    private boolean previousPeriod;
    /**
     * Pay rules by id. dailyBuckets uses them to title extras and to price them by their flat or
     * bracket plan.
     */
    private HashMap<Long, PayRule> ratesById;
    private LiveData<List<PayRule>> ratesSource;
    private Observer<List<PayRule>> ratesObserver;
    private LiveData<List<AbsentDay>> adjustmentsSource;
    private Observer<List<AbsentDay>> adjustmentsObserver;
    /**
     * Adjustments by id. A fee with positive units uses those units as the key into this map to
     * add paid minutes.
     */
    private HashMap<Long, AbsentDay> adjustmentsById;
    private LiveData<List<Shift>> entriesSource;
    private Observer<List<Shift>> entriesObserver;
    /**
     * Inclusive start of the window at midnight. The constructor sets the current month, and
     * computePeriod replaces it before any detail query is built.
     */
    private DateValue periodStart;
    /**
     * Exclusive end of the window; computePeriod adds one day past the period's last day.
     */
    private DateValue periodEnd;
    /**
     * Cleared by computePeriod when the filtered timesheets disagree on period type or start.
     * While it is false, computeTotal returns null.
     */
    private boolean uniformPeriod = true;
    private LiveData<List<Expense>> extrasSource;
    private Observer<List<Expense>> extrasObserver;
    /**
     * Valid extras grouped by the extra's user id.
     */
    private HashMap<Integer, ArrayList<Expense>> extrasByEmployee;
    private LiveData<List<ShiftEntry>> feesSource;
    private Observer<List<ShiftEntry>> feesObserver;
    /**
     * Fees that have a value, grouped by their shift id.
     */
    private HashMap<Integer, ArrayList<ShiftEntry>> feesByEmployee;
    private LiveData<List<Job>> timesheetsSource;
    private Observer<List<Job>> timesheetsObserver;
    private LiveData<List<DailyRecord>> absencesSource;
    private Observer<List<DailyRecord>> absencesObserver;
    /**
     * Daily records grouped by job id and passed to the rate lookup for each day.
     */
    private HashMap<Integer, ArrayList<DailyRecord>> absencesByEmployee;
    /**
     * This flag and the next two gate onActive. The contract observer resets all three, so no
     * total is emitted from a mix of data from two contracts. Pay rules and the detail maps do not
     * gate emission.
     */
    private boolean timesheetsLoaded = false;
    private boolean adjustmentsLoaded = false;
    private boolean absencesLoaded = false;
    /**
     * Delivers the Company that contractObserver stores in contract.
     */
    private JobLiveData employeeLoader;
    private Observer<Company> contractObserver;
    /**
     * Set by onInactive so that the next onActive registers the preference listener and the
     * contract observer again.
     */
    private boolean listenersDropped;

    /**
     * Starts with the current month as the window, reads any saved filter, then registers the
     * contract observer and the preference listener. Both of them rebuild the subscriptions.
     */
    public SummaryLiveData(Context context, boolean previousPeriod) {
        this.database = AppDatabase.getInstance(context);
        this.prefs = ScheduleHelper.getPreferences(context);
        this.previousPeriod = previousPeriod;
        this.filteredEmployeeIds = new ArrayList<>();
        this.timesheets = new ArrayList<>();
        this.entriesByEmployee = new HashMap<>();
        this.ratesById = new HashMap<>();
        this.extrasByEmployee = new HashMap<>();
        this.feesByEmployee = new HashMap<>();
        this.adjustmentsById = new HashMap<>();
        this.absencesByEmployee = new HashMap<>();
        // Example: on the 15th of a 31-day month, periodStart becomes the 1st at 00:00:00 and
        // periodEnd becomes a copy of it set to day 31.
        DateValue dateValue = new DateValue();
        periodStart = new DateValue(dateValue.getYear(), dateValue.getMonth(), 1, 0, 0, 0);
        periodEnd = new DateValue(periodStart);
        periodEnd.setDay(dateValue.getDaysInMonth());

        // If the key is absent, the id list stays empty and no timesheet passes the filter until
        // the preference is written.
        if (prefs.contains("filteredEmployees")) {
            String json = prefs.getString("filteredEmployees", "[]");
            loadFilteredEmployees(json);
        }
        employeeLoader = new JobLiveData(context);
        // The old contract's observers are removed before new ones are added, so the old sources
        // stop writing into the shared maps. The flags are reset so that nothing is emitted until
        // the new contract's sources have all reported.
        contractObserver = job -> {
            contract = job;
            timesheetsLoaded = adjustmentsLoaded = absencesLoaded = false;
            removeTimesheetObservers();
            observeSources();
        };
        employeeLoader.observeForever(contractObserver);

        // The filter ids feed the detail queries, so a change re-subscribes every source. The
        // onActive call re-emits at once from the current maps if the three loaded flags are
        // already set.
        prefsListener = (sharedPreferences, key) -> {
            if (key.equals("filteredEmployees")) {
                loadFilteredEmployees(sharedPreferences.getString("filteredEmployees", "[]"));
                removeTimesheetObservers();
                observeSources();
                onActive(); // Recompute total
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    // Groups the fees, extras and shift durations of one employee by day
    private HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> dailyBuckets(
        int jobId, ArrayList<Shift> timesheets) {
        // Sorts the caller's list in place by Shift's natural order. That list is the one stored
        // in entriesByEmployee.
        Collections.sort(timesheets);
        // Keyed by the day as "dd-MM-yyyy", so there is one bucket per calendar day. first holds
        // the seconds worked, second the day's fee, third an all-approved flag and fourth the
        // day's extras.
        HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> buckets = new HashMap<>();
        ArrayList<ShiftEntry> entries = feesByEmployee.get(jobId);
        if (entries != null) {
            for (ShiftEntry e : entries) {
                // Fee buckets start with zero seconds and approved set to true. A second fee on
                // the same day replaces the first.
                buckets.put(e.getDate().format("dd-MM-yyyy"),
                        new Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>(0, e, true, new ArrayList<Expense>()));
            }
        }
        ArrayList<Expense> extras = extrasByEmployee.get(jobId);
        HashMap<Long, HashMap<String, ArrayList<Expense>>> specialExtras = new HashMap<>();
        if (extras != null) {
            for (Expense e : extras) {
                // Invalid extras add nothing to the buckets.
                if (!e.isValid()) {
                    continue;
                }
                String key = e.getDate().format("dd-MM-yyyy");
                Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> bucket = buckets.get(key);
                boolean approved = e.isApproved();
                // On a day with no fee, the bucket is created here and takes its approval from
                // this extra.
                if (bucket == null) {
                    bucket = new Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>(0, null, approved, new ArrayList<Expense>());
                }
                // If the extra's type has no matching rule, its title and total are left as they
                // are, but it is still added to the day's bucket.
                PayRule pt = ratesById.get(e.getTypeId());
                if (pt != null) {
                    e.setTitle(pt.getName());
                    // FLAT rules are priced per extra at once. BRACKET extras are first gathered
                    // per rule and per day, because applyTierRates is given the whole day's group
                    // for one rule.
                    if (pt.getPlan()==PayRule.PayPlan.FLAT)
                        e.setTotal(e.calculateAmount(pt.getType(), pt.getValue()));
                    else if (pt.getPlan() == PayRule.PayPlan.BRACKET) {
                        HashMap<String, ArrayList<Expense>> dateToExpenses = specialExtras.get(e.getTypeId());
                        if (dateToExpenses == null) {
                            dateToExpenses = new HashMap<>();
                            specialExtras.put(e.getTypeId(), dateToExpenses);
                        }
                        ArrayList<Expense> dayExtras = dateToExpenses.get(key);
                        if (dayExtras == null)
                            dayExtras = new ArrayList<>();
                        dayExtras.add(e);
                        dateToExpenses.put(key, dayExtras);
                    }
                }
                // The same Expense objects sit both in the bucket and in specialExtras, so any
                // change applyTierRates makes to them is what computeTotal later reads through
                // fourth.
                bucket.fourth.add(e);
                // Approval is combined with AND, so one unapproved extra marks the whole day as
                // not approved.
                bucket.third &= approved;
                buckets.put(key, bucket);
            }
            // Runs after all extras are collected, so each bracket group holds every extra of that
            // rule on that day.
            Iterator<Map.Entry<Long, HashMap<String, ArrayList<Expense>>>> typeIt = specialExtras.entrySet().iterator();
            while (typeIt.hasNext()) {
                Map.Entry<Long, HashMap<String, ArrayList<Expense>>> p = typeIt.next();
                PayRule pt = ratesById.get(p.getKey());
                if (pt != null) {
                    Iterator<Map.Entry<String, ArrayList<Expense>>> dayIt = p.getValue().entrySet().iterator();
                    while (dayIt.hasNext()) {
                        Map.Entry<String, ArrayList<Expense>> day = dayIt.next();
                        PayCalculator.applyTierRates(pt, day.getValue());
                    }
                }
            }
        }
        // Adds each shift's seconds to its start day while keeping that day's fee and extras.
        // Example: a fee bucket plus shifts of 3600 and 1800 seconds starting that day ends with
        // first = 5400.
        for (int i = 0; i < timesheets.size(); i++) {
            Shift item = timesheets.get(i);
            // A day counts as approved only if the shift and what the bucket already held are both
            // approved.
            boolean approved = item.getStatus() == Shift.ShiftStatus.approved;
            String key = item.getStart().format("dd-MM-yyyy");
            Integer stamps = 0;
            ShiftEntry fee = null;
            ArrayList<Expense> special = new ArrayList<>();
            Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> bucket = buckets.get(key);
            if (buckets.containsKey(key) && bucket != null) {
                stamps = bucket.first;
                fee = bucket.second;
                approved = approved && bucket.third;
                special = bucket.fourth;
            }
            // The duration in seconds is cast to int before it is added.
            stamps += (int) item.getDurationSeconds();
            buckets.put(key, new Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>(stamps, fee, approved, special));
        }
        return buckets;
    }

    /**
     * The list is cleared before parsing. Malformed JSON leaves it empty, and a failure partway
     * through keeps the ids read so far; both cases are only logged.
     */
    private void loadFilteredEmployees(String json) {
        filteredEmployeeIds.clear();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                filteredEmployeeIds.add(arr.getLong(i));
            }
        } catch (Exception e) {
            CommonUtils.logError("parse json error " + e.getMessage());
        }
    }

    /**
     * With no filtered timesheet, the defaults give a monthly period starting on day 1. Otherwise
     * the first filtered timesheet sets the baseline, and any mismatch in type or start clears
     * uniformPeriod. The period that holds today, or the one before it, is then built from the
     * baseline.
     */
    private void computePeriod() {
        Settings2.PeriodType periodType = Settings2.PeriodType.MONTH;
        long start = 1;
        boolean fixedPeriod = true;
        ArrayList<Job> filtered = new ArrayList<>();
        for (Job timesheet : timesheets) {
            if (filteredEmployeeIds.contains((long) timesheet.getUserId())) {
                filtered.add(timesheet);
            }
        }

        // Filtered timesheets are taken in the order of timesheets, so the first one there becomes
        // the baseline.
        for (int i = 0; i < filtered.size(); i++) {
            Job timesheet = filtered.get(i);
            if (i == 0) {
                // Use period from the first timesheet as baseline
                periodType = timesheet.getPeriodType();
                start = timesheet.getStartPeriod();
            } else {
                // Check if the period is the same as the first timesheet
                boolean sameStartDate = start == timesheet.getStartPeriod();
                Settings2.PeriodType periodType1 = timesheet.getPeriodType();
                // Two-week periods may start on dates that differ by whole periods, so compare the aligned dates
                if (periodType1 == Settings2.PeriodType.TWO_WEEK) {
                    DateValue dateValue = new DateValue(timesheet.getStartPeriod());
                    dateValue.clearTime();
                    DateValue dateValue1 = new DateValue(start);
                    dateValue1.clearTime();
                    sameStartDate = dateValue.isSameDay(dateValue1);
                    if (!sameStartDate) {
                        // Move the baseline date in two-week steps and compare again
                        if (dateValue.isBefore(dateValue1)) {
                            while (dateValue.isBefore(dateValue1))
                                dateValue1.addDays(-14);
                        } else {
                            while (dateValue.isAfter(dateValue1))
                                dateValue1.addDays(14);
                        }
                        sameStartDate = dateValue.isSameDay(dateValue1);
                    }
                }
                // A single mismatch keeps fixedPeriod false for the rest of the loop.
                fixedPeriod = fixedPeriod && (periodType == timesheet.getPeriodType() && sameStartDate);
            }
        }
        uniformPeriod = fixedPeriod;
        // The window is rebuilt from today at midnight, so the constructor's month window is
        // always replaced.
        periodStart = new DateValue();
        periodStart.setHour(0);
        periodStart.setMinute(0);
        periodStart.setSecond(0);
        switch (periodType) {
            case MONTH:
                // Example: with a start day of 25, on the 10th this gives the previous month's
                // 25th, and on the 28th it gives this month's 25th.
                if (periodStart.getDay() < start) {
                    periodStart.addMonths(-1);
                }
                periodStart.setDay((int) start);
                if (previousPeriod) {
                    periodStart.addMonths(-1);
                }
                break;
            case WEEK:
                int startDayOfWeek = periodStart.getDayOfWeek();
                // A positive diff means the start weekday comes after today, so 7 is subtracted to
                // land on the last such day. Example: start 6 with today 3 gives diff 3, then -4.
                // Start 2 with today 5 gives -3.
                int diff = (int) start - startDayOfWeek;
                if (diff > 0) {
                    diff = diff - 7;
                }
                periodStart.addDays(diff);
                if (previousPeriod) {
                    periodStart.addDays(-7);
                }
                break;
            case TWO_WEEK:
                // The anchor in start is stepped in 14-day strides to the period holding today.
                periodStart = ScheduleHelper.getPeriodRange(periodStart, start, periodType, previousPeriod ? 1 : 0, false).first;
                break;
        }
        // The period's last day is derived from periodStart: the next month's same day minus one,
        // or six or thirteen days later.
        switch (periodType) {
            case MONTH:
                periodEnd = new DateValue(periodStart);
                periodEnd.addMonths(1);
                periodEnd.addDays(-1);
                break;
            case WEEK:
                periodEnd = new DateValue(periodStart);
                periodEnd.addDays(6);
                break;
            case TWO_WEEK:
                periodEnd = new DateValue(periodStart);
                periodEnd.addDays(13);
                break;
        }
        // The queries take an exclusive end: the day after the period's last day.
        periodEnd.addDays(1);
    }

    /**
     * Returns null when there is no contract or the periods are mixed, and setValue passes that
     * null on to observers.
     */
    private Triple<Float, String, Boolean> computeTotal() {
        if (contract == null || !uniformPeriod)
            return null;
        float total = 0f;
        // The default currency is kept only when no timesheet is summed; the first filtered
        // timesheet's currency replaces it.
        String currency = "USD";
        boolean sameCurrency = true;
        ArrayList<Job> filtered = new ArrayList<>();
        for (Job timesheet : timesheets) {
            if (filteredEmployeeIds.contains((long) timesheet.getUserId())) {
                filtered.add(timesheet);
            }
        }

        // If contract is archived and the single filtered employee has no timesheet, create a virtual timesheet from contract settings
        if (contract.isArchived() && filteredEmployeeIds.size() == 1 && filtered.isEmpty()) {
            Settings2 settings = contract.getSettings();
            Job virtualTimesheet = new Job((int) contract.toRef().getId(), filteredEmployeeIds.get(0).intValue(), settings.getColor(),
                    contract.getCreated(), contract.getPermission(), settings.getBaseRate(), settings.getRateType(),
                    settings.getPeriodType(), settings.getPeriodLength(), settings.getCurrency(), 0, 0, "", null, 0,
                    Job.PaymentType.NONE, "", ScheduleHelper.isOvertimeEnabled(prefs, contract.toRef(), false),
                    settings.getFixedRate(), settings.getMinRate(), settings.getFirstOvertimeMultiplier(),
                    settings.getSecondOvertimeMultiplier(), false,
                    ScheduleHelper.isOvertimeEnabled(prefs, contract.toRef(), true),
                    settings.getThirdOvertimeMultiplier(), settings.getMaxRate(), settings.getRoundingStep(),
                    settings.getFourthOvertimeMultiplier(), settings.getFifthOvertimeMultiplier());
            virtualTimesheet.setWorkingDaysJson(ScheduleHelper.getWeekendDays(prefs, contract.toRef()));
            filtered.add(virtualTimesheet);
            currency = virtualTimesheet.getCurrency();
        }
        for (int i = 0; i < filtered.size(); i++) {
            Job timesheet = filtered.get(i);
            if (i == 0) {
                currency = timesheet.getCurrency();
            } else {
                sameCurrency = sameCurrency && currency.equals(timesheet.getCurrency());
            }
            // The user id is the key into each per-employee map, even though those maps were
            // filled from relation, user, shift and job ids.
            int jobId = timesheet.getUserId();
            ArrayList<Shift> timesheetEntries = entriesByEmployee.get(jobId);
            if (timesheetEntries == null) {
                timesheetEntries = new ArrayList<>();
            }
            // Fixed-rate timesheets skip the per-day wage and adjustment pay. They get one fixed
            // amount after the day loop instead.
            boolean fixedRate = timesheet.getSalaryType() == Settings2.RateType.FIX;
            HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> buckets = dailyBuckets(jobId,
                    timesheetEntries);
            ArrayList<DailyRecord> adjustments = absencesByEmployee.get(jobId);
            Iterator<Map.Entry<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>>> bucketsIt = buckets
                    .entrySet().iterator();
            long stamps = 0;
            // The running total before this timesheet, so the fixed-rate check can tell whether
            // this timesheet added anything.
            float timesheetStart = total;
            // Both branches add the same amounts per day and accumulate seconds into stamps, which
            // the fixed-rate check below reads.
            if (contract.isArchived()) {
                while (bucketsIt.hasNext()) {
                    Map.Entry<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> entry = bucketsIt
                            .next();
                    DateValue d = new DateValue(entry.getKey(), "dd-MM-yyyy");
                    Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> dailyItems = entry.getValue();
                    long dailyDuration = dailyItems.first;
                    stamps += dailyDuration;
                    // The day counts as weekend when its weekday is in the timesheet's parsed
                    // working-day list; the virtual timesheet fills that list from getWeekendDays.
                    boolean weekend = timesheet.parseWorkingDays().contains(d.getDayOfWeek());
                    // The rate is looked up per day with the employee's daily records, so a rate
                    // change inside the period applies from its day on.
                    float correctedRate = PayCalculator.findApplicableRate(timesheet, adjustments, d);
                    if (!fixedRate)
                        total += PayCalculator.calculateWage(timesheet, correctedRate, dailyDuration, weekend);
                    // The fee amount is added even for fixed-rate timesheets. Its units are used
                    // as an adjustment id, and the adjustment's duration is paid in minutes.
                    // Example: 90 minutes at rate 20 adds 20 * 1.5 = 30.
                    if (dailyItems.second != null) {
                        total += dailyItems.second.getAmount();
                        if (!fixedRate && dailyItems.second.getUnits() > 0) {
                            AbsentDay adjustment = adjustmentsById.get(dailyItems.second.getUnits());
                            if (adjustment != null && adjustment.getDuration() > 0) {
                                total += correctedRate * (adjustment.getDuration() / 60.0f);
                            }
                        }
                    }
                    // Only valid extras are added; for bracket extras this is the total they carry
                    // after applyTierRates ran on them.
                    if (dailyItems.fourth != null) {
                        ArrayList<Expense> dailyExpenses = dailyItems.fourth;
                        for (int u = 0; u < dailyExpenses.size(); u++) {
                            Expense dayEExpense = dailyExpenses.get(u);
                            if (dayEExpense.isValid()) {
                                total += dayEExpense.getTotal();
                            }
                        }
                    }
                }
            } else {
                while (bucketsIt.hasNext()) {
                    Map.Entry<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> entry = bucketsIt
                            .next();
                    DateValue d = new DateValue(entry.getKey(), "dd-MM-yyyy");
                    Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> dailyItems = entry.getValue();
                    int dailyDuration = dailyItems.first;
                    stamps += dailyDuration;
                    // Same per-day rate lookup as in the archived branch; the weekend test is made
                    // inline in the wage call below.
                    float correctedRate = PayCalculator.findApplicableRate(timesheet, adjustments, d);
                    if (!fixedRate)
                        total += PayCalculator.calculateWage(timesheet, correctedRate, dailyDuration,
                                timesheet.parseWorkingDays().contains(d.getDayOfWeek()));
                    // Same fee and adjustment handling as in the archived branch, including the
                    // fee amount for fixed-rate timesheets.
                    if (dailyItems.second != null) {
                        total += dailyItems.second.getAmount();
                        if (!fixedRate && dailyItems.second.getUnits() > 0) {
                            AbsentDay adjustment = adjustmentsById.get(dailyItems.second.getUnits());
                            if (adjustment != null && adjustment.getDuration() > 0) {
                                total += correctedRate * (adjustment.getDuration() / 60.0f);
                            }
                        }
                    }
                    if (dailyItems.fourth != null) {
                        ArrayList<Expense> dailyExpenses = dailyItems.fourth;
                        for (int u = 0; u < dailyExpenses.size(); u++) {
                            Expense dayEExpense = dailyExpenses.get(u);
                            if (dayEExpense.isValid()) {
                                total += dayEExpense.getTotal();
                            }
                        }
                    }
                }
            }
            // A timesheet with time or pay of its own gets its fixed amount, looked up at
            // periodEnd.
            if (fixedRate && (total > timesheetStart || stamps > 0)) {
                total += PayCalculator.findApplicableRate(timesheet, adjustments, periodEnd);
            }
        }
        // The amount is the sum over all filtered timesheets and is reported in the first
        // timesheet's currency.
        return new Triple<>(total, currency, true);
    }

    /**
     * Subscribes to four contract-wide sources. Only timesheets lead on to the period-bound
     * queries, because the period depends on them.
     */
    private void observeSources() {
        if (contract != null) {
            // Observe the contract's timesheets
            timesheetsSource = EntityQueries.observeJobsByType(database, (int) contract.toRef().getId());
            // Each delivery calls observeDetails again, since a changed timesheet can move the
            // period and so change the detail queries.
            timesheetsObserver = timesheets -> {
                timesheetsLoaded = true;
                this.timesheets.clear();
                // An archived contract is summed through a single virtual timesheet for the first
                // filtered id. With an empty filter no timesheet passes it, and the total stays 0.
                if (contract.isArchived() && !filteredEmployeeIds.isEmpty()) {
                    Settings2 settings = contract.getSettings();
                    Job virtualTimesheet = new Job((int) contract.toRef().getId(), filteredEmployeeIds.get(0).intValue(), settings.getColor(),
                            contract.getCreated(), contract.getPermission(), settings.getBaseRate(), settings.getRateType(),
                            settings.getPeriodType(), settings.getPeriodLength(), settings.getCurrency(), 0, 0, "", null, 0,
                            Job.PaymentType.NONE, "", ScheduleHelper.isOvertimeEnabled(prefs, contract.toRef(), false),
                            settings.getFixedRate(), settings.getMinRate(), settings.getFirstOvertimeMultiplier(),
                            settings.getSecondOvertimeMultiplier(), false,
                            ScheduleHelper.isOvertimeEnabled(prefs, contract.toRef(), true),
                            settings.getThirdOvertimeMultiplier(), settings.getMaxRate(), settings.getRoundingStep(),
                            settings.getFourthOvertimeMultiplier(), settings.getFifthOvertimeMultiplier());
                    virtualTimesheet.setWorkingDaysJson(ScheduleHelper.getWeekendDays(prefs, contract.toRef()));
                    this.timesheets.add(virtualTimesheet);
                }else{
                    // For a contract that is not archived, all delivered timesheets are kept, and
                    // the filter is applied later in computePeriod and computeTotal.
                    this.timesheets.addAll(timesheets);
                }
                observeDetails();
            };
            timesheetsSource.observeForever(timesheetsObserver);

            ratesSource = EntityQueries.loadPayRules(database, contract.toRef());
            // Pay rules set no loaded flag, so a total can be emitted before they arrive and is
            // recomputed when they do.
            ratesObserver = ptypes -> {
                ratesById.clear();
                for (PayRule p : ptypes) {
                    ratesById.put(p.getId(), p);
                }
                onActive(); // Recompute on config change
            };
            ratesSource.observeForever(ratesObserver);

            // Adjustments are keyed by id for the fee-units lookup in computeTotal.
            adjustmentsSource = EntityQueries.loadJobsForHolder(database, contract.toRef());
            adjustmentsObserver = adjustments -> {
                adjustmentsLoaded = true;
                adjustmentsById.clear();
                for (AbsentDay adjustment : adjustments) {
                    adjustmentsById.put(adjustment.getId(), adjustment);
                }
                onActive(); // Recompute on config change
            };
            adjustmentsSource.observeForever(adjustmentsObserver);

            // Daily records are grouped per job id for the per-day rate lookup.
            absencesSource = EntityQueries.loadDailyRecords(database, contract.toRef());
            absencesObserver = dailyRecords -> {
                absencesByEmployee.clear();
                for (DailyRecord r : dailyRecords) {
                    int jobId = (int) r.getJobId();
                    ArrayList<DailyRecord> records = absencesByEmployee.get(jobId);
                    if (records == null) {
                        records = new ArrayList<>();
                    }
                    records.add(r);
                    absencesByEmployee.put(jobId, records);
                }
                absencesLoaded = true;
                onActive(); // Recompute on daily records change
            };
            absencesSource.observeForever(absencesObserver);
        }
    }

    /**
     * Old detail observers are removed first, so only the current window's queries write into the
     * shift, extra and fee maps.
     */
    private void observeDetails() {
        removeEntryObservers();
        if (contract == null) {
            return;
        }
        // Must run before the queries are built, since periodStart and periodEnd bound all three
        // of them.
        computePeriod();
        // One composite id per filtered employee, each paired with the contract reference.
        ArrayList<CompositeId> ids = new ArrayList<>();
        for (long id : filteredEmployeeIds) {
            ids.add(new CompositeId((int)id, contract.toRef()));
        }
        // Shifts in the range from periodStart up to the exclusive periodEnd.
        entriesSource = EntityQueries.observeTracksForIdsForPeriod(database, ids, periodStart, periodEnd);
        entriesObserver = entries -> {
            entriesByEmployee.clear();
            for (Shift item : entries) {
                // Deleted and rejected shifts add neither seconds nor approval state to any day.
                if (item.isDeleted() || item.getStatus() == Shift.ShiftStatus.reject) {
                    continue;
                }
                // The relation id is the key that computeTotal matches with the timesheet's user
                // id.
                int jobId = item.getRelation().getId();
                if (entriesByEmployee.get(jobId) == null) {
                    entriesByEmployee.put(jobId, new ArrayList<Shift>());
                }
                ArrayList<Shift> timesheetEntries = entriesByEmployee.get(jobId);
                if (timesheetEntries != null) {
                    timesheetEntries.add(item);
                }
            }
            onActive(); // Recompute on entries change
        };
        entriesSource.observeForever(entriesObserver);

        // Extras for the same ids and window, limited to this contract.
        extrasSource = EntityQueries.loadShiftsForIdsBetweenDates(database, contract.toRef(), ids, periodStart, periodEnd);
        extrasObserver = entries -> {
            extrasByEmployee.clear();
            for (Expense e : entries) {
                if (!e.isValid()) {
                    continue;
                }
                // Extras are grouped by their user id.
                int jobId = (int) e.getUserId();
                ArrayList<Expense> expenses = extrasByEmployee.get(jobId);
                if (expenses == null) {
                    expenses = new ArrayList<>();
                }
                expenses.add(e);
                extrasByEmployee.put(jobId, expenses);
            }
            onActive(); // Recompute on extras change
        };
        extrasSource.observeForever(extrasObserver);

        feesSource = EntityQueries.loadDayEntriesForIdsBetweenDates(database, ids, periodStart, periodEnd);
        feesObserver = entries -> {
            feesByEmployee.clear();
            for (ShiftEntry e : entries) {
                // Fees without a value are dropped, so they never create a day bucket.
                if (!e.hasValue()) {
                    continue;
                }
                // Fees are grouped by the id of their shift.
                int jobId = e.getShift().getId();
                ArrayList<ShiftEntry> expenses = feesByEmployee.get(jobId);
                if (expenses == null) {
                    expenses = new ArrayList<>();
                }
                expenses.add(e);
                feesByEmployee.put(jobId, expenses);
            }
            onActive(); // Recompute on fees change
        };
        feesSource.observeForever(feesObserver);
    }

    /**
     * Detaches detail and contract-wide observers alike; the null checks cover a first call made
     * before any subscription exists.
     */
    private void removeTimesheetObservers() {
        removeEntryObservers();
        if (timesheetsSource != null && timesheetsObserver != null) {
            timesheetsSource.removeObserver(timesheetsObserver);
        }
        if (adjustmentsSource != null && adjustmentsObserver != null) {
            adjustmentsSource.removeObserver(adjustmentsObserver);
        }
        if (ratesSource != null && ratesObserver != null) {
            ratesSource.removeObserver(ratesObserver);
        }
        if (absencesSource != null && absencesObserver != null) {
            absencesSource.removeObserver(absencesObserver);
        }
    }

    /**
     * Null checks cover the case where observeDetails has not run yet.
     */
    private void removeEntryObservers() {
        if (entriesSource != null && entriesObserver != null) {
            entriesSource.removeObserver(entriesObserver);
        }
        if (feesSource != null && feesObserver != null) {
            feesSource.removeObserver(feesObserver);
        }
        if (extrasSource != null && extrasObserver != null) {
            extrasSource.removeObserver(extrasObserver);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Listeners dropped by onInactive are attached again; the contract observer resubscribes
        // the sources.
        if (listenersDropped) {
            listenersDropped = false;
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            // Forces the filter to be read again and the sources to be re-subscribed, because
            // changes made while inactive reached no listener.
            prefsListener.onSharedPreferenceChanged(prefs, "filteredEmployees");
            employeeLoader.observeForever(contractObserver);
        }
        // Emission waits only for timesheets, adjustments and daily records. A value emitted
        // before the shifts, extras or fees arrive is replaced when they do.
        boolean dataReady = timesheetsLoaded && adjustmentsLoaded && absencesLoaded;
        if (contract != null && dataReady) {
            setValue(computeTotal());
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // While there are no active observers, no source stays subscribed and no recomputation
        // runs.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        employeeLoader.clearObservers();
        removeTimesheetObservers();
        // Tells the next onActive to restore the listener and the contract observer.
        listenersDropped = true;
    }
}
