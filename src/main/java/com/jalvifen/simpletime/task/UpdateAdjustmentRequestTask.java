/*
 * Sends one addRecordWithParent call through ApiClient on a background thread, linking the new
 * record to parentId and using the stamp's id. The ApiResponse then goes to the callback on the
 * main thread. Constructor arguments are stored unchanged and forwarded in the client's parameter
 * order.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateAdjustmentRequestTask extends AsyncTask<Void, Void, ApiResponse> {

    private long jobId;
    private long parentId;
    private float rate;
    private String note;
    private int hours, minutes, seconds;

    private ValueCallback<ApiResponse> callback;
    private Stamp stamp;

    public UpdateAdjustmentRequestTask(Stamp stamp, long jobId, long parentId, float rate, String note,
                                       int hours, int minutes, int seconds,
                                       ValueCallback<ApiResponse> callback) {
        super();
        this.stamp = stamp;
        this.jobId = jobId;
        this.parentId = parentId;
        this.rate = rate;
        this.note = note;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        try {
            // The stamp's id is read inside the try, so a null stamp or any exception from the
            // client gives the callback a null response instead of crashing the task.
            return ApiClient.getInstance().addRecordWithParent(stamp.getId(), jobId, parentId, rate, note,
                    hours, minutes, seconds);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
