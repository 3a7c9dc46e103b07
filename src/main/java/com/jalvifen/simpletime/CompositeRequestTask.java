package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

/**
 * Defers SimpleService.handleShiftRequest until a ShiftRequest result is delivered. The
 * captured values go in field order, with the result last.
 */
public final class CompositeRequestTask implements ValueCallback {

    private final SimpleService service;
    private final Shift first;
    private final AppDatabase database;
    private final Shift second;
    private final ShiftRequest third;
    private final Context context;
    private final User fourth;
    private final Job fifth;
    private final int index;
    private final long timestamp;
    private final Stamp sixth;
    private final Company seventh;

    /**
     * first and second are both Shift, so swapping them here compiles without complaint. The
     * captured ShiftRequest third is a different value from the ShiftRequest passed to onValue.
     */
    public CompositeRequestTask(SimpleService service, Shift first,
                                AppDatabase database, Shift second, ShiftRequest third,
                                Context context, User fourth, Job fifth, int index,
                                long timestamp, Stamp sixth, Company seventh) {
        this.service = service;
        this.first = first;
        this.database = database;
        this.second = second;
        this.third = third;
        this.context = context;
        this.fourth = fourth;
        this.fifth = fifth;
        this.index = index;
        this.timestamp = timestamp;
        this.sixth = sixth;
        this.seventh = seventh;
    }

    @Override
    public void onValue(Object result) {
        // A null result is forwarded unchanged; any other type throws ClassCastException.
        ShiftRequest request = (ShiftRequest)result;
        service.handleShiftRequest(first, database, second, third, context, fourth, fifth, index, timestamp, sixth, seventh, request);
    }
}
