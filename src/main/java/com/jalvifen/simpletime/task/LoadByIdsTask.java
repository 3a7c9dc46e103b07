/*
 * Fetches data for a list of IDs with ApiClient.fetchByIds in the background. It hands the
 * ApiResponse to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class LoadByIdsTask extends AsyncTask<Void, Void, ApiResponse> {
    private ArrayList<Long> ids;
    private ValueCallback<ApiResponse> callback;

    public LoadByIdsTask(ArrayList<Long> ids, ValueCallback<ApiResponse> callback) {
        // The caller's list is held by reference, so changes made before the background step runs
        // are sent.
        this.ids = ids;
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        // There is no catch here, so an exception from fetchByIds is not turned into a null
        // result.
        return ApiClient.getInstance().fetchByIds(ids);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        callback.onValue(result);
    }
}
