package com.jalvifen.simpletime;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;

/**
 * Holds the twenty values for the static ServiceReceiver.applyEmployeeSettings and supplies the Job
 * result as its last argument. No ServiceReceiver instance is kept.
 */
public final class ReportBuilderTask implements ValueCallback {

    private final int count;
    private final float rate;
    private final int start;
    private final int end;
    private final long timestamp;
    private final String label;
    private final int first;
    private final int second;
    private final String title;
    private final int third;
    private final int fourth;
    private final String note;
    private final int limit;
    private final boolean enabled;
    private final int offset;
    private final int page;
    private final float ratio;
    private final float scale;
    private final boolean active;
    private final AppDatabase database;

    /**
     * Many parameters share a type (int, float, boolean, String), so an argument swapped at the
     * call site still compiles and passes silently. Keep the order matching applyEmployeeSettings.
     */
    public ReportBuilderTask(int count, float rate, int start, int end, long timestamp,
                             String label, int first, int second, String title, int third,
                             int fourth, String note, int limit, boolean enabled, int offset,
                             int page, float ratio, float scale, boolean active, AppDatabase database) {
        this.count = count;
        this.rate = rate;
        this.start = start;
        this.end = end;
        this.timestamp = timestamp;
        this.label = label;
        this.first = first;
        this.second = second;
        this.title = title;
        this.third = third;
        this.fourth = fourth;
        this.note = note;
        this.limit = limit;
        this.enabled = enabled;
        this.offset = offset;
        this.page = page;
        this.ratio = ratio;
        this.scale = scale;
        this.active = active;
        this.database = database;
    }

    @Override
    public void onValue(Object result) {
        // Throws ClassCastException for a non-Job result; null is forwarded.
        Job job = (Job)result;
        ServiceReceiver.applyEmployeeSettings(count, rate, start, end, timestamp,
                label, first, second, title, third,
                fourth, note, limit, enabled, offset,
                page, ratio, scale, active, database, job);
    }
}
