/*
 * Emits a member together with their Job record for the timesheet supplied by a JobLiveData, with
 * the Job's note and comment filled from the names of its group and role. Each timesheet emission
 * resets the cached state and resubscribes groups, roles, the Job record and the user. Each source
 * observer stores its data and calls onActive, which emits only after both the user and the Job
 * record have delivered. Going inactive detaches everything, and the next activation reattaches
 * the timesheet observer.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.core.util.Pair;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserTimeLiveData extends LiveData<Pair<User, Job>> {
    private AppDatabase database;
    private JobLiveData userLoader;
    private Observer<Company> timesheetObserver;
    private boolean sourcesDropped;
    /**
     * A value of 0 or less makes subscribeSources return early, so nothing is ever emitted.
     */
    private int personId;
    private Company timesheet;

    private User person;
    private Job dayRecord;

    private ArrayList<Role> tags;
    private ArrayList<Group> shifts;

    private LiveData<User> personSource;
    private LiveData<Job> dayRecordSource;
    private LiveData<List<Role>> tagSource;
    private LiveData<List<Group>> shiftSource;

    private Observer<User> personObserver;
    private Observer<Job> dayRecordObserver;
    private Observer<List<Role>> tagObserver;
    private Observer<List<Group>> shiftObserver;

    /**
     * Set once the user source and the Job source have each delivered, even a null value; both are
     * reset on every timesheet change.
     */
    private boolean recordLoaded;
    private boolean settingsLoaded = false;

    public UserTimeLiveData(Context context, int personId) {
        this.database = AppDatabase.getInstance(context);
        this.personId = personId;

        shifts = new ArrayList<>();
        tags = new ArrayList<>();
        userLoader = new JobLiveData(context);
        // Clearing person, dayRecord and both flags before resubscribing keeps a previous
        // timesheet's data from being emitted alongside the new one.
        timesheetObserver = timesheet -> {
            this.timesheet = timesheet;
            recordLoaded = false;
            settingsLoaded = false;
            person = null;
            dayRecord = null;

            unsubscribeSources();
            subscribeSources();
        };
        userLoader.observeForever(timesheetObserver);
    }

    private void subscribeSources() {
        if (timesheet == null || personId <= 0)
            return;


        shiftSource = EntityQueries.observeGroupsForHolder(database, timesheet.toRef());
        // Group and role lists are refilled in place. Changes before both flags are set only
        // update the lists; later ones trigger a fresh emission with the lookups applied again.
        shiftObserver = s -> {
            shifts.clear();
            shifts.addAll(s);
            onActive();
        };
        shiftSource.observeForever(shiftObserver);

        tagSource = EntityQueries.observeRolesForHolder(database, timesheet.toRef());
        tagObserver = s -> {
            tags.clear();
            tags.addAll(s);
            onActive();
        };
        tagSource.observeForever(tagObserver);

        // The Job record is looked up by timesheet id and member id.
        dayRecordSource = EntityQueries.observeJobRecord(database, (int) timesheet.getId(), personId);
        dayRecordObserver = s -> {
            dayRecord = s;
            settingsLoaded = true;
            onActive();
        };
        dayRecordSource.observeForever(dayRecordObserver);

        personSource = EntityQueries.loadUser(database, personId);
        personObserver = s -> {
            recordLoaded = true;
            person = s;
            onActive();
        };
        personSource.observeForever(personObserver);
    }

    /**
     * Copies the matching group name into the Job's note and the matching role name into its
     * comment. The first id match wins, and with no match the fields keep their values; a null Job
     * is left as it is.
     */
    private void applyLookups() {
        if (dayRecord == null)
            return;

        for (Group shift : shifts) {
            if (shift.getId() == dayRecord.getGroup()) {
                dayRecord.setNote(shift.getName());
                break;
            }
        }
        for (Role marker : tags) {
            if (marker.getId() == dayRecord.getRole()) {
                dayRecord.setComment(marker.getName());
                break;
            }
        }
    }

    private void unsubscribeSources() {
        if (dayRecordSource != null && dayRecordObserver != null) {
            dayRecordSource.removeObserver(dayRecordObserver);
        }
        if (personSource != null && personObserver != null) {
            personSource.removeObserver(personObserver);
        }
        if (tagSource != null && tagObserver != null) {
            tagSource.removeObserver(tagObserver);
        }
        if (shiftSource != null && shiftObserver != null) {
            shiftSource.removeObserver(shiftObserver);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // The timesheet observer dropped by onInactive is attached again; it resubscribes the
        // sources.
        if (sourcesDropped) {
            sourcesDropped = false;
            userLoader.observeForever(timesheetObserver);
        }

        // The emitted pair can hold a null person or a null Job when a source delivered null.
        if (recordLoaded && settingsLoaded) {
            applyLookups();
            setValue(new Pair<>(person, dayRecord));
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // The loader's clearObservers is called and the four sources are detached; sourcesDropped
        // makes the next onActive reattach the timesheet observer.
        userLoader.clearObservers();
        unsubscribeSources();
        sourcesDropped = true;
    }
}
