/*
 * Runs ApiClient.authenticate with the given credentials on a background thread; there is no
 * result or callback, so the caller cannot see the outcome through this task.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;

public class AuthenticateTask extends AsyncTask<Void, Void, Void> {

    private String username;
    private String password;

    public AuthenticateTask(String username, String password) {
        super();
        this.username = username;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void ... voids) {
        ApiClient.getInstance().authenticate(username, password);
        return null;
    }
}
