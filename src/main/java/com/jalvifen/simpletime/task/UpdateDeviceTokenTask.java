/*
 * Passes a token to ApiClient.verifyCode on a background thread and reports the Boolean outcome to
 * the callback in a Bundle under the key succeed.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class UpdateDeviceTokenTask extends AsyncTask<Void, Void, Boolean> {

    private String token;
    /**
     * Raw ValueCallback; the value delivered is always a Bundle.
     */
    private ValueCallback callback;

    public UpdateDeviceTokenTask(String token, ValueCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return ApiClient.getInstance().verifyCode(token);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Bundle bundle = new Bundle();
        bundle.putBoolean("succeed", result);
        callback.onValue(bundle);
    }
}
