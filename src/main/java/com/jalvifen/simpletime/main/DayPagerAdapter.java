package com.jalvifen.simpletime.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalvifen.simpletime.model.DateValue;

class DayPagerAdapter extends FragmentPagerAdapter {
    /**
     * Static, so dateAt uses the start date of the most recently constructed adapter.
     */
    private static String startDate;

    DayPagerAdapter(FragmentManager fm, String startDate) {
        super(fm);
        DayPagerAdapter.startDate = startDate;
    }

    /**
     * Each page is one month away from its neighbour. Example: position 2503 is the start date plus
     * 3 months, 2498 is minus 2.
     */
    static DateValue dateAt(int position) {
        DateValue dv = DateValue.parse(startDate);

        int startingAt = 2500; // the middle page shows the start date
        for (int i = startingAt; i < position; i++) {
            dv.addMonths(1);
        }

        for (int i = startingAt; i > position; i--) {
            dv.addMonths(-1);
        }

        return dv;
    }

    @Override
    public int getCount() {
        // 5000 pages with the start date at 2500 leave about 2500 months of room on each side.
        return 5000;
    }

    @Override
    public Fragment getItem(int position) {

        return CalendarFragment.newInstance(startDate, dateAt(position));
    }
}
