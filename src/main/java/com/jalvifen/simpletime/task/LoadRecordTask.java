/*
 * Calls ApiClient.removeRecord for a session ID and record ID in the background. The resulting
 * ApiResponse, or null if the call threw, goes to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class LoadRecordTask extends AsyncTask<Void, Void, ApiResponse> {
    private Stamp session;
    private ValueCallback<ApiResponse> callback;
    private long recordId;

    public LoadRecordTask(Stamp session, long entryId, ValueCallback<ApiResponse> callback) {
        this.session = session;
        this.recordId = entryId;
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        ApiResponse result;

        try {
            // The session is reduced to its ID, and the record ID comes from the constructor.
            result = ApiClient.getInstance().removeRecord(session.getId(), recordId);
        } catch (Exception e) {
            // Callers receive null both here and if removeRecord itself returns null.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
