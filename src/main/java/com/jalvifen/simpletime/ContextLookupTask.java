/*
 * Waits for a Company result and forwards it to SimpleService.handleCompanyWithContext, together
 * with the database, timestamp, Context, Stamp and CompositeId captured at construction. All
 * fields are final, so repeated onValue calls reuse the same captured values.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class ContextLookupTask implements ValueCallback {

    private final SimpleService service;
    private final AppDatabase database;
    private final long timestamp;
    private final Context context;
    private final Stamp settings;
    private final CompositeId client;

    public ContextLookupTask(SimpleService service, AppDatabase database,
                             long timestamp, Context context, Stamp settings, CompositeId client) {
        this.service = service;
        this.database = database;
        this.timestamp = timestamp;
        this.context = context;
        this.settings = settings;
        this.client = client;
    }

    @Override
    public void onValue(Object result) {
        // A non-Company result makes this cast throw ClassCastException before the service is
        // reached; null passes through as a null company.
        Company company = (Company)result;
        service.handleCompanyWithContext(database, timestamp, context, settings, client, company);
    }
}
