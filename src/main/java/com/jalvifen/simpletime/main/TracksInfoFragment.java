/*
 * Drives a timesheet screen from a shared selected date. A week pager and a day pager are kept in
 * step, a header shows the month and highlights the weekday, a horizontal list shows the pay
 * breakdown, and add buttons appear depending on the job session and the employee filter. Both
 * pagers start at page 2500. Paging either one moves the other, and each day selection is stored
 * in the activity-scoped EmployeeViewModel. A local broadcast receiver, registered only while the
 * fragment is resumed, scrolls to today or to the view model's date. The session LiveData sets
 * selectedJob, which gates the header refresh, the details and the buttons. Navigation is mostly
 * done by broadcasting fragment switches through ScheduleHelper.
 */
package com.jalvifen.simpletime.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalvifen.simpletime.CustomControls.EmployeesFilterView;
import com.jalvifen.simpletime.CustomControls.WeekView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.DayPagerAdapter;
import com.jalvifen.simpletime.adapters.IncomeAdapter;
import com.jalvifen.simpletime.adapters.WeekPagerAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Sextuple;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.FadePageTransformer;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;

import java.util.ArrayList;
import java.util.List;

public class TracksInfoFragment extends Fragment implements Activatable {
    private WeekPagerAdapter weekAdapter = null;
    private DayPagerAdapter dayAdapter = null;
    private IncomeAdapter detailsAdapter = null;
    /**
     * Taken from the view model's start date in onCreate and passed to both pager adapters.
     */
    private DateValue viewDate;
    /**
     * Mutated in place by selectDate and saveSelectedDate. The header and the button handlers read
     * the current day from it.
     */
    private DateValue selectedDate;
    private BroadcastReceiver receiver;
    private EmployeeViewModel viewModel;
    private Company selectedJob;
    /**
     * Kept so the previous day's observers can be removed before a new day is loaded.
     */
    private TimesheetLiveData dayDetailsData;

    private TextView dayLabel;
    private ViewPager weekPager;
    private ViewPager dayPager;
    private Button addShiftButton;
    private Button addAbsentDayButton;
    private Button addAdjustmentButton;
    private RecyclerView detailsRecycler;

    /**
     * Label and value rows shared with detailsAdapter. They are cleared and refilled on each
     * breakdown.
     */
    private ArrayList<Pair2<String, String>> detailItems;
    private WeekView headerWeekView;
    private EmployeesFilterView filterView;
    /**
     * The weekday to keep selected when the week pager moves. It is set from viewDate in onCreate
     * and updated on every date selection.
     */
    private int dayOfWeek = 1;

    /**
     * Finds the day-pager page for a date by stepping the target one day at a time toward the date
     * at page 2500, counting the steps. For example, a target three days before that date takes
     * three forward steps, giving res = -3 and page 2497.
     */
    private void scrollDayPagerTo(int year, int month, int day) {
        DateValue toSelected = new DateValue(year, month, day);
        DateValue currentDay = DayPagerAdapter.dayForPosition(2500);
        // count the days between the target date and the pager's middle page
        int res = 0;
        while (toSelected.isBefore(currentDay) && !toSelected.isSameDay(currentDay)) {
            toSelected.addDays(1);
            res--;
        }
        while (currentDay.isBefore(toSelected) && !toSelected.isSameDay(currentDay)) {
            toSelected.addDays(-1);
            res++;
        }
        dayPager.setCurrentItem(2500 + res);
    }

