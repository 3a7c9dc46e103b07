/*
 * Publishes the users whose jobs for the filter's id have status OPEN or FIRED. Two sources, users
 * and jobs, each store their latest list and call onActive, which republishes once both have
 * delivered. onInactive detaches them, and the next onActive attaches them again. A null or local
 * filter leaves both sources unset, so nothing is published.
 */
package com.jalvifen.simpletime.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenItemsLiveData extends LiveData<List<User>> {
    private LiveData<List<User>> projectSource;
    private Observer<List<User>> projectObserver;
    private boolean projectsReady = false;
    private HashMap<Integer, User> projectsById;

    private LiveData<List<Job>> entrySource;
    private Observer<List<Job>> entryObserver;
    private boolean entriesReady = false;
    private ArrayList<Job> entries;

    private Stamp filter;
    private boolean sourcesDropped;

    public OpenItemsLiveData(final AppDatabase db, final Stamp filter) {
        this.filter = filter;
        this.projectsById = new HashMap<>();
        this.entries = new ArrayList<>();
        observeSources(db);
    }

    private void observeSources(final AppDatabase db) {
        // With no sources, both ready flags stay false and onActive never publishes.
        if (this.filter == null || this.filter.isLocal()) {
            return;
        }

        projectSource = EntityQueries.observeAllUsers(db);
        projectObserver = list -> {
            projectsReady = true;
            projectsById.clear();
            for (User p : list) {
                projectsById.put(p.getId(), p);
            }
            onActive();
        };
        projectSource.observeForever(projectObserver);

        entrySource = EntityQueries.observeJobsByType(db, (int)(this.filter.getId()));
        entryObserver = list -> {
            entriesReady = true;
            entries.clear();
            entries.addAll(list);
            onActive();
        };
        entrySource.observeForever(entryObserver);
    }

    /**
     * A user appears once per qualifying job, in job order, so a user with two OPEN jobs is listed
     * twice. Jobs whose user is not in the lookup are skipped.
     */
    private ArrayList<User> filterOpenItems() {
        ArrayList<User> result = new ArrayList<>();
        for (Job e : entries) {
            User p = projectsById.get(e.getUserId());
            if (p != null && (e.getStatus() == Company.CompanyStatus.OPEN || e.getStatus() == Company.CompanyStatus.FIRED)) {
                result.add(p);
            }
        }
        return result;
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Sources dropped by onInactive are observed again.
        if (sourcesDropped && projectSource != null) {
            sourcesDropped = false;
            projectSource.observeForever(projectObserver);
            entrySource.observeForever(entryObserver);
        }
        // Publish only once both sources have delivered.
        if (entriesReady && projectsReady) {
            setValue(filterOpenItems());
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        if (projectSource != null && projectObserver != null) {
            projectSource.removeObserver(projectObserver);
        }
        if (entrySource != null && entryObserver != null) {
            entrySource.removeObserver(entryObserver);
        }
        // onActive reads this flag to know whether the two observers must be attached again.
        sourcesDropped = true;
    }
}
