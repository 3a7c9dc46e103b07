/*
 * Checks DateValue's calendar arithmetic on one UTC timestamp: month addition, day counts,
 * ordering, weekday and clearing the time.
 */
package com.jalvifen.simpletime.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateValueTest {
    @Test
    public void dateArithmeticFollowsTheCalendar() {
        DateValue start = new DateValue("UTC", "2024-01-31 08:30:00", "yyyy-MM-dd HH:mm:ss");
        // copy() leaves start at 31 Jan for the later checks, and one month on is clamped to 29
        // Feb, the last day of the leap month.
        DateValue end = start.copy().addMonths(1);
        assertEquals("2024-02-29 08:30:00", end.toString());
        assertEquals(29, end.daysBetween(start));
        assertEquals(29, end.getDaysInMonth());
        assertTrue(start.isBefore(end) && end.isAfter(start));
        // Joda's Monday..Sunday (1..7) becomes Calendar's Sunday..Saturday (1..7).
        assertEquals(java.util.Calendar.THURSDAY, end.getDayOfWeek());
        assertEquals("2024-02-29 00:00:00", end.clearTime().toString());
    }
}
