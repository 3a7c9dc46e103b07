/*
 * Holds a Context, a database, a Stamp, an int requestId and a DateValue, and when an ApiResponse
 * result is delivered, calls ServiceReceiver.updateLockDate with them and that response last.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;

public final class SingleAnswerTask implements ValueCallback {

    private final ServiceReceiver service;
    private final Context context;
    private final AppDatabase database;
    private final Stamp settings;
    private final int requestId;
    private final DateValue profile;

    public SingleAnswerTask(ServiceReceiver service, Context context, AppDatabase database,
                            Stamp settings, int requestId, DateValue profile) {
        this.service = service;
        this.context = context;
        this.database = database;
        this.settings = settings;
        this.requestId = requestId;
        this.profile = profile;
    }

    @Override
    public void onValue(Object result) {
        // The cast throws ClassCastException if the result is a non-null object of another type,
        // so updateLockDate is skipped; null reaches it as a null arg.
        ApiResponse arg = (ApiResponse)result;
        service.updateLockDate(context, database, settings, requestId, profile, arg);
    }
}
