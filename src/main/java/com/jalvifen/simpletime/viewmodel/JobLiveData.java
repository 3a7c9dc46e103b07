/*
 * Publishes the single company named by the "jobID" preference, decorated with its pay rules,
 * assignments, roles, groups and the current user's permission. Six database sources are observed
 * for that key, and each observer caches its data and calls onActive, which decorates the cached
 * company and publishes it. A preference listener replaces all six sources when "jobID" changes,
 * and publishes null when Stamp.parse yields null for the new value. onInactive drops the listener
 * and the sources; the next onActive restores them by replaying a "jobID" change.
 * Forever-observers are tracked so clearObservers can detach them all at once.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.List;

public class JobLiveData extends LiveData<Company> {
    private AppDatabase database;
    private SharedPreferences preferences;
    /**
     * Null when Stamp.parse gives null for the stored "jobID"; then subscribeSources attaches
     * nothing.
     */
    private Stamp jobKey;
    /**
     * Read once here; the member source is keyed by this value for the lifetime of the object.
     */
    private long userId;
    private Company job;
    private Job currentMember;
    /**
     * Observers added through observeForever, kept for clearObservers.
     */
    private ArrayList<Observer<? super Company>> observers;
    private ArrayList<PayRule> comments;
    private ArrayList<AbsentDay> shifts;
    private ArrayList<Role> projects;
    private ArrayList<Group> groups = new ArrayList<>();
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private boolean sourcesDropped;

    private LiveData<Bundle2> jobWithBranchSource;
    private Observer<Bundle2> jobWithBranchObserver;

    private LiveData<Job> memberSource;
    private Observer<Job> memberObserver;

    private LiveData<List<PayRule>> commentSource;
    private Observer<List<PayRule>> commentObserver;

    private LiveData<List<AbsentDay>> shiftSource;
    private Observer<List<AbsentDay>> shiftObserver;

    private LiveData<List<Role>> projectSource;
    private Observer<List<Role>> projectObserver;

    private LiveData<List<Group>> groupSource;
    private Observer<List<Group>> groupObserver;

    public JobLiveData(Context context) {
        database = AppDatabase.getInstance(context);
        preferences = ScheduleHelper.getPreferences(context);
        jobKey = Stamp.parse(preferences.getString("jobID", ""));
        userId = preferences.getLong("userID", -1L);
        observers = new ArrayList<>();
        projects = new ArrayList<>();
        comments = new ArrayList<>();
        shifts = new ArrayList<>();
        // Ignores other keys. The old sources are removed before the key is replaced, so no
        // observer for the previous company stays attached. For a new non-null key the previous
        // company is not cleared, so it is republished by the new observers until the new company
        // row arrives.
        preferenceListener = (sharedPreferences, key) ->  {
            if (!key.equals("jobID")) {
                return;
            }
            Stamp newKey = Stamp.parse(sharedPreferences.getString("jobID", ""));
            unsubscribeSources();
            jobKey = newKey;
            if (jobKey == null) {
                job = null;
                onActive();
                return;
            }
            subscribeSources();
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Subscribing in the constructor starts loading before any observer is active.
        subscribeSources();
    }

    private void subscribeSources() {
        if (jobKey == null) {
            return;
        }

        // The company id and user id are narrowed to int for the member query; a missing "userID"
        // is passed as -1.
        memberSource = EntityQueries.observeJobRecord(database, (int) jobKey.getId(), (int) userId);
        memberObserver = member -> {
            currentMember = member;
            onActive();
        };
        memberSource.observeForever(memberObserver);

        commentSource = EntityQueries.loadPayRules(database, jobKey);
        commentObserver = payRules -> {
            comments.clear();
            comments.addAll(payRules);
            onActive();
        };
        commentSource.observeForever(commentObserver);

        shiftSource = EntityQueries.loadJobsForHolder(database, jobKey);
        shiftObserver = shifts -> {
            this.shifts.clear();
            this.shifts.addAll(shifts);
            onActive();
        };
        shiftSource.observeForever(shiftObserver);

        projectSource = EntityQueries.observeRolesForHolder(database, jobKey);
        projectObserver = projects -> {
            this.projects.clear();
            this.projects.addAll(projects);
            onActive();
        };
        projectSource.observeForever(projectObserver);

        groupSource = EntityQueries.observeGroupsForHolder(database, jobKey);
        groupObserver = groups -> {
            this.groups.clear();
            this.groups.addAll(groups);
            onActive();
        };
        groupSource.observeForever(groupObserver);

        // The company source is attached last, after the sources whose cached lists onActive
        // attaches to it.
        jobWithBranchSource = EntityQueries.observeJob(database, jobKey);
        jobWithBranchObserver = jobWithBranch -> {
            // When the company row is missing, an error is logged and the previously held company
            // is republished unchanged.
            if (jobWithBranch == null) {
                CommonUtils.logError("help");
            } else {
                Company company = jobWithBranch.company;
                Settings2 settings = jobWithBranch.settings;
                // Settings are attached only when both the company and its settings row are
                // present.
                if (company != null && settings != null) {
                    company.setSettings(settings);
                }
                job = company;
            }
            onActive();
        };
        jobWithBranchSource.observeForever(jobWithBranchObserver);
    }

    /**
     * The null checks cover the case where subscribeSources never ran because jobKey was null;
     * removing an observer that is already gone changes nothing.
     */
    private void unsubscribeSources() {
        if (jobWithBranchSource != null && jobWithBranchObserver != null) {
            jobWithBranchSource.removeObserver(jobWithBranchObserver);
        }
        if (memberSource != null && memberObserver != null) {
            memberSource.removeObserver(memberObserver);
        }
        if (commentSource != null && commentObserver != null) {
            commentSource.removeObserver(commentObserver);
        }
        if (shiftSource != null && shiftObserver != null) {
            shiftSource.removeObserver(shiftObserver);
        }
        if (projectSource != null && projectObserver != null) {
            projectSource.removeObserver(projectObserver);
        }
        if (groupSource != null && groupObserver != null) {
            groupSource.removeObserver(groupObserver);
        }
    }

    @Override
    public void observeForever(@NonNull Observer<? super Company> observer) {
        super.observeForever(observer);
        // Recorded so clearObservers can remove it later.
        observers.add(observer);
    }

    @Override
    public void removeObserver(@NonNull Observer<? super Company> observer) {
        super.removeObserver(observer);
        observers.remove(observer);
    }

    @Override
    protected void onActive() {
        super.onActive();
        // After onInactive dropped them, the listener and the sources are attached again for the
        // current "jobID".
        if (sourcesDropped) {
            sourcesDropped = false;
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            // Replaying the change re-reads "jobID", so a switch made while inactive is picked up,
            // and the sources are removed and attached again.
            preferenceListener.onSharedPreferenceChanged(preferences, "jobID");
        }
        if (job != null) {
            // The same cached list instances are passed on every publish.
            job.setPayRules(comments);
            job.setAssignments(shifts);
            job.setRoles(projects);
            job.setGroups(groups);
            // Without a member row the company keeps the permission it already had.
            if (currentMember != null) {
                job.setPermission(currentMember.getPermission());
            }
        }
        // Publishes null when no company is held.
        setValue(job);
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // Cached data is kept, so reactivation republishes the last company before fresh data
        // arrives.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        unsubscribeSources();
        sourcesDropped = true;
    }

    public Company getJob() {
        return job;
    }

    /**
     * Calls super.removeObserver instead of the override, which would remove entries from the list
     * while it is being iterated; the list is cleared once afterwards.
     */
    void clearObservers() {
        for (Observer i: observers) {
            super.removeObserver(i);
        }
        observers.clear();
    }
}
