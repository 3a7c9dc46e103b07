/*
 * Completes SimpleService.handleJobForUser once a Job result arrives, passing the eleven values
 * captured at construction followed by that job. The constructor copies its parameters without
 * checks, and all fields are final, so the captured User, Company and filter references stay the
 * ones supplied to the constructor.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class NamedFetchTask implements ValueCallback {

    private final SimpleService service;
    private final String name;
    private final Company client;
    private final String key;
    private final CompositeId settings;
    private final ShiftRequest filter;
    private final AppDatabase database;
    private final Context context;
    private final User profile;
    private final int limit;
    private final long timestamp;
    private final Stamp session;

    public NamedFetchTask(SimpleService service, String name, Company client,
                          String key, CompositeId settings, ShiftRequest filter,
                          AppDatabase database, Context context, User profile,
                          int limit, long timestamp, Stamp session) {
        this.service = service;
        this.name = name;
        this.client = client;
        this.key = key;
        this.settings = settings;
        this.filter = filter;
        this.database = database;
        this.context = context;
        this.profile = profile;
        this.limit = limit;
        this.timestamp = timestamp;
        this.session = session;
    }

    @Override
    public void onValue(Object result) {
        // Any non-null result that is not a Job makes this cast throw ClassCastException; null is
        // forwarded as a null job.
        Job job = (Job)result;
        // name and key are both String, so swapping them at construction still compiles.
        service.handleJobForUser(name, client, key, settings, filter, database, context, profile, limit, timestamp, session, job);
    }
}
