/*
 * Publishes a per-date summary of summed shift seconds, money and a paid flag for one pay period,
 * across the selected users of a company. It also publishes the period bounds, a currency and a
 * pay-stub flag. A TimesheetLiveData2 watcher supplies the company and the user/job pairs, and
 * each delivery detaches the old sources and loads five new ones for the period chosen by offset.
 * Each source observer fills a per-user map, sets its loaded flag and calls onActive. onActive
 * rebuilds the summary once all five flags are set.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Quintuple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The value holds the period start, the last day of the period, a currency, a map from
 * "dd-MM-yyyy" date to (seconds, money, paid), and whether the result counts as a pay stub.
 */
public class TimeSummaryLiveData extends LiveData<Quintuple<DateValue, DateValue, String, HashMap<String, Triple<Integer, Float, Boolean>>, Boolean>> {
    private Context context;
    private AppDatabase database;
    /**
     * Number of periods away from the current one, passed to ScheduleHelper.getPeriodRange when
     * the bounds are computed.
     */
    private int offset;
    private Observer<Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType>> jobObserver;
    private TimesheetLiveData2 jobWatcher;
    /**
     * True between onInactive and the next onActive, telling onActive to attach the job observer
     * again.
     */
    private boolean sourcesDropped;
    private SharedPreferences prefs;
    /**
     * Company from the latest watcher delivery; null until one arrives, and while it is null
     * loadSources does nothing.
     */
    private Company job;
    /**
     * User/job pairs of the latest delivery, each with a non-null job once the observer has filled
     * in defaults; loadSources reads the first element and buildSummary keeps values from the
     * last.
     */
    private ArrayList<Pair2<User, Job>> selections;
    /**
     * Set by loadSources and null before that; onActive publishes nothing until both bounds exist,
     * and buildSummary reports the day before endDate as the last day.
     */
    private DateValue startDate;
    private DateValue endDate;
    /**
     * Each date-bounded source is kept with its own observer so clearSources can detach exactly
     * that observer.
     */
    private ArrayList<Pair2<LiveData<List<Shift>>, Observer<List<Shift>>>> entrySources;
    private ArrayList<Pair2<LiveData<List<ShiftEntry>>, Observer<List<ShiftEntry>>>> daySources;
    private ArrayList<Pair2<LiveData<List<Expense>>, Observer<List<Expense>>>> trackSources;
    /**
     * These maps are keyed by the same int as a selection's user id and are refilled wholesale by
     * their source observers; clearSources leaves them as they are, but its flag reset keeps stale
     * rows from being published.
     */
    private HashMap<Integer, ArrayList<Shift>> entriesByEmployee;
    private HashMap<Integer, List<ShiftEntry>> daysByEmployee;
    private HashMap<Integer, List<Expense>> tracksByEmployee;
    /**
     * Keyed by rule id; buildDayMap finds an expense's rule through getTypeId.
     */
    private HashMap<Long, PayRule> rulesById;
    /**
     * Rebuilt from the company's assignments on every watcher delivery; buildSummary looks an
     * entry up by a day entry's units.
     */
    private HashMap<Long, AbsentDay> extraRatesById;
    private HashMap<Integer, ArrayList<DailyRecord>> holidaysByEmployee;
    private LiveData<List<PayRule>> rulesSource;
    private Observer<List<PayRule>> rulesObserver;
    private LiveData<List<DailyRecord>> holidaysSource;
    private Observer<List<DailyRecord>> holidaysObserver;
    /**
     * Each flag is set by its source observer and reset by clearSources; all five must be true
     * before a summary is built.
     */
    private boolean rulesLoaded = false;
    private boolean tracksLoaded = false;
    private boolean entriesLoaded = false;
    private boolean daysLoaded = false;
    private boolean holidaysLoaded = false;

