/*
 * Runs ApiClient.checkShiftsExist with a session, a query string and a map of per-track filters in
 * the background. The resulting Shift list goes to the callback on the UI thread. Local sessions
 * and failures both produce null.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;

public class LoadTracksTask extends AsyncTask<Object, Void, ArrayList<Shift>> {
    /**
     * Keyed by a Long, each value a Triple of Long, Integer and Boolean. The map is passed to the
     * API as given.
     */
    private HashMap<Long, Triple<Long, Integer, Boolean>> trackFilters;
    private ValueCallback<ArrayList<Shift>> callback;
    private Stamp session;
    private String query;

    public LoadTracksTask(Stamp session, String query, HashMap<Long, Triple<Long, Integer, Boolean>> trackFilters, ValueCallback<ArrayList<Shift>> callback) {
        this.session = session;
        this.query = query;
        this.trackFilters = trackFilters;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ArrayList<Shift> result) {
        super.onPostExecute(result);
        callback.onValue(result);
    }

    @Override
    protected ArrayList<Shift> doInBackground(Object... params) {
        ArrayList<Shift> result;

        try {
            // A local session skips the network entirely and yields null.
            if (session.isLocal()) {
                result = null;
            } else {
                result = ApiClient.getInstance().checkShiftsExist(session, query, trackFilters);
            }
        } catch (Exception e) {
            // The error is logged with a "GetTracksTask" prefix before being swallowed.
            CommonUtils.logError("GetTracksTask " + e.getMessage());

            // The callback sees the same null as for a local session, so it cannot tell the two
            // cases apart.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        // Adds nothing beyond the AsyncTask default.
        super.onPreExecute();
    }
}
