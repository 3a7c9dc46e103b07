/*
 * Shows a vertically paged month view of a schedule's tracked time, with a header naming the shown
 * month and buttons to add shifts, adjustments and absent days. The activity-scoped view model's
 * session LiveData supplies the schedule and rebuilds the pager adapter each time it emits, while
 * a timesheet LiveData drives the employee filter and which add buttons appear. pagePosition holds
 * the selected page, survives instance state, and is reset to 2500 by a local "press today"
 * broadcast that is heard only between onResume and onPause. Page changes refresh the header and
 * broadcast, through ScheduleHelper, whether the page is away from 2500.
 */
package com.jalvifen.simpletime.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.jalvifen.simpletime.CustomControls.EmployeesFilterView;
import com.jalvifen.simpletime.CustomControls.VerticalViewPager;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.BooleanCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;

import java.util.ArrayList;
import java.util.Calendar;

public class TracksMonthFragment extends Fragment implements BooleanCallback {

    private TextView dateTextView;
    // page 2500 is the current month
    private int pagePosition = 2500;
    private EmployeesFilterView filterView;
    private VerticalViewPager viewPager;
    /**
     * Latest Company from the session LiveData; it is null until the first emission, and each
     * reader checks for null first.
     */
    private Company schedule;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so registrations
     * stay paired.
     */
    private BroadcastReceiver todayReceiver;
    private Button addAbsentDayButton;
    private Button addAdjustmentButton;
    private Button addShiftButton;
    /**
     * Stays null until onAttach, which is the case setTopBarVisible checks for.
     */
    private Context context;
    private EmployeeViewModel viewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerTodayReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so a today press is acted on only while the
        // fragment is resumed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(todayReceiver);
    }

    /**
     * A false result leaves the today control untouched; only a move re-evaluates it against the
     * current page.
     */
    @Override
    public void onResult(boolean moved) {
        if(moved) {
            updateTodayButtonVisibility();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_tracks,
                container, false);

        dateTextView = view.findViewById(R.id.dateTextView);
        viewPager = view.findViewById(R.id.monthPager);
        filterView = view.findViewById(R.id.filterView);
        addAbsentDayButton = view.findViewById(R.id.addAbsentDayButton);
        addAdjustmentButton = view.findViewById(R.id.addAdjustmentButton);
        addShiftButton = view.findViewById(R.id.addShiftButton);

        // Hidden until updateFilterView has checked the user's rights on the schedule.
        filterView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Builds one filter item per row with its title, the job comment and the job colour. The title
     * is the job note for GROUP, the job comment for ROLE, and otherwise the user's full name. For
     * example, three GROUP rows whose notes are "A", "A" and "B" give two items.
     */
    private void updateFilterView(Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType> result) {
        ArrayList<Pair2<User, Job>> results = result.second;

        // The filter appears only for a schedule that exists, is not archived and can be managed
        // by the current user; otherwise it stays hidden and no items are set.
        boolean canFilter = (schedule != null && !schedule.isArchived() && schedule.canManage(viewModel.getUserId()));
        filterView.setVisibility(canFilter ? View.VISIBLE : View.GONE);
        if(!canFilter) {
            return;
        }

        ArrayList<Triple<String, String, Integer>> all = new ArrayList<>();
        // When this is true (MEMBER type), titles are not de-duplicated, so two users with the
        // same full name both get an item.
        boolean isRole = result.third == CommonUtils.MemberType.MEMBER;

        ArrayList<String> checks = new ArrayList<>();
        for(Pair2<User, Job> r : results) {

            String title = (result.third == CommonUtils.MemberType.GROUP) ? r.second.getNote() :
                    ((result.third == CommonUtils.MemberType.ROLE) ? r.second.getComment() : r.first.getFullName());
            if(!isRole) {
                if(checks.contains(title)) {
                    continue;
                }
                checks.add(title);
            }
            all.add(new Triple<>(title, r.second.getComment(), r.second.getColor()));
        }

        filterView.setItems(all);
        filterView.setType(result.third);
    }

    private void setTopBarVisible(boolean visible) {
        Context context = this.context;
        if(context == null) {
            return;
        }
        ScheduleHelper.broadcastUpdateCurrentDay(context, visible);
    }

    private void updateTodayButtonVisibility() {

        if(viewPager == null) {
            return;
        }

        int currentPosition = viewPager.getCurrentPosition();
        // Page 2500 is the current month, so any other page means the user has moved away and the
        // today control should be shown.
        boolean shouldShow = currentPosition != 2500;
        setTopBarVisible(shouldShow);
    }

    private void registerTodayReceiver() {
        IntentFilter filter = new IntentFilter("simple_time.action.press_today");
        todayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action == null) {
                    return;
                }

                if(action.equals("simple_time.action.press_today")) {
                    // Storing 2500 in pagePosition as well keeps today selected if the adapter is
                    // rebuilt or state is saved afterwards.
                    pagePosition = 2500;
                    viewPager.setCurrentItem(pagePosition);
                    updateDateHeader();
                }
            }
        };
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(todayReceiver, filter);
    }

    private void updateDateHeader() {

        DateValue current = DayPagerAdapter.dateAt(viewPager.getCurrentPosition());
        Calendar calendar = Calendar.getInstance();
        calendar.set(current.getYear(), current.getMonth() - 1, 1);

        dateTextView.setText(current.format("MMM yyyy"));
    }

    private void setupPager() {
        if(schedule == null) {
            return;
        }
        // The adapter is null only before the first setAdapter, so the listener below is added
        // once even though every session emission rebuilds the adapter.
        boolean firstSetup = viewPager.getAdapter() == null;
        // A fresh adapter is built with the schedule's time zone; setting pagePosition right after
        // keeps the user on the month they were viewing.
        DayPagerAdapter adapter = new DayPagerAdapter(getChildFragmentManager(), schedule.getTimeZone());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pagePosition);
        updateDateHeader();

        if(firstSetup) viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Keeps pagePosition in step with swipes, so saved state and later rebuilds return
                // to the same page.
                TracksMonthFragment.this.pagePosition = i;
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new TimesheetLiveData2(requireContext()).observe(getViewLifecycleOwner(), result -> {
            updateFilterView(result);

            ArrayList<Integer> filteredEmployees = viewModel.getFilteredEmployees();
            // True only when the filter holds exactly one employee and that employee is the
            // current user.
            boolean isOwn = filteredEmployees.size() == 1 && filteredEmployees.get(0) == viewModel.getUserId();
            // Adding shifts needs an archived schedule or an own-only filter; adjustments also
            // need at least one active pay rule. An archived schedule whose pay rules are all
            // inactive shows the shift button but hides the adjustment button.
            boolean shouldAllowAll = schedule != null && (schedule.isArchived() || isOwn);
            boolean canEdit = schedule != null && schedule.isArchived();
            boolean shouldAllowAdjustments = false;
            if(shouldAllowAll) {
                for (PayRule pr : schedule.getPayRules()) {
                    if(pr.isActive()) {
                        shouldAllowAdjustments = true;
                        break;
                    }
                }
            }
            addShiftButton.setVisibility(shouldAllowAll ? View.VISIBLE : View.GONE);
            addAdjustmentButton.setVisibility(shouldAllowAdjustments ? View.VISIBLE : View.GONE);
            addAbsentDayButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        });

        // Restored before the session observer is registered, so setupPager uses the saved page
        // rather than 2500.
        if(savedInstanceState != null) {
            pagePosition = savedInstanceState.getInt("pagePosition", 2500);
        }

        viewModel.getSession().observe(getViewLifecycleOwner(), company -> {
            schedule = company;
            setupPager();
        });

        filterView.setOnClickListener(v -> {
            ScheduleHelper.broadcastSwitchFragment(requireContext(),
                    EmployeeFilterFragment.class.getSimpleName(),
                    new Bundle());
        });

        addShiftButton.setOnClickListener(v -> {
            DateValue current = DayPagerAdapter.dateAt(viewPager.getCurrentPosition());

            // The start is the shown page's date at midnight, and the second argument is a copy
            // with its time cleared.
            DateValue date = new DateValue(current.getYear(), current.getMonth(), current.getDay(), 0, 0, 0);
            Fragment fr = TrackEditFragment.newInstance(date, date.copy().clearTime());

            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // Added to the back stack so Back returns to this month view instead of leaving the
            // screen.
            fragmentTransaction.addToBackStack("EditTrackFragment");
            fragmentTransaction.replace(R.id.container, fr);
            fragmentTransaction.commit();
        });

        addAdjustmentButton.setOnClickListener(v -> {
            DateValue current = DayPagerAdapter.dateAt(viewPager.getCurrentPosition());

            Bundle args = new Bundle();
            args.putInt("year", current.getYear());
            args.putInt("month", current.getMonth());
            args.putInt("day", current.getDay());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AdjustmentRequestFragment.class.getSimpleName(), args);
            // After asking for the adjustment screen, the top bar is told to hide its today
            // control.
            ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
        });

        addAbsentDayButton.setOnClickListener(v -> {
            DateValue current = DayPagerAdapter.dateAt(viewPager.getCurrentPosition());

            // The day total is fetched asynchronously, and the selection bundle is built in the
            // callback once the result is known.
            viewModel.fetchDayTotal(current, (payRule) -> {
                // With no entry for the day, absence id 0 is passed as the selection.
                long jobId = (payRule == null) ? 0 : payRule.getUnits();

                Bundle bundle = new Bundle();
                bundle.putLong("selected", jobId);
                bundle.putString("date", current.format("dd-MM-yyyy"));
                ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment.class.getSimpleName(), bundle);
                ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
            });
        });

        // This second listener refreshes the header and the today control on each page change,
        // using the position it records on the pager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                viewPager.setCurrentPosition(i);
                updateDateHeader();
                updateTodayButtonVisibility();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so this fragment shares the same view model instance with the
        // other fragments of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, with 2500 as the default when the key is absent.
        outState.putInt("pagePosition", pagePosition);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // When the page becomes visible the control follows the current page; when it is hidden
        // the control is always turned off.
        if(isVisible) {
            updateTodayButtonVisibility();
        } else {
            setTopBarVisible(false);
        }
    }
}
