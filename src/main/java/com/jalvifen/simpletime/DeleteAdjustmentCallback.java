/*
 * Holds the job, adjustment request id and user id of one deletion until the server answers, then
 * hands them with the answer to the service receiver.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Hands the delete_adjustment_request answer to ServiceReceiver.requestAdjustmentDeletion for the
 * request id and user id captured at construction.
 */
final class DeleteAdjustmentCallback implements ValueCallback<ApiResponse> {

    private final ServiceReceiver service;
    private final Context context;
    private final Stamp jobID;
    private final long id;
    private final long userID;

    DeleteAdjustmentCallback(ServiceReceiver service, Context context, Stamp jobID, long id, long userID) {
        this.service = service;
        this.context = context;
        this.jobID = jobID;
        this.id = id;
        this.userID = userID;
    }

    @Override
    public void onValue(ApiResponse result) {
        // Nothing checks the answer here; success and failure both go to requestAdjustmentDeletion
        // with the same ids.
        service.requestAdjustmentDeletion(context, jobID, id, userID, result);
    }
}
