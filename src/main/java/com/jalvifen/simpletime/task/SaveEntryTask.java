/*
 * Sends a time range for a record, with approved and locked flags, to
 * ApiClient.verifyRangeWithFlag in the background. The callback gets the returned Boolean on the
 * UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class SaveEntryTask extends AsyncTask<Void, Void, Boolean> {
    private Stamp session;
    /**
     * Both values are stored as longs and passed to the API without any check that start precedes
     * end.
     */
    private long startTime, endTime;
    private long recordId;
    private boolean approved, locked;
    private ValueCallback<Boolean> callback;

    public SaveEntryTask(Stamp session, long startTime, long endTime, long entryId, boolean approved, boolean locked, ValueCallback<Boolean> callback) {
        this.session = session;
        this.endTime = endTime;
        this.startTime = startTime;
        this.recordId = entryId;
        this.approved = approved;
        this.locked = locked;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The session ID sits second, between startTime and endTime, which differs from the
        // constructor's order.
        return ApiClient.getInstance().verifyRangeWithFlag(startTime, session.getId(), endTime, recordId, approved, locked);
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);

        callback.onValue(response);
    }
}
