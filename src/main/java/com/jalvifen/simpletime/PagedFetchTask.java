/*
 * Waits for a Company result, then calls SimpleService.handleCompanyForRequest with the nine
 * values captured at construction and the company last. Nothing is validated along the way, so
 * null or out-of-range values such as a negative limit reach the handler as given.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class PagedFetchTask implements ValueCallback {

    private final SimpleService service;
    private final AppDatabase database;
    private final long timestamp;
    private final Stamp settings;
    private final String key;
    private final String name;
    private final CompositeId client;
    private final ShiftRequest filter;
    private final Context context;
    private final int limit;

    public PagedFetchTask(SimpleService service, AppDatabase database,
                          long timestamp, Stamp settings, String key, String name,
                          CompositeId client, ShiftRequest filter, Context context,
                          int limit) {
        this.service = service;
        this.database = database;
        this.timestamp = timestamp;
        this.settings = settings;
        this.key = key;
        this.name = name;
        this.client = client;
        this.filter = filter;
        this.context = context;
        this.limit = limit;
    }

    @Override
    public void onValue(Object result) {
        // The cast throws ClassCastException for a non-null result of another type; null passes
        // through.
        Company company = (Company)result;
        // key and name share the String type, so exchanging them at construction compiles.
        service.handleCompanyForRequest(database, timestamp, settings, key, name, client, filter, context, limit, company);
    }
}
