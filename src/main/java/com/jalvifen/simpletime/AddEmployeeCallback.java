/*
 * Carries the action, job and display id of one add_employee request until the server answers,
 * then passes them with the answer, unchanged, to the service receiver in a single call.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Hands the add_employee answer to ServiceReceiver.addEmployeeResult with the values captured at
 * construction.
 */
final class AddEmployeeCallback implements ValueCallback<ApiResponse> {

    private final ServiceReceiver service;
    private final Context context;
    private final String action;
    private final Stamp jobID;
    private final String displayID;

    /**
     * Every argument is stored as given and none is checked, so whatever the caller captured, null
     * included, reaches addEmployeeResult.
     */
    AddEmployeeCallback(ServiceReceiver service, Context context, String action, Stamp jobID, String displayID) {
        this.service = service;
        this.context = context;
        this.action = action;
        this.jobID = jobID;
        this.displayID = displayID;
    }

    @Override
    public void onValue(ApiResponse result) {
        // The argument order must match addEmployeeResult: context, action, job, display id, then
        // the answer.
        service.addEmployeeResult(context, action, jobID, displayID, result);
    }
}
