/*
 * Sends a time range and an approved flag for a record to ApiClient.verifyRange in the background.
 * The returned Boolean is handed to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateEntryTask extends AsyncTask<Void, Void, Boolean> {
    private Stamp session;
    private long startTime, endTime;
    private long recordId;
    private boolean approved;
    private ValueCallback<Boolean> callback;

    public UpdateEntryTask(Stamp session, long startTime, long endTime, long entryId, boolean approved, ValueCallback<Boolean> callback) {
        this.session = session;
        // endTime and startTime are assigned in swapped order here, but each still lands in its
        // own field.
        this.endTime = endTime;
        this.startTime = startTime;
        this.recordId = entryId;
        this.approved = approved;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The session ID goes second, between startTime and endTime. There is no try/catch, so an
        // exception is not mapped to null.
        return ApiClient.getInstance().verifyRange(startTime, session.getId(), endTime, recordId, approved);
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);

        callback.onValue(response);
    }
}
