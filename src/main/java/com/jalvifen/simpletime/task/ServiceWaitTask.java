/*
 * Waits in the background for SimpleService to report that it has been created, polling for up to
 * about one second. The callback then receives a Bundle with the outcome under "serviceRunning".
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.SimpleService;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.CommonUtils;

public class ServiceWaitTask extends AsyncTask<Void, Void, Boolean> {
    private ValueCallback callback;

    public ServiceWaitTask(ValueCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int i = 0;

        // At most 10 checks, each followed by a 100 ms sleep, so the wait tops out near 1000 ms.
        while (!SimpleService.isCreated() && i < 10) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // An interrupted sleep is only logged, and it still uses up one of the 10
                // attempts.
                CommonUtils.logError("WaitingToServiceLoadingTask " + e.getMessage());
            }
            ++i;
        }

        // The flag is read again, so a service created during the last sleep still counts as
        // running.
        return SimpleService.isCreated();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
        }

        // The callback is raw-typed and receives a Bundle, not a bare Boolean.
        Bundle data = new Bundle();
        data.putBoolean("serviceRunning", result);

        callback.onValue(data);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
