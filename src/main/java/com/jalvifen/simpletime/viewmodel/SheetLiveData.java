/*
 * Builds a timesheet as LiveData: for each selected employee's job it lists per-day work records
 * with wages, the day entries, and the priced expenses, and pairs this list with the absences by
 * id. The constructor reads the date range and the employee filter from preferences, then observes
 * the company through JobLiveData. Each company emission drops and re-creates the database
 * subscriptions. Each source observer refills its holder map and calls onActive, which runs
 * buildSheet once the company, jobs, users, roles and absences have all arrived. onInactive
 * detaches the preference listener, the company observer and every source, and the next onActive
 * attaches them again.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Quintuple;
import com.jalvifen.simpletime.model.Sextuple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.model.WorkDay;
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

/**
 * The emitted Pair2 holds, first, one Quadruple per included job (the job, its WorkDay list, its
 * day entries and its valid rule-priced expenses) and, second, the absences keyed by id.
 */
public class SheetLiveData  extends LiveData<Pair2<ArrayList<Quadruple<Job,ArrayList<WorkDay>,ArrayList<ShiftEntry>,ArrayList<Expense>>>,HashMap<Long, AbsentDay>>> {

    private Context context;
    private AppDatabase db;
    /**
     * Preferences supply the range keys, the employee filter, the weekend days and the overtime
     * flags read while pricing days.
     */
    private SharedPreferences prefs;
    /**
     * Supplies the Company; every company emission resubscribes all database sources.
     */
    private JobLiveData jobLiveData;

    /**
     * buildSheet runs only after these four flags and the company are set; pay rules, shifts,
     * entries, expenses and daily records have no flag, so a sheet can be built before they arrive
     * and is rebuilt as each one arrives.
     */
    private boolean jobsLoaded=false;
    private boolean usersLoaded=false;
    private boolean rolesLoaded=false;
    private boolean absencesLoaded;
    /**
     * Both ends are inclusive days; subscribeSources passes the day after rangeEnd to the queries
     * as an exclusive end.
     */
    private DateValue rangeStart;
    private DateValue rangeEnd;

    // live sources
    private LiveData<List<User>> userSource;
    private LiveData<List<PayRule>> payRuleSource;
    private LiveData<List<Role>> roleSource;
    private LiveData<List<Job>> jobSource;
    private LiveData<List<AbsentDay>> absenceSource;

    private LiveData<List<Shift>> shiftSource;
    private LiveData<List<ShiftEntry>> dayEntrySource;   // custom-amount entries

    // observers
    private Observer<List<User>> userObserver;
    private Observer<List<PayRule>> payRuleObserver;
    private Observer<List<Role>> roleObserver;

    private Observer<List<Job>> jobObserver;
    private Observer<List<Shift>> shiftObserver;
    private Observer<List<ShiftEntry>> dayEntriesObserver;
    private Observer<List<AbsentDay>> absenceObserver;


    // data holders
    private ArrayList<Long> employeeIds;
    /**
     * Keyed by user id, filled by the user observer; buildSheet reads the owner's name from it.
     */
    private HashMap<Integer, User> usersById;
    /**
     * Keyed by the id of each shift's relation; deleted and rejected shifts are left out when this
     * map is filled.
     */
    private HashMap<Integer, ArrayList<Shift>> shiftsByUser;
    /**
     * Looked up by an expense's type id to find the rule that prices it.
     */
    private HashMap<Long, PayRule> payRulesById;
    private HashMap<Integer, ArrayList<ShiftEntry>> dayEntriesByUser;  // entries grouped by user
    private ArrayList<Role> roles;
    /**
     * Keyed by absence id; an entry's units value is used as this key. The same map object is
     * emitted with each sheet.
     */
    private HashMap<Long, AbsentDay> absencesById;


    /**
     * Null until JobLiveData first emits; subscribeSources and onActive both do nothing useful
     * while it is null.
     */
    private Company company;

    private ArrayList<Job> jobs;



