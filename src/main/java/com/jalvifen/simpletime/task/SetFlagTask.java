/*
 * Calls ApiClient.verifyShift with the full session, a start and end time and a boolean flag in
 * the background. The Boolean result, or null if the call threw, is passed to the callback on the
 * UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class SetFlagTask extends AsyncTask<Void, Void, Boolean> {
    private Stamp session;
    private long startTime, endTime;
    private boolean flag;
    private ValueCallback<Boolean> callback;

    public SetFlagTask(Stamp session, long startTime, long endTime, boolean flag, ValueCallback<Boolean> callback) {
        this.session = session;
        this.startTime = startTime;
        this.endTime = endTime;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean response;

        try {
            // Unlike several sibling tasks, this one passes the whole Stamp rather than its ID.
            response = ApiClient.getInstance().verifyShift(session, startTime, endTime, flag);
        } catch (Exception e) {
            // Null marks a failed call, so callers need to handle three outcomes: true, false and
            // null.
            response = null;
        }

        return response;
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
