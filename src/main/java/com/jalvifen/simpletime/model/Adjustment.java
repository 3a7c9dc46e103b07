/*
 * Holds one dated amount with a note and an enabled flag, and orders entries by date through
 * compareTo. When the primary date is null, compareTo and toString both use fallbackDate instead.
 * For sorting, such an entry counts as one day after its fallback. The enabled flag is what the
 * Indexed selection state reports.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.interfaces.Indexed;

public class Adjustment implements Indexed, Comparable<Adjustment>
{
    private long id;
    private DateValue date;
    private DateValue fallbackDate;
    private float amount;
    private String note;
    private boolean enabled;

    public Adjustment( long id, DateValue date, DateValue fallback, float amount,
                       String note, boolean enabled )
    {
        this.id = id;
        this.date = date;
        this.fallbackDate = fallback;
        this.amount = amount;
        this.note = note;
        this.enabled = enabled;
    }

    @Override
    public int compareTo( Adjustment adj )
    {
        // Any exception, such as both date and fallback being null, makes the pair compare as
        // equal (0).
        try
        {
            // A null date sorts as the day after fallbackDate, so a fallback at midnight sorts as
            // midnight of the next day. copy() keeps addDays from changing the stored fallback.
            DateValue first = (this.date == null) ? this.fallbackDate.copy().addDays( 1 ) : this.date;
            DateValue second = (adj.date == null) ? adj.fallbackDate.copy().addDays( 1 ) : adj.date;
            return first.compareTo( second );

        } catch( Exception ex )
        {
        }

        return 0;
    }

    public void setEnabled( boolean enabled ) { this.enabled = enabled; }
    public void setDate( DateValue date ) { this.date = date; }

    @Override
    public int getIndex() { return 3; }

    @Override
    public boolean isSelected() { return enabled; }

    public DateValue getDate() { return date; }
    public DateValue getFallbackDate() { return fallbackDate; }
    public long getId() { return id; }
    public float getAmount() {   return amount; }
    public String getNote() { return note; }

    @Override
    public String toString()
    {
        // Shows date, or fallbackDate when date is null, as day-month-year between the id and the
        // amount.
        DateValue temp = this.date == null ? fallbackDate : this.date;
        String text = temp.format( "dd-MM-yyyy" );
        return String.format( "(%s) %s %s", id, text, amount );
    }
}
