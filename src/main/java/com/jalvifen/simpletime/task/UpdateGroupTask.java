/*
 * Calls ApiClient.verifyNameWithId with the stamp's id, job, group name and group id on a
 * background thread. The Boolean result then goes to the callback on the main thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateGroupTask extends AsyncTask<Void, Void, Boolean> {

    private Stamp stamp;
    private long jobId;
    private String name;
    private long groupId;

    private ValueCallback<Boolean> callback;

    public UpdateGroupTask(Stamp stamp, long jobId, String name, long groupId,
                           ValueCallback<Boolean> callback) {
        super();
        this.stamp = stamp;
        this.jobId = jobId;
        this.name = name;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            return ApiClient.getInstance().verifyNameWithId(stamp.getId(), jobId, name, groupId);
        } catch (Exception e) {
            // Any exception maps to null, so the callback may receive true, false or null and must
            // handle null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        callback.onValue(result);
    }
}
