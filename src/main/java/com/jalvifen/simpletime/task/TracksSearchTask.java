/*
 * Sends a list of Shift objects with ApiClient.saveShifts for a non-local session in the
 * background. The resulting ApiResponse goes to the callback on the UI thread. The call is made
 * only when the user ID is at least 1.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class TracksSearchTask extends AsyncTask<Object, Void, ApiResponse> {
    /**
     * Used only as a gate; it is not passed to the API.
     */
    private long userId;
    private Stamp session;
    private ArrayList<Shift> tracks;
    private ValueCallback<ApiResponse> callback;

    public TracksSearchTask(long userId, Stamp session, ArrayList<Shift> tracks, ValueCallback<ApiResponse> callback) {
        this.userId = userId;
        this.session = session;
        this.tracks = tracks;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        // Stays null when the gate fails, so the callback sees null for a local session or a user
        // ID of 0 or less.
        ApiResponse result = null;

        if (!session.isLocal() && userId >= 1) {
            // The full session and the caller's list are passed by reference.
            result = ApiClient.getInstance().saveShifts(session, tracks);
        }

        return result;
    }
}
