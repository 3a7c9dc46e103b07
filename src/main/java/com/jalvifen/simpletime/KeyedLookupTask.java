/*
 * Bridges a Company result to SimpleService.handleCompanyForJob, passing along the Job, timestamp,
 * database, Stamp and String key captured when the task was created.
 */
package com.jalvifen.simpletime;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class KeyedLookupTask implements ValueCallback {

    private final SimpleService service;
    private final Job client;
    private final long timestamp;
    private final AppDatabase database;
    private final Stamp settings;
    private final String key;

    public KeyedLookupTask(SimpleService service, Job client, long timestamp,
                           AppDatabase database, Stamp settings, String key) {
        this.service = service;
        this.client = client;
        this.timestamp = timestamp;
        this.database = database;
        this.settings = settings;
        this.key = key;
    }

    @Override
    public void onValue(Object result) {
        // A delivered result of any other non-null type throws ClassCastException here, so the
        // handler runs only for a Company or null.
        Company company = (Company)result;
        service.handleCompanyForJob(client, timestamp, database, settings, key, company);
    }
}
