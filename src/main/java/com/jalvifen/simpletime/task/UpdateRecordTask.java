/*
 * Saves changes to an entry through ApiClient.saveEntryById in the background. It sends a label,
 * task, project and entry IDs, a duration, a comment and two flags. The ApiResponse, or null if
 * the call threw, goes to the callback on the UI thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public class UpdateRecordTask extends AsyncTask<Void, Void, ApiResponse> {

    private Stamp session;
    private String comment;
    private String label;
    /**
     * The IDs are ints here, unlike the long record IDs used by the other tasks.
     */
    private int entryId, taskId;
    private int projectId;
    private boolean billable, approved;
    /**
     * Stored as a float and passed through unchanged.
     */
    private float duration;
    private ValueCallback<ApiResponse> callback;

    public UpdateRecordTask(Stamp session, String label, int projectId, int taskId, int entryId, float duration, String comment, boolean billable, boolean approved, ValueCallback<ApiResponse> callback) {
        this.session = session;
        this.label = label;
        this.projectId = projectId;
        this.taskId = taskId;
        this.entryId = entryId;
        this.comment = comment;
        this.duration = duration;
        this.billable = billable;
        this.approved = approved;

        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        ApiResponse response;

        try {
            // The API takes taskId before projectId, while the constructor takes projectId first,
            // so keep the two orders distinct when editing.
            response = ApiClient.getInstance().saveEntryById(session.getId(), label, taskId, projectId, entryId, duration, comment, billable, approved);
        } catch (Exception exp) {
            // Any exception becomes null, so the callback must treat null as a failed save.
            response = null;
        }

        return response;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }
}
