/*
 * Carries the user, job, shift list and manager flag of one track deletion until the server
 * answers, then forwards them with the answer to syncNotifications on the service receiver.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

import org.json.JSONArray;

/**
 * Hands the delete_tracks answer to ServiceReceiver.syncNotifications. A manager's delete removes
 * the shifts, so isManager is passed as isRemove.
 */
final class DeleteTracksCallback implements ValueCallback<ApiResponse> {

    private final ServiceReceiver service;
    private final Context context;
    private final long userID;
    private final Stamp jobID;
    /**
     * Held by reference, so syncNotifications sees the array's contents at the time the answer
     * comes, not at the time the request was made.
     */
    private final JSONArray shifts;
    private final boolean isManager;

    DeleteTracksCallback(ServiceReceiver service, Context context, long userID, Stamp jobID, JSONArray shifts, boolean isManager) {
        this.service = service;
        this.context = context;
        this.userID = userID;
        this.jobID = jobID;
        this.shifts = shifts;
        this.isManager = isManager;
    }

    @Override
    public void onValue(ApiResponse result) {
        service.syncNotifications(context, userID, jobID, shifts, isManager, result);
    }
}