    /**
     * Fills detailItems with up to three pay rows for the given worked seconds, using the amounts
     * from PayCalculator.computeBreakdown. It returns early when the layout has no details list.
     */
    private void updateDetails(Settings2 settings, int secondsElapsed) {
        if (detailsRecycler == null) return;

        // The flags reflect whether regular and weekend overtime are enabled. The weekend check
        // uses the view model's selected date against its weekend-day set.
        boolean regularOt = viewModel.isOvertimeEnabled(false);
        boolean weekendOt = viewModel.isOvertimeEnabled(true);
        int dayOfWeek = viewModel.getSelectedDate().getDayOfWeek();
        boolean isWeekend = viewModel.getWeekendDays().contains(dayOfWeek);

        Sextuple result = PayCalculator.computeBreakdown(settings, secondsElapsed, regularOt, isWeekend, weekendOt);

        String payCaption = getString(R.string.pay);
        Context ctx = requireContext();
        detailItems.clear();

        // Rate labels: the base rate, and the first and second overtime multipliers applied to it.
        float regular = settings.getBaseRate();
        float ot1 = settings.getFirstOvertimeMultiplier() * regular;
        float ot2 = settings.getSecondOvertimeMultiplier() * regular;
        // On a weekend with weekend overtime, rows are forced on and all rates are rescaled. ot1
        // and ot2 are multiplied from the already rescaled regular rate: base 10, third multiplier
        // 1.5 and fourth 2 give regular 15 and ot1 30.
        if (isWeekend && weekendOt) {
            regularOt = true;
            regular = settings.getThirdOvertimeMultiplier() * regular;
            ot1 = settings.getFourthOvertimeMultiplier() * regular;
            ot2 = settings.getFifthOvertimeMultiplier() * regular;
        }
        // Rows are added only when overtime applies, some time was worked and the fixed rate is
        // positive. Otherwise the list is left empty and hidden below.
        if (regularOt && secondsElapsed > 0 && settings.getFixedRate() > 0) {
            String r1 = PayCalculator.formatCurrency(requireContext(), settings.getCurrency(), regular, false);
            String r2 = PayCalculator.formatCurrency(requireContext(), settings.getCurrency(), ot1, false);
            detailItems.add(new Pair2<>(String.format("%s (%s)", payCaption, r1),
                    PayCalculator.formatCurrency(ctx, settings.getCurrency(), (float) result.first, false)));

            detailItems.add(new Pair2<>(String.format("%s (%s)", payCaption, r2),
                    PayCalculator.formatCurrency(ctx, settings.getCurrency(), (float) result.second, false)));

            // The second-overtime row is shown only when the min rate is positive.
            if (settings.getMinRate() > 0) {
                String r3 = PayCalculator.formatCurrency(requireContext(), settings.getCurrency(), ot2, false);
                detailItems.add(new Pair2<>(String.format("%s (%s)", payCaption, r3),
                        PayCalculator.formatCurrency(ctx, settings.getCurrency(), (float) result.third, false)));
            }
        }

        if (detailsRecycler != null) {
            detailsAdapter.notifyDataSetChanged();
            // Hides the strip when no rows were produced.
            detailsRecycler.setVisibility(detailItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Changes only local state and the header. saveSelectedDate does the same and also publishes
     * the date to the view model.
     */
    private void selectDate(DateValue date) {
        DateValue selected = selectedDate;
        selected.setYear(date.getYear());
        selected.setMonth(date.getMonth());
        selected.setDay(date.getDay());
        dayOfWeek = selected.getDayOfWeek();
        updateHeader();
    }

    private void saveSelectedDate(int year, int month, int day) {
        DateValue selected = selectedDate;
        selected.setYear(year);
        selected.setMonth(month);
        selected.setDay(day);
        dayOfWeek = selected.getDayOfWeek();
        updateHeader();
        viewModel.setSelectedDate(selected);
    }

    /**
     * Fills the employee filter from the payroll. The filter is shown only when the session job is
     * not archived and the current user can manage it; otherwise it is hidden and left unchanged.
     */
    private void updateEmployees(Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType> payroll) {
        ArrayList<Pair2<User, Job>> jobs = payroll.second;
        boolean self = false;
        boolean visible = false;
        if (selectedJob != null) {
            self = !selectedJob.isArchived() && selectedJob.canManage(viewModel.getUserId());
        }
        visible = self;
        filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        ArrayList<Triple<String, String, Integer>> users = new ArrayList<>();
        boolean isMember = payroll.third == CommonUtils.MemberType.MEMBER;
        ArrayList<String> rolesOrGroups = new ArrayList<>();

        for (Pair2<User, Job> jobPair : jobs) {
            // The entry key depends on the member type: the job note for GROUP, the job comment
            // for ROLE, and the user's full name otherwise.
            String key = payroll.third == CommonUtils.MemberType.GROUP ?
                    jobPair.second.getNote() : payroll.third == CommonUtils.MemberType.ROLE ?
                    jobPair.second.getComment() : jobPair.first.getFullName();
            // For group and role types, repeated keys are skipped so each group or role appears
            // once. Member entries are never merged.
            if (!isMember) {
                if (rolesOrGroups.contains(key))
                    continue;
                rolesOrGroups.add(key);
            }
            users.add(new Triple<>(key, jobPair.second.getComment(), jobPair.second.getColor()));
        }
        filterView.setItems(users);
        filterView.setType(payroll.third);
    }

    private void setupDayPager() {
        dayAdapter = new DayPagerAdapter(getChildFragmentManager(), viewDate);
        // The listener is added after setCurrentItem(2500), so the initial positioning does not
        // trigger it.
        dayPager.setAdapter(dayAdapter);
        dayPager.setCurrentItem(2500);
        dayPager.setPageTransformer(false, new FadePageTransformer());

        dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page back to its date, then updates local state, the header and the
                // view model.
                DateValue selectedDay = DayPagerAdapter.dayForPosition(position);
                CommonUtils.logError("dayPager onPageSelected " + position + " " + selectedDay.format("dd-MM-yyyy"));
                selectDate(new DateValue(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay()));
                saveSelectedDate(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay());

                // Moves the week pager only when the selected day falls in a different week page.
                int newPosition = weekAdapter.positionOfDate(selectedDay.copy());
                if (weekPager.getCurrentItem() != newPosition)
                    weekPager.setCurrentItem(newPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Any click on a detail row opens ShiftDetailsFragment for the selected date, whatever row was
     * tapped. detailItems is created here, so updateDetails relies on this having run.
     */
    private void setupDetailsList() {
        if (detailsRecycler == null) return;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        detailsRecycler.setLayoutManager(linearLayoutManager);
        detailsRecycler.setItemAnimator(new DefaultItemAnimator());

        detailItems = new ArrayList<>();
        ValueCallback<Integer> onClickItem = (position) -> {
            Bundle args = new Bundle();
            args.putInt("year", selectedDate.getYear());
            args.putInt("month", selectedDate.getMonth());
            args.putInt("day", selectedDate.getDay());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), ShiftDetailsFragment.class.getSimpleName(), args);
            ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
        };
        detailsAdapter = new IncomeAdapter(detailItems, onClickItem);
        detailsRecycler.setAdapter(detailsAdapter);
        loadDayDetails();
    }

    /**
     * Builds a TimesheetLiveData for the view model's selected date, at day precision. Observers
     * of the previous one are removed first so only one day feeds the details. Nothing is loaded
     * until a session job is set.
     */
    private void loadDayDetails() {
        DateValue date = viewModel.getSelectedDate();
        if (selectedJob == null) return;
        if (dayDetailsData != null) dayDetailsData.removeObservers(getViewLifecycleOwner());
        dayDetailsData = new TimesheetLiveData(requireActivity(), new DateValue(date.getYear(), date.getMonth(), date.getDay()), false);
        dayDetailsData.observe(getViewLifecycleOwner(), (list) -> {
                    // Only the first entry's shift list is used. Its ended, approved shifts are
                    // summed into seconds.
                    if (list.isEmpty()) return;
                    List<Shift> shifts = list.get(0).second.first;
                    int seconds = 0;
                    for (Shift shift : shifts) {
                        if (shift.getEnd() != null && shift.getStatus() == Shift.ShiftStatus.approved)
                            seconds += shift.getDurationSeconds();
                    }
                    // The breakdown is recomputed only when the session job is archived, using
                    // that job's settings.
                    if (selectedJob.isArchived())
                        updateDetails(selectedJob.getSettings(), seconds);
                });
    }

    private void setupWeekPager() {
        // Keeps three week pages on each side of the current one alive.
        weekPager.setOffscreenPageLimit(3);
        weekAdapter = new WeekPagerAdapter(getChildFragmentManager(), viewDate);
        weekPager.setAdapter(weekAdapter);
        weekPager.setCurrentItem(2500);
        weekPager.setPageTransformer(false, new FadePageTransformer());

        weekPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the weekday when paging weeks. If the week's first day is weekday 1 and
                // dayOfWeek is 4, start moves ahead 3 days before the matching day page is looked
                // up.
                DateValue start = WeekPagerAdapter.dateForPosition(position);
                CommonUtils.logError("weekPager onPageSelected " + position + " " + start.format("dd-MM-yyyy"));
                int dow = start.getDayOfWeek();

                // keep the same weekday selected when switching weeks
                if (dow != dayOfWeek) {
                    CommonUtils.logError("weekPager currentDayOfWeek " + dayOfWeek + " old = " + dow);
                    start.addDays(dayOfWeek - dow);
                }
                int newPosition = dayAdapter.positionForDay(start.copy());
                // When the position changes, the day pager's onPageSelected runs and saves the new
                // date.
                dayPager.setCurrentItem(newPosition);
                CommonUtils.logError("weekPager newPosition " + newPosition + "  ,selectedDay " + String.valueOf(selectedDate));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Created afresh on every onResume and unregistered in onPause, so it receives broadcasts only
     * while resumed.
     */
    private void registerDateReceiver() {
        final IntentFilter filter = new IntentFilter("simple_time.action.press_today");
        filter.addAction("simple_time.action.selected_date_changed");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action == null) return;
                if (action.equals("simple_time.action.press_today")) {
                    if (selectedJob == null) return;
                    // Today is taken in the session job's time zone. Only the year, month and day
                    // are used for scrolling.
                    DateValue today = DateValue.parse(selectedJob.getTimeZone());
                    today.setHour(0);
                    today.setMinute(0);
                    scrollDayPagerTo(today.getYear(), today.getMonth(), today.getDay());
                } else if (action.equals("simple_time.action.selected_date_changed")) {
                    // The date is read from the view model rather than the intent. The details are
                    // reloaded after scrolling.
                    DateValue date = viewModel.getSelectedDate();
                    if (date == null) return;
                    scrollDayPagerTo(date.getYear(), date.getMonth(), date.getDay());
                    if (detailsRecycler != null)
                        loadDayDetails();
                }
            }
        };
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, filter);
    }

