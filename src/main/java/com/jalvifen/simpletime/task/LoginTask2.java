/*
 * Calls ApiClient.loginAndSync on a background thread and retries when it reports an error. The
 * last Bundle, with a retry count added, goes to the callback.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class LoginTask2 extends AsyncTask<Object, Void, Bundle> {

    private String login;
    private String password;
    private ValueCallback<Bundle> callback;

    public LoginTask2(String login, String password, ValueCallback<Bundle> callback) {
        this.login = login;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Bundle response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }

    @Override
    protected Bundle doInBackground(Object... objects) {
        int retry = 0;
        boolean done = false;

        Bundle bundle;

        // Try up to three times while the response reports an error
        do {
            retry++;

            bundle = ApiClient.getInstance().loginAndSync(login, password);
            String error = bundle.getString("error");
            // Done when the error entry is missing or empty; a non-empty error string triggers
            // another attempt.
            done = !(error != null && !error.equals(""));

        } while (retry < 3 && !done);

        // retry counts the attempts made, from 1 to 3: two failures then a success give 2, and
        // three failures leave the last error Bundle with 3.
        bundle.putInt("retry", retry);
        return bundle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
