/*
 * Merges three database streams for one owner into a single value: a loaded flag, the owner's
 * companies with their settings attached, and a map of shifts keyed by serialized company key.
 * Each stream's observer refreshes its cache and calls onActive, which rebuilds the shift map,
 * copies member permissions onto non-archived companies and publishes. Each company delivery also
 * replaces one shift observer per company and seeds default absences for local companies that have
 * none. onInactive detaches the three main sources, and the next onActive attaches them again.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobEntriesLiveData extends LiveData<Pair<Boolean, Pair<List<Company>, HashMap<String, Shift>>>> {
    /**
     * Set by the first company delivery, even an empty or null one, so consumers can tell "no
     * companies" from "not read yet".
     */
    private boolean loaded = false;
    private ArrayList<Company> jobs;
    private HashMap<String, Shift> entriesByKey;
    private ArrayList<Shift> trackedEntries;
    /**
     * The map placed in every published value; it is cleared and refilled in place, so each
     * publish hands out the same map object.
     */
    private HashMap<String, Shift> mergedEntries;
    private HashMap<Integer, Job> membersById;
    private LiveData<List<Bundle2>> jobSource;
    private Observer<List<Bundle2>> jobObserver;
    private LiveData<List<Shift>> entrySource;
    private Observer<List<Shift>> entryObserver;
    private LiveData<List<Job>> memberSource;
    private Observer<List<Job>> memberObserver;
    /**
     * One entry per company from the latest delivery, kept so the next delivery can remove exactly
     * those observers.
     */
    private ArrayList<Pair2<LiveData<Shift>, Observer<Shift>>> shiftSubscriptions = new ArrayList<>();
    private boolean sourcesDropped;

    JobEntriesLiveData(Context context, int ownerId) {
        AppDatabase database = AppDatabase.getInstance(context);
        jobs = new ArrayList<>();
        entriesByKey = new HashMap<>();
        trackedEntries = new ArrayList<>();
        mergedEntries = new HashMap<>();
        membersById = new HashMap<>();

        jobSource = EntityQueries.observeJobs(database, ownerId);
        // The lambda parameter shadows the field, so the cache is reached as this.jobs.
        jobObserver = jobs -> {
            loaded = true;
            this.jobs.clear();
            if (jobs != null) {
                for (Bundle2 jobWithBransh: jobs) {
                    Company company = jobWithBransh.company;
                    Settings2 settings = jobWithBransh.settings;
                    if (settings != null) {
                        company.setSettings(settings);
                    }
                    this.jobs.add(company);
                }
            }

            // Per company, observes this owner's shift and stores it under the serialized company
            // key. A null result removes that key. The observers of the previous delivery are
            // removed first.
            for (Pair2<LiveData<Shift>, Observer<Shift>> subscription : shiftSubscriptions) {
                subscription.first.removeObserver(subscription.second);
            }
            shiftSubscriptions.clear();
            for (Company job : this.jobs) {
                // The lookup key pairs the owner with the company reference, while the map key
                // below serializes only the company reference.
                CompositeId key = new CompositeId(ownerId, job.toRef());
                LiveData<Shift> shiftSource = EntityQueries.loadTrackByKey(database, key);
                Observer<Shift> shiftObserver = shift -> {
                    String entryKey = Stamp.serialize(job.toRef());
                    if (shift == null) {
                        entriesByKey.remove(entryKey);
                    } else {
                        entriesByKey.put(entryKey, shift);
                    }
                    // Each single shift change republishes the whole merged value.
                    onActive();
                };
                shiftSource.observeForever(shiftObserver);
                shiftSubscriptions.add(new Pair2<>(shiftSource, shiftObserver));
                // Runs on every company delivery, but its one-shot observer stops once it sees
                // existing absences.
                ensureDefaultAbsences(context, database, job.toRef());
            }
            onActive();
        };
        jobSource.observeForever(jobObserver);

        entrySource = EntityQueries.loadAllTracks(database);
        entryObserver = entries -> {
            trackedEntries.clear();
            // Unlike the company list, this list is used without a null check.
            trackedEntries.addAll(entries);
            onActive();
        };
        entrySource.observeForever(entryObserver);

        memberSource = EntityQueries.loadRecordsByType(database, ownerId);
        memberObserver = members -> {
            membersById.clear();
            // If two member rows share a job id, the later one in the list replaces the earlier.
            for (Job i : members) {
                membersById.put(i.getJobId(), i);
            }
            onActive();
        };
        memberSource.observeForever(memberObserver);
    }

    /**
     * Skips keys that are not local. Reads the absence rows for the key once, because the observer
     * detaches itself on its first result, and inserts the defaults from CommonUtils only when no
     * row exists.
     */
    private void ensureDefaultAbsences(Context context, AppDatabase database, Stamp key) {
        if (!key.isLocal()) {
            return;
        }

        LiveData<List<AbsentDay>> jobDaysSource = EntityQueries.loadJobsForHolder(database, key);
        jobDaysSource.observeForever(new Observer<List<AbsentDay>>() {
            @Override
            public void onChanged(List<AbsentDay> absentDays) {
                jobDaysSource.removeObserver(this);
                if (absentDays.size() > 0) {
                    return;
                }
                List<AbsentDay> defaultAbsences = CommonUtils.createDefaultAbsences(context, key);
                for (AbsentDay i : defaultAbsences) {
                    EntityQueries.addEntity(database, i);
                }
            }
        });
    }

    /**
     * Per-company shifts go in first; every tracked shift then overwrites under the serialized
     * kind of its relation, so a tracked shift replaces a per-company shift with the same key, and
     * among tracked shifts the later one wins. Tracked shifts without a relation are logged and
     * left out.
     */
    private void mergeEntries() {
        mergedEntries.clear();
        for (Map.Entry<String, Shift> i : entriesByKey.entrySet()) {
            Shift value = i.getValue();
            mergedEntries.put(i.getKey(), value);
        }

        for (Shift i : trackedEntries) {
            CompositeId relation = i.getRelation();
            if (relation != null) {
                mergedEntries.put(Stamp.serialize(relation.getKind()), i);
            } else {
                CommonUtils.logError("track without relation");
            }
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Sources dropped by onInactive are observed again.
        if (sourcesDropped) {
            sourcesDropped = false;
            jobSource.observeForever(jobObserver);
            entrySource.observeForever(entryObserver);
            memberSource.observeForever(memberObserver);
        }

        mergeEntries();
        for (Company i : jobs) {
            if (!i.isArchived()) {
                // The company id is narrowed to int to match the member map keys; archived
                // companies keep whatever permission they already had.
                Job member = membersById.get((int) i.getId());
                if (member != null) {
                    i.setPermission(member.getPermission());
                }
            }
        }
        // The published pair holds the live jobs list and merged map, not copies.
        setValue(new Pair<>(loaded, new Pair<>(jobs, mergedEntries)));
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        if (jobSource != null && jobObserver != null) {
            jobSource.removeObserver(jobObserver);
        }
        if (entrySource != null && entryObserver != null) {
            entrySource.removeObserver(entryObserver);
        }
        if (memberSource != null && memberObserver != null) {
            memberSource.removeObserver(memberObserver);
        }
        sourcesDropped = true;
    }
}