    @SuppressLint("RestrictedApi")
    private void updateHeader() {
        dayLabel.setText(selectedDate.format("MMM yyyy"));
        headerWeekView.setSelectedDay(selectedDate.getDayOfWeek());
    }

    /**
     * Skips the header update until a session job exists.
     */
    private void refreshHeader() {
        if (selectedJob == null) return;
        updateHeader();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerDateReceiver();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tracks_info, container, false);
        dayLabel = root.findViewById(R.id.currentDayTextView);
        filterView = root.findViewById(R.id.filterView);
        headerWeekView = root.findViewById(R.id.headerWeekView);
        weekPager = root.findViewById(R.id.weekPager);
        dayPager = root.findViewById(R.id.dayPager);

        addAbsentDayButton = root.findViewById(R.id.addAbsentDayButton);
        addAdjustmentButton = root.findViewById(R.id.addAdjustmentButton);
        addShiftButton = root.findViewById(R.id.addShiftButton);
        detailsRecycler = root.findViewById(R.id.detailsRecyclerView);

        // Everything is hidden until the observers in onActivityCreated decide what to show.
        filterView.setVisibility(View.GONE);
        addShiftButton.setVisibility(View.GONE);
        addAbsentDayButton.setVisibility(View.GONE);
        addAdjustmentButton.setVisibility(View.GONE);

