/*
 * Fetches a list of ShiftRequest items with ApiClient.getNotifications for a session off the UI
 * thread. The list is passed unchanged to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.model.Stamp;

public class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<ShiftRequest>> {
    private ValueCallback<ArrayList<ShiftRequest>> callback;

    /**
     * The whole Stamp is passed to the API, not just its ID.
     */
    private Stamp session;

    public LoadPlaylistsTask(Stamp session, ValueCallback<ArrayList<ShiftRequest>> callback) {
        this.callback = callback;
        this.session = session;
    }

    @Override
    protected ArrayList<ShiftRequest> doInBackground(Void... params) {
        // There is no try/catch, so any exception from the API is not converted to a null list.
        return ApiClient.getInstance().getNotifications(session);
    }

    @Override
    protected void onPostExecute(ArrayList<ShiftRequest> shiftRequests) {
        super.onPostExecute(shiftRequests);
        callback.onValue(shiftRequests);
    }
}
