/*
 * Sends one updateRecord call through the shared ApiClient on a background thread and hands the
 * ApiResponse to a callback on the main thread. All inputs are fixed at construction, so each
 * instance sends exactly the values it was built with.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class AddBonusTask extends AsyncTask<Void, Void, ApiResponse> {
    private long recordId;
    private long jobId;
    private float rate;
    private String note;
    private int hours, minutes, seconds;

    private ValueCallback<ApiResponse> callback;

    public AddBonusTask(long recordId, long jobId, float rate, String note, int hours, int minutes, int seconds,
                        ValueCallback<ApiResponse> callback) {
        super();
        this.recordId = recordId;
        this.jobId = jobId;
        this.rate = rate;
        this.note = note;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        // Whatever the client returns is passed unchanged to onPostExecute.
        return ApiClient.getInstance().updateRecord(recordId, jobId, rate, note, hours, minutes, seconds);
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        // The callback is called without a check, so it must be non-null.
        callback.onValue(response);
    }
}
