/*
 * A view model that keeps the current job and employee record and exposes database queries and
 * preference reads and writes scoped to them. Most queries build a CompositeId from the user id
 * given by getUserId and a job Stamp, taken from the "jobID" preference, the in-memory job field
 * or the loaded employee record. Results come back either as LiveData, some merged from several
 * sources through MediatorLiveData, or through a ValueCallback handed on to EntityQueries. Dates
 * are stored as strings in preferences in dd/MM/yyyy form and parsed back on read, with a fresh
 * DateValue on failure. The employee field is filled only by the session observer, so any method
 * that dereferences it needs that record to have arrived first.
 */
package com.jalvifen.simpletime.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.util.SparseBooleanArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class EmployeeViewModel extends AndroidViewModel {

    private AppDatabase database;
    private SharedPreferences preferences;
    /**
     * Latest record published by session; null until the first emission and whenever the session
     * emits null. getWeekendDays, saveEntry and isOvertimeEnabled fall back to defaults when it is
     * null, but getDayTotal, fetchDetails, fetchDayTotal and getRecordsForJob call toRef on it
     * unchecked.
     */
    private Company employee;
    /**
     * In-memory job used by the pay rule, expense, group, role, member, payroll and overview
     * queries. Other methods re-read "jobID" from preferences on each call instead, so the two
     * agree only as long as that key is written through setJob.
     */
    private Stamp job;
    private JobLiveData session;

    public EmployeeViewModel(Application application) {
        super(application);

        this.database = AppDatabase.getInstance(application.getApplicationContext());
        this.preferences = ScheduleHelper.getPreferences(application.getApplicationContext());
        // Starts from the stored job; setJob replaces it.
        this.job = Stamp.parse(preferences.getString("jobID", ""));


        // Building the session live data may throw; the message is logged and construction carries
        // on.
        try {
            this.session = new JobLiveData(application.getApplicationContext());
        } catch (Exception ex) {
            CommonUtils.logError(ex.getMessage());
        }

        observeEmployee();
    }

    private void observeEmployee() {

        // observeForever keeps employee in step with the session without a lifecycle owner; a
        // null record clears it. The job key is set by setJob, before the record loads.
        session.observeForever(rec -> {
            employee = rec;
        });
    }

    /**
     * Returns the stored user id, -1 when none is stored and login was not skipped, or -2 as noted
     * below.
     */
    public long getUserId() {

        // -2 marks a user who skipped the login
        long id = preferences.getLong("userID", -1);
        if (id == -1 && preferences.getBoolean("skipLogin", false)) {
            id = -2;
        }
        return id;
    }

    public ArrayList<Integer> getWeekendDays() {

        ArrayList<Integer> result = new ArrayList<>();
        if (employee == null) {
            return result;
        }

        // The preference key is the serialized employee reference followed by "-weekend-days". A
        // missing key gives an empty list.
        String key = String.format("%s-weekend-days", Stamp.serialize(employee.toRef()));

        if (!preferences.contains(key)) {
            return result;
        }

        try {

            // The stored value is a JSON array; each element is read as a string and parsed as an
            // int, so ["6","7"] gives [6, 7]. Days are added one by one, so a bad element leaves
            // the days parsed before it in the result.
            JSONArray ja = new JSONArray(preferences.getString(key, ""));
            for (int i = 0; i < ja.length(); i++) {
                result.add(Integer.parseInt(ja.getString(i)));
            }
        } catch (Exception e) {
            CommonUtils.logError(e.getMessage());
        }

        return result;
    }

    public LiveData<User> getEmployee(int id) {

        return EntityQueries.loadUser(this.database, id);
    }

    /**
     * Merges three queries into one nested Pair: first.first holds the shifts for the period,
     * first.second holds the day total entry, and second holds the AbsentDay records for the
     * holder. The same composite object is mutated and re-published on every change, so observers
     * receive one shared instance.
     */
    public LiveData<Pair<Pair<List<Shift>, ShiftEntry>, ArrayList<AbsentDay>>> getTimesheetData(int period, int day, int month, boolean extended) {

        MediatorLiveData<Pair<Pair<List<Shift>, ShiftEntry>, ArrayList<AbsentDay>>> data = new MediatorLiveData<>();

        int userId = (int) getUserId();
        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        // The user id is narrowed to int, so -1 and -2 pass through unchanged.
        CompositeId compositeId = new CompositeId(userId, jobId);
        final DateValue requestedDate = new DateValue();
        requestedDate.setYear(period);
        requestedDate.setMonth(day);
        requestedDate.setDay(month);

        ShiftEntry ret = new ShiftEntry(compositeId, requestedDate);
        final Pair<Pair<List<Shift>, ShiftEntry>, ArrayList<AbsentDay>> composite = new Pair<>(new Pair<>(new ArrayList<Shift>(), ret), new ArrayList<>());

        // the result is only published once all three sources have delivered
        final SparseBooleanArray completed = new SparseBooleanArray();

        // Source 0 is the AbsentDay list for the holder kind. Its contents fully replace
        // composite.second on each emission.
        data.addSource(EntityQueries.loadJobsForHolder(database, compositeId.getKind()), records -> {

            // The flag only marks the first delivery and is never reset. Once all three sources
            // have reported, any later emission from any one of them publishes again.
            if (!completed.get(0, false)) {
                completed.put(0, true);
            }

            composite.second.clear();
            composite.second.addAll(records);

            if (completed.get(1, false) && completed.get(2, false)) {
                data.setValue(composite);
            }
        });


        // Source 1 is the day total. A null entry resets amount, comment and units to zero or
        // empty, so no values from an earlier emission linger.
        data.addSource(EntityQueries.loadDayEntryByRef(database, compositeId, requestedDate), entry -> {

            if (!completed.get(1, false)) {
                completed.put(1, true);
            }

            if (entry == null) {
                composite.first.second.setAmount(0f);
                composite.first.second.setComment("");
                composite.first.second.setUnits(0L);
            } else {

                composite.first.second.setAmount(entry.getAmount());
                composite.first.second.setComment(entry.getComment());
                composite.first.second.setUnits(entry.getUnits());
            }

            if (completed.get(0, false) && completed.get(2, false)) {
                data.setValue(composite);
            }
        });

        // Source 2 is the shift list for the period; it replaces composite.first.first wholesale.
        data.addSource(EntityQueries.loadTracksForPeriod(database, compositeId, period, day, month, extended), tracks -> {

            if (!completed.get(2, false)) {
                completed.put(2, true);
            }

            composite.first.first.clear();
            composite.first.first.addAll(tracks);

            if (completed.get(0, false) && completed.get(1, false)) {
                data.setValue(composite);
            }
        });

        return data;
    }

    public LiveData<ShiftRequest> getRecord(long id) {

        return EntityQueries.loadShiftById(database, id);
    }

    public LiveData<Pair<Boolean, Pair<List<Company>, HashMap<String, Shift>>>> getSummary(Context context) {

        // Creates a new JobEntriesLiveData per call, bound to the current user id.
        return new JobEntriesLiveData(context, (int) getUserId());
    }

    public LiveData<Shift> getEntry(CompositeId id, long time, boolean reloadCache) {

        return EntityQueries.loadTrackAtTime(database, id, time, reloadCache);
    }

    public LiveData<ShiftEntry> getDayTotal(DateValue date) {

        // Needs a loaded employee, because toRef is called without a null check.
        CompositeId id = new CompositeId((int) getUserId(), employee.toRef());

        return EntityQueries.loadDayEntryByRef(database, id, date);
    }

    public LiveData<List<Shift>> getEntriesInRange(DateValue from, DateValue to) {

        MediatorLiveData<List<Shift>> data = new MediatorLiveData<>();
        // Keys the range query by the stored job id rather than the employee record.
        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        CompositeId compositeId = new CompositeId((int) getUserId(), jobId);

        data.addSource(EntityQueries.observeTracksForIdsInPeriod(database, compositeId, from, to), data::setValue);
        return data;
    }

    public void fetchEntries(int period, int day, int month, boolean extended, ValueCallback<List<Shift>> callback) {

        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        CompositeId compositeId = new CompositeId((int) getUserId(), jobId);

        EntityQueries.observeTracksForPeriod(database, compositeId, period, day, month, callback);
    }

    public void fetchPeriod(long startDate, long endDate, ValueCallback<Job> callback) {

        EntityQueries.observeRecordsByRange(database, startDate, endDate, callback);
    }

    public void fetchEntriesFor(CompositeId compositeId, ValueCallback<List<Shift>> callback) {

        EntityQueries.observeTracksForKey(database, compositeId, callback);
    }

    public void saveClock(AbsentDay rec) {
        EntityQueries.insertJob(database, rec);
    }

    public void saveEmployee(Company rec) {
        EntityQueries.addJobRecord(database, rec);
    }

    public void updateJob(Company rec) {
        EntityQueries.updateJob(database, rec);
    }

    /**
     * Drops the track silently when no employee is loaded. Otherwise it sets the local flag from
     * the employee's archived state and replaces the relation with the current user and employee
     * before inserting.
     */
    public void saveEntry(Shift track) {

        if (employee == null) {
            return;
        }
        track.setLocal(employee.isArchived());
        track.setRelation(new CompositeId((int) getUserId(), employee.toRef()));

        EntityQueries.addEntity(database, track);
    }

    public void fetchJobs(ValueCallback<List<PayRule>> callback) {
        EntityQueries.observePayRules(database, job, callback);
    }

    public void setFilterType(CommonUtils.MemberType filterType) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("filterType", filterType.name());
        editor.apply();
    }

    public void setDefaultJob(Stamp jobId) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("defaultJob", Stamp.serialize(jobId));
        editor.apply();
    }

    public void fetchByJob(Stamp jobId, long startDate, ValueCallback<List<DailyRecord>> callback) {
        EntityQueries.observeSettingsForHolder(database, jobId, startDate, callback);
    }

    public void saveJobRecord(Stamp jobId, Settings2 settings) {
        EntityQueries.saveJobSettings(database, jobId, settings);
    }

    /**
     * Unlike saveEntry, this keeps an existing relation and only fills one in from the current
     * user and the given job when none is set.
     */
    public void saveEntryForJob(Stamp jobId, Shift track) {

        if (track.getRelation() == null) {
            track.setRelation(new CompositeId((int) getUserId(), jobId));
        }
        EntityQueries.addEntity(database, track);
    }

    public void fetchJobDetail(Stamp jobId, ValueCallback<Bundle2> callback) {

        EntityQueries.observeJobCache(database, jobId, getUserId(), callback);
    }

    public void fetchEmployeeIds(DateValue timeStamp, ValueCallback<ArrayList<Expense>> callback) {
        int userId = (int) getUserId();
        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        CompositeId id = new CompositeId(userId, jobId);
        ArrayList<CompositeId> idList = new ArrayList<>();
        idList.add(id);

        EntityQueries.observeExpensesForIdsInPeriod(database, idList, timeStamp.getYear(), timeStamp.getMonth(), timeStamp.getDay(), callback);
    }

    public boolean isOvertimeEnabled(boolean isWeekend) {

        // With no employee loaded, overtime counts as enabled, and a missing preference key also
        // defaults to true.
        if (employee == null) {
            return true;
        }
        // Picks "<ref>-weekend-overtime" for weekends and "<ref>-overtime" otherwise.
        String key = String.format(isWeekend ? "%s-weekend-overtime" : "%s-overtime", Stamp.serialize(employee.toRef()));
        return preferences.getBoolean(key, true);
    }

    public void fetchWithJob(ArrayList<CompositeId> compositeIds, ValueCallback<List<Expense>> callback) {

        EntityQueries.observeExpensesForIds(database, job, compositeIds, callback);
    }

    /**
     * Inserts each item in its own call, so an empty list writes nothing.
     */
    public void saveClocks(ArrayList<AbsentDay> clocks) {
        for (AbsentDay item : clocks) {
            EntityQueries.addEntity(database, item);
        }
    }

    public void insertObject(Object rec) {
        EntityQueries.addEntity(database, rec);
    }

    public LiveData<List<Shift>> getEntriesLive(int period, int day, int month, boolean extended) {

        MediatorLiveData<List<Shift>> data = new MediatorLiveData<>();
        int userId = (int) getUserId();
        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        CompositeId compositeId = new CompositeId(userId, jobId);

        data.addSource(EntityQueries.loadTracksForPeriod(database, compositeId, period, day, month, extended), data::setValue);
        return data;
    }

    public LiveData<Integer> getCountLive(long id) {

        return EntityQueries.observeExpiredPayrollsCount(database, id);
    }

    /**
     * Deletes the items one call at a time, in list order.
     */
    public void deleteObjects(ArrayList<Object> params) {

        for (Object item : params) {
            EntityQueries.deleteItem(this.database, item);
        }
    }

    public void fetchEntriesByKeys(ArrayList<CompositeId> compositeIds, ValueCallback<List<Shift>> callback) {

        EntityQueries.observeTracksForIds(database, compositeIds, callback);
    }

    public void deleteObject(Object rec) {

        // A null record is ignored rather than handed to the delete query.
        if (rec == null) {
            return;
        }

        EntityQueries.deleteItem(this.database, rec);
    }

    public void fetchDetails(ValueCallback<List<ShiftEntry>> callback) {
        CompositeId compositeId = new CompositeId((int) getUserId(), employee.toRef());
        EntityQueries.observeDayEntries(database, compositeId, callback);
    }

    /**
     * Deletes the record together with its user ids. The list always starts with the current user
     * id.
     */
    public void deleteEmployee(Company rec) {

        ArrayList<Integer> ids = new ArrayList<>();
        ids.add((int) getUserId());

        // For a record that is not archived, the users linked to it are observed once: their ids
        // are appended to ids, the delete runs with the longer list, and the observer removes
        // itself after that first emission.
        if (!rec.isArchived()) {
            LiveData<List<User>> source = EntityQueries.observeUsers(this.database, rec.toRef());
            source.observeForever(new Observer<List<User>>() {
                @Override
                public void onChanged(List<User> users) {

                    for (User item : users) {
                        ids.add(item.getId());
                    }

                    EntityQueries.deleteJobWithIds(database, rec, ids);
                    source.removeObserver(this);
                }
            });
        }

        // Runs immediately with ids as it stands at this point. The observer above appends to the
        // same list object later.
        EntityQueries.deleteJobWithIds(database, rec, ids);

        // If the deleted record is the default job, both the current job and the default job are
        // cleared.
        Stamp curr = getDefaultJob();
        if (curr != null && curr.matches(rec.toRef())) {
            setJob(null);
            setDefaultJob(null);
        }
    }

    /**
     * Stores the job in the field and under "jobID". A null job also removes the employee filter,
     * a local job resets the filter to the current user only, and any other job leaves the filter
     * as it is.
     */
    public void setJob(Stamp jobId) {
        this.job = jobId;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("jobID", Stamp.serialize(jobId));

        if (jobId == null) {
            editor.remove("filteredEmployees");
        } else if (jobId.isLocal()) {

            // Repeats the getUserId rule inline: -1 with skipped login becomes -2.
            long userId = preferences.getLong("userID", -1);
            if (userId == -1 && preferences.getBoolean("skipLogin", false)) {
                userId = -2;
            }

            ArrayList<Integer> defaultFilter = new ArrayList<>();
            defaultFilter.add((int) userId);
            // setFilteredEmployees writes and applies through its own editor, before this editor's
            // apply.
            setFilteredEmployees(defaultFilter);
        }
        editor.apply();
    }

    public void fetchDayTotal(DateValue date, ValueCallback<ShiftEntry> callback) {

        CompositeId id = new CompositeId((int) getUserId(), employee.toRef());
        EntityQueries.observeDayEntryByRef(database, id, date, callback);
    }

    public LiveData<List<AbsentDay>> getRecordsForJob() {

        return EntityQueries.loadJobsForHolder(this.database, employee.toRef());
    }

    public void setFilteredEmployees(ArrayList<Integer> filtered) {

        SharedPreferences.Editor editor = preferences.edit();
        // ArrayList.toString yields text such as "[5, -2]", which getFilteredEmployees parses back
        // as a JSON array.
        editor.putString("filteredEmployees", filtered.toString());
        editor.apply();
    }

    public void purgeObject(Object rec) {

        EntityQueries.deleteItem(this.database, rec);
    }

    public void fetchEmployee(ValueCallback<User> callback) {

        EntityQueries.observeUser(database, (int) getUserId(), callback);
    }

    public void setStartDate(DateValue startDate) {

        SharedPreferences.Editor editor = preferences.edit();
        // Null stores an empty string, and the selected date is then set to the same value.
        editor.putString("startDate", startDate == null ? "" : startDate.format("dd/MM/yyyy"));
        editor.apply();
        setSelectedDate(startDate);
    }

    public LiveData<List<PayRule>> getJobEntries() {

        return EntityQueries.loadPayRules(database, job);
    }

    public LiveData<List<Expense>> getEmployeeEntries() {

        return EntityQueries.observeExpenses(database, job);
    }

    public LiveData<List<Bundle2>> getAllJobs() {

        return EntityQueries.observeAllJobs(database);
    }

    public LiveData<List<DailyRecord>> getAllEntries() {
        return EntityQueries.observeDailyRecords(database);
    }

    public LiveData<Job> getSummaryLive() {

        // With no job set, this returns a MediatorLiveData that has no source and never emits.
        if (job == null) {
            return new MediatorLiveData<>();
        }
        // A local job is queried with id -1; otherwise the stamp's id is narrowed to int.
        return EntityQueries.observeJobRecord(database, job.isLocal() ? -1 : (int) job.getId(), (int) getUserId());
    }

    public LiveData<User> getEmployeeRecord() {

        return EntityQueries.loadUser(this.database, (int) getUserId());
    }

    public Stamp getDefaultJob() {

        return Stamp.parse(preferences.getString("defaultJob", ""));
    }

    public LiveData<List<User>> getMembersLive() {
        // Each call returns a new live data object bound to the job held at that moment; a later
        // setJob does not rebind it.
        return new OpenItemsLiveData(database, job);
    }

    public LiveData<Pair<List<Pair<User, Job>>, HashMap<Integer, List<Shift>>>> getPayrollLive() {

        return new DetailedEntriesLiveData(database, job);
    }

    public ArrayList<Integer> getFilteredEmployees() {

        ArrayList<Integer> result = new ArrayList<>();

        // A missing key reads as "[]", which gives an empty list.
        String raw = preferences.getString("filteredEmployees", "[]");

        try {
            // If parsing fails, the ids read before the failure are returned and the error is
            // logged.
            JSONArray ja = new JSONArray(raw);

            for (int i = 0; i < ja.length(); i++) {
                result.add(ja.getInt(i));
            }
        } catch (Exception e) {
            CommonUtils.logError("parse json error " + e.getMessage());
        }

        return result;
    }

    public CommonUtils.MemberType getFilterType() {

        // Defaults to MEMBER. An unknown stored name makes valueOf throw, and the default is kept.
        CommonUtils.MemberType ret = CommonUtils.MemberType.MEMBER;

        if (preferences.contains("filterType")) {
            try {
                ret = CommonUtils.MemberType.valueOf(preferences.getString("filterType", CommonUtils.MemberType.MEMBER.name()));
            } catch (Exception e) {
                CommonUtils.logError("parse json error " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Unlike getTimesheetData, this publishes on each emission from either source, so the first
     * value may hold an empty group list or an empty user map.
     */
    public LiveData<Pair<List<Group>, HashMap<Integer, User>>> getLookupData() {

        MediatorLiveData<Pair<List<Group>, HashMap<Integer, User>>> data = new MediatorLiveData<>();
        final Pair<List<Group>, HashMap<Integer, User>> composite = new Pair<>(new ArrayList<Group>(), new HashMap<>());

        data.addSource(EntityQueries.observeGroupsForHolder(database, job), jobs -> {

            composite.first.clear();
            composite.first.addAll(jobs);

            data.setValue(composite);
        });


        data.addSource(EntityQueries.observeAllUsers(database), users -> {

            composite.second.clear();

            for (User item : users) {
                // The map is keyed by user id; if two users share an id, the later one wins.
                composite.second.put(item.getId(), item);
            }

            data.setValue(composite);
        });

        return data;
    }

    public LiveData<List<Job>> getOverviewLive() {
        return new MergedRecordsLiveData(database, job);
    }


    public LiveData<List<Company>> getAllEmployees() {
        return EntityQueries.observeCompanies(database);
    }

    public LiveData<Integer> getPendingCount() {
        return EntityQueries.countDailyRecords(database);
    }

    /**
     * Pairs the current employee record with the shift cached for the current user and the stored
     * job.
     */
    public LiveData<Pair<Company, Shift>> getCurrentSelection() {

        Stamp jobId = Stamp.parse(preferences.getString("jobID", ""));
        CompositeId compositeId = new CompositeId((int) getUserId(), jobId);
        MediatorLiveData<Pair<Company, Shift>> data = new MediatorLiveData<>();

        data.addSource(EntityQueries.loadTrackByKey(database, compositeId), cached -> {
            if (cached != null && employee != null) {
                // re-read the start time in the employee's time zone
                String timezone = employee.getTimeZone();
                DateValue startStamp = cached.getStart();
                // Rebuilds the start from its text form with the employee's time zone and sets it
                // on the emitted shift, so the record that comes back from the query is changed.
                DateValue stamp = new DateValue(timezone, startStamp.format("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                cached.setStart(stamp);
            }

            // Publishes even when the shift or the employee is null, so observers must handle
            // either half of the pair being null.
            data.setValue(new Pair<>(employee, cached));
        });

        return data;
    }


    public LiveData<List<Role>> getJobs() {
        return EntityQueries.observeRolesForHolder(database, job);
    }

    public DateValue getSelectedDate() {

        String raw = preferences.getString("selectedDate", "");
        DateValue result;
        try {

            // Any exception while parsing the stored text falls back to a new DateValue and logs
            // the failure.
            result = new DateValue(raw, "dd/MM/yyyy");
        } catch (Exception e) {

            CommonUtils.logError("getSelectedDate is null " + e.getMessage());
            result = new DateValue();
        }

        return result;
    }

    public StringPreferenceLiveData getSelectedDatePreference() {
        // Returns a new live data over the "selectedDate" key on each call, with an empty string
        // as the default.
        return new StringPreferenceLiveData(preferences, "selectedDate", "");
    }


    public Company getCurrentEmployee() {
        // Reads the record straight from session rather than from the employee field, which may
        // lag until the observer has run.
        return session.getJob();
    }

    public Stamp getCurrentJob() {
        return job;
    }

    public LiveData<Company> getSession() {
        return session;
    }

    public DateValue getStartDate() {

        String raw = preferences.getString("startDate", "");
        DateValue result;
        try {

            // Any exception while parsing falls back to a new DateValue, as in getSelectedDate.
            result = new DateValue(raw, "dd/MM/yyyy");
        } catch (Exception e) {

            CommonUtils.logError("getStartDate is null " + e.getMessage());
            result = new DateValue();
        }

        return result;
    }

    public void setSelectedDate(DateValue selectedDate) {

        SharedPreferences.Editor editor = this.preferences.edit();
        // A null date stores an empty string, which getSelectedDate then handles through its
        // fallback.
        editor.putString("selectedDate", selectedDate == null ? "" : selectedDate.format("dd/MM/yyyy"));
        editor.apply();
    }
}
