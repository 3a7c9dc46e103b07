/*
 * Calls ApiClient.closeTrack for a non-local session in the background. The boolean result reaches
 * the raw-typed callback wrapped in a Bundle under the key "result".
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class CheckStatusTask extends AsyncTask<Void, Void, Boolean> {

    private Stamp session;
    private ValueCallback callback;

    public CheckStatusTask(Stamp session, ValueCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A local session makes no network call and reports false.
        return session.isLocal() ? false : ApiClient.getInstance().closeTrack(session);
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);

        // Callers read the outcome from the Bundle, not from a bare Boolean.
        Bundle data = new Bundle();
        data.putBoolean("result", response);

        callback.onValue(data);
    }
}
