/*
 * Checks that getPeriodRange finds the two-week period holding a given day, whether the anchor
 * lies before or after it.
 */
package com.jalvifen.simpletime.utils;

import static org.junit.Assert.assertEquals;

import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;

import org.junit.Test;

public class ScheduleHelperTest {

    /** Two-week periods repeat from the anchor, before or after today. */
    @Test(timeout = 5000)
    public void twoWeekPeriodIsTheOneHoldingToday() {
        DateValue today = new DateValue(2024, 3, 20);
        // The anchors lie 10 and 8 weeks from 13 Mar, both whole multiples of the 14-day period,
        // so each should give the same window.
        for (DateValue anchor : new DateValue[] {new DateValue(2024, 1, 3), new DateValue(2024, 5, 8)}) {
            Pair2<DateValue, DateValue> range = ScheduleHelper.getPeriodRange(today, anchor.getMillis(), Settings2.PeriodType.TWO_WEEK, 0, false);
            assertEquals("2024-03-13", range.first.format("yyyy-MM-dd"));
            assertEquals("2024-03-27", range.second.format("yyyy-MM-dd"));
        }
    }
}
