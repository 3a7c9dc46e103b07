/*
 * Sends a session ID and a boolean to ApiClient.verifyFlag in the background. The returned Boolean
 * reaches the callback on the UI thread inside a Bundle under "result".
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    private Stamp session;
    private boolean enabled;
    private ValueCallback<Bundle> callback;

    public LoginTask(Stamp session, boolean enabled, ValueCallback<Bundle> callback) {
        this.session = session;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // There is no try/catch, so an exception from verifyFlag is not mapped to a value here.
        return ApiClient.getInstance().verifyFlag(session.getId(), enabled);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The outcome is wrapped in a Bundle, matching the other tasks that report through the
        // "result" key.
        Bundle data = new Bundle();
        data.putBoolean("result", result);

        callback.onValue(data);
    }
}
