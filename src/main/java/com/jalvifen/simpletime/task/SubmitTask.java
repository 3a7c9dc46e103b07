/*
 * Submits a JSONArray payload for a session with ApiClient.saveBatch in the background. The
 * ApiResponse is delivered to the callback on the UI thread. Local sessions get a FAILED response
 * without any network call.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import org.json.JSONArray;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class SubmitTask extends AsyncTask<Object, Void, ApiResponse> {

    private Stamp session;
    /**
     * The caller's array is held by reference and sent as it is when the background step runs.
     */
    private JSONArray payload;
    private ValueCallback<ApiResponse> callback;

    public SubmitTask(Stamp session, JSONArray payload, ValueCallback<ApiResponse> callback) {
        this.session = session;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }

    @Override
    protected ApiResponse doInBackground(Object... objects) {
        ApiResponse result;

        if (session.isLocal()) {
            // A real response object is built here instead of null, so callers can read the error
            // type directly.
            result = new ApiResponse(ApiResponse.ErrorType.FAILED);
        } else {
            // There is no try/catch, so exceptions from saveBatch are not turned into a response
            // here.
            result = ApiClient.getInstance().saveBatch(session.getId(), payload);
        }

        return result;
    }
}
