/*
 * Builds one pager page per AgendaItem, using ShiftRequestFragment for SHIFT items and
 * AdjustmentInfoFragment for every other kind. Each fragment receives the item's id under "id" and
 * the ordinal of its kind under "type", so the page loads its data from those arguments.
 */
package com.jalvifen.simpletime.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.CustomControls.AdjustmentInfoFragment;
import com.jalvifen.simpletime.main.ShiftRequestFragment;
import com.jalvifen.simpletime.model.AgendaItem;

import java.util.ArrayList;

public class ShiftPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private ArrayList<AgendaItem> items;

    public ShiftPagerAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<AgendaItem> items) {
        super(fm);

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {

        AgendaItem item = items.get(position);

        Fragment fragment = null;

        if (item.getUser() == AgendaItem.Kind.SHIFT) {
            fragment = new ShiftRequestFragment();
        } else {
            fragment = new AdjustmentInfoFragment();
        }

        Bundle b = new Bundle();
        b.putLong("id", item.getId());
        // Sent as an ordinal, so the number depends on the declaration order of AgendaItem.Kind.
        b.putInt("type", item.getUser().ordinal());

        fragment.setArguments(b);

        return fragment;
    }
}
