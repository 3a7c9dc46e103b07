/*
 * Emits, for a chosen list of employee ids, each id paired with that employee's current Shift from
 * the database, in the stored order of the ids. The ids come from the "filteredEmployees" JSON
 * preference and the company comes from a JobLiveData session. A change to either one detaches
 * every per-id database observer and attaches new ones. Each per-id observer updates the shared
 * entries map and then calls onActive, which rebuilds and emits the whole list. onInactive
 * detaches all listeners, and the next onActive attaches them again.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FilteredEntriesLiveData extends LiveData<ArrayList<Pair2<Integer, Shift>>> {
    private AppDatabase database;
    private ArrayList<Long> employeeIds;
    private HashMap<Long, Shift> entries;
    /**
     * Keeps each database LiveData with the observer attached to it, so unsubscribeEntries can
     * detach exactly that observer.
     */
    private HashMap<Long, Pair2<LiveData<Shift>, Observer<Shift>>> sourceSubscriptions;

    private Company employee;
    private JobLiveData userSession;
    private Observer<Company> sessionObserver;
    /**
     * Set by onInactive so the next onActive knows the listeners must be attached again.
     */
    private boolean listenersDropped;
    private String timeZone;

    private long currentUserId;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener ;

    /**
     * Ids with no stored Shift still appear, paired with null. For ids [5, 7] where only 5 has
     * loaded, the result is [(5, shift), (7, null)].
     */
    private ArrayList<Pair2<Integer, Shift>> buildEntryList() {
        ArrayList<Pair2<Integer, Shift>> entryList = new ArrayList<>();
        for (Long id : employeeIds) {
            Shift seEntry = entries.get(id);
            entryList.add(new Pair2(id.intValue(), seEntry));
        }
        return entryList;
    }

    public FilteredEntriesLiveData(Context context) {
        database = AppDatabase.getInstance(context);

        prefs = ScheduleHelper.getPreferences(context);

        employeeIds = new ArrayList<>();
        sourceSubscriptions = new HashMap<>();
        entries = new HashMap<>();
        // -1 is the default when no user id is stored; if login was skipped, -2 is used instead,
        // and subscribeEntries falls back to this value when the filter is empty.
        currentUserId = prefs.getLong("userID", -1L);
        if (currentUserId == -1L && prefs.getBoolean("skipLogin", false)) {
            currentUserId = -2L;
        }
        // Reacts only to the filter key, and emits the rebuilt list at once, with null for each id
        // whose Shift has not arrived yet.
        prefsListener = (sharedPreferences, s) -> {
            if (s.equals("filteredEmployees")) {
                parseEmployeeIds(sharedPreferences.getString("filteredEmployees", "[]"));
                unsubscribeEntries();
                subscribeEntries();
                onActive();
            }
        };

        if (prefs.contains("filteredEmployees")) {
            parseEmployeeIds(prefs.getString("filteredEmployees", "[]"));
        }

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        userSession = new JobLiveData(context);
        // A null company leaves nothing subscribed and keeps the previous timeZone.
        sessionObserver = company -> {
            employee = company;
            unsubscribeEntries();
            if (company != null) {
                timeZone = company.getTimeZone();
                subscribeEntries();
            }
        };
        userSession.observeForever(sessionObserver);
    }

    private void parseEmployeeIds(String jsonString) {
        // The stored filter replaces the previous selection
        employeeIds.clear();
        try {
            JSONArray jArray = new JSONArray(jsonString);
            // If an element fails to parse, the ids read before it remain and the rest are
            // skipped, because the catch ends the whole loop.
            for (int t=0; t<jArray.length(); t++) {
                employeeIds.add(jArray.getLong(t));
            }
        } catch (Exception e) {
            CommonUtils.logError("parse json error " + e.getMessage());
        }
    }

    private void subscribeEntries() {
        if (employee == null) {
            return;
        }
        // For an archived company, an empty filter stays empty and nothing is loaded.
        if (!employee.isArchived() && employeeIds.size() == 0) {
            // With no employees filtered, fall back to the current user
            employeeIds.add(currentUserId);
        }

        for (Long id : employeeIds) {
            CompositeId cId = new CompositeId(id.intValue(), employee.toRef());
            LiveData<Shift> seLive = EntityQueries.loadTrackByKey(database, cId);
            // id is captured on each pass of the loop, so each observer updates only its own slot
            // in entries.
            Observer<Shift> subscription = dateValue -> {
                if (dateValue == null) {
                    entries.remove(id);
                }
                else {
                    DateValue sDate = dateValue.getStart();
                    // The start is formatted and parsed back with the company's timeZone, and the
                    // Shift is changed in place before it is stored.
                    dateValue.setStart(new DateValue(timeZone, sDate.format("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
                    entries.put(id, dateValue);
                }
                onActive();
            };
            seLive.observeForever(subscription);
            sourceSubscriptions.put(id, new Pair2<>(seLive, subscription));
        }
    }

    private void unsubscribeEntries() {
        for (Map.Entry<Long, Pair2<LiveData<Shift>, Observer<Shift>>> sub : sourceSubscriptions.entrySet()) {
            if (sub.getValue().first != null && sub.getValue().second != null)
                sub.getValue().first.removeObserver(sub.getValue().second);
        }
        // After this, the next emitted list pairs every id with null until its new observer
        // delivers.
        entries.clear();
    }

    @Override
    protected void onActive() {
        super.onActive();
        // The listener and the session observer dropped by onInactive are attached again, and the
        // filter is read again in case it changed meanwhile.
        if (listenersDropped) {
            // The flag is cleared before the listener runs, because the listener calls onActive
            // again; if the flag were still set, that inner call would repeat this block without
            // end.
            listenersDropped = false;
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            prefsListener.onSharedPreferenceChanged(prefs, "filteredEmployees");
            userSession.observeForever(sessionObserver);
        }
        // Runs on every activation and after every entry change.
        setValue(buildEntryList());
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        userSession.clearObservers();
        unsubscribeEntries();
        listenersDropped = true;
    }
}
