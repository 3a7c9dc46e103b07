/*
 * Combines several database LiveData streams into one value: the jobs for the filter's id paired
 * with their users, plus a map from user id to shifts. Each source observer stores its list in a
 * field and calls onActive, which republishes once jobs, users and shifts have each delivered at
 * least once. Roles only relabel jobs and do not hold back publishing. Every jobs delivery
 * rebuilds a second layer of per-user shift queries, and their results are merged into the map.
 * onInactive detaches every observer, and the next onActive attaches the four top-level ones
 * again; a null or local filter leaves every source unset, so nothing is ever published.
 */
package com.jalvifen.simpletime.viewmodel;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The published pair holds the (user, job) pairs in job order and a map from user id to that
 * user's shifts; both are built anew on every publish.
 */
public class DetailedEntriesLiveData extends LiveData<Pair<List<Pair<User, Job>>, HashMap<Integer, List<Shift>>>> {
    private LiveData<List<User>> projectSource;
    private Observer<List<User>> projectObserver;
    private boolean projectsReady = false;
    /**
     * Rebuilt from scratch on each users delivery, so a user missing from the latest list also
     * drops out of the lookup.
     */
    private HashMap<Integer, User> projectsById;

    private LiveData<List<Job>> entrySource;
    private Observer<List<Job>> entryObserver;
    private boolean entriesReady = false;
    private int loadedDetailCount;
    private ArrayList<Job> entries;

    private Stamp filter;

    private LiveData<List<Shift>> assignmentSource;
    private Observer<List<Shift>> assignmentObserver;
    private boolean assignmentsReady = false;
    private ArrayList<Shift> assignments;
    private LiveData<List<Role>> labelSource;
    private Observer<List<Role>> labelObserver;
    private ArrayList<Role> labels;

    /**
     * One query and observer per distinct user id among the jobs; onInactive leaves the map in
     * place, and only a reload of the jobs list clears it.
     */
    private HashMap<Integer, Pair<LiveData<List<Shift>>, Observer<List<Shift>>>> detailSources;
    /**
     * Shifts last delivered by each per-user query, keyed by user id; buildResult merges them into
     * the published map.
     */
    private HashMap<Integer, List<Shift>> assignmentsByEntry;
    /**
     * Set by onInactive; tells onActive that the top-level observers must be attached again.
     */
    private boolean sourcesDropped;

    public DetailedEntriesLiveData(final AppDatabase db, final Stamp filter) {
        this.filter = filter;
        this.projectsById = new HashMap<>();
        this.detailSources = new HashMap<>();
        this.assignmentsByEntry = new HashMap<>();
        this.entries = new ArrayList<>();
        this.assignments = new ArrayList<>();
        this.labels = new ArrayList<>();
        observeSources(db);
    }

    private void observeSources(final AppDatabase db) {
        // With no sources, every ready flag stays false and onActive never publishes.
        if (this.filter == null || this.filter.isLocal()) {
            return;
        }
        // Roles have no ready flag: a role delivery republishes only if the other three sources
        // are ready, and a publish before roles arrive leaves job comments unchanged.
        labelSource = EntityQueries.observeRolesForHolder(db, this.filter);
        labelObserver = list -> {
            labels.clear();
            labels.addAll(list);
            onActive();
        };
        labelSource.observeForever(labelObserver);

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
            // Details are reloaded before publishing so the per-user queries follow the new job
            // list; the publish that follows carries no detail shifts until those queries deliver,
            // because the detail map was just cleared.
            loadEntryDetails(db);
            onActive();
        };
        entrySource.observeForever(entryObserver);