    /**
     * The watcher is observed forever from here, so the first company delivery loads the sources
     * even before this LiveData has an active observer.
     */
    public TimeSummaryLiveData(Context context, int offset) {
        this.context = context;
        this.offset = offset;
        database = AppDatabase.getInstance(context);
        prefs = ScheduleHelper.getPreferences(context);

        selections = new ArrayList<>();
        entrySources = new ArrayList<>();
        daySources = new ArrayList<>();
        trackSources = new ArrayList<>();
        entriesByEmployee = new HashMap<>();
        tracksByEmployee = new HashMap<>();
        daysByEmployee = new HashMap<>();
        rulesById = new HashMap<>();
        extraRatesById = new HashMap<>();
        holidaysByEmployee = new HashMap<>();

        jobWatcher = new TimesheetLiveData2(context);
        // Only the company and the pair list of the triple are read here.
        jobObserver = triple -> {
            job = triple.first;

            extraRatesById.clear();
            // Cleared first so assignments removed from the company drop out of the lookup.
            if (job != null && job.getAssignments() != null) {
                for (AbsentDay absentDay : job.getAssignments()) {
                    extraRatesById.put(absentDay.getId(), absentDay);
                }
            }

            // A new delivery replaces the previous selection; no pair is kept when the company or
            // the pair list is null.
            selections.clear();
            if (job != null && triple.second != null) {
                for (Pair2<User, Job> pair : triple.second) {
                    // The default Job is written into the delivered pair object itself, so that
                    // pair keeps it afterwards.
                    if (pair.second == null) {
                        // The flag read with false goes to setOvertimeEnabled and the one read
                        // with true goes to setArchived below.
                        boolean isOvertime1Enabled = ScheduleHelper.isOvertimeEnabled(prefs, job.toRef(), false);
                        boolean isOvertime2Enabled = ScheduleHelper.isOvertimeEnabled(prefs, job.toRef(), true);

                        // Users without their own job settings start from the company defaults.
                        pair.second = new Job((int) job.getId(), pair.first.getId());
                        pair.second.setHourlyWage(job.getSettings().getBaseRate());
                        pair.second.setMultiplier1(job.getSettings().getThirdOvertimeMultiplier());
                        pair.second.setSalaryType(job.getSettings().getRateType());
                        pair.second.setPeriodType(job.getSettings().getPeriodType());
                        pair.second.setWorkingDaysJson(ScheduleHelper.getWeekendDays(prefs, job.toRef()));
                        pair.second.setMultiplier4(job.getSettings().getFourthOvertimeMultiplier());
                        pair.second.setStartPeriod(job.getSettings().getPeriodLength());
                        pair.second.setRate1(job.getSettings().getFirstOvertimeMultiplier());
                        pair.second.setRate2(job.getSettings().getSecondOvertimeMultiplier());
                        // The overtime flags come from preferences; the weekend one is kept in the
                        // archived field, as in the Job constructor.
                        pair.second.setOvertimeEnabled(isOvertime1Enabled);
                        pair.second.setArchived(isOvertime2Enabled);
                        pair.second.setBaseHours(job.getSettings().getFixedRate());
                        pair.second.setCurrency(job.getSettings().getCurrency());
                        pair.second.setMultiplier3(job.getSettings().getRoundingStep());
                        pair.second.setOvertime(job.getSettings().getMinRate());
                        pair.second.setMultiplier2(job.getSettings().getMaxRate());
                        // Fields map as in the Job constructor SheetLiveData builds from settings.
                        pair.second.setMultiplier5(job.getSettings().getFifthOvertimeMultiplier());
                    }

                    selections.add(pair);
                }
            }

            // Old observers are detached and the flags reset first; otherwise sources of the
            // previous company or period would keep writing into the shared maps and could publish
            // a mixed summary.
            clearSources();
            loadSources();
        };
        jobWatcher.observeForever(jobObserver);
    }

