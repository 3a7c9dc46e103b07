/*
 * Captures a timestamp, a key, two flags, the database and a Context, then hands them together
 * with a delivered Company to SimpleService.handleCompanyWithFlags.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public final class FlaggedLookupTask implements ValueCallback {

    private final SimpleService service;
    private final long timestamp;
    private final String key;
    private final boolean enabled;
    private final AppDatabase database;
    private final boolean active;
    private final Context context;

    public FlaggedLookupTask(SimpleService service, long timestamp, String key,
                             boolean enabled, AppDatabase database, boolean active,
                             Context context) {
        this.service = service;
        this.timestamp = timestamp;
        this.key = key;
        this.enabled = enabled;
        this.database = database;
        this.active = active;
        this.context = context;
    }

    @Override
    public void onValue(Object result) {
        // A non-null result that is not a Company throws ClassCastException here.
        Company company = (Company)result;
        // enabled and active are both boolean and sit apart in the argument list, so passing them
        // in swapped positions still compiles; the order here mirrors the constructor's.
        service.handleCompanyWithFlags(timestamp, key, enabled, database, active, context, company);
    }
}
