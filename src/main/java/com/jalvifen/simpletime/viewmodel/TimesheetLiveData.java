/*
 * Builds, for one period, a per-member timesheet list that pairs each member and their pay
 * settings with sorted shifts, an adjustment entry, priced expenses and a fixed-rate amount. A
 * sheet source supplies the sheet and its member rows. Each of its emissions tears down every
 * database subscription and calls loadSources, which attaches pay rules, per-member adjustments
 * and expenses, shifts, fixed-rate checks and leaves. Each of those observers stores its data in
 * the shared maps and calls onActive, which rebuilds the whole list through buildRows and emits
 * it. Going inactive drops all subscriptions, and the next activation reattaches the sheet
 * observer so everything reloads.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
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
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Output elements follow the order of rows; the Float is the fixed-rate amount, or 0 when that
 * member's fixed-rate flag is not set.
 */
public class TimesheetLiveData extends LiveData<List<Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>>>> {
    private Context context;
    private SharedPreferences prefs;
    private AppDatabase database;
    /**
     * Members of the current sheet; after the sheet observer runs, every pair here has a non-null
     * Job, which buildRows relies on when it calls setHourlyWage.
     */
    private ArrayList<Pair2<User, Job>> rows;
    private DateValue period;
    /**
     * Only forwarded to the shift query in loadSources.
     */
    private boolean filtered;
    private Company sheet;

    /**
     * Shift lists keyed by member id; the shift observer reuses one list object per member,
     * clearing and refilling it.
     */
    private HashMap<Integer, ArrayList<Shift>> entriesById;
    /**
     * Expense lists keyed by member id, replaced by a new list on every emission.
     */
    private HashMap<Integer, ArrayList<Expense>> extrasById;
    /**
     * Pay rules keyed by rule id; buildRows looks them up by an expense's type id, and an expense
     * with no matching rule keeps its title and total.
     */
    private HashMap<Long, PayRule> jobsById;
    /**
     * Adjustment entry per member for the period; a null value is stored when the query delivers
     * null.
     */
    private HashMap<Integer, ShiftEntry> adjustmentsById;
    /**
     * Leave records grouped by their job id value cast to int, read back by buildRows with a
     * member id.
     */
    private HashMap<Integer, ArrayList<DailyRecord>> leavesById;
    /**
     * Fixed-rate flags per member id; get returns false for any member never put.
     */
    private SparseBooleanArray fixedFlags;

    /**
     * Each source is kept together with its observer so that exact observer can be passed to removeObserver()
     * on teardown.
     */
    private ArrayList<Pair2<LiveData<List<Shift>>, Observer<List<Shift>>>> entrySubscriptions;
    /**
     * Adjustment-entry subscriptions created by subscribeDetails.
     */
    private ArrayList<Pair2<LiveData<ShiftEntry>, Observer<ShiftEntry>>> rateSubscriptions;
    /**
     * Also holds the fixed-rate expense observers added in loadSources, so unsubscribeDetails
     * removes those as well.
     */
    private ArrayList<Pair2<LiveData<List<Expense>>, Observer<List<Expense>>>> extraSubscriptions;
    private LiveData<List<PayRule>> jobsSource;
    private Observer<List<PayRule>> jobsObserver;
    private LiveData<List<DailyRecord>> leaveSource;
    private Observer<List<DailyRecord>> leaveObserver;

    private TimesheetLiveData2 sheetSource;
    /**
     * Set by onInactive so the next onActive attaches the sheet observer again.
     */
    private boolean sourcesDropped;
    private Observer<Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType>> sheetObserver;

