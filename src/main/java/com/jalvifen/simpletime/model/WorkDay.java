/*
 * Groups one day's shifts and expenses with its title, number, start and end hours, and holiday
 * flag. The title also serves as the date: getDate parses it as dd-MM-yyyy, and compareTo orders
 * days by that parsed date.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Shift;

import java.util.ArrayList;

public class WorkDay implements Comparable<WorkDay>
{
    private String title;
    private int number;
    private float startHour;
    private float endHour;
    private boolean holiday;
    private ArrayList<Shift> entries;
    private ArrayList<Expense> requests;

    public WorkDay( String title, int number, float startHour, float endHour, boolean holiday,
                    ArrayList<Shift> entries, ArrayList<Expense> requests )
    {
        this.title = title;
        this.number = number;
        this.startHour = startHour;
        this.endHour = endHour;
        this.holiday = holiday;
        // Both lists are kept by reference, so changes made through the getters show up in this
        // day.
        this.entries = entries;
        this.requests = requests;
    }

    @Override
    public int compareTo( WorkDay day )
    {
        return getDate().compareTo( day.getDate() );
    }

    public ArrayList<Expense> getRequests() { return requests; }

    public DateValue getDate()
    {
        // Parses the title again on every call, giving midnight in the default zone. A title not
        // in day-month-year form makes Joda throw, and the exception also propagates out of
        // compareTo.
        return new DateValue( title, "dd-MM-yyyy" );
    }

    public String getTitle() { return title; }

    public float getEndHour() { return endHour; }

    public float getStartHour() { return startHour; }

    public ArrayList<Shift> getEntries() { return entries; }

    public int getNumber() { return number; }

    public boolean isHoliday() { return holiday; }
}