        assignmentSource = EntityQueries.loadAllTracks(db);
        assignmentObserver = list -> {
            assignmentsReady = true;
            assignments.clear();
            assignments.addAll(list);
            onActive();
        };
        assignmentSource.observeForever(assignmentObserver);
    }

    private void loadEntryDetails(final AppDatabase db) {
        // Old observers are detached before the map is cleared; clearing first would lose the only
        // references needed to detach them.
        removeDetailObservers();
        detailSources.clear();
        assignmentsByEntry.clear();
        // Every per-user query uses the year, month and day of this one date, parsed from the
        // default time zone's id.
        DateValue d = DateValue.parse(DateValue.getDefaultTimeZone().getID());
        // This counts detail deliveries rather than distinct users, capped at detailSources.size().
        loadedDetailCount = 0;
        for (Job e : entries) {
            int projectId = e.getUserId();
            // Example: jobs for users 5, 5 and 7 create two queries, one for 5 and one for 7; the
            // second job of user 5 is skipped here.
            if (detailSources.containsKey(projectId)) {
                continue;
            }
            LiveData<List<Shift>> liveDetails = EntityQueries.loadTracksForPeriod(db, new CompositeId(projectId, filter), d.getYear(), d.getMonth(), d.getDay(), false);
            Observer<List<Shift>> observer = list -> {
                if (loadedDetailCount < detailSources.size()) {
                    ++loadedDetailCount;
                }
                // Each delivery replaces that user's detail list rather than appending to it, and
                // reuses the same list object after the first delivery.
                List<Shift> l = assignmentsByEntry.get(projectId);
                if (l == null) {
                    l = new ArrayList<>();
                    assignmentsByEntry.put(projectId, l);
                } else {
                    l.clear();
                }
                l.addAll(list);
                // Publish once as many detail deliveries as observed users have arrived.
                if (loadedDetailCount >= detailSources.size()) {
                    onActive();
                }
            };
            liveDetails.observeForever(observer);
            // Keyed by user id so removeDetailObservers can detach each pair later. A second job
            // with the same user reuses the earlier pair.
            detailSources.put(projectId, new Pair<>(liveDetails, observer));
        }
    }

    private void removeDetailObservers() {
        for (Map.Entry<Integer, Pair<LiveData<List<Shift>>, Observer<List<Shift>>>> es : detailSources.entrySet()) {
            // Pairs are detached but stay in the map; only loadEntryDetails clears it.
            if (es.getValue().first != null && es.getValue().second != null) {
                es.getValue().first.removeObserver(es.getValue().second);
            }
        }
    }

    /**
     * Jobs whose user is unknown are left out, and only users that have a job get a pre-seeded
     * empty list. Shifts from the all-shifts query are kept only when their relation kind matches
     * the filter and their relation id is already a key. Detail shifts are appended afterwards and
     * may add keys of their own. Example: one job of user 5 and a matching shift with relation id
     * 9 give [(user 5, job)] and {5: []}.
     */
    private Pair<List<Pair<User, Job>>, HashMap<Integer, List<Shift>>> buildResult() {
        HashMap<Integer, List<Shift>> result = new HashMap<>();
        ArrayList<Pair<User, Job>> entryList = new ArrayList<>();
        for (Job e : entries) {
            User p = projectsById.get(e.getUserId());
            if (p != null) {
                entryList.add(new Pair<>(p, e));
                result.put(p.getId(), new ArrayList<>());
            }
        }
        for (Shift a : assignments) {
            if (a.getRelation().getKind().matches(filter)) {
                List<Shift> list = result.get(a.getRelation().getId());
                if (list != null) {
                    list.add(a);
                }
            }
        }
        for (Map.Entry<Integer, List<Shift>> es : assignmentsByEntry.entrySet()) {
            int projectId = es.getKey();
            List<Shift> list = result.get(projectId);
            if (list == null) {
                list = new ArrayList<>();
                result.put(projectId, list);
            }
            list.addAll(es.getValue());
        }
        return new Pair<>(entryList, result);
    }

    /**
     * Sets each job's comment to the name of the first role whose id equals the job's role; a job
     * with no such role keeps its current comment.
     */
    private void assignLabels() {
        for (Job e : entries) {
            for (Role r : labels) {
                if (r.getId() == e.getRole()) {
                    e.setComment(r.getName());
                    break;
                }
            }
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Sources dropped by onInactive are observed again; the jobs observer reloads the details.
        if (sourcesDropped && projectSource != null) {
            sourcesDropped = false;
            labelSource.observeForever(labelObserver);
            projectSource.observeForever(projectObserver);
            entrySource.observeForever(entryObserver);
            assignmentSource.observeForever(assignmentObserver);
        }
        // Publish only once entries, users and shifts have all delivered.
        if (entriesReady && projectsReady && assignmentsReady) {
            assignLabels();
            setValue(buildResult());
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // Each source may be null, because a null or local filter never assigns one.
        if (projectSource != null && projectObserver != null) {
            projectSource.removeObserver(projectObserver);
        }
        if (entrySource != null && entryObserver != null) {
            entrySource.removeObserver(entryObserver);
        }
        if (assignmentSource != null && assignmentObserver != null) {
            assignmentSource.removeObserver(assignmentObserver);
        }
        if (labelSource != null && labelObserver != null) {
            labelSource.removeObserver(labelObserver);
        }
        removeDetailObservers();
        sourcesDropped = true;
    }
}
