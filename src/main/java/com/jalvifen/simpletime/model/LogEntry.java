/*
 * Records one amount logged against a Job at a timestamp, exposed as a list item with a fixed
 * index that is never selected.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.Indexed;

public class LogEntry implements Indexed
{
    private Job category;
    private float amount;
    /**
     * Stored exactly as passed in; no unit conversion happens here.
     */
    private long timestamp;

    public LogEntry( Job category, long timestamp, float amount, boolean isWeekend, boolean isHoliday )
    {
        this.category = category;
        this.amount = amount;
        this.timestamp = timestamp;
    }

    public long getTimestamp() { return timestamp; }
    public float getAmount() { return amount; }
    public Job getCategory() { return category; }

    @Override
    public int getIndex() { return 9; }

    @Override
    public boolean isSelected() { return false; }
}
