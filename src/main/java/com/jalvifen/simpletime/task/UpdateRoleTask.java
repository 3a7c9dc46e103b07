/*
 * Calls ApiClient.verifyName with the stamp's id, job and role name on a background thread. The
 * Boolean result then goes to the callback on the main thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateRoleTask extends AsyncTask<Void, Void, Boolean> {

    private Stamp stamp;
    private long jobId;
    private String name;

    private ValueCallback<Boolean> callback;

    public UpdateRoleTask(Stamp stamp, long jobId, String name,
                          ValueCallback<Boolean> callback) {
        super();
        this.stamp = stamp;
        this.jobId = jobId;
        this.name = name;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            return ApiClient.getInstance().verifyName(stamp.getId(), jobId, name);
        } catch (Exception e) {
            // Exceptions, a null stamp included, become a null result, which the callback receives
            // as it is.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        callback.onValue(result);
    }
}
