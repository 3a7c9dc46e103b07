/*
 * Stores the arguments for ServiceReceiver.updateEmployee and completes that call when an
 * ApiResponse result is delivered to onValue, adding the response as the final argument. The
 * constructor only copies its parameters into final fields; nothing is checked or transformed, so
 * whatever values the caller supplies, including nulls, reach updateEmployee unchanged. The
 * primitive and String arguments are fixed when the task is built, so updateEmployee sees those
 * values rather than any taken at the time the result arrives.
 */
package com.jalvifen.simpletime;

import android.content.Context;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

public final class ExtendedAnswerTask implements ValueCallback {

    private final ServiceReceiver service;
    private final Context context;
    private final AppDatabase database;
    private final Stamp settings;
    private final int first;
    private final int second;
    private final float ratio;
    private final int third;
    private final int fourth;
    private final long timestamp;
    private final String key;
    private final int fifth;
    private final int sixth;
    private final String name;
    private final int seventh;
    private final int eighth;
    private final String label;
    private final int ninth;
    private final boolean enabled;
    private final int tenth;
    private final int eleventh;
    private final float weight;
    private final float scale;
    private final boolean active;

    /**
     * Eleven int, three float, three String and two boolean parameters sit side by side, so a
     * misordered argument still compiles. onValue forwards the fields in declaration order, which must
     * match updateEmployee exactly.
     */
    public ExtendedAnswerTask(ServiceReceiver service, Context context, AppDatabase database,
                              Stamp settings, int first, int second, float ratio, int third,
                              int fourth, long timestamp, String key, int fifth, int sixth,
                              String name, int seventh, int eighth, String label, int ninth,
                              boolean enabled, int tenth, int eleventh, float weight, float scale,
                              boolean active) {
        this.service = service;
        this.context = context;
        this.database = database;
        this.settings = settings;
        this.first = first;
        this.second = second;
        this.ratio = ratio;
        this.third = third;
        this.fourth = fourth;
        this.timestamp = timestamp;
        this.key = key;
        this.fifth = fifth;
        this.sixth = sixth;
        this.name = name;
        this.seventh = seventh;
        this.eighth = eighth;
        this.label = label;
        this.ninth = ninth;
        this.enabled = enabled;
        this.tenth = tenth;
        this.eleventh = eleventh;
        this.weight = weight;
        this.scale = scale;
        this.active = active;
    }

    @Override
    public void onValue(Object result) {
        // The cast throws ClassCastException when the delivered result is a non-null value of
        // another type, and updateEmployee is then never called; a null result is forwarded as a
        // null arg.
        ApiResponse arg = (ApiResponse)result;
        // Twenty-three captured values precede arg here, so adding or removing one means changing
        // the field list, the constructor and this call together.
        service.updateEmployee(context, database, settings, first, second, ratio, third, fourth, timestamp, key, fifth, sixth, name, seventh, eighth, label, ninth, enabled, tenth, eleventh, weight, scale, active, arg);
    }
}