    public TimesheetLiveData(Context context, DateValue period, boolean filtered) {
        this.context = context;
        database = AppDatabase.getInstance(context);
        prefs = ScheduleHelper.getPreferences(context);
        this.period = period;
        this.filtered = filtered;

        entriesById = new HashMap<>();
        extrasById = new HashMap<>();
        jobsById = new HashMap<>();
        adjustmentsById = new HashMap<>();
        leavesById = new HashMap<>();
        fixedFlags = new SparseBooleanArray();
        rows = new ArrayList<>();

        entrySubscriptions = new ArrayList<>();
        rateSubscriptions = new ArrayList<>();
        extraSubscriptions = new ArrayList<>();

        sheetSource = new TimesheetLiveData2(context);
        sheetObserver = (data) -> {
            sheet = data.first;

            rows.clear();
            if (data.second != null) {
                for (Pair2<User, Job> user : data.second) {
                    // A member without a Job gets one built from the sheet's settings and overtime
                    // preferences. It is stored into the pair itself, so every later step can
                    // treat every row alike.
                    if (user.second == null) {
                        boolean otActive = ScheduleHelper.isOvertimeEnabled(prefs, sheet.toRef(), false);
                        boolean otGlobal = ScheduleHelper.isOvertimeEnabled(prefs, sheet.toRef(), true);
                        user.second = new Job((int) sheet.getId(), user.first.getId());
                        user.second.setSalaryType(sheet.getSettings().getRateType());
                        user.second.setPeriodType(sheet.getSettings().getPeriodType());
                        user.second.setStartPeriod(sheet.getSettings().getPeriodLength());
                        user.second.setHourlyWage(sheet.getSettings().getBaseRate());
                        user.second.setCurrency(sheet.getSettings().getCurrency());

                        user.second.setRate1(sheet.getSettings().getFirstOvertimeMultiplier());
                        user.second.setRate2(sheet.getSettings().getSecondOvertimeMultiplier());
                        user.second.setOvertimeEnabled(otActive);
                        user.second.setArchived(otGlobal);
                        user.second.setMultiplier1(sheet.getSettings().getThirdOvertimeMultiplier());
                        user.second.setMultiplier2(sheet.getSettings().getMaxRate());
                        user.second.setMultiplier3(sheet.getSettings().getRoundingStep());
                        user.second.setMultiplier4(sheet.getSettings().getFourthOvertimeMultiplier());
                        user.second.setMultiplier5(sheet.getSettings().getFifthOvertimeMultiplier());

                        user.second.setWorkingDaysJson(ScheduleHelper.getWeekendDays(prefs, sheet.toRef()));
                    }
                    rows.add(user);
                }
            }

            // Old subscriptions are removed before new ones are attached, so observers for a
            // previous sheet or member set never write into the shared maps again.
            unsubscribeAll();
            loadSources();
        };

        // observeForever keeps this observer attached regardless of this LiveData's own observers;
        // onInactive has to remove it by hand.
        sheetSource.observeForever(sheetObserver);
    }

