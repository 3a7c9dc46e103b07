/*
 * Holds ten values captured when the task is built and, once a result arrives through onValue,
 * passes them with that result to ServiceReceiver.onTrackUpdated. The task keeps no mutable state:
 * every field is final and set once in the constructor, so one instance hands the same captured
 * values to every onValue call.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Forwards a User result to onTrackUpdated. The ApiResponse is captured at construction and is
 * separate from the value delivered to onValue.
 */
public final class AccountSyncTask implements ValueCallback {

    private final ServiceReceiver service;
    private final AppDatabase database;
    private final Stamp session;
    private final long timestamp;
    private final ApiResponse request;
    private final String name;
    private final CompositeId settings;
    private final boolean enabled;
    private final Shift profile;
    private final Context context;
    private final String key;

    public AccountSyncTask(ServiceReceiver service, AppDatabase database, Stamp session,
                           long timestamp, ApiResponse request, String name,
                           CompositeId settings, boolean enabled, Shift profile,
                           Context context, String key) {
        this.service = service;
        this.database = database;
        this.session = session;
        this.timestamp = timestamp;
        this.request = request;
        this.name = name;
        this.settings = settings;
        this.enabled = enabled;
        this.profile = profile;
        this.context = context;
        this.key = key;
    }

    @Override
    public void onValue(Object result) {
        // The cast throws ClassCastException for any non-null result that is not a User; a null
        // result casts without error and reaches onTrackUpdated as null.
        User user = (User)result;
        // The captured fields go out in constructor order with user appended last, and any
        // exception thrown by onTrackUpdated propagates to whoever invoked onValue.
        service.onTrackUpdated(database, session, timestamp, request, name, settings, enabled, profile, context, key, user);
    }
}
