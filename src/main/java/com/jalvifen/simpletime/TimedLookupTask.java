/*
 * All four fields are final and set only in the constructor, so each onValue call on one instance
 * hands the same database, timestamp and DailyRecord to the handler.
 */
package com.jalvifen.simpletime;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.interfaces.ValueCallback;

/**
 * Forwards a Company result to SimpleService.handleCompanyForRecord together with the
 * database, timestamp and DailyRecord captured at construction.
 */
public final class TimedLookupTask implements ValueCallback {

    private final SimpleService service;
    private final AppDatabase database;
    private final long timestamp;
    private final DailyRecord query;

    public TimedLookupTask(SimpleService service, AppDatabase database,
                           long timestamp, DailyRecord query) {
        this.service = service;
        this.database = database;
        this.timestamp = timestamp;
        this.query = query;
    }

    @Override
    public void onValue(Object result) {
        // A non-null result that is not a Company makes this cast throw ClassCastException; a null
        // result is passed on as a null company.
        Company company = (Company)result;
        service.handleCompanyForRecord(database, timestamp, query, company);
    }
}
