/*
 * Records one dated entry within a shift that a CompositeId identifies, carrying an amount, a unit
 * count, a label, a comment and a sequence number. Every field except shift and date starts empty
 * or zero and is set later through setters. Entries sort by date through compareTo.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.model.DateValue;

public class ShiftEntry implements Comparable<ShiftEntry> {
    private CompositeId shift; // composite id of shift
    private DateValue date;
    private String label;
    private long sequence;
    private float amount;
    private String comment;
    private long units;

    public ShiftEntry(CompositeId shift, DateValue date) {
        label = "";
        sequence = 0;
        this.shift = shift;
        this.date = date;
        amount = 0.0f;
        comment = "";
        units = 0L;
        label = "";
        sequence = 0L;
    }

    public CompositeId getShift() {
        return shift;
    }

    public DateValue getDate() {
        return date;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * True when either amount or units is positive; zero or negative values count as no value.
     */
    public boolean hasValue() {
        return amount > 0.0f || units > 0L;
    }

    @Override
    public int compareTo(ShiftEntry shiftEntry) {
        // Compares the values returned by DateValue.getInternal, so both entries need non-null
        // dates.
        return date.getInternal().compareTo(shiftEntry.getDate().getInternal());
    }
}
