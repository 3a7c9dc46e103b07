/*
 * Keeps the salary history ids, job and employee of one delete until the answer arrives, then
 * passes them to a static method of the service receiver, so no receiver instance is held.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Hands the delete_salary_history answer to the static ServiceReceiver.deleteSalaryHistory with the
 * ids, job and employee captured at construction.
 */
final class DeleteSalaryCallback implements ValueCallback<ApiResponse> {

    private final Context context;
    /**
     * The array is kept by reference, so any change the caller makes to it before the answer
     * arrives reaches deleteSalaryHistory.
     */
    private final long[] ids;
    private final Stamp jobID;
    private final long employeeID;

    DeleteSalaryCallback(Context context, long[] ids, Stamp jobID, long employeeID) {
        this.context = context;
        this.ids = ids;
        this.jobID = jobID;
        this.employeeID = employeeID;
    }

    @Override
    public void onValue(ApiResponse result) {
        ServiceReceiver.deleteSalaryHistory(context, ids, jobID, employeeID, result);
    }
}
