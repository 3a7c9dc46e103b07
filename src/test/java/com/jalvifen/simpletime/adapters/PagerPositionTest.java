package com.jalvifen.simpletime.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;

import com.jalvifen.simpletime.model.DateValue;

import org.junit.Test;

/**
 * Page 2500 is the base date; the day and week pagers must map positions and dates both ways,
 * also for dates before the base (those used to loop forever).
 */
public class PagerPositionTest {

    @Test(timeout = 10000)
    public void dayPagerPositionsAndDaysRoundTrip() {
        DayPagerAdapter adapter = new DayPagerAdapter(new FragmentManager() {}, new DateValue("UTC", 2024, 3, 15, 9, 30, 0));
        for (int position : new int[]{2500, 2499, 2380, 2501, 2640}) {
            assertEquals(position, adapter.positionForDay(DayPagerAdapter.dayForPosition(position)));
        }
        DateValue before = new DateValue("UTC", 2024, 2, 28, 9, 30, 0);
        assertEquals(2484, adapter.positionForDay(before.copy()));
        assertTrue(DayPagerAdapter.dayForPosition(2484).isSameDay(before));
        DateValue after = new DateValue("UTC", 2024, 4, 2, 9, 30, 0);
        assertEquals(2518, adapter.positionForDay(after.copy()));
        assertTrue(DayPagerAdapter.dayForPosition(2518).isSameDay(after));
    }

    @Test(timeout = 10000)
    public void weekPagerPositionsAndWeeksRoundTrip() {
        // a Wednesday; weeks run Sunday to Saturday
        WeekPagerAdapter adapter = new WeekPagerAdapter(new FragmentManager() {}, new DateValue("UTC", 2024, 3, 13, 9, 30, 0));
        for (int position : new int[]{2500, 2497, 2450, 2503, 2552}) {
            assertEquals(position, adapter.positionOfDate(WeekPagerAdapter.dateForPosition(position)));
        }
        // Tuesday three weeks back and Saturday two weeks ahead land on their weeks' pages
        assertEquals(2497, adapter.positionOfDate(new DateValue("UTC", 2024, 2, 20, 9, 30, 0)));
        assertEquals("2024-02-21", WeekPagerAdapter.dateForPosition(2497).format("yyyy-MM-dd"));
        assertEquals(2502, adapter.positionOfDate(new DateValue("UTC", 2024, 3, 30, 9, 30, 0)));
    }
}