    /**
     * Builds, for one user, a map from date key to (seconds, day entry, paid, expenses): day
     * entries first, then expenses, then shift seconds. Sorts the given list in place, and that
     * list is the one held in entriesByEmployee.
     */
    private HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> buildDayMap(int jobId, ArrayList<Shift> shifts) {
        Collections.sort(shifts);

        HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> dayMap = new HashMap<>();

        List<ShiftEntry> days = daysByEmployee.get(jobId);
        if (days != null) {
            for (ShiftEntry day : days) {
                // Entries with neither positive units nor a positive amount are left out; a later
                // entry for the same date replaces an earlier one.
                if (day.getUnits() > 0 || day.getAmount() > 0) {
                    dayMap.put(day.getDate().format("dd-MM-yyyy"), new Quadruple<>(0, day, true, new ArrayList<>()));
                }
            }
        }

        List<Expense> tracks = tracksByEmployee.get(jobId);
        if (tracks != null) {
            HashMap<Long, HashMap<String, ArrayList<Expense>>> rulesMap = new HashMap<>();

            for (Expense expense : tracks) {
                // Expenses that are not valid, or whose rule is not in rulesById, are skipped and
                // never reach the day.
                if (expense.isValid()) {
                    PayRule rule = rulesById.get(expense.getTypeId());
                    if (rule != null) {
                        String key = expense.getDate().format("dd-MM-yyyy");
                        Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> quad = dayMap.get(key);
                        if (quad == null) {
                            // A day without a day entry starts with this expense's approval, and
                            // each further expense on it is ANDed in below.
                            quad = new Quadruple<>(0, null, expense.isApproved(), new ArrayList<>());
                        }

                        expense.setTitle(rule.getName());
                        // A FLAT rule prices each expense on its own; a plan that is neither FLAT
                        // nor BRACKET only gets its title set and keeps its current total.
                        if (rule.getPlan() == PayRule.PayPlan.FLAT) {
                            expense.setTotal(expense.calculateAmount(rule.getType(), rule.getValue()));
                        } else if (rule.getPlan() == PayRule.PayPlan.BRACKET) {
                            // Bracket-priced expenses are grouped per rule and day and priced together below.
                            HashMap<String, ArrayList<Expense>> dayRuleMap = rulesMap.get(expense.getTypeId());
                            if (dayRuleMap == null) {
                                dayRuleMap = new HashMap<>();
                                rulesMap.put(expense.getTypeId(), dayRuleMap);
                            }

                            ArrayList<Expense> ruleDayValues = dayRuleMap.get(key);
                            if (ruleDayValues == null) {
                                ruleDayValues = new ArrayList<>();
                            }

                            // This list holds the same Expense objects that go into the day's
                            // list, so totals set by applyTierRates are the ones buildSummary
                            // later sums.
                            ruleDayValues.add(expense);
                            dayRuleMap.put(key, ruleDayValues);
                        }

                        quad.third = quad.third && expense.isApproved();
                        quad.fourth.add(expense);

                        dayMap.put(key, quad);
                    }
                }
            }

            // Runs only after every expense is grouped, once per rule and day, so each tier
            // calculation sees the whole group for that day.
            for (Map.Entry<Long, HashMap<String, ArrayList<Expense>>> entry : rulesMap.entrySet()) {
                PayRule rule = rulesById.get(entry.getKey());
                if (rule != null) {
                    for (Map.Entry<String, ArrayList<Expense>> dayEntry : entry.getValue().entrySet()) {
                        PayCalculator.applyTierRates(rule, dayEntry.getValue());
                    }
                }
            }
        }

        // Shift seconds are added on top of whatever entries and expenses already put on the day.
        // Two shifts of 14400 and 10800 seconds on one date give 25200. The day stays paid only if every
        // shift is approved and its entries and expenses were approved too.
        for (Shift shift : shifts) {
            // Waiting shifts are let through by the shifts observer but leave their day unpaid.
            boolean isPaid = shift.getStatus() == Shift.ShiftStatus.approved;
            String key = shift.getStart().format("dd-MM-yyyy");

            int minutesWorked = 0;
            ShiftEntry entry = null;
            ArrayList<Expense> expenses = new ArrayList<>();

            if (dayMap.containsKey(key)) {
                Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> quad = dayMap.get(key);
                if (quad != null) {
                    minutesWorked += quad.first;
                    entry = quad.second;
                    isPaid = isPaid && quad.third;
                    expenses = quad.fourth;
                }
            }

            // The value added is the shift's duration in seconds, cast to int.
            minutesWorked += (int) shift.getDurationSeconds();
            Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> quad = new Quadruple<>(minutesWorked, entry, isPaid, expenses);
            dayMap.put(key, quad);
        }

        return dayMap;
    }

