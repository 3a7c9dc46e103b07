/*
 * Feeds a ViewPager 5000 day pages, with page 2500 showing the base day and each step away moving
 * one calendar day. getItem builds a DayTracksFragment for the day that dayForPosition derives,
 * positionForDay maps a date back to its page, and setPrimaryItem records the fragment on screen.
 * The base day is a static field, so every instance and the static dayForPosition share the base
 * stored by the latest constructor.
 */
package com.jalvifen.simpletime.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.jalvifen.simpletime.main.DayTracksFragment;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.CommonUtils;

public class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private Fragment currentFragment;
    private static DateValue baseDay;

    public DayPagerAdapter(FragmentManager fm, DateValue baseDate) {
        super(fm);
        baseDay = baseDate.copy();
    }

    /**
     * Walks one day at a time from page 2500, so position 2503 gives the base plus three days and
     * 2498 the base minus two; cost grows with the distance.
     */
    public static DateValue dayForPosition(int position) {
        DateValue day = baseDay.copy();
        int startPos = 2500;
        while(startPos < position) {
            day.addDays(1);
            startPos++;
        }
        while(startPos > position) {
            day.addDays(-1);
            startPos--;
        }
        return day;
    }

    @Override
    public int getCount() {
        return 5000;
    }

    /**
     * Inverse of dayForPosition: steps a copy of the base toward the date while counting, so a
     * date two days before the base returns 2498.
     */
    public int positionForDay(DateValue date) {
        int offset = 0;
        DateValue baseDayCopy = baseDay.copy();
        while(date.isAfter(baseDayCopy)) {
            baseDayCopy.addDays(1);
            offset++;
        }
        while(baseDayCopy.isAfter(date)) {
            baseDayCopy.addDays(-1);
            offset--;
        }
        CommonUtils.logError("DayPagerAdapter offset " + offset);
        return offset + 2500;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    // keeps track of the page currently shown
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return DayTracksFragment.newInstance(baseDay.getZoneId(), dayForPosition(position));
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
