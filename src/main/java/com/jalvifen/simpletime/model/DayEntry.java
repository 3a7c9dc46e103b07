/*
 * Holds start and end times for one numbered day of a Stamp-identified item. Both times start as
 * null and are set separately. makeKey builds a string key from the stamp, whether the time is a
 * start or an end, and the day; clear resets both times.
 */
package com.jalvifen.simpletime.model;

public class DayEntry
{
    private Stamp stamp;
    private int day;
    private DateValue start;
    private DateValue end;

    public DayEntry( Stamp stamp, int day )
    {
        this.stamp = stamp;
        this.day = day;
    }

    /**
     * Copies references only, so the stamp and both DateValue objects are shared with the source
     * entry, and mutating one entry's times also changes the other's.
     */
    public DayEntry( DayEntry entry )
    {
        this.stamp = entry.getStamp();
        this.day = entry.getDay();
        this.start = entry.start;
        this.end = entry.end;
    }

    public static String makeKey( Stamp stamp, boolean isStart, int day )
    {
        if( stamp != null )
        {
            String type = isStart ? "s" : "e";
            // Example: a stamp with id 12 and local true, a start time and day 3 give 12&true-s-3.
            return String.format( "%s-%s-%s", Stamp.serialize( stamp ), type, day );
        }
        // A null stamp yields an empty key.
        return "";
    }

    public void clear()
    {
        start = null;
        end = null;
    }

    public void setStamp( Stamp stamp ) { this.stamp = stamp; }
    public void setEnd( DateValue end ) { this.end = end; }
    public int getDay() { return day; }
    public void setStart( DateValue start ) { this.start = start; }
    public DateValue getEnd() { return end; }
    public Stamp getStamp() { return stamp; }
    public DateValue getStart() { return start; }

    public boolean hasTimes()
    {
        // True when either time is set, even if the other is still null.
        return this.start != null || this.end != null;
    }

    @Override
    public String toString()
    {
        String begin = start == null ? "" : start.format( "HH:mm" );
        String rest = end == null ? "" : end.format( "HH:mm" );
        return String.format( "day = %s, %s - %s", day, begin, rest );
    }
}
