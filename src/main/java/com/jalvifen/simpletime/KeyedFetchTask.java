/*
 * Defers SimpleService.handleUserForCompany until a User result is delivered, then supplies the
 * ten values captured at construction ahead of that user. Fields are final and assigned only in
 * the constructor, so every onValue call on one instance forwards identical captured values.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class KeyedFetchTask implements ValueCallback {

    private final SimpleService service;
    private final AppDatabase database;
    private final Stamp settings;
    private final String key;
    private final Company group;
    private final String name;
    private final CompositeId client;
    private final ShiftRequest filter;
    private final Context context;
    private final int limit;
    private final long timestamp;

    public KeyedFetchTask(SimpleService service, AppDatabase database,
                          Stamp settings, String key, Company group, String name,
                          CompositeId client, ShiftRequest filter, Context context,
                          int limit, long timestamp) {
        this.service = service;
        this.database = database;
        this.settings = settings;
        this.key = key;
        this.group = group;
        this.name = name;
        this.client = client;
        this.filter = filter;
        this.context = context;
        this.limit = limit;
        this.timestamp = timestamp;
    }

    @Override
    public void onValue(Object result) {
        // The cast fails with ClassCastException for a non-User result; null reaches the handler
        // as a null user.
        User user = (User)result;
        // key and name are both String, so exchanging them at construction compiles and reaches
        // the handler swapped.
        service.handleUserForCompany(database, settings, key, group, name, client, filter, context, limit, timestamp, user);
    }
}
