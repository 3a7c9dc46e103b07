/*
 * Feeds a tabbed pager from two parallel lists: addFragment appends a page and its tab title at
 * the same index, and getItem and getPageTitle read them back by position while getCount reports
 * how many pages exist.
 */
package com.jalvifen.simpletime.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public FragmentTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Appends to both lists in one call so index i of each describes the same tab; nothing here
     * notifies the pager of the change.
     */
    public void addFragment(Fragment fragment, String tabTitle) {
        fragments.add(fragment);
        titles.add(tabTitle);
    }
}
