/*
 * Calls ApiClient.hasEntry for a session ID and record ID in the background. The callback gets the
 * Boolean on the UI thread, or null when the call threw.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class DeleteEntryTask extends AsyncTask<Void, Void, Boolean> {
    private Stamp session;
    private long recordId;
    private ValueCallback<Boolean> callback;

    public DeleteEntryTask(Stamp session, long entryId, ValueCallback<Boolean> callback) {
        this.session = session;
        this.recordId = entryId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result;

        try {
            // Only the session's ID reaches the API, not the whole Stamp.
            result = ApiClient.getInstance().hasEntry(session.getId(), recordId);
        } catch (Exception e) {
            // Null marks a failed call, which is different from a false answer.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        callback.onValue(result);
    }
}
