/*
 * Wraps a TimeZone as a list item whose label joins a short name from the zone ID with the zone's
 * raw UTC offset. Entries sort alphabetically by that label. The raw offset excludes daylight
 * saving, so the label shows standard time only.
 */
package com.jalvifen.simpletime.model;

import java.util.TimeZone;

import com.jalvifen.simpletime.interfaces.Indexed;

public class TimeZoneEntry implements Indexed, Comparable<Indexed> {

    /**
     * Set once in the constructor and read by getLabel for the offset.
     */
    private TimeZone timeZone;
    private String displayName;

    public TimeZoneEntry(TimeZone timeZone) {
        this.timeZone = timeZone;

        displayName = timeZone.getID();

        // Only the second segment of the ID is kept, e.g. "Europe/Berlin" becomes "Berlin"; IDs
        // without a slash, such as "UTC", stay whole.
        if (displayName.contains("/")) {
            displayName = displayName.split("/")[1];
        }
    }

    @Override
    public int compareTo(Indexed another) {
        // Any other Indexed implementation compares as greater, so this entry sorts ahead of it.
        if (!(another instanceof TimeZoneEntry)) {
            return -1;
        }

        TimeZoneEntry timeZoneEntry = (TimeZoneEntry) another;
        return getLabel().compareTo(timeZoneEntry.getLabel());
    }

    @Override
    public int getIndex() {
        return 5;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    public String getLabel() {
        // Milliseconds become whole minutes, e.g. -12600000 / 60000 = -210.
        int offsetInMinutes = timeZone.getRawOffset() / 60000;
        // A zero offset counts as non-negative and gets "+".
        String prefix = offsetInMinutes < 0 ? "-" : "+";

        // the sign is carried by the prefix, so hours and minutes are shown unsigned
        return String.format("%s (%s%s:%02d)",
                displayName,
                prefix,
                Math.abs(offsetInMinutes) / 60,
                Math.abs(offsetInMinutes % 60));
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
