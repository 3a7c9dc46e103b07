/*
 * Publishes the timesheet view for the company chosen by JobLiveData: the company, a list of
 * (user, member record) rows, and the current member filter type. Each company delivery removes
 * and restarts five database observers and resets the loaded flags; onActive publishes only once a
 * company is held and the user, member, role and group sources have all delivered. The owner or a
 * user with full control sees the filtered members, other users see only their own row, and an
 * archived company shows only the current user. The employee filter and filter type are stored in
 * preferences and reloaded by a listener.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class TimesheetLiveData2 extends LiveData<Triple<Company,ArrayList<Pair2<User,Job>>,CommonUtils.MemberType> > {
    private Context context;
    private AppDatabase database;
    private SharedPreferences preferences;
    private ArrayList<User> employees;
    private ArrayList<Job> members;
    /**
     * User ids chosen for display, stored as a list string under "filteredEmployees". When empty,
     * buildResult fills it with every member's user id and stores that list.
     */
    private ArrayList<Long> filteredEmployeeIds;
    /**
     * Roles keyed by id narrowed to int; after each delivery key 0 holds a built-in entry named
     * with the "general" string.
     */
    private HashMap<Integer, Role> projectsById;
    /**
     * Groups keyed the same way as roles, with the same built-in entry at key 0.
     */
    private HashMap<Integer, Group> teamsById;
    private Company job;
    private User currentEmployee;
    /**
     * -2 when login was skipped and no "userID" is stored, matching the id EntryViewModel uses in
     * that case.
     */
    private long userId;
    private boolean skipLogin = false;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private CommonUtils.MemberType filterType;

    private JobLiveData jobLiveData;
    private Observer<Company> companyObserver;
    private boolean listenersDropped;
    /**
     * Reset on every company delivery so nothing is published until all four new sources have
     * delivered for that company.
     */
    private boolean employeesLoaded = false;
    private boolean membersLoaded = false;
    private boolean projectsLoaded = false;
    private boolean teamsLoaded = false;

    private LiveData<List<User>> employeeSource;
    private Observer<List<User>> employeeObserver;

    private LiveData<List<Job>> memberSource;
    private Observer<List<Job>> memberObserver;

    private LiveData<List<Role>> projectSource;
    private Observer<List<Role>> projectObserver;

    private LiveData<List<Group>> teamSource;
    private Observer<List<Group>> teamObserver;

    private LiveData<List<User>> currentEmployeeSource;
    private Observer<List<User>> currentEmployeeObserver;

    public TimesheetLiveData2(Context context) {
        this.context = context;
        database = AppDatabase.getInstance(context);
        preferences = ScheduleHelper.getPreferences(context);
        employees = new ArrayList<>();
        members = new ArrayList<>();
        filteredEmployeeIds = new ArrayList<>();
        projectsById = new HashMap<>();
        teamsById = new HashMap<>();
        userId = preferences.getLong("userID", -1L);
        skipLogin = preferences.getBoolean("skipLogin", false);
        if (skipLogin && userId == -1) {
            // id used when login was skipped
            userId = -2L;
        }
        // With no stored filter and a local company key, the filter starts as the current user
        // alone and is stored; for a skipped login that stores "[-2]".
        if (preferences.contains("filteredEmployees")) {
            loadFilteredEmployees(preferences.getString("filteredEmployees", "[]"));
        } else {
            Stamp key = Stamp.parse(preferences.getString("jobID", ""));
            if (key != null && key.isLocal()) {
                // This local list shadows the field: Integer ids are stored, while the field gets
                // the same id as a long.
                ArrayList<Integer> filteredEmployeeIds = new ArrayList<>();
                int employeeId = (int) userId;
                filteredEmployeeIds.add(employeeId);
                this.filteredEmployeeIds.add((long) employeeId);
                saveFilteredEmployees(filteredEmployeeIds);
            }
        }
        // MEMBER stays unless a stored name parses.
        filterType = CommonUtils.MemberType.MEMBER;
        if (preferences.contains("filterType")) {
            String type = preferences.getString("filterType", CommonUtils.MemberType.MEMBER.name());
            loadFilterType(type);
        }

        jobLiveData = new JobLiveData(context);
        // JobLiveData publishes on each update of any of its sources, so this runs for each of
        // them, not only when the company changes, and every run restarts all five sources.
        companyObserver = company -> {
            job = company;
            removeSourceObservers();
            employeesLoaded = false;
            membersLoaded = false;
            projectsLoaded = false;
            teamsLoaded = false;
            observeSources();
        };
        jobLiveData.observeForever(companyObserver);

        // Only the two filter keys are handled; each reload republishes through onActive.
        preferenceListener = (sharedPreferences, key) -> {
            if (key.equals("filteredEmployees")) {
                loadFilteredEmployees(sharedPreferences.getString("filteredEmployees", "[]"));
                onActive();
            }
            if (key.equals("filterType")) {
                String type = preferences.getString("filterType", CommonUtils.MemberType.MEMBER.name());
                loadFilterType(type);
                onActive();
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Returns the first member whose user id matches, or null.
     */
    private Job findMemberById(int id) {
        Job res = null;
        for (Job i : members) {
            if (i.getUserId() == id) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Stored with List.toString, for example "[3, 7]", a form that loadFilteredEmployees reads
     * back as a JSON array.
     */
    private void saveFilteredEmployees(ArrayList<Integer> filterIds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("filteredEmployees", filterIds.toString());
        editor.apply();
    }

    /**
     * When "filterType" is stored, a null or unknown name makes valueOf throw; the error is logged
     * and MEMBER is kept. When the key is absent, MEMBER is used whatever value is passed.
     */
    private void loadFilterType(String value) {
        CommonUtils.MemberType filter = CommonUtils.MemberType.MEMBER;
        if (preferences.contains("filterType")) {
            try {
                filter = CommonUtils.MemberType.valueOf(value);
            } catch (Exception e) {
                CommonUtils.logError("parse json error " + e.getMessage());
            }
        }
        filterType = filter;
    }

    /**
     * The list is cleared first. A malformed string logs an error, and the ids parsed before the
     * failure stay in the list.
     */
    private void loadFilteredEmployees(String value) {
        filteredEmployeeIds.clear();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                long employeeId = array.getLong(i);
                filteredEmployeeIds.add(employeeId);
            }
        } catch (Exception e) {
            CommonUtils.logError("parse json error " + e.getMessage());
        }
    }

    private Triple<Company,ArrayList<Pair2<User,Job>>,CommonUtils.MemberType> buildResult() {
        if (job == null) {
            return new Triple<>(null, null, filterType);
        }

        int viewType = 0;
        // For example, with owner id 5 and user id 5 the view type is 1; with user id 8 and a
        // permission other than FULL_CONTROL it stays 0.
        if (job.getOwnerId() == userId || job.getPermission() == Job.Permission.FULL_CONTROL) {
            viewType = 1;
        }

        job.isArchived();

        int employeeId = (int) userId;
        ArrayList<Pair2<User,Job>> records = new ArrayList<>();

        // Own-row view: the row is added only if the current user is among the company's users,
        // and its member record may be null.
        if (viewType == 0) {
            User employee = null;
            for(User i: employees) {
                if (i.getId() == employeeId) {
                    employee = i;
                    break;
                }
            }
            Job member = null;
            for(Job i: members) {
                if (i.getUserId() == employeeId) {
                    member = i;
                    break;
                }
            }
            if (employee != null) {
                records.add(new Pair2<>(employee, member));
            }
        } else {
            // With an empty filter every member currently held is selected, and the choice is
            // stored.
            if (filteredEmployeeIds.isEmpty()) {
                for (Job i: members) {
                    filteredEmployeeIds.add((long) i.getUserId());
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("filteredEmployees", filteredEmployeeIds.toString());
                editor.apply();
            }

            // Users outside the filter, users with no member row, and members with a status other
            // than OPEN or FIRED are left out. Role and group names are copied onto the member's
            // comment and note fields.
            for(User i: employees) {
                // The id is cast to long so the boxed value is a Long; an Integer would never
                // equal the Long entries in the list.
                if (filteredEmployeeIds.contains((long) i.getId())) {
                    Job member = findMemberById(i.getId());
                    if (member == null) {
                        continue;
                    }
                    if (member.getStatus() == Company.CompanyStatus.OPEN || member.getStatus() == Company.CompanyStatus.FIRED) {
                        // A role or group id of 0 resolves to the built-in "general" entry.
                        Role role = projectsById.get(member.getRole());
                        if (role != null) {
                            member.setComment(role.getName());
                        }
                        Group group = teamsById.get(member.getGroup());
                        if (group != null) {
                            member.setNote(group.getName());
                        }
                        records.add(new Pair2<>(i, member));
                    }
                }
            }
        }

        // An archived company drops every row built above and shows only the current user, with no
        // member record, or no row until that user has been found.
        if (job.isArchived()) {
            records.clear();
            if (currentEmployee != null) {
                records.add(new Pair2<>(currentEmployee, null));
            }
        }

        return new Triple<>(job, records, filterType);
    }

    /**
     * With no company, onActive runs but publishes nothing, since it requires a company; the last
     * published value stays.
     */
    private void observeSources() {
        if (job == null) {
            onActive();
            return;
        }

        employeeSource = EntityQueries.observeUsers(database, job.toRef());
        employeeObserver = employees -> {
            employeesLoaded = true;
            this.employees.clear();
            this.employees.addAll(employees);
            onActive();
        };
        employeeSource.observeForever(employeeObserver);

        // The current user is found by scanning all users. It is kept across deliveries and is not
        // gated by a loaded flag, so an archived result can lack it until it arrives.
        currentEmployeeSource = EntityQueries.observeAllUsers(database);
        currentEmployeeObserver = employees -> {
            for(User i: employees) {
                if (i.getId() == userId) {
                    currentEmployee = i;
                }
            }
            onActive();
        };
        currentEmployeeSource.observeForever(currentEmployeeObserver);

        // The company id is narrowed to int for the member query.
        memberSource = EntityQueries.observeJobsByType(database, (int) job.toRef().getId());
        memberObserver = members -> {
            this.members.clear();
            for (Job i : members) {
                // Only OPEN and FIRED members are kept, so other statuses never reach buildResult.
                if (i.getStatus() != Company.CompanyStatus.OPEN && i.getStatus() != Company.CompanyStatus.FIRED) {
                    continue;
                }
                this.members.add(i);
            }
            membersLoaded = true;
            onActive();
        };
        memberSource.observeForever(memberObserver);

        projectSource = EntityQueries.observeRolesForHolder(database, job.toRef());
        projectObserver = projects -> {
            projectsLoaded = true;
            projectsById.clear();
            // The map is rebuilt on each delivery, so deleted roles disappear; the built-in entry
            // is always added before the real rows, and a real role with id 0 would replace it.
            projectsById.put(0, new Role(0L, job.toRef().getId(), context.getString(R.string.general)));
            for (Role i : projects){
                projectsById.put((int) i.getId(), i);
            }
            onActive();
        };
        projectSource.observeForever(projectObserver);

        teamSource = EntityQueries.observeGroupsForHolder(database, job.toRef());
        teamObserver = teams -> {
            teamsLoaded = true;
            teamsById.clear();
            teamsById.put(0, new Group(0L, job.toRef().getId(), context.getString(R.string.general), job.getOwnerId()));
            for (Group i : teams) {
                teamsById.put((int) i.getId(), i);
            }
            onActive();
        };
        teamSource.observeForever(teamObserver);
    }

    /**
     * The null checks cover the first company delivery, before any source was attached.
     */
    private void removeSourceObservers() {
        if (employeeSource != null && employeeObserver != null) {
            employeeSource.removeObserver(employeeObserver);
        }
        if (currentEmployeeSource != null && currentEmployeeObserver != null) {
            currentEmployeeSource.removeObserver(currentEmployeeObserver);
        }
        if (memberSource != null && memberObserver != null) {
            memberSource.removeObserver(memberObserver);
        }
        if (projectSource != null && projectObserver != null) {
            projectSource.removeObserver(projectObserver);
        }
        if (teamSource != null && teamObserver != null) {
            teamSource.removeObserver(teamObserver);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // The listener and the company observer dropped by onInactive are attached again, and the
        // filter is read again in case it changed meanwhile.
        if (listenersDropped) {
            listenersDropped = false;
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            // Replaying both keys reloads filter values that changed while inactive.
            preferenceListener.onSharedPreferenceChanged(preferences, "filteredEmployees");
            preferenceListener.onSharedPreferenceChanged(preferences, "filterType");
            // LiveData hands an existing value to a new observer, so the current company is
            // delivered again and all sources restart.
            jobLiveData.observeForever(companyObserver);
        }
        // The gate keeps partial data from being published right after a company change.
        if (job != null && employeesLoaded && membersLoaded && projectsLoaded && teamsLoaded) {
            setValue(buildResult());
        }
    }

    /**
     * Unregisters the preference listener and detaches from JobLiveData and all database sources.
     * onActive sets them up again.
     */
    @Override
    protected void onInactive() {
        super.onInactive();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // Removing the last observer makes jobLiveData inactive, so it also drops its own listener
        // and sources.
        jobLiveData.clearObservers();
        removeSourceObservers();
        listenersDropped = true;
    }
}
