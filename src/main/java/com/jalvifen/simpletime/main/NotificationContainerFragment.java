/*
 * Pages through pending requests one item per page with a ShiftPagerAdapter, opening on the item
 * whose id matches the "id" argument. onAttach takes the list from AppCache and finds the start
 * position in it, and onActivityCreated builds the pager over that list. The ShiftRequestLiveData
 * observer then clears and refills the same list object that was handed to the adapter and
 * notifies it.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.ShiftPagerAdapter;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.viewmodel.ShiftRequestLiveData;

import java.util.ArrayList;

public class NotificationContainerFragment extends Fragment {

    /**
     * Stays 0, the first page, when there are no arguments or no cached item has the requested id.
     */
    private int currentPosition = 0;
    private ViewPager viewPager;
    private ArrayList<AgendaItem> notifications;
    private ShiftPagerAdapter adapter;

    // region Private Methods
    private void setupPager() {
        adapter = new ShiftPagerAdapter(getChildFragmentManager(), notifications);
        viewPager.setAdapter(adapter);
        // The start page is chosen from the cached list's order, before the observer refills it.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // Page changes are only logged; they do not update currentPosition.
                CommonUtils.logError("onPageSelected " + pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    // endregion

    // region Overriding Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_container, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The observer in onActivityCreated clears and refills this list in place.
        notifications = AppCache.getInstance().getPersons();
        Bundle args = this.getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when "id" is missing, so only an item with id 0 would match
            // then.
            long id = args.getLong("id");
            for (int i = 0; i < notifications.size(); i++) {
                AgendaItem item = notifications.get(i);
                if (item.getId() == id) {
                    currentPosition = i;
                    break;
                }
            }
        }
    }

    // Sets up the pager and refreshes it when the requests change.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupPager();
        ShiftRequestLiveData dataSource = new ShiftRequestLiveData(requireContext());
        dataSource.observe(this.getViewLifecycleOwner(), item -> {
            // An emission without a request list is ignored and the current pages stay as they
            // are.
            if (item.first == null)
                return;
            notifications.clear();
            notifications.addAll(item.first);
            adapter.notifyDataSetChanged();
        });
    }
    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