    /**
     * Order matters: the holders are created before parseEmployeeIds fills employeeIds and before
     * any observer can write to them, and the listener is registered last.
     */
    public SheetLiveData(Context context) {
        this.context = context;
        db = AppDatabase.getInstance(context);
        prefs = ScheduleHelper.getPreferences(context);

        // The two keys are computed once here and captured by prefsListener, so later changes to
        // the stored jobID do not retarget them.
        String startKey = String.format("%s-start-range", prefs.getString("jobID", ""));
        String endKey = String.format("%s-end-range", prefs.getString("jobID", ""));

        // A stored range needs both keys; otherwise the current month is used, so in a 30-day
        // month the range runs from day 1 to day 30.
        if (prefs.contains(startKey) && prefs.contains(endKey)) {
            rangeStart = new DateValue(prefs.getString(startKey, ""), "yyyy-MM-dd HH:mm:ss");
            rangeEnd = new DateValue(prefs.getString(endKey, ""), "yyyy-MM-dd HH:mm:ss");

        }
        else{
            DateValue now = new DateValue();
            rangeStart = new DateValue(now.getYear(),now.getMonth() , 1);
            rangeEnd = new DateValue(now.getYear(),now.getMonth(), now.getDaysInMonth());

        }

        employeeIds = new ArrayList<>();
        usersById = new HashMap<>();
        shiftsByUser = new HashMap<>();
        payRulesById = new HashMap<>();
        dayEntriesByUser = new HashMap<>();
        expensesByUser = new HashMap<>();
        jobs = new ArrayList<>();
        roles=new ArrayList<>();
        absencesById = new HashMap<>();
        dailyRecordsByJob = new HashMap<>();

        // Without a stored filter employeeIds stays empty, and buildSheet then skips every job
        // because each job's user must be in the list.
        if (prefs.contains("filteredEmployees"))
            parseEmployeeIds(prefs.getString("filteredEmployees", "[]"));

        jobLiveData = new JobLiveData(context);
        // Unsubscribing before subscribing removes the previous company's observers, so they stop
        // writing into the shared holders that the new subscriptions fill.
        companyObserver = c -> {
            company = c;
            unsubscribeSources();
            subscribeSources();
        };
        jobLiveData.observeForever(companyObserver);
        // A filter change re-parses the ids and resubscribes, because the query ids are built from
        // employeeIds. A range-key change replaces that end of the range and resubscribes too.
        // Each branch then calls onActive to rebuild at once from what the holders still contain.
        prefsListener = (sp, key) -> {
            if (key.equals("filteredEmployees")) {
                parseEmployeeIds(sp.getString("filteredEmployees", "[]"));
                // Until the new subscriptions emit, the holders keep the data of the previous
                // subscription, so the immediate rebuild uses that data with the new filter.
                unsubscribeSources(); subscribeSources(); onActive();
            }
            if (key.equals(startKey)) {
                rangeStart = new DateValue(prefs.getString(startKey, ""), "yyyy-MM-dd HH:mm:ss");
                unsubscribeSources(); subscribeSources(); onActive();
            }
            if (key.equals(endKey)) {
                rangeEnd = new DateValue(prefs.getString(endKey, ""), "yyyy-MM-dd HH:mm:ss");
                unsubscribeSources(); subscribeSources(); onActive();
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    // ---------------------- internals ----------------------

    private ArrayList<Triple<DateValue,DateValue,Boolean>>buildPeriods(Job j) {
        ArrayList<Triple<DateValue, DateValue, Boolean>> result = new ArrayList<>();
        Pair2<DateValue, DateValue> p = ScheduleHelper.getPeriodRange(rangeStart, j.getStartPeriod(), j.getPeriodType(), 0, true);
        DateValue startDate = p.first;
        DateValue endDate = p.second;
        while (true) {
            if (endDate.isBefore(rangeEnd) || endDate.isSameDay(rangeEnd)) {
                // Copies are stored because startDate and endDate are changed in place below for
                // the next period.
                result.add(new Triple<>(startDate.copy(), endDate.copy(),false));
                switch (j.getPeriodType()) {
                    case WEEK:
                        startDate.addDays(7);
                        endDate.addDays(7);
                        break;
                    case TWO_WEEK:
                        startDate.addDays(14);
                        endDate.addDays(14);
                        break;
                    // A monthly period starting on the 15th moves to the 15th of the next month
                    // and ends on the 14th of the month after that.
                    case MONTH:
                        startDate.addMonths(1);
                        // For MONTH the end date is rebuilt from the new start rather than
                        // shifted, ending one day before that start plus one month.
                        endDate = new DateValue(startDate);
                        endDate.addMonths(1);
                        endDate.addDays(-1);
                        break;

                }
            }
            else break;
        }
        return result;
    }


    /**
     * Builds one slot per dd-MM-yyyy day holding the summed shift duration, the day's entry,
     * whether everything on that day is approved, the shifts, and the expenses. Three passes run
     * in a fixed order: entries create slots, expenses join and are priced, then shifts are added
     * while carrying over whatever the first two passes put in each slot.
     */
    private HashMap<String, Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>>> groupByDay(
            int userId,
            ArrayList<Shift> shifts) {

        // Sorts in place by the shifts' natural order, so each day's shift list follows it; this
        // also reorders the list held in shiftsByUser.
        Collections.sort(shifts);
        HashMap<String, Quintuple<Integer, ShiftEntry, Boolean,ArrayList<Shift>,ArrayList<Expense>>> map = new HashMap<>();

        // one entry per date; a custom amount becomes an approved expense
        {    /* ---------- 1 · ShiftEntries ---------- */
            // Entries come from dayEntriesByUser under the same user id. Each entry puts a fresh
            // slot, so when two entries share a date the later one replaces the earlier.
            List<ShiftEntry> entries = dayEntriesByUser.get(userId);
            if (entries != null) {
                for (ShiftEntry e : entries) {
                    String key = e.getDate().format("dd-MM-yyyy");

                    ArrayList<Expense> expenseList = new ArrayList<>();
                    boolean approved = true;

                    // A positive custom amount becomes an APPROVED Expense with id 0, dated on the
                    // entry's date, titled with the custom string and totalled at that amount. An
                    // entry's slot always starts as approved.
                    if (e.getAmount() > 0) {
                        Expense expense = new Expense(0,
                                                      company.getId(),
                                                      company.isArchived(),
                                e.getShift().getId(),
                                e.getDate(),
                                e.getDate(),
                                0,
                                e.getAmount(),
                                e.getComment(),
                                Expense.ExpenseStatus.APPROVED
                                );
                        expense.setTitle(context.getString(R.string.custom));
                        expense.setTotal(e.getAmount());
                        expenseList.add(expense);
                    }

                    map.put(key, new Quintuple<>(
                            0,                 // duration
                            e,                 // ShiftEntry
                            approved,
                            new ArrayList<>(), //shifts
                            expenseList // expenses
                    ));
                }
            }
        }

        {   /* ---------- 2 · Expenses ---------- */
            // Invalid expenses are skipped. An expense on a date with no slot opens one with no
            // entry, whose approval starts from the expense's own status.
            ArrayList<Expense> expenses = expensesByUser.get(userId);
            Map<Long, Map<String, ArrayList<Expense>>> bracketsByRule = new HashMap<>();

            if (expenses != null) {
                for (Expense ex : expenses) {

                    if (!ex.isValid())
                        continue;

                    String key = ex.getDate().format("dd-MM-yyyy");

                    Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>, ArrayList<Expense>> existing
                            = map.get(key);

                    boolean approved = ex.isApproved();

                    if (existing == null) {
                        existing = new Quintuple<>(
                                0,              // duration
                                null,           // ShiftEntry
                                approved,
                                new ArrayList<>(),
                                new ArrayList<>() // expenses (may be empty)
                        );
                    }

                    // Expenses with a rule take the rule's name as title. FLAT rules set the total
                    // right away. BRACKET expenses are gathered by rule id and then by date, so
                    // applyTierRates later sees all of one rule's expenses for one day together.
                    // Expenses without a rule keep their stored title and total.
                    PayRule rule = payRulesById.get(ex.getTypeId());
                    if (rule != null) {
                        ex.setTitle(rule.getName());
                        if (rule.getPlan() == PayRule.PayPlan.FLAT) {
                            ex.setTotal(ex.calculateAmount(rule.getType(), rule.getValue()));
                        } else if (rule.getPlan() == PayRule.PayPlan.BRACKET) {
                            Map<String, ArrayList<Expense>> bracketMap = bracketsByRule.get(ex.getTypeId());
                            if (bracketMap == null) {
                                bracketMap = new HashMap<>();
                                bracketsByRule.put(ex.getTypeId(), bracketMap);
                            }

                            ArrayList<Expense> expList = bracketMap.get(key);
                            if (expList == null) {
                                expList = new ArrayList<>();
                            }
                            expList.add(ex);
                            bracketMap.put(key, expList);
                        }
                    }
                    // The expense joins the day whether or not it has a rule.
                    existing.fifth.add(ex);

                    // A day stays approved only while every entry, expense and shift on it is
                    // approved; one pending expense makes the whole day unapproved.
                    existing.third = existing.third && approved;

                    map.put(key, existing);
                }

                // Runs after every expense is gathered, so each day's bracket group is tiered once
                // with all of its members.
                for (Map.Entry<Long, Map<String, ArrayList<Expense>>> ruleEntry : bracketsByRule.entrySet()) {
                    Long ruleId = ruleEntry.getKey();
                    PayRule rule = payRulesById.get(ruleId);
                    if (rule == null)
                        continue;

                    for (Map.Entry<String, ArrayList<Expense>> dateEntry : ruleEntry.getValue().entrySet()) {
                        PayCalculator.applyTierRates(rule, dateEntry.getValue());
                    }
                }
            }
        }

        // A shift is keyed by its start date, so a shift running past midnight counts fully on the
        // day it started. Its duration is added to the slot's total: a slot holding 3600 plus a
        // shift of 1800 gives 5400.
        for (Shift s : shifts) {

            boolean approved = s.getStatus() == Shift.ShiftStatus.approved;
            String key = s.getStart().format("dd-MM-yyyy");

            int h = 0;
            ShiftEntry entry = null;

            ArrayList<Shift> list = new ArrayList<>();
            ArrayList<Expense> exp = new ArrayList<>();


            Quintuple<Integer, ShiftEntry, Boolean,ArrayList<Shift>,ArrayList<Expense>> existing = null;
            // The slot's existing lists are reused, so the shift is appended to the same list
            // objects that already hold that day's shifts and expenses.
            if (map.containsKey(key) && (existing = map.get(key)) != null) {
                h = existing.first;
                entry = existing.second;                     // carry over entry
                approved = existing.third && approved;
                list=existing.fourth;
                exp=existing.fifth;
            }
            list.add(s);
            h = (int) (h + s.getDurationSeconds());
            map.put(key, new Quintuple<>(h, entry, approved,list,exp));

        }

        return map;
    }

    /**
     * Finds the first period containing the date, with both ends inclusive. It marks that period,
     * removes it so it can be paid only once, and records its end date as dd-MM-yyyy in matched.
     * With periods 1–7 and 8–14, the date day 3 removes the first period and adds the key for day
     * 7. The loop breaks right after the removal, so the iterator is not used again.
     */
    private void consumeMatchingPeriod(ArrayList<Triple<DateValue, DateValue,Boolean>> periodList,ArrayList<String> matched,DateValue date) {
        for (Iterator<Triple<DateValue, DateValue, Boolean>> it = periodList.iterator(); it.hasNext(); ) {
            Triple<DateValue,DateValue,Boolean> range=it.next();
            if (!date.isBefore(range.first) && !date.isAfter(range.second)) {
                range.third=true;
                periodList.remove(range);
                matched.add(range.second.format("dd-MM-yyyy"));
                break;
            }
        }
    }

    /**
     * The list is cleared first. On malformed JSON the error is logged, and any ids read before
     * the failure stay in the list.
     */
    private void parseEmployeeIds(String json) {
        employeeIds.clear();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++)
                employeeIds.add(arr.getLong(i));
        } catch (Exception e) {
            CommonUtils.logError("parse json error " + e.getMessage());
        }
    }

    /**
     * Works on a copy of the jobs list, so the single-job case below can replace its contents
     * without changing the jobs field. For each job whose user is selected, it sets the name and
     * role labels, builds periods for fixed pay, groups days, prices each day, adds the remaining
     * fixed periods, labels the absence entries and prices the expenses.
     */
    private Pair2<ArrayList<Quadruple<Job,ArrayList<WorkDay>,ArrayList<ShiftEntry>,ArrayList<Expense>>>,HashMap<Long, AbsentDay>> buildSheet() {

         ArrayList<Job> jobs=new ArrayList<>(this.jobs);

        // For an archived company with exactly one selected employee, the observed jobs are
        // replaced by one Job built from the company settings for that employee, with both
        // overtime flags read from preferences. With none or several selected, the observed jobs
        // are used.
        if(company.isArchived() && employeeIds.size()==1){
            jobs.clear();
            Settings2 settings=company.getSettings();

            Job singleJob = new Job((int) company.toRef().getId(),
                    employeeIds.get(0).intValue(),
                    settings.getColor(),
                    company.getCreated(),
                    company.getPermission(),
                    settings.getBaseRate(),
                    settings.getRateType(),
                    settings.getPeriodType(),
                    settings.getPeriodLength(),
                    settings.getCurrency(),0,0,"",
                    null,0, Job.PaymentType.NONE,"",
                    ScheduleHelper.isOvertimeEnabled(prefs, company.toRef(), false),
                    settings.getFixedRate(),
                    settings.getMinRate(),
                    settings.getFirstOvertimeMultiplier(),
                    settings.getSecondOvertimeMultiplier(),
                    false,
                    ScheduleHelper.isOvertimeEnabled(prefs, company.toRef(), true),
                    settings.getThirdOvertimeMultiplier(),
                    settings.getMaxRate(),
                    settings.getRoundingStep(),
                    settings.getFourthOvertimeMultiplier(),
                    settings.getFifthOvertimeMultiplier());
            jobs.add(singleJob);
        }

        ArrayList<Quadruple<Job, ArrayList<WorkDay>, ArrayList<ShiftEntry>,ArrayList<Expense>>> sheet = new ArrayList<>();

        for (Job job : jobs) {

            int uId = job.getUserId();
            if (!employeeIds.contains((long)uId)) continue;

            // The list copy is shallow, so this setter and setComment below change the Job objects
            // held in the jobs field as well; a user not yet loaded leaves the name unset.
            User owner = usersById.get(uId);
            if (owner!=null) {
                job.setSettings(new PersonName(owner.getName(), owner.getLastName()));
            }

            // Only the first role whose id equals the job's role gets its name stored through
            // setComment.
            for (Role role : roles) {
                if (role.getId() == job.getRole()) {
                    job.setComment(role.getName());
                    break;
                }
            }

            // FIX rate type means pay per period rather than per hour: the fixed amount is added
            // once per period, and hourly wages are not computed.
            boolean isFixed = job.getSalaryType() == Settings2.RateType.FIX;

            ArrayList<String> matchedDates=new ArrayList<>();
            ArrayList<Triple<DateValue,DateValue,Boolean>> periods=new ArrayList<>();
            if(isFixed)
                periods= buildPeriods(job);

            // A user with no shifts still gets days built from entries and expenses.
            ArrayList<Shift> userShifts = shiftsByUser.get(uId);

            if (userShifts==null)
                userShifts=new ArrayList<>();

            ArrayList<WorkDay> workDays=new ArrayList<>();

            // group and calculate
                HashMap<String, Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>>> grouped =
                        groupByDay(uId, userShifts);

                // Archived companies price each day through computeBreakdown over the company
                // settings. The day's rate is written into those settings first, and the base rate
                // saved here is put back after the loop.
                if (company.isArchived()) {
                    float baseRate = company.getSettings().getBaseRate();
                    for (Map.Entry<String, Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>>> e : grouped.entrySet()) {
                        DateValue currentDate=new DateValue(e.getKey(),"dd-MM-yyyy");
                        Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>> tuple = e.getValue();
                        int minutes = tuple.first;
                        // Reads and parses the weekend-day preference again for every day; a day
                        // counts as a holiday when its day of week is in that list.
                        boolean isHoliday=loadWeekendDays().contains(currentDate.getDayOfWeek());

                        // The rate comes from the daily records stored under this user id for the
                        // current date.
                        float rate=PayCalculator.findApplicableRate(job,dailyRecordsByJob.get(uId),currentDate);
                        // The day's rate is written into the company settings before
                        // computeBreakdown reads them; the original base rate is put back after
                        // the last day.
                        company.getSettings().setBaseRate(rate);

                        float wage = 0f;
                        if (!isFixed) {
                            boolean isOvertime = ScheduleHelper.isOvertimeEnabled(prefs, company.toRef(), false);
                            boolean isHolidayPay = ScheduleHelper.isOvertimeEnabled(prefs, company.toRef(), true);
                            Sextuple<Float, Float, Float, Float, Float, Float> breakdown =
                                    PayCalculator.computeBreakdown(company.getSettings(), minutes,
                                                                   isOvertime, isHoliday, isHolidayPay);

                            // Only the first three parts of the six-value breakdown make up the
                            // wage.
                            wage = breakdown.first + breakdown.second + breakdown.third;

                            // add compensation for the absence linked to the entry
                            ShiftEntry entry = tuple.second;
                            // An entry's units value is an absence id. Its duration divided by 60
                            // is paid at the job's hourly wage, so a duration of 480 at a wage of
                            // 15 adds 8 × 15 = 120.
                            if (entry != null && entry.getUnits() > 0) {
                                AbsentDay absence = absencesById.get(tuple.second.getUnits());
                                if (absence != null && absence.getDuration() > 0) {
                                    float absenceHours = absence.getDuration() / 60f;
                                    wage += job.getHourlyWage() * absenceHours;
                                }
                            }
                        }

                        // Valid expenses add their totals for both fixed and hourly jobs.
                        ArrayList<Expense> expenses=tuple.fifth;
                        if(expenses!=null){
                            for(Expense expense: expenses){
                                if(expense.isValid())
                                    wage+=expense.getTotal();
                            }
                        }

                        // A fixed job's day with time or a nonzero wage consumes the period
                        // containing it. If that period ends on this same day, its fixed rate is
                        // added here, and the key is removed so the loop after the days does not
                        // pay it again.
                        if (isFixed) {
                            if(minutes>0 || wage!=0){
                                consumeMatchingPeriod(periods, matchedDates,currentDate);
                                if(matchedDates.contains(e.getKey())){
                                    wage+=PayCalculator.findApplicableRate(job,dailyRecordsByJob.get(uId),currentDate);
                                    matchedDates.remove(e.getKey());
                                }
                            }
                        }

                        // Stores the day key, the summed duration, the rate, the wage, the
                        // approval flag, the shifts and the expenses.
                        workDays.add(new WorkDay(e.getKey(), minutes,rate,wage,tuple.third,tuple.fourth,tuple.fifth));
                    }
                    company.getSettings().setBaseRate(baseRate);
                }
                else {

                    for (Map.Entry<String, Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>>> e : grouped.entrySet()) {
                        Quintuple<Integer, ShiftEntry, Boolean, ArrayList<Shift>,ArrayList<Expense>> tuple = e.getValue();
                        DateValue currentDate=new DateValue(e.getKey(),"dd-MM-yyyy");

                        int minutes = tuple.first;

                        float rate=PayCalculator.findApplicableRate(job,dailyRecordsByJob.get(uId),currentDate);

                        float wage = 0f;

                        // Paying per hour
                        if (!isFixed) {
                            // The last argument tells calculateWage whether this day of week is
                            // one of the job's working days.
                            wage = PayCalculator.calculateWage(
                                    job,
                                    rate,
                                    minutes,
                                    job.parseWorkingDays().contains(currentDate.getDayOfWeek()));

                            // add compensation for the absence linked to the entry
                            ShiftEntry entry = tuple.second;
                            if (entry != null && entry.getUnits() > 0) {
                                AbsentDay absence = absencesById.get(tuple.second.getUnits());
                                if (absence != null && absence.getDuration() > 0) {
                                    float absenceHours = absence.getDuration() / 60f;
                                    // Here the absence is paid at the day's rate: a duration of
                                    // 120 at a rate of 20 adds 2 × 20 = 40.
                                    wage += absenceHours * rate;
                                }
                            }
                        }

                        ArrayList<Expense> expenses=tuple.fifth;

                        if(expenses!=null){
                            for(Expense expense: expenses){
                                if(expense.isValid()) wage+=expense.getTotal();
                            }
                        }

                        // matchedDates is filled only for fixed jobs, so for hourly jobs the check
                        // below never matches.
                        if(minutes>0 || wage!=0){
                            if(isFixed) consumeMatchingPeriod(periods, matchedDates,currentDate);

                            // a period ending on this day adds its fixed pay here
                            if(matchedDates.contains(e.getKey())) {
                                wage+=PayCalculator.findApplicableRate(job,dailyRecordsByJob.get(uId),currentDate);
                                matchedDates.remove(e.getKey());
                            }
                        }

                        workDays.add(new WorkDay(e.getKey(), minutes,rate,wage,tuple.third,tuple.fourth,tuple.fifth));

                    }
                }

            // add the remaining matched periods with their fixed pay
            if (isFixed) {

                // Each key left here belongs to a period consumed on a day other than its end,
                // where the end day was not handled afterwards. Each becomes an approved WorkDay
                // on that end date with zero duration, empty lists, and a wage equal to the rate.
                // For a period 1–7 consumed on day 3 with nothing on day 7, this adds day 7 at the
                // fixed rate.
                for (String key : matchedDates) {
                    DateValue date = new DateValue(key, "dd-MM-yyyy");
                    float rate=PayCalculator.findApplicableRate(job,dailyRecordsByJob.get(uId),date);

                    WorkDay workDay = new WorkDay(key, 0, rate,rate, true,new ArrayList<>(),new ArrayList<>());
                    workDays.add(workDay);
                }
            }


            // These are the same entry objects used in the day slots. Each one pointing to a known
            // absence gets the absence's name as label and its duration through setSequence.
            ArrayList<ShiftEntry> dayEntries = dayEntriesByUser.get(uId);
            if (dayEntries == null) dayEntries = new ArrayList<>();

            for (ShiftEntry entry : dayEntries) {
                long id = entry.getUnits();
                if (id > 0) {
                    AbsentDay absence = absencesById.get(id);
                    if (absence != null) {
                        entry.setLabel(absence.getName());
                        entry.setSequence(absence.getDuration());
                    }
                }
            }

            // expenses with a known pay rule, priced by that rule
            ArrayList<Expense> userExpenses = expensesByUser.get(uId);
            // The expenses here are the objects already priced in groupByDay, so FLAT totals are
            // recomputed with the same rule and bracket groups are tiered again. Only valid
            // expenses with a known rule go into the returned list; expenses without a rule still
            // count in the day wages but are left out of it.
            Map<Long, Map<String, ArrayList<Expense>>> bracketsByRule = new HashMap<>();
            ArrayList<Expense> validExpenses = new ArrayList<>();
            if (userExpenses != null) {
                for (Expense ex : userExpenses) {
                    PayRule rule = payRulesById.get(ex.getTypeId());
                    if (rule != null && ex.isValid()) {
                        if (rule.getPlan() == PayRule.PayPlan.FLAT) {
                            ex.setTotal(ex.calculateAmount(rule.getType(), rule.getValue()));
                        } else if (rule.getPlan() == PayRule.PayPlan.BRACKET) {
                            Map<String, ArrayList<Expense>> bracketMap = bracketsByRule.get(ex.getTypeId());
                            String key = ex.getDate().format("dd-MM-yyyy");
                            ArrayList<Expense> expList = new ArrayList<>();
                            if (bracketMap == null) {
                                bracketMap = new HashMap<>();
                                bracketMap.put(key, expList);
                            } else if (bracketMap.containsKey(key)) {
                                expList = bracketMap.get(key);
                            }
                            expList.add(ex);
                            bracketMap.put(key, expList);
                            bracketsByRule.put(ex.getTypeId(), bracketMap);
                        }
                        validExpenses.add(ex);
                    }
                }

                for (Map.Entry<Long, Map<String, ArrayList<Expense>>> ruleEntry : bracketsByRule.entrySet()) {
                    Long ruleId = ruleEntry.getKey();
                    PayRule rule = payRulesById.get(ruleId);
                    if (rule == null)
                        continue;

                    for (Map.Entry<String, ArrayList<Expense>> dateEntry : ruleEntry.getValue().entrySet()) {
                        PayCalculator.applyTierRates(rule, dateEntry.getValue());
                    }
                }
            }

            sheet.add(new Quadruple<>(job, workDays,dayEntries,validExpenses));
        }

            // The pair holds the live absencesById map itself, which the absence observer clears
            // and refills on its next emission.
            return new Pair2<>(sheet,absencesById);
    }

    /**
     * The key is built from the serialized company reference. A missing company or key gives an
     * empty list. The stored JSON array holds day numbers as strings; on a parse error the failure
     * is logged and the days read so far are returned.
     */
    private ArrayList<Integer> loadWeekendDays() {

        ArrayList<Integer> weekendDays = new ArrayList<>();

        if(company==null) return weekendDays;

        String key = String.format("%s-weekend-days", Stamp.serialize(company.toRef()));

        if (!prefs.contains(key)) {
            return weekendDays;
        }

        try {
            JSONArray arr = new JSONArray(prefs.getString(key, ""));
            for (int i = 0; i < arr.length(); i++) {
                weekendDays.add(Integer.parseInt(arr.getString(i)));
            }
        } catch (Exception e) {
            CommonUtils.logError(e.getMessage());
        }

        return weekendDays;
    }


    /**
     * Without a company nothing is subscribed. Each block stores its new source and observer in
     * fields so unsubscribeSources can remove them, and each observer clears and refills its
     * holder and then calls onActive to rebuild.
     */
    private void subscribeSources() {
        if(company==null) return;


        {
            userSource = EntityQueries.observeAllUsers(db);
            userObserver = p -> {
                usersLoaded = true;
                usersById.clear();
                for (User u : p) usersById.put(u.getId(), u);
                onActive();
            };
            userSource.observeForever(userObserver);
        }

            // Jobs are queried by the company's id cast to int.
            jobSource= EntityQueries.observeJobsByType(db,(int)company.toRef().getId());
            jobObserver = j -> {
                jobsLoaded = true;
                jobs.clear();
                jobs.addAll(j);
                onActive();
            };
            jobSource.observeForever(jobObserver);

            // Pay rules have no loaded flag, so expenses can be shown with unpriced totals until
            // this emission triggers a rebuild.
            payRuleSource= EntityQueries.loadPayRules(db,company.toRef());
            payRuleObserver = p -> {
                payRulesById.clear();
                for (PayRule pr : p) payRulesById.put(pr.getId(), pr);
                onActive();
            };
            payRuleSource.observeForever(payRuleObserver);

        // Each selected employee id, cast to int, is paired with the company reference for the
        // range queries.
        ArrayList<CompositeId> ids = new ArrayList<>();
        for (long id : employeeIds) ids.add(new CompositeId((int) id, company.toRef()));

        // The queries take an exclusive end: the day after rangeEnd. rangeEnd is copied
        // first, so the stored range stays as it is.
        DateValue endDate=rangeEnd.copy();
        endDate.addDays(1);

        {
            shiftSource = EntityQueries.observeTracksForIdsForPeriod(db, ids, rangeStart, endDate);
            shiftObserver = t -> {
                shiftsByUser.clear();
                for (Shift s : t) {
                    // Deleted and rejected shifts never reach shiftsByUser; a shift without a
                    // relation is logged and dropped, since its user id comes from that relation.
                    if(s.isDeleted() || s.getStatus()== Shift.ShiftStatus.reject)
                        continue;

                    if (s.getRelation() == null) {
                        CommonUtils.logError("Shift with no relation!!!!!");
                        continue;
                    }
                    int uid = s.getRelation().getId();
                    if (shiftsByUser.get(uid) == null)
                        shiftsByUser.put(uid, new ArrayList<>());
                    shiftsByUser.get(uid).add(s);
                }
                onActive();
            };
            shiftSource.observeForever(shiftObserver);
        }

        {       // entries with an amount or an absence
            dayEntrySource = EntityQueries.loadDayEntriesForIdsBetweenDates(db, ids, rangeStart, endDate);
            dayEntriesObserver = ents -> {
                dayEntriesByUser.clear();
                for (ShiftEntry ent : ents) {
                    long units=ent.getUnits();
                    // Only entries with a positive amount or a nonzero units value are kept. They
                    // are grouped by the id of the entry's shift reference, the same key
                    // groupByDay looks up.
                    if (ent.getAmount()>0 || units!=0) {
                        int uid = ent.getShift().getId();
                        ArrayList<ShiftEntry> list = dayEntriesByUser.get(uid);
                        if (list == null) list = new ArrayList<>();
                        list.add(ent);
                        dayEntriesByUser.put(uid, list);
                    }
                }
                onActive();
            };
            dayEntrySource.observeForever(dayEntriesObserver);
        }

        {
            // The returned expenses are filtered to valid ones and grouped by their user id cast
            // to int.
            expenseSource=EntityQueries.loadShiftsForIdsBetweenDates(db, company.toRef(),ids, rangeStart, endDate);
            expenseObserver = expenses -> {
                expensesByUser.clear();
                for (Expense exp : expenses) {

                    if (!exp.isValid())
                        continue;

                    int uid = (int)exp.getUserId();
                    ArrayList<Expense> list = expensesByUser.get(uid);
                    if (list == null) list = new ArrayList<>();
                    list.add(exp);
                    expensesByUser.put(uid, list);
                }
                onActive();
            };
            expenseSource.observeForever(expenseObserver);
        }

        {
            roleSource = EntityQueries.observeRolesForHolder(db,company.toRef());
            roleObserver = roleList -> {
                rolesLoaded = true;
                roles.clear();
                roles.addAll(roleList);
                onActive();
            };
            roleSource.observeForever(roleObserver);

            // Absences for the company are keyed by id; inside this lambda the name jobs is the
            // AbsentDay list, not the jobs field.
            absenceSource = EntityQueries.loadJobsForHolder(db, company.toRef());
            absenceObserver = jobs -> {
                absencesLoaded = true;
                absencesById.clear();
                for (AbsentDay j : jobs) {
                    absencesById.put(j.getId(), j);
                }
                onActive();
            };
            absenceSource.observeForever(absenceObserver);
        }

        {
        // Daily records are grouped by their job id cast to int.
        dailyRecordSource = EntityQueries.loadDailyRecords(db, company.toRef());
        dailyRecordObserver = recordList -> {
            dailyRecordsByJob.clear();
            for (DailyRecord rec : recordList) {
                int jobId = (int)rec.getJobId();
                ArrayList<DailyRecord> list = dailyRecordsByJob.get(jobId);
                if (list == null) list = new ArrayList<>();
                list.add(rec);
                dailyRecordsByJob.put(jobId, list);
            }
            onActive();
        };
        dailyRecordSource.observeForever(dailyRecordObserver);
    }
    }

    /**
     * Each observer is removed only if both its source and its observer were ever created; the
     * fields keep their values, so a later call removes the same observers again.
     */
    private void unsubscribeSources() {
        if (userSource != null && userObserver != null) userSource.removeObserver(userObserver);
        if (jobSource != null && jobObserver != null) jobSource.removeObserver(jobObserver);
        if (shiftSource != null && shiftObserver != null) shiftSource.removeObserver(shiftObserver);
        if (dayEntrySource != null && dayEntriesObserver != null) dayEntrySource.removeObserver(dayEntriesObserver);
        if (payRuleSource != null && payRuleObserver != null) payRuleSource.removeObserver(payRuleObserver);
        if (roleSource != null && roleObserver != null) roleSource.removeObserver(roleObserver);
        if (absenceSource != null && absenceObserver != null) absenceSource.removeObserver(absenceObserver);
        if (expenseSource != null && expenseObserver != null) expenseSource.removeObserver(expenseObserver);
        if (dailyRecordSource != null && dailyRecordObserver != null) dailyRecordSource.removeObserver(dailyRecordObserver);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Observer<Company> companyObserver;
    /**
     * Set by onInactive so the next onActive knows to attach the listener and the company observer
     * again.
     */
    private boolean listenersDropped;

    private HashMap<Integer,ArrayList<Expense>> expensesByUser;
    private LiveData<List<Expense>>expenseSource;
    private Observer<List<Expense>>expenseObserver;
    private HashMap<Integer, ArrayList<DailyRecord>> dailyRecordsByJob;
    private LiveData<List<DailyRecord>> dailyRecordSource;
    private Observer<List<DailyRecord>> dailyRecordObserver;


    /**
     * Besides the lifecycle call, every source observer and the preference listener call this
     * method directly to trigger a rebuild.
     */
    @Override protected void onActive() {
        super.onActive();
        // Listeners dropped by onInactive are attached again; the company observer resubscribes
        // the sources.
        if (listenersDropped) {
            // The flag is cleared before the simulated filter change, because that change calls
            // onActive again, which must not re-enter this block. The simulated change re-parses
            // the ids and resubscribes the sources.
            listenersDropped = false;
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            prefsListener.onSharedPreferenceChanged(prefs, "filteredEmployees");
            jobLiveData.observeForever(companyObserver);
        }
        // No sheet is emitted until the company and the four flagged sources are all present.
        if (company!=null && jobsLoaded && usersLoaded && rolesLoaded && absencesLoaded)
            setValue(buildSheet());
    }

    /**
     * Drops the preference listener, the company observer and every source subscription, so no
     * rebuild runs while nothing observes this LiveData.
     */
    @Override protected void onInactive() {
        super.onInactive();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        jobLiveData.clearObservers();
        unsubscribeSources();
        listenersDropped = true;
    }
}