    /**
     * Sends a synchronous local broadcast asking for the period's tracks of users whose AppCache
     * result for this company and the period start is NO. It requires a non-archived company, a
     * set startDate and a non-empty selection.
     */
    private void requestTracks() {
        if (context != null && job != null && startDate != null && !job.isArchived() &&
                selections != null && !selections.isEmpty()) {
            // A missing "userID" preference yields -1.
            long userId = prefs.getLong("userID", -1);
            boolean isManager = job.canManage(userId);
            DateValue start = startDate.copy();
            int id = -1;
            // A manager with one selection asks for that user; with several, id stays -1 and every
            // selected user is checked. A non-manager asks only for their own stored id.
            if (isManager) {
                if (selections.size() == 1) {
                    id = selections.get(0).first.getId();
                }
            } else {
                id = (int)userId;
            }

            ArrayList<Long> ids = new ArrayList<>();
            if (isManager && id == -1) {
                for (Pair2<User, Job> pair : selections) {
                    CompositeId key = new CompositeId(pair.first.getId(), job.toRef());
                    if (AppCache.getInstance().getResult(key, start) == AppCache.CheckResult.NO) {
                        ids.add((long)pair.first.getId());
                    }
                }
            } else {
                CompositeId key = new CompositeId(id, job.toRef());
                if (AppCache.getInstance().getResult(key, start) == AppCache.CheckResult.NO) {
                    ids.add((long) id);
                }
            }

            // When no candidate is reported as NO, no broadcast is sent.
            if (ids.isEmpty()) {
                return;
            }

            Intent intent = new Intent("simple_time.action.request_tracks");
            Bundle extras = new Bundle();
            extras.putString("jobID", Stamp.serialize(job.toRef()));
            extras.putString("timezone", job.getTimeZone());
            // Only the year and month of the period start are sent, not the day.
            extras.putInt("year", start.getYear());
            extras.putInt("month", start.getMonth());
            extras.putSerializable("ids", ids);
            intent.putExtra("args", extras);

            // Any registered receivers for the action run on the calling thread before this call
            // returns.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        }
    }

    /**
     * Requires startDate and endDate to be set, and is only reached from onActive() once all sources have
     * loaded. A selection with no shifts still contributes its entries and expenses.
     */
    private Quintuple<DateValue, DateValue, String, HashMap<String, Triple<Integer, Float, Boolean>>, Boolean> buildSummary() {
        // Date key to (summed seconds, money, paid), merged over all selections.
        HashMap<String, Triple<Integer, Float, Boolean>> hours = new HashMap<>();
        // The day before endDate is both the reported last day and where fixed pay is booked; an
        // endDate on the 1st gives the last day of the previous month.
        DateValue lastJobDate = endDate.copy();
        lastJobDate.addDays(-1);
        // The last selection's currency replaces this default inside the loop.
        String currency = "USD";
        // Shadows the field: it holds the last selection's lock date and is used only for the
        // pay-stub test.
        DateValue endDate = null;

        for (Pair2<User, Job> selection : selections) {
            int jobId = selection.first.getId();

            ArrayList<DailyRecord> holidays = holidaysByEmployee.get(jobId);
            Job selectedJob = selection.second;
            currency = selectedJob.getCurrency();
            endDate = selection.second.getLockDate();

            ArrayList<Shift> entries = entriesByEmployee.get(jobId);
            if (entries == null) {
                entries = new ArrayList<>();
            }

            // FIX salaries get no per-day wage; their pay is a single amount booked on the last
            // day below.
            boolean isFixed = selectedJob.getSalaryType() == Settings2.RateType.FIX;

            HashMap<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> dayMap = buildDayMap(jobId, entries);
            for (Map.Entry<String, Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>>> entry : dayMap.entrySet()) {
                Quadruple<Integer, ShiftEntry, Boolean, ArrayList<Expense>> curr = entry.getValue();
                int minutesWorked = curr.first;
                // The rate is chosen per date, with the user's daily records passed in.
                float hourlyWage = PayCalculator.findApplicableRate(selectedJob, holidays, new DateValue(entry.getKey(), "dd-MM-yyyy"));
                float dailyRate = 0;

                if (!isFixed) {
                    DateValue date = new DateValue(entry.getKey(), "dd-MM-yyyy");
                    // The day's summed seconds are passed in, along with whether its weekday is in
                    // the job's parsed working days.
                    dailyRate = PayCalculator.calculateWage(selectedJob, hourlyWage, minutesWorked,
                            selectedJob.parseWorkingDays().contains(date.getDayOfWeek()));
                }

                float extra = 0;
                // A day entry's amount is added even for fixed salaries. Its units select an
                // assignment whose duration divided by 60 is paid at the day's rate, so a duration
                // of 90 at a rate of 20 adds 30.
                if (curr.second != null) {
                    extra += curr.second.getAmount();

                    AbsentDay extraHours = extraRatesById.get(curr.second.getUnits());
                    if (extraHours != null && !isFixed) {
                        dailyRate += (extraHours.getDuration() / 60f) * hourlyWage;
                    }
                }

                boolean isPaid = curr.third;
                if (curr.fourth != null) {
                    for (Expense expense : curr.fourth) {
                        extra += expense.getTotal();
                    }
                }

                // Selections sharing a date merge. Two users with 3600 seconds and 10 each give
                // 7200 seconds and 20, and the day is paid only if both users' days are.
                Triple<Integer, Float, Boolean> tpl = hours.get(entry.getKey());
                if (tpl == null) {
                    tpl = new Triple<>(0, 0f, true);
                }

                tpl.first += minutesWorked;
                tpl.second += extra + dailyRate;
                tpl.third = tpl.third && isPaid;
                hours.put(entry.getKey(), tpl);
            }

            // The check is on the combined map, so days from an earlier selection also let a fixed
            // selection book its amount. The amount is findApplicableRate for the last day, added
            // once per fixed selection.
            if (isFixed && !hours.isEmpty()) {
                String key = lastJobDate.format("dd-MM-yyyy");
                Triple<Integer, Float, Boolean> tpl = hours.get(key);
                if (tpl == null) {
                    tpl = new Triple<>(0, 0f, true);
                }

                float hourlyWage = PayCalculator.findApplicableRate(selectedJob, holidays, lastJobDate);
                tpl.second += hourlyWage;

                hours.put(key, tpl);
            }
        }

        // A pay stub needs exactly one selection whose lock date falls on or before the period
        // start.
        boolean isPayStub = selections.size() == 1 && endDate != null &&
                (!startDate.isBefore(endDate) || startDate.isSameDay(endDate));
        return new Quintuple<>(startDate.copy(), lastJobDate, currency, hours, isPayStub);
    }

    /**
     * Returning here leaves every flag false, so nothing is published until a later delivery has a
     * company and users.
     */
    private void loadSources() {
        if (job == null || selections.isEmpty()) {
            return;
        }

        // Rules and daily records are loaded for the whole company, not bounded by the period.
        rulesSource = EntityQueries.loadPayRules(database, job.toRef());
        rulesObserver = rules -> {
            rulesById.clear();
            for (PayRule rule : rules) {
                rulesById.put(rule.getId(), rule);
            }
            rulesLoaded = true;
            // Every source observer calls onActive(), so any data change rebuilds and republishes the
            // summary once everything has loaded.
            onActive();
        };
        rulesSource.observeForever(rulesObserver);

        // The period is computed from today in the company's time zone, set to midnight.
        DateValue today = DateValue.parse(job.getTimeZone());
        today.setHour(0);
        today.setMinute(0);
        today.setSecond(0);

        // The period type and length come from the first selection only.
        Settings2.PeriodType periodType = Settings2.PeriodType.MONTH;
        long periodRange = 1;
        boolean isMultiple = true;
        for (int x = 0; x < selections.size(); ++x) {
            Job selectedJob = selections.get(x).second;
            if (x == 0) {
                periodType = selectedJob.getPeriodType();
                periodRange = selectedJob.getStartPeriod();
            } else {
                isMultiple = isMultiple && periodType == selectedJob.getPeriodType() && periodRange == selectedJob.getStartPeriod();
            }
        }

        // The three date-bounded sources below query with these bounds, so the bounds must be set
        // first.
        Pair2<DateValue, DateValue> range = ScheduleHelper.getPeriodRange(today, periodRange, periodType, offset, false);
        startDate = range.first;
        endDate = range.second;
        // Called only after the bounds are set, because it reads startDate.
        requestTracks();

        LiveData<List<Shift>> shiftsSource = EntityQueries.loadTracksByKeyInPeriod(database, job.toRef(), startDate, endDate);
        Observer<List<Shift>> shiftsObserver = shifts -> {
            entriesByEmployee.clear();

            for (Shift shift : shifts) {
                // Only ended, non-deleted, approved or waiting shifts count; they are grouped by
                // their relation's id.
                if (shift.getEnd() != null && !shift.isDeleted() && (shift.getStatus() == Shift.ShiftStatus.approved || shift.getStatus() == Shift.ShiftStatus.waiting)) {
                    int jobId = shift.getRelation().getId();
                    ArrayList<Shift> shifts1 = entriesByEmployee.get(jobId);
                    if (shifts1 == null) {
                        shifts1 = new ArrayList<>();
                    }

                    shifts1.add(shift);
                    entriesByEmployee.put(jobId, shifts1);
                }
            }

            entriesLoaded = true;
            onActive();
        };
        shiftsSource.observeForever(shiftsObserver);
        // The pair is recorded so a later clearSources can detach it.
        entrySources.add(new Pair2<>(shiftsSource, shiftsObserver));

        LiveData<List<Expense>> expensesSource = EntityQueries.loadShiftsBetweenDates(database, job.toRef(), startDate, endDate);
        Observer<List<Expense>> expensesObserver = tracks -> {
            tracksByEmployee.clear();

            for (Expense track : tracks) {
                // Expenses are grouped by userId, cast to int to match the selection ids.
                int jobId = (int)track.userId;

                List<Expense> tracks1 = tracksByEmployee.get(jobId);
                if (tracks1 == null) {
                    tracks1 = new ArrayList<>();
                }

                tracks1.add(track);
                tracksByEmployee.put(jobId, tracks1);
            }

            tracksLoaded = true;
            onActive();
        };
        expensesSource.observeForever(expensesObserver);
        trackSources.add(new Pair2<>(expensesSource, expensesObserver));

        LiveData<List<ShiftEntry>> entriesSource = EntityQueries.loadDayEntriesForKeyInPeriod(database, job.toRef(), startDate, endDate);
        Observer<List<ShiftEntry>> entriesObserver = entries -> {
            daysByEmployee.clear();

            for (ShiftEntry entry : entries) {
                // Day entries are grouped by the id of their getShift() reference.
                int jobId = entry.getShift().getId();

                List<ShiftEntry> entries1 = daysByEmployee.get(jobId);
                if (entries1 == null) {
                    entries1 = new ArrayList<>();
                }

                entries1.add(entry);
                daysByEmployee.put(jobId, entries1);
            }

            daysLoaded = true;
            onActive();
        };
        entriesSource.observeForever(entriesObserver);
        daySources.add(new Pair2<>(entriesSource, entriesObserver));

        holidaysSource = EntityQueries.loadDailyRecords(database, job.toRef());
        holidaysObserver = days -> {
            holidaysByEmployee.clear();

            for (DailyRecord day : days) {
                // Daily records are grouped by getJobId cast to int, and buildSummary reads them
                // by user id.
                int jobId = (int) day.getJobId();
                ArrayList<DailyRecord> out = holidaysByEmployee.get(jobId);
                if (out == null) {
                    out = new ArrayList<>();
                }
                out.add(day);
                holidaysByEmployee.put(jobId, out);
            }

            holidaysLoaded = true;
            onActive();
        };
        holidaysSource.observeForever(holidaysObserver);
    }

    /**
     * Detaches every current source observer and resets the five flags; the per-user maps keep
     * their contents. When nothing is attached, it only resets the flags.
     */
    private void clearSources() {
        if (entrySources != null && !entrySources.isEmpty()) {
            for (Pair2<LiveData<List<Shift>>, Observer<List<Shift>>> pair : entrySources) {
                if (pair.first != null && pair.second != null) {
                    pair.first.removeObserver(pair.second);
                }
            }
            entrySources.clear();
        }

        if (daySources != null && !daySources.isEmpty()) {
            for (Pair2<LiveData<List<ShiftEntry>>, Observer<List<ShiftEntry>>> pair : daySources) {
                if (pair.first != null && pair.second != null) {
                    pair.first.removeObserver(pair.second);
                }
            }
            daySources.clear();
        }

        if (trackSources != null && !trackSources.isEmpty()) {
            for (Pair2<LiveData<List<Expense>>, Observer<List<Expense>>> pair : trackSources) {
                if (pair.first != null && pair.second != null) {
                    pair.first.removeObserver(pair.second);
                }
            }
            trackSources.clear();
        }

        // The rules and daily-record sources are single fields rather than lists, so only the
        // latest pair of each is detached.
        if (holidaysSource != null && holidaysObserver != null) {
            holidaysSource.removeObserver(holidaysObserver);
        }

        if (rulesSource != null && rulesObserver != null) {
            rulesSource.removeObserver(rulesObserver);
        }

        rulesLoaded = false;
        tracksLoaded = false;
        entriesLoaded = false;
        daysLoaded = false;
        holidaysLoaded = false;
    }

    /**
     * Runs both when LiveData becomes active and directly from each source observer after new
     * data.
     */
    @Override
    protected void onActive() {
        super.onActive();
        // The job observer dropped by onInactive is attached again; it reloads the sources.
        if (sourcesDropped) {
            sourcesDropped = false;
            // observeForever hands the watcher's current value to the job observer right away, so
            // the reload does not wait for a new delivery.
            jobWatcher.observeForever(jobObserver);
        }

        // The summary is published only once every source has delivered data.
        boolean isLoaded = daysLoaded && tracksLoaded && entriesLoaded && rulesLoaded && holidaysLoaded;

        if (startDate != null && endDate != null && isLoaded) {
            // setValue must run on the main thread; the source observers that call here are
            // LiveData observers, which are dispatched there.
            setValue(buildSummary());
        }
    }

    /**
     * This handles the job watcher and, through clearSources, the rules source and the per-period
     * sources, emptying those lists.
     */
    @Override
    protected void onInactive() {
        super.onInactive();

        if (jobWatcher != null && jobObserver != null) {
            jobWatcher.removeObserver(jobObserver);
        }

        clearSources();
        // Records that the job observer is detached so the next onActive restores it.
        sourcesDropped = true;
    }
}
