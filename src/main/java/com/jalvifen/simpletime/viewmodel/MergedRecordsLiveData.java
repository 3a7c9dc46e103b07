/*
 * Publishes the jobs for the filter's id after copying display data onto each one: the group name
 * into its note, the role name into its comment, and the user's first and last name into its
 * settings. Four sources (users, jobs, groups and roles) each store their latest list and call
 * onActive, which republishes once all four have delivered. onInactive detaches all four
 * observers, and the next onActive attaches them again. A null filter leaves every source unset,
 * so nothing is published.
 */
package com.jalvifen.simpletime.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MergedRecordsLiveData extends LiveData<List<Job>> {
    private LiveData<List<User>> projectSource;
    private Observer<List<User>> projectObserver;
    private boolean projectsReady = false;
    private HashMap<Integer, User> projectsById;

    private LiveData<List<Job>> entrySource;
    private Observer<List<Job>> entryObserver;
    private boolean entriesReady = false;
    private ArrayList<Job> entries;

    private Stamp filter;

    private LiveData<List<Group>> categorySource;
    private Observer<List<Group>> categoryObserver;
    private boolean categoriesReady = false;
    private HashMap<Integer, Group> categoriesById;

    private LiveData<List<Role>> labelSource;
    private Observer<List<Role>> labelObserver;
    private boolean labelsReady = false;
    private HashMap<Integer, Role> labelsById;
    private boolean sourcesDropped;


    /**
     * Package-private, so only code in this package can create it.
     */
    MergedRecordsLiveData(final AppDatabase db, final Stamp filter) {
        this.filter = filter;
        this.projectsById = new HashMap<>();
        this.categoriesById = new HashMap<>();
        this.labelsById = new HashMap<>();
        this.entries = new ArrayList<>();
        observeSources(db);
    }

    private void observeSources(final AppDatabase db) {
        // Only a null filter is skipped here; a local filter is still observed.
        if (filter == null) {
            return;
        }

        projectSource = EntityQueries.observeAllUsers(db);
        projectObserver = list -> {
            projectsReady = true;
            projectsById.clear();
            for (User project : list) {
                projectsById.put(project.getId(), project);
            }
            onActive();
        };
        projectSource.observeForever(projectObserver);

        entrySource = EntityQueries.observeJobsByType(db, (int) filter.getId());
        entryObserver = list -> {
            entriesReady = true;
            entries.clear();
            entries.addAll(list);
            onActive();
        };
        entrySource.observeForever(entryObserver);

        categorySource = EntityQueries.observeGroupsForHolder(db, filter);
        categoryObserver = list -> {
            categoriesReady = true;
            categoriesById.clear();
            for (Group g : list) {
                // The group id is cast to int so the key is an Integer, which is the map's key
                // type.
                categoriesById.put((int)g.getId(), g);
            }
            onActive();
        };
        categorySource.observeForever(categoryObserver);

        labelSource = EntityQueries.observeRolesForHolder(db, filter);
        labelObserver = list -> {
            labelsReady = true;
            labelsById.clear();
            for (Role r : list) {
                labelsById.put((int) r.getId(), r);
            }
            onActive();
        };
        labelSource.observeForever(labelObserver);
    }

    /**
     * Every job is kept, even one whose user, group or role is missing; a lookup that misses
     * leaves that field as it was. The jobs are changed in place, so each publish writes the same
     * fields again on the same objects.
     */
    private ArrayList<Job> joinEntries() {
        ArrayList<Job> result = new ArrayList<>();
        for (Job e : entries) {
            User p = projectsById.get(e.getUserId());
            Group g = categoriesById.get(e.getGroup());
            Role r = labelsById.get(e.getRole());
            if (g != null) {
                e.setNote(g.getName());
            }
            if (r != null) {
                e.setComment(r.getName());
            }
            if (p != null) {
                e.setSettings(new PersonName(p.getName(), p.getLastName()));
            }
            result.add(e);
        }
        return result;
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Sources dropped by onInactive are observed again.
        if (sourcesDropped && entrySource != null) {
            sourcesDropped = false;
            projectSource.observeForever(projectObserver);
            entrySource.observeForever(entryObserver);
            categorySource.observeForever(categoryObserver);
            labelSource.observeForever(labelObserver);
        }
        // Publish only once every source has delivered.
        if (entriesReady && projectsReady && categoriesReady && labelsReady) {
            setValue(joinEntries());
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        if (entrySource != null && entryObserver != null) {
            entrySource.removeObserver(entryObserver);
        }
        if (projectSource != null && projectObserver != null) {
            projectSource.removeObserver(projectObserver);
        }
        if (categorySource != null && categoryObserver != null) {
            categorySource.removeObserver(categoryObserver);
        }
        if (labelSource != null && labelObserver != null) {
            labelSource.removeObserver(labelObserver);
        }
        // onActive checks this flag together with entrySource, which is null only when the filter
        // was null.
        sourcesDropped = true;
    }
}