        // Each pager's listener uses the other pager's adapter, so both setups must finish before
        // the user pages.
        setupWeekPager();
        setupDayPager();
        setupDetailsList();

        addShiftButton.setOnClickListener(v -> {
            // A zero-length entry at midnight of the selected day, opened on the back stack in
            // place of the container's content.
            DateValue start = new DateValue(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0, 0);
            DateValue end = start.copy();
            TrackEditFragment trackEditFragment = TrackEditFragment.newInstance(start, end);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("EditTrackFragment");
            transaction.replace(R.id.container, trackEditFragment);
            transaction.commit();
            requireActivity().invalidateOptionsMenu();
        });

        addAdjustmentButton.setOnClickListener(v -> {
            DateValue start = new DateValue(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0, 0);
            Bundle args = new Bundle();
            args.putInt("year", start.getYear());
            args.putInt("month", start.getMonth());
            args.putInt("day", start.getDay());

            ScheduleHelper.broadcastSwitchFragment(requireContext(), AdjustmentRequestFragment.class.getSimpleName(), args);
        });

        addAbsentDayButton.setOnClickListener(v -> {
            DateValue start = new DateValue(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0, 0);

            // The day total, when present, supplies the preselected absence units.
            viewModel.fetchDayTotal(start, (totalDay) -> {
                // A missing day total is passed on as absence id 0.
                long id = totalDay == null ? 0 : totalDay.getUnits();
                Bundle result = new Bundle();
                result.putLong("selected", id);
                result.putString("date", start.format("dd-MM-yyyy"));
                ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment.class.getSimpleName(), result);
                ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
            });
        });

        filterView.setOnClickListener(v -> {
            ScheduleHelper.broadcastSwitchFragment(requireContext(), EmployeeFilterFragment.class.getSimpleName(), new Bundle());
        });

        // Shows the date from onCreate before any session job arrives.
        updateHeader();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.job_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each payroll emission refreshes the filter and recomputes which add buttons are visible.
        new TimesheetLiveData2(requireContext()).observe(getViewLifecycleOwner(), (payroll) -> {
            updateEmployees(payroll);
            ArrayList<Integer> filteredEmployees = viewModel.getFilteredEmployees();
            // True only when the filter holds exactly one id and that id is the current user.
            boolean selfSelected = (filteredEmployees.size() == 1 && filteredEmployees.get(0) == viewModel.getUserId());

            boolean addShift = false, addAdjustment = false, addAbsent = false;
            if (selectedJob != null) {
                // Shifts can be added for an archived job or for the user's own filtered view.
                // Absent days only for an archived job. Adjustments require the add-shift case.
                addShift = selectedJob.isArchived() || selfSelected;
                addAbsent = selectedJob.isArchived();

                // adjustments need at least one active pay rule
                if (addShift) {
                    for (PayRule rule : selectedJob.getPayRules())
                        if (rule.isActive()) {
                            addAdjustment = true;
                            break;
                        }
                }
            }

            addShiftButton.setVisibility(addShift ? View.VISIBLE : View.GONE);
            addAdjustmentButton.setVisibility(addAdjustment ? View.VISIBLE : View.GONE);
            addAbsentDayButton.setVisibility(addAbsent ? View.VISIBLE : View.GONE);
        });
        // Every session change replaces selectedJob, which the header, details, filter and buttons
        // read.
        viewModel.getSession().observe(getViewLifecycleOwner(), (job) -> {
            selectedJob = job;
            refreshHeader();
        });
        if (savedInstanceState != null) {
            Fragment dialog = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (dialog != null) {
                // the restored dialog gets a callback that ignores its result
                ((AlertDialogFragment) dialog).setCallback((result) -> {
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Opens job settings and broadcasts a current-day update with false. Other items go to the
        // default handling.
        if (item.getItemId() == R.id.job_settings) {
            ScheduleHelper.broadcastSwitchFragment(requireContext(), JobSettingsFragment.class.getSimpleName(), new Bundle());
            ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity())
                .get(EmployeeViewModel.class);
        // Seeds the job before the session LiveData emits, so early checks already have a value.
        selectedJob = viewModel.getCurrentEmployee();

        viewDate = viewModel.getStartDate();
        // The selected date starts from viewDate's copy, and the weekday is remembered for week
        // paging.
        selectedDate = viewDate.copy();
        dayOfWeek = viewDate.getDayOfWeek();
    }

    @Override
    public boolean isActive() {
        // False until the day adapter exists. Otherwise the current day page's fragment, cast to
        // Activatable, answers.
        if (dayAdapter == null) return false;
        return ((Activatable) dayAdapter.getCurrentFragment()).isActive();
    }
}
