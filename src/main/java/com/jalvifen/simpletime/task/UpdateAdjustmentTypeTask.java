/*
 * Sends one saveEntry call through ApiClient on a background thread with the stamp's id, job,
 * title, date, rate, note and the approved and flagged flags. The ApiResponse then goes to the
 * callback on the main thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateAdjustmentTypeTask extends AsyncTask<Void, Void, ApiResponse> {

    private long jobId;
    private String title;
    private int month, year, day;
    private String note;
    private float rate;
    private boolean approved;
    private boolean flagged;

    private ValueCallback<ApiResponse> callback;
    private Stamp stamp;

    /**
     * The constructor takes month before year, but saveEntry receives year, month, day. Each field
     * keeps its value under its own name, so the reordering happens only at the call.
     */
    public UpdateAdjustmentTypeTask(Stamp stamp, long jobId, String title, int month, int year, int day, float rate,
                                    String note, boolean approved, boolean flagged,
                                    ValueCallback<ApiResponse> callback) {
        super();
        this.stamp = stamp;
        this.jobId = jobId;
        this.title = title;
        this.month = month;
        this.year = year;
        this.day = day;
        this.note = note;
        this.rate = rate;
        this.approved = approved;
        this.flagged = flagged;
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        try {
            return ApiClient.getInstance().saveEntry(stamp.getId(), jobId, title, year, month, day, rate, note,
                    approved, flagged);
        } catch (Exception e) {
            // Any exception, a null stamp included, produces a null response for the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
