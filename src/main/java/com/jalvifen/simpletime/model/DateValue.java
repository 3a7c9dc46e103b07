/*
 * Wraps a Joda DateTime as a mutable date value. Setters and add methods replace the held
 * immutable DateTime and return this, so calls chain and change the object in place. Constructors
 * build a value from the current time, calendar fields, epoch milliseconds, another value or a
 * parsed string, optionally in a named zone. Static helpers format second counts as h:mm:ss and
 * read the device's date and time patterns. copy() derives a changed value without touching the
 * original, and comparisons use the instant, not the zone.
 */
package com.jalvifen.simpletime.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.jalvifen.simpletime.interfaces.Indexed;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class DateValue implements Indexed, Comparable<DateValue>
{
    /**
     * Joda DateTime is immutable, so every mutator reassigns this field; it is the only state.
     */
    private DateTime dateTime;

    public DateValue()
    {
        // Takes the current instant in the default zone with seconds and milliseconds zeroed, so
        // two values made within the same minute compare equal.
        this.dateTime = new DateTime();
        this.setSecond( 0 );
        this.setMillis( 0 );
    }

    public DateValue( int year, int month, int day )
    {
        // Midnight of the given day in the default zone; months are 1-based, as in Joda.
        this.dateTime = new DateTime( year, month, day, 0, 0 );
    }

    public DateValue( int year, int month, int day, int hour, int minute, int second )
    {
        this.dateTime = new DateTime( year, month, day, hour, minute, second );
    }

    public DateValue( long unixTime )
    {
        // Joda reads this value as milliseconds since the epoch.
        this.dateTime = new DateTime( unixTime );
    }

    public DateValue( DateValue date )
    {
        this.dateTime = new DateTime( date.getInternal() );
    }

    public DateValue( DateTime date )
    {
        this.dateTime = new DateTime( date );
    }

    public DateValue( String zoneId, int year, int month, int day )
    {
        // Starts from now in the given zone and overwrites fields year, then month, then day. Joda
        // clamps the day whenever the month changes: if today is the 31st and the month becomes 4,
        // the day turns 30 before setDay applies the target day. Hour and minute keep the current
        // wall-clock values in that zone.
        this.dateTime = new DateTime().withZone( DateTimeZone.forID( zoneId ) );
        setYear( year );
        setMonth( month );
        setDay( day );
        setSecond( 0 );
        setMillis( 0 );
    }

    public DateValue( String zoneId, int year, int month, int day, int hour, int minute, int second )
    {
        // Same field-by-field build as above, here also setting hour and minute.
        this.dateTime = new DateTime().withZone( DateTimeZone.forID( zoneId ) );
        setYear( year );
        setMonth( month );
        setDay( day );
        setHour( hour );
        setMinute( minute );
        setSecond( second );
        setMillis( 0 );
    }

    public DateValue( String dateText, String pattern )
    {
        DateTimeZone zone = DateTimeZone.getDefault();
        // Parses in the default zone; Joda throws if the text does not match the pattern.
        this.dateTime = DateTimeFormat.forPattern( pattern ).withZone( zone ).parseDateTime( dateText );
    }

    public DateValue( String zoneId, String dateText, String pattern )
    {
        DateTimeZone zone = DateTimeZone.forID( zoneId );
        this.dateTime = DateTimeFormat.forPattern( pattern ).withZone( zone ).parseDateTime( dateText );
    }

    public static String formatDuration( long seconds )
    {
        //--- formats a number of seconds as h:mm:ss

        String text = "";

        // Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes with 5 left, printed as
        // 1:02:05. Hours are not capped at 24.
        long hours = seconds / 3600;
        seconds = seconds % 3600;

        long minutes = seconds / 60;
        seconds = seconds % 60;

        text = String.format( "%d:%02d:%02d", hours, minutes, seconds );

        return text;
    }

    /**
     * Returns the current instant in the zone named by zoneId; Joda throws for an unknown id.
     */
    public static DateValue parse( String zoneId )
    {
        DateTimeZone zone = DateTimeZone.forID( zoneId );
        DateTime dateTime = new DateTime( zone );
        return new DateValue( dateTime );
    }

    public static String getDatePattern( Context context )
    {
        // Reads the device's localized short date format and returns its pattern text.
        java.text.DateFormat formatter = DateFormat.getDateFormat( context );
        SimpleDateFormat sdf = (SimpleDateFormat) formatter;
        return sdf.toLocalizedPattern();
    }

    public static String getTimePattern( Context context )
    {
        // The 12-hour pattern puts a dot between hour and minute and adds an AM/PM marker.
        return is24HourFormat( context ) ? "HH:mm" : "hh.mm aa";
    }

    public static boolean is24HourFormat( Context context )
    {
        return DateFormat.is24HourFormat( context );
    }

    public static String formatSeconds( int seconds )
    {
        // Same h:mm:ss split as formatDuration, for an int count: 59 gives 0:00:59.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return String.format( "%d:%02d:%02d", hours, minutes, seconds );
    }

    public static TimeZone getDefaultTimeZone()
    {
        return TimeZone.getDefault();
    }

    @Override
    public int compareTo( DateValue date )
    {
        // Compares instants, so values in different zones still sort by absolute time.
        return dateTime.compareTo( date.getInternal() );
    }

    public String formatLocal( Context context )
    {
        // Formats with the device's short date pattern, the same pattern getDatePattern returns.
        java.text.DateFormat formatter = DateFormat.getDateFormat( context );
        SimpleDateFormat sdf = (SimpleDateFormat) formatter;
        String pattern = sdf.toLocalizedPattern();

        return this.format( pattern );
    }

    public String format( String pattern )
    {
        return this.dateTime.toString( DateTimeFormat.forPattern( pattern ) );
    }

    public int daysBetween( DateValue other )
    {
        // Counts whole days from other to this, negative when other is later. Example: this two
        // days and five hours after other gives 2.
        return Days.daysBetween( other.getInternal(), dateTime ).getDays();
    }

    public int secondsBetween( DateValue other )
    {
        // Counts whole seconds from other to this as an int, negative when other is later.
        return Seconds.secondsBetween( other.getInternal(), dateTime ).getSeconds();
    }

    public DateValue addMinutes( int minutes )
    {
        // The add methods change this object; call copy() first to keep the original.
        dateTime = dateTime.plusMinutes( minutes );
        return this;
    }

    public DateValue addDays( int days )
    {
        dateTime = dateTime.plusDays( days );
        return this;
    }

    public DateValue addMonths( int months )
    {
        dateTime = dateTime.plusMonths( months );
        return this;
    }

    public boolean isBefore( DateValue other )
    {
        return this.dateTime.isBefore( other.getInternal() );
    }

    public DateValue addYears( int years )
    {
        dateTime = dateTime.plusYears( years );
        return this;
    }

    public boolean isAfter( DateValue other )
    {
        return this.dateTime.isAfter( other.getInternal() );
    }

    public boolean isEqualTo( DateValue other )
    {
        return this.dateTime.isEqual( other.getInternal() );
    }

    public DateValue addWeeks( int weeks )
    {
        dateTime = dateTime.plusWeeks( weeks );
        return this;
    }

    public boolean isSameDay( DateValue date )
    {
        // Compares calendar fields, each in its own value's zone, so the hour is ignored.
        return this.getDay() == date.getDay() && this.getMonth() == date.getMonth() && this.getYear() == date.getYear();
    }

    public DateValue clearTime()
    {
        // Moves the value to the start of the same day in its current zone.
        this.setHour( 0 );
        this.setMinute( 0 );
        this.setSecond( 0 );
        this.setMillis( 0 );
        return this;
    }

    public DateValue setDay( int day )
    {
        // Days outside 1..31 are ignored and leave the value unchanged. A day past the month's
        // end, such as 31 in a 30-day month, makes Joda throw.
        if( day >= 1 && day <= 31 )
        {
            dateTime = dateTime.dayOfMonth().setCopy( day );
        }

        return this;
    }

    public DateValue useDefaultZone()
    {
        // Converts to the JVM default zone while keeping the instant, so only the displayed fields
        // change.
        String z2 = DateValue.getDefaultTimeZone().getID();

        if( z2.equals( this.getZoneId() ) ) return this;

        DateTimeZone actualtz = DateTimeZone.forID( z2 );
        dateTime = dateTime.withZone( actualtz );
        return this;
    }

    public DateValue setHour( int hour )
    {
        dateTime = dateTime.hourOfDay().setCopy( hour );

        return this;
    }

    public DateValue setMillis( int millis )
    {
        dateTime = dateTime.millisOfSecond().setCopy( millis );

        return this;
    }

    public DateValue copy()
    {
        //--- return a copy that we can alter
        return new DateValue( this.dateTime );
    }

    public DateValue setMinute( int minute )
    {
        dateTime = dateTime.minuteOfHour().setCopy( minute );

        return this;
    }

    public long getMillis()
    {
        return dateTime.getMillis();
    }

    public DateValue setMonth( int month )
    {
        // Joda clamps the day to the new month's length: day 31 moved to month 2 becomes 28 or 29.
        dateTime = dateTime.monthOfYear().setCopy( month );

        return this;
    }

    public DateValue setSecond( int second )
    {
        dateTime = dateTime.secondOfMinute().setCopy( second );

        return this;
    }


    public DateTime getInternal() { return dateTime; }

    public int getYear() { return dateTime.getYear(); }

    public DateValue setYear( int year )
    {
        // Joda clamps the day, so the 29th of month 2 moved to a non-leap year becomes the 28th.
        dateTime = dateTime.year().setCopy( year );

        return this;
    }

    public int getDayOfWeek()
    {
        // Joda numbers Monday as 1 through Sunday as 7; this shifts the range so Sunday is 1 and
        // Saturday is 7. Sunday gives 7 % 7 + 1 = 1, and Monday gives 1 % 7 + 1 = 2.
        return ( dateTime.getDayOfWeek() % 7 ) + 1;
    }

    public int getMinute() { return dateTime.getMinuteOfHour(); }

    public int getDaysInMonth()
    {
        // Length of the current month, e.g. 28 or 29 for month 2 depending on the year.
        return dateTime.dayOfMonth().getMaximumValue();
    }

    public int getSecond() { return dateTime.getSecondOfMinute(); }

    public int getMonth() { return dateTime.getMonthOfYear(); }

    public int getHour() { return dateTime.getHourOfDay(); }

    public String getZoneId() { return dateTime.getZone().getID(); }

    @Override
    public String toString()
    {
        return format( "yyyy-MM-dd HH:mm:ss" );
    }

    public int getDay() { return dateTime.getDayOfMonth(); }


    @Override
    public int getIndex() { return 6; }

    @Override
    public boolean isSelected() { return false; }
}
