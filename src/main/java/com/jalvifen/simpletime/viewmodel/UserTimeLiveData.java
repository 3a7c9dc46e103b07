package com.jalvifen.simpletime.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.s;

import b.h.k.d_2;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits the person and their Job in the sheet supplied by JobLiveData. The Job carries group and
 * role names copied in.
 */
public class UserTimeLiveData extends LiveData<d_2<User, Job>> {
    private AppDatabase database;
    private JobLiveData userLoader;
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

    private s<User> personObserver;
    private s<Job> dayRecordObserver;
    private s<List<Role>> tagObserver;
    private s<List<Group>> shiftObserver;

    private boolean recordLoaded;
    private boolean settingsLoaded = false;

    public UserTimeLiveData(Context context, int personId) {
        this.database = AppDatabase.getInstance(context);
        this.personId = personId;

        shifts = new ArrayList<>();
        tags = new ArrayList<>();
        userLoader = new JobLiveData(context);
        // Each timesheet from userLoader replaces all four subscriptions.
        userLoader.a(timesheet -> {
            this.timesheet = timesheet;

            unsubscribeSources();
            subscribeSources();
        });
    }

    private void subscribeSources() {
        // No timesheet, or a personId of 0 or less, means no subscriptions and so no emission.
        if (timesheet == null || personId <= 0)
            return;


        shiftSource = EntityQueries.getGroups(database, timesheet.toRef());
        shiftObserver = s -> {
            shifts.clear();
            shifts.addAll(s);
            d();
        };
        shiftSource.a(shiftObserver);

        tagSource = EntityQueries.getRoles(database, timesheet.toRef());
        tagObserver = s -> {
            tags.clear();
            tags.addAll(s);
            d();
        };
        tagSource.a(tagObserver);

        dayRecordSource = EntityQueries.getJob(database, (int) timesheet.getId(), personId);
        dayRecordObserver = s -> {
            dayRecord = s;
            // Set even when s is null, so a member without a Job still gets an emission.
            settingsLoaded = true;
            d();
        };
        dayRecordSource.a(dayRecordObserver);

        personSource = EntityQueries.getUser(database, personId);
        personObserver = s -> {
            recordLoaded = true;
            person = s;
            d();
        };
        personSource.a(personObserver);
    }

    /**
     * Copies the first matching Group name into note and the first matching Role name into
     * comment. Unmatched ids leave those fields unchanged.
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
            dayRecordSource.b(dayRecordObserver);
        }
        if (personSource != null && personObserver != null) {
            personSource.b(personObserver);
        }
        if (tagSource != null && tagObserver != null) {
            tagSource.b(tagObserver);
        }
        if (shiftSource != null && shiftObserver != null) {
            shiftSource.b(shiftObserver);
        }
    }

    @Override
    protected void d() {
        super.d();

        // Both the person and the Job source must have emitted at least once; either value may be
        // null. Group and role lists may still be empty at that point.
        if (recordLoaded && settingsLoaded) {
            applyLookups();
            b(new d_2<>(person, dayRecord));
        }
    }

    @Override
    protected void e() {
        super.e();
        // Stops timesheet updates before detaching the sources, so none are resubscribed.
        userLoader.clearObservers();
        unsubscribeSources();
    }
}