    /**
     * Asks, by local broadcast, for shift data of members whose AppCache result for this period is
     * NO. It sends nothing when data is not loaded, the sheet is archived, or no id qualifies.
     */
    private void requestTracks() {
        if (context == null || sheet == null || sheet.isArchived() || rows == null || rows.isEmpty())
            return; // data or setting not loaded


        // -1 marks that more than one member is shown.
        int currUser = rows.size() == 1 ? rows.get(0).first.getId() : -1;
        long userID = prefs.getLong("userID", -1);

        // Owners and full-control users request for the shown members; anyone else requests only
        // for their own stored user id.
        boolean allPermission = sheet.getOwnerId() == userID || sheet.getPermission() == Job.Permission.FULL_CONTROL;

        // Example: a full-control user viewing three members gets currUser -1, so all three are
        // checked below; viewing only member 12 checks just 12. Without permission the stored id
        // is checked even when several members are shown.
        int userId = (int) userID;
        if (allPermission) {
            userId = currUser;
        }

        ArrayList<Long> ids = new ArrayList<>();
        if (currUser == -1 && allPermission) {
            for (Pair2<User, Job> user : rows) {
                CompositeId stampId = new CompositeId(user.first.getId(), sheet.toRef());
                // Members with any cache result other than NO are left out of the request.
                if (AppCache.getInstance().getResult(stampId, period) == AppCache.CheckResult.NO) {
                    ids.add((long) user.first.getId());
                }
            }
        } else {
            CompositeId stampId = new CompositeId(userId, sheet.toRef());
            if (AppCache.getInstance().getResult(stampId, period) == AppCache.CheckResult.NO) {
                ids.add((long) userId);
            }
        }

        if (ids.isEmpty()) {
            return;
        }

        // The bundle carries the serialized sheet reference, its time zone, the period's year and
        // month, and the member ids as a serializable list.
        Intent intent = new Intent("simple_time.action.request_tracks");
        Bundle params = new Bundle();
        params.putString("jobID", Stamp.serialize(sheet.toRef()));
        params.putString("timezone", sheet.getTimeZone());
        params.putInt("year", period.getYear());
        params.putInt("month", period.getMonth());
        params.putSerializable("ids", ids);
        intent.putExtra("args", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Combines the shared maps into one output element per member. It changes cached objects: each
     * member's Job gets the rate from findApplicableRate, and Expense instances get their title
     * and total set, because the copied list still holds the same objects.
     */
    private ArrayList<Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>>> buildRows() {
        ArrayList<Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>>> prep = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (Pair2<User, Job> user : rows) {
                ArrayList<Shift> userEntries = new ArrayList<>();

                ArrayList<Shift> entries = entriesById.get(user.first.getId());
                ArrayList<DailyRecord> userLeaves = leavesById.get(user.first.getId());
                // The rate depends on the member's leaves and the period; when no leaves are
                // loaded for the member, null is passed on.
                float rate = PayCalculator.findApplicableRate(user.second, userLeaves, period);
                user.second.setHourlyWage(rate);
                if (entries != null) {
                    // Sorting in place also reorders the list held in entriesById.
                    Collections.sort(entries);
                    userEntries.addAll(entries);
                }

                ArrayList<Expense> array = extrasById.get(user.first.getId());
                ArrayList<Expense> userExpenses = array != null ? new ArrayList<>(array) : new ArrayList<>();
                HashMap<Long, ArrayList<Expense>> tieredCostMap = new HashMap<>();

                // 1. Flat and Tiered Cost
                for (Expense ex : userExpenses) {
                    // Flat rules price an expense on its own. Bracket rules are only grouped here
                    // by type id, because tier pricing needs all expenses of one type together.
                    PayRule rule = jobsById.get(ex.getTypeId());
                    if (rule != null) {
                        ex.setTitle(rule.getName());
                        if (rule.getPlan() == PayRule.PayPlan.FLAT) {
                            ex.setTotal(ex.calculateAmount(rule.getType(), rule.getValue()));

                        } else if (rule.getPlan() == PayRule.PayPlan.BRACKET) {
                            // Example: three expenses of bracket type 5 end up as one list under
                            // key 5 and are priced together by applyTierRates.
                            ArrayList<Expense> currentList = tieredCostMap.get(ex.getTypeId());
                            if (currentList == null) {
                                currentList = new ArrayList<>();
                            }
                            currentList.add(ex);
                            tieredCostMap.put(ex.getTypeId(), currentList);
                        }
                    }
                }

                // 2. Tiered Cost
                for (Map.Entry<Long, ArrayList<Expense>> items : tieredCostMap.entrySet()) {
                    Long jobId = items.getKey();
                    PayRule rule = jobsById.get(jobId);
                    if (rule != null) {
                        PayCalculator.applyTierRates(rule, items.getValue());
                    }
                }

                // 3. Calculate Adjustments
                ShiftEntry adjustment = adjustmentsById.get(user.first.getId());
                // Only a positive amount becomes an extra approved expense titled with the custom
                // string; with zero or less nothing is added, though the entry is still passed to
                // the output.
                if (adjustment != null && adjustment.getAmount() > 0) {
                    Expense addition = new Expense(0, sheet.getId(), sheet.isArchived(), user.first.getId(), adjustment.getDate(), adjustment.getDate(), 0, adjustment.getAmount(),
                            adjustment.getComment(), Expense.ExpenseStatus.APPROVED);
                    addition.setTitle(context.getString(R.string.custom));
                    addition.setTotal(adjustment.getAmount());
                    userExpenses.add(addition);
                }

                // For an archived sheet the member's Job is replaced by one built from the sheet
                // settings, after the computed rate is written into those settings as the base
                // rate. The new pair goes only to the output; rows keeps the old one.
                if (sheet.isArchived()) {
                    Settings2 settings = sheet.getSettings();
                    settings.setBaseRate(rate);

                    boolean otActive = ScheduleHelper.isOvertimeEnabled(prefs, sheet.toRef(), false);
                    boolean otGlobal = ScheduleHelper.isOvertimeEnabled(prefs, sheet.toRef(), true);

                    Job job = new Job((int) sheet.toRef().getId(), user.first.getId(), settings.getColor(), sheet.getCreated(),
                            sheet.getPermission(), settings.getBaseRate(), settings.getRateType(), settings.getPeriodType(),
                            settings.getPeriodLength(), settings.getCurrency(), 0, 0, "", null, 0,
                            Job.PaymentType.NONE, "", otActive, settings.getFixedRate(), settings.getMinRate(), settings.getFirstOvertimeMultiplier(),
                            settings.getSecondOvertimeMultiplier(), false, otGlobal, settings.getThirdOvertimeMultiplier(),
                            settings.getMaxRate(), settings.getRoundingStep(),
                            settings.getFourthOvertimeMultiplier(), settings.getFifthOvertimeMultiplier());
                    user = new Pair2<>(user.first, job);
                }

                // Members whose fixed-rate flag is set get the rate again from findApplicableRate,
                // using the Job chosen above; all others get 0.
                float fixedRate = user.first != null && fixedFlags.get(user.first.getId()) ?
                        PayCalculator.findApplicableRate(user.second, userLeaves, period) : 0.0f;
                Pair2<Pair2<User, Job>, Quadruple<ArrayList<Shift>, ShiftEntry, ArrayList<Expense>, Float>> record =
                        new Pair2<>(user, new Quadruple<>(userEntries, adjustment, userExpenses, fixedRate));
                prep.add(record);
            }
        }
        return prep;
    }

    /**
     * Attaches, for each member, the adjustment entry and the expense list for the period.
     * Clearing the previous detail subscriptions first means a repeat call never doubles
     * observers. It also removes the fixed-rate expense observers kept in extraSubscriptions.
     */
    private void subscribeDetails() {
        unsubscribeDetails();
        if (sheet == null)
            return;

        for (Pair2<User, Job> membership : rows) {
            CompositeId stampId = new CompositeId(membership.first.getId(), sheet.toRef());
            LiveData<ShiftEntry> source = EntityQueries.loadDayEntryByRef(database, stampId, period);
            Observer<ShiftEntry> observer = (data) -> {
                // Each emission overwrites that member's slot and triggers a full rebuild through
                // onActive.
                adjustmentsById.put(membership.first.getId(), data);
                onActive();
            };
            source.observeForever(observer);
            rateSubscriptions.add(new Pair2<>(source, observer));

            LiveData<List<Expense>> source2 = EntityQueries.loadShiftsWithOptionalLimit(database,
                    sheet.toRef(), stampId.getId(), period.getYear(), period.getMonth(), period.getDay());
            Observer<List<Expense>> observer2 = (data) -> {
                // Copied into an ArrayList, the type the map holds.
                ArrayList<Expense> extras = new ArrayList<>(data);
                extrasById.put(membership.first.getId(), extras);
                onActive();
            };
            source2.observeForever(observer2);
            extraSubscriptions.add(new Pair2<>(source2, observer2));
        }
    }

    /**
     * Subscribes pay rules, details, shifts, fixed-rate checks and leaves for the current sheet
     * and period. With any input missing it only calls onActive(), which emits nothing while rows is
     * empty.
     */
    private void loadSources() {
        if (sheet == null || rows == null || period == null || rows.isEmpty()) {
            onActive();
            return;
        }

        // The map is rebuilt on each emission, so a deleted rule disappears from jobsById.
        jobsSource = EntityQueries.loadPayRules(database, sheet.toRef());
        jobsObserver = (data) -> {
            jobsById.clear();
            for (PayRule rule : data) {
                jobsById.put(rule.getId(), rule);
            }
            onActive();
        };
        jobsSource.observeForever(jobsObserver);

        // subscribeDetails must run before the loop below, since it clears extraSubscriptions,
        // where the fixed-rate expense observers are added.
        subscribeDetails();
        requestTracks();


        // -2 stands for a user who skipped login, kept apart from the -1 default for no stored
        // user.
        int currUser = (int) prefs.getLong("userID", -1);
        if (currUser == -1 && prefs.getBoolean("skipLogin", false)) {
            currUser = -2;
        }

        boolean allPermission = sheet.getOwnerId() == currUser || sheet.getPermission() == Job.Permission.FULL_CONTROL;

        // Having one user load that user id shifts
        int userId = currUser;
        // Example: a full-control user on a live sheet with one member 7 gets userId 7; with
        // several members userId is -1 and every member's shifts load. Without permission, or on
        // an archived sheet, userId stays the stored id, so only that member loads when it is
        // positive, while -1 or -2 load all members.
        if (!sheet.isArchived() && allPermission) {
            userId = rows.size() == 1 ? rows.get(0).first.getId() : -1;
        }

        for (Pair2<User, Job> relation : rows) {
            int relationId = relation.first.getId();
            if (userId > 0 && userId != relationId) {
                continue;
            }

            CompositeId stampId = new CompositeId(relationId, sheet.toRef());

            LiveData<List<Shift>> source = EntityQueries.loadTracksForPeriod(database, stampId, period.getYear(), period.getMonth(), period.getDay(), filtered);
            Observer<List<Shift>> observer = (data) -> {
                ArrayList<Shift> userEntries = entriesById.get(relationId);
                if (userEntries == null)
                    userEntries = new ArrayList<>();
                userEntries.clear();
                userEntries.addAll(data);
                entriesById.put(relationId, userEntries);
                onActive();
            };
            source.observeForever(observer);
            entrySubscriptions.add(new Pair2<>(source, observer));

            // Fix rate
            fixedFlags.clear();
            // Fixed-rate members get a flag that is true when their pay range around this period
            // has any live shift or flagged expense; the check runs only while period is before
            // that range's end.
            if (relation.second.getSalaryType() == Settings2.RateType.FIX) {
                Pair2<DateValue, DateValue> rtRange = ScheduleHelper.getPeriodRange(period, relation.second.getStartPeriod(), relation.second.getPeriodType(), 0, true);
                if (period.isBefore(rtRange.second)) {
                    // One-element arrays let the two observers share each other's latest result,
                    // so the flag is the OR of both checks whichever emits last.
                    final boolean[] shiftFlag = new boolean[1];
                    final boolean[] expenseFlag = new boolean[1];
                    LiveData<List<Shift>> s5 = EntityQueries.observeTracksForIdsInPeriod(database, stampId, rtRange.first, rtRange.second);
                    Observer<List<Shift>> o5 = (data) -> {
                        shiftFlag[0] = false;
                        for (Shift shift : data) {
                            // Deleted and rejected shifts do not count.
                            if (!shift.isDeleted() && shift.getStatus() != Shift.ShiftStatus.reject) {
                                shiftFlag[0] = true;
                                break;
                            }
                        }
                        fixedFlags.put(stampId.getId(), shiftFlag[0] || expenseFlag[0]);
                        onActive();
                    };
                    s5.observeForever(o5);
                    entrySubscriptions.add(new Pair2<>(s5, o5));

                    // Expenses are queried by the member's kind and id over the same range.
                    LiveData<List<Expense>> s6 = EntityQueries.loadShiftsByTypeBetweenDates(database, stampId.getKind(), stampId.getId(), rtRange.first, rtRange.second);
                    Observer<List<Expense>> o6 = (data) -> {
                        expenseFlag[0] = false;
                        for (Expense expense : data) {
                            if (expense.isFlagged()) {
                                expenseFlag[0] = true;
                                break;
                            }
                        }
                        fixedFlags.put(stampId.getId(), shiftFlag[0] || expenseFlag[0]);
                        onActive();
                    };
                    s6.observeForever(o6);
                    extraSubscriptions.add(new Pair2<>(s6, o6));
                }
            }
        }


        leaveSource = EntityQueries.loadDailyRecords(database, sheet.toRef());
        leaveObserver = (data) -> {
            leavesById.clear();
            for (DailyRecord leave : data) {
                // Keyed by the record's job id cast to int; buildRows reads this map by member id.
                int localUserId = (int) leave.getJobId();
                ArrayList<DailyRecord> existing = leavesById.get(localUserId);
                if (existing == null) {
                    existing = new ArrayList<>();
                }
                existing.add(leave);
                leavesById.put(localUserId, existing);
            }
            onActive();
        };
        leaveSource.observeForever(leaveObserver);
    }

    /**
     * Removes the exact observer registered with each source and empties both lists; the null
     * checks skip incomplete pairs.
     */
    private void unsubscribeDetails() {
        if (rateSubscriptions != null && !rateSubscriptions.isEmpty()) {
            for (Pair2<LiveData<ShiftEntry>, Observer<ShiftEntry>> membership : rateSubscriptions) {
                if (membership.first != null && membership.second != null)
                    membership.first.removeObserver(membership.second);
            }
            rateSubscriptions.clear();
        }

        if (extraSubscriptions != null && !extraSubscriptions.isEmpty()) {
            for (Pair2<LiveData<List<Expense>>, Observer<List<Expense>>> membership : extraSubscriptions) {
                if (membership.first != null && membership.second != null)
                    membership.first.removeObserver(membership.second);
            }
            extraSubscriptions.clear();
        }
    }

    /**
     * Detaches shifts, pay rules, leaves and then details. The pay-rule and leave fields keep
     * their old references, so a second call removes an observer that is no longer attached, which
     * LiveData ignores.
     */
    private void unsubscribeAll() {
        if (this.entrySubscriptions != null && !this.entrySubscriptions.isEmpty()) {
            for (Pair2<LiveData<List<Shift>>, Observer<List<Shift>>> membership : entrySubscriptions) {
                if (membership.first != null && membership.second != null)
                    membership.first.removeObserver(membership.second);
            }
            entrySubscriptions.clear();
        }

        if (jobsSource != null && jobsObserver != null) {
            jobsSource.removeObserver(jobsObserver);
        }

        if (leaveSource != null && leaveObserver != null) {
            leaveSource.removeObserver(leaveObserver);
        }

        unsubscribeDetails();
    }

    @Override
    protected void onActive() {
        super.onActive();
        // The sheet observer dropped by onInactive is attached again; it reloads the sources.
        if (sourcesDropped) {
            sourcesDropped = false;
            // Reattaching makes sheetSource redeliver its latest value, if it has one, which runs
            // the sheet observer and reloads every source.
            sheetSource.observeForever(sheetObserver);
        }
        if (rows != null && !rows.isEmpty()) {
            setValue(buildRows());
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        if (sheetSource != null && sheetObserver != null) {
            sheetSource.removeObserver(sheetObserver);
        }

        unsubscribeAll();
        sourcesDropped = true;
    }
}
