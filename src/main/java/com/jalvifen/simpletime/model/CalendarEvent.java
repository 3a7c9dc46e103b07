/*
 * Carries one dated calendar entry with a title, description and highlight flag, sorted by date.
 * Its enabled flag is what the Indexed selection state reports, and every instance returns the
 * same index.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.interfaces.Indexed;

public class CalendarEvent implements Indexed, Comparable<CalendarEvent>
{
    private DateValue date;
    private boolean highlighted;
    private String title;
    private String description;
    private boolean enabled;

    public CalendarEvent( DateValue date, String title, String description, boolean highlighted, boolean enabled )
    {
        this.date = date;
        this.title = title;
        this.description = description;
        this.highlighted = highlighted;
        this.enabled = enabled;
    }

    @Override
    public int compareTo( CalendarEvent event )
    {
        // Delegates to DateValue ordering, so events sort by instant, including time of day.
        return this.date.compareTo( event.date );
    }

    @Override
    public int getIndex() { return 3; }

    @Override
    public boolean isSelected() { return enabled; }

    public DateValue getDate() { return date; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public boolean isHighlighted() { return highlighted; }
}
