/*
 * Keeps the job, adjustment request id, employee id and confirm choice of one request until the
 * server answers, then forwards them with the answer to the service receiver.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Hands the confirm_adjustment_request answer to ServiceReceiver.confirmAdjustmentRequest for the
 * request id and employee id captured at construction.
 */
final class ConfirmAdjustmentCallback implements ValueCallback<ApiResponse> {

    private final ServiceReceiver service;
    private final Context context;
    private final Stamp jobID;
    private final long id;
    private final long userID;
    /**
     * The choice captured when the request was sent; it reaches confirmAdjustmentRequest
     * unchanged, next to the answer.
     */
    private final boolean confirm;

    ConfirmAdjustmentCallback(ServiceReceiver service, Context context, Stamp jobID, long id, long userID, boolean confirm) {
        this.service = service;
        this.context = context;
        this.jobID = jobID;
        this.id = id;
        this.userID = userID;
        this.confirm = confirm;
    }

    @Override
    public void onValue(ApiResponse result) {
        // Success and failure answers both go through here, so confirmAdjustmentRequest gets the
        // same ids either way.
        service.confirmAdjustmentRequest(context, jobID, id, userID, confirm, result);
    }
}
