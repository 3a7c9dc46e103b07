/*
 * Sends a new record through ApiClient.addRecord on a background thread, using the session ID,
 * project, rate, description and the count, offset and limit values. The ApiResponse, or null if
 * the call threw, is handed to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class CreateRecordTask extends AsyncTask<Void, Void, ApiResponse> {
    private Stamp session;
    private float rate;
    private long projectId;
    private String description;
    /**
     * These are stored unchanged and passed straight to addRecord in this order.
     */
    private int count, offset, limit;
    private ValueCallback<ApiResponse> callback;

    public CreateRecordTask(Stamp session, long projectId, float rate, String description, int count, int offset, int limit, ValueCallback<ApiResponse> callback) {
        this.session = session;

        this.description = description;
        this.rate = rate;
        this.projectId = projectId;
        this.count = count;
        this.offset = offset;
        this.limit = limit;

        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        ApiResponse response;

        try {
            // The arguments follow the constructor's order, with the session reduced to its ID.
            response = ApiClient.getInstance().addRecord(session.getId(), projectId, rate, description, count, offset, limit);
        } catch (Exception e) {
            // Any exception becomes null, so the callback must handle a null response.
            response = null;
        }

        return response;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
