/*
 * Pages through weeks with a fixed count of 5000, centred so that position 2500 shows the week of
 * the date given to the constructor. getItem builds a WeekFragment from dateForPosition, and
 * positionOfDate maps a date back to its page.
 */
package com.jalvifen.simpletime.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalvifen.simpletime.main.WeekFragment;
import com.jalvifen.simpletime.model.DateValue;

public class WeekPagerAdapter extends FragmentPagerAdapter {

    /**
     * Static, so dateForPosition and every adapter instance read the base set by the most recent
     * constructor call.
     */
    private static DateValue baseDate;

    public WeekPagerAdapter(FragmentManager fm, DateValue selDate){
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        baseDate = selDate.copy();
    }

    static public DateValue dateForPosition(int position) {
        DateValue date = baseDate.copy();
        // Example: position 2503 gives the base plus 21 days and 2498 the base minus 14 days, each
        // keeping the base date's weekday.
        int days = (position - 2500) * 7;
        date.addDays(days);
        return date;
    }

    @Override
    public int getCount() {
        return 5000;
    }

    /**
     * Moves both dates back to the day whose getDayOfWeek is 1, then walks in 7-day steps; the
     * argument itself is changed in place. A date whose week starts 14 days after the base week's
     * start returns 2502.
     */
    public int positionOfDate(DateValue date) {
        DateValue fromDate = baseDate.copy();
        fromDate.addDays(1 - fromDate.getDayOfWeek());
        date.addDays(1 - date.getDayOfWeek());
        int position = 0;
        while (date.isAfter(fromDate)) {
            fromDate.addDays(7);
            position += 1;
        }
        while (fromDate.isAfter(date)) {
            fromDate.addDays(-7);
            position -= 1;
        }
        position = 2500 + position;
        return position;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page reports POSITION_NONE, so notifyDataSetChanged makes the ViewPager remove and
        // re-add all pages instead of keeping them in place.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return WeekFragment.newInstance(dateForPosition(position), position);
    }
}
