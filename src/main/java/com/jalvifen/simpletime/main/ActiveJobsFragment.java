/*
 * Shows the user's active jobs as a list, each with a subtitle built from its last shift, and
 * handles opening, selecting and deleting jobs. The list and subtitle map are created in onAttach,
 * the view models in onCreate, the views and dialog callbacks in onCreateView, and
 * onActivityCreated then builds the adapter and starts observing, so each step relies on the ones
 * before it. The summary observer rebuilds the job list and the subtitle map together. The session
 * observer tracks the selected job, which decides whether the floating button adds or deletes and
 * which menu items show. Moves to other screens go out as broadcasts naming the target fragment.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.AlarmScheduler;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Request;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveJobsFragment extends Fragment implements Activatable {
    private JobListAdapter jobsAdapter = null;
    /**
     * Keyed by the serialized job reference; the first part holds a create, start or last-exit
     * line and the second a date or day word. The adapter gets this same map, so it is cleared and
     * refilled in place rather than replaced.
     */
    private HashMap<String, Pair<String, String>> jobSubtitles;
    /**
     * The same list instance is handed to the adapter, so replaceJobs refills it instead of
     * assigning a new list.
     */
    private ArrayList<Company> jobs = null;
    private TextView emptyInfoView = null;
    private RecyclerView jobsRecyclerView = null;
    private FloatingActionButton fab;
    private SettingsViewModel listState;
    private EmployeeViewModel jobViewModel;
    /**
     * Set together with selectedEntry by the session observer, as that entry's reference; both are
     * null when no job is selected.
     */
    private Stamp selectedJob;
    private Company selectedEntry;
    private ValueCallback<Bundle> deleteJobCallback;
    private ValueCallback<Bundle> lockJobCallback;

    @Override
    public void onResume() {
        super.onResume();

        // listState comes from the activity-scoped provider, so this flag is shared with other
        // fragments of the same activity.
        listState.showTax = true;
    }

    /**
     * Copies items into the shared list, tells the adapter that everything changed, and refreshes
     * the empty hint; an empty items list shows the hint.
     */
    private void replaceJobs(final List<Company> items) {

        jobs.clear();
        jobs.addAll(items);
        jobsAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Runs once per preferences store: the first call writes the key, and later calls find it and
     * skip. Only the key's presence is checked; the stored false is never read.
     */
    private void showFirstLoginPrompt() {
        SharedPreferences prefs = ScheduleHelper.getPreferences(requireContext());
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("first_login")) {
            editor.putBoolean("first_login", false).apply();
            ScheduleHelper.broadcastSwitchFragment(requireContext(), AddJobFragment.class.getSimpleName(), null);
        }
    }

    private void setupJobsList() {

        // Runs when a job row is opened. The bundle carries the serialized job id and the row
        // index, and that index must still point at the same entry in jobs.
        final ValueCallback<Bundle> callback = (bundle) -> {

            Stamp jobKey = Stamp.parse(bundle.getString("jobID"));
            if (jobKey == null) {
                CommonUtils.showToast(requireContext(), "JobID is null");
                return;
            }
            int jobIndex = bundle.getInt("index");

            Company emp = jobs.get(jobIndex);
            // For a shared job the user does not own and has no permission on, the employee filter
            // is narrowed to the user's own id before the job is set.
            if (!jobKey.isLocal()) {
                if (jobViewModel.getUserId() != emp.getOwnerId()) {
                    // hide other shared employees data
                    if (emp.getPermission() == Job.Permission.NONE) {
                        ArrayList<Integer> filters = new ArrayList<>();
                        filters.add((int) jobViewModel.getUserId());
                        jobViewModel.setFilteredEmployees(filters);
                    }
                }
            }
            jobViewModel.setJob(jobKey);

            Bundle params = new Bundle();
            params.putString("jobID", Stamp.serialize(jobKey));
            // The manager flag is computed from the same entry and sent with the job id to the
            // tabs screen.
            params.putBoolean("isManager", emp.canManage(jobViewModel.getUserId()));
            ScheduleHelper.broadcastSwitchFragment(requireContext(), JobTabsFragment.class.getSimpleName(), params);

        };
        // Sets the job on the view model and asks for the options menu to be rebuilt so the menu
        // reflects the change.
        final ValueCallback<Bundle> startShiftCallback = (bundle) -> {
            jobViewModel.setJob(Stamp.parse(bundle.getString("jobID")));
            requireActivity().invalidateOptionsMenu();
        };
        // The adapter receives the shared list and map plus the current selection.
        jobsAdapter = new JobListAdapter(requireContext(), jobs, jobSubtitles, callback, startShiftCallback, selectedJob);
        // Animations follow listState.showTax, which onResume() sets to true for later list setups.
        jobsAdapter.setAnimationsEnabled(listState.showTax);

        //setup recycle view
        final LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        jobsRecyclerView.setLayoutManager(layoutManager);
        jobsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        jobsRecyclerView.setAdapter(jobsAdapter);
        jobsRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // jobs is still empty here until the first summary arrives, so the hint shows at first.
        updateEmptyView();
    }

    private void showDeleteJobDialog() {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                getString(R.string.delete_job_message),
                getString(R.string.delete),
                getString(R.string.cancel_btn),
                true, deleteJobCallback, null);
        // The tag lets onActivityCreated find this dialog after recreation and attach
        // deleteJobCallback to it again.
        fragment.show(requireActivity().getSupportFragmentManager(), "deleteJobDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_active_jobs, container, false);

        emptyInfoView = (TextView) rootView.findViewById(R.id.addJobInfo);
        jobsRecyclerView = (RecyclerView) rootView.findViewById(R.id.jobsRecycleView);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // One button with two actions: with a job selected it asks to delete that job, and
        // otherwise it resets the shared colour to the default and opens the add screen.
        // updateFabIcon keeps the icon matching.
        fab.setOnClickListener((view) -> {

            if (selectedJob != null) {
                showDeleteJobDialog();
            } else {
                // auto select color for new job
                listState.color = getResources().getColor(R.color.default_job, null);

                ScheduleHelper.broadcastSwitchFragment(requireContext(), AddJobFragment.class.getSimpleName(), null);
            }
        });

        // Reads selectedEntry when the user confirms, not when the dialog opened, and does nothing
        // if no job is selected by then. Preferences are cleared and the week rescheduled before
        // the alarm is cancelled and the entry deleted, and the selection is cleared last.
        deleteJobCallback = (bundle) -> {
            if (selectedEntry == null)
                return;

            ScheduleHelper.clearEmployeePreferences(requireContext(), selectedEntry.toRef());

            ScheduleHelper.rescheduleWeek(requireContext(), selectedEntry.toRef());

            //no more alarm
            AlarmScheduler.cancelAlarm(requireContext(), Stamp.serialize(selectedEntry.toRef()).hashCode());
            jobViewModel.deleteEmployee(selectedEntry);

            jobViewModel.setJob((Stamp) null);
        };

        lockJobCallback = (bundle) -> {
            // Does nothing when the cache holds no current group.
            AppCache cache = AppCache.getInstance();
            Company req = cache.getCurrentGroup();
            if (req != null) {
                // not implemented: fails with a NullPointerException
                new Intent("simple_time.action.request_close_job");
                new Bundle();
                req.toRef();
                throw null;
            }
        };

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Created here, before any view exists, because the adapter and both observers use these
        // same instances.
        jobs = new ArrayList<>();
        jobSubtitles = new HashMap<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.jobs_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup jobs list
        setupJobsList();

        LiveData<Company> entry = jobViewModel.getSession();
        if (entry != null) {
            // Keeps selectedEntry and selectedJob in step. A null entry clears both, which puts
            // the add icon back on the button and hides the job menu items.
            entry.observe(getViewLifecycleOwner(), (data) -> {
                selectedEntry = data;

                selectedJob = (data == null) ? null : data.toRef();
                jobsAdapter.selectJob(selectedJob);
                requireActivity().invalidateOptionsMenu();
                updateFabIcon();
            });
        } else {
            CommonUtils.showToast(requireContext(), "liveData is null");
        }

        // data.first is the first-login flag; data.second pairs the company list with a map from
        // serialized reference to that job's last shift.
        jobViewModel.getSummary(requireContext()).observe(getViewLifecycleOwner(), (data) -> {
            if (data == null)
                return;

            //create subtitles
            jobSubtitles.clear();
            boolean firstLogin = data.first;
            List<Company> companies = data.second.first;
            HashMap<String, Shift> shifts = data.second.second;
            ArrayList<Company> jobs = new ArrayList<>();

            final String datePattern = DateValue.getDatePattern(requireContext());
            final String timePattern = DateValue.getTimePattern(requireContext());
            for (Company comp : companies) {
                // Fired or closed companies are left out of both the list and the subtitle map.
                if (comp.getStatus() == Company.CompanyStatus.FIRED || comp.getStatus() == Company.CompanyStatus.CLOSED)
                    continue;

                jobs.add(comp);

                String key = Stamp.serialize(comp.toRef());
                Pair<String, String> subtitle;
                Shift shift = shifts.get(key);
                // With no shift, the subtitle is the creation date and an empty second part. An
                // open shift with no end shows its start time and start date. A finished shift
                // shows its end time and a date or day word.
                if (shift == null) {
                    //if there is no last shift show 'create at' date
                    String title = String.format("%s %s", getString(R.string.create_at), comp.getCreated().format(datePattern));
                    subtitle = new Pair<>(title, "");
                } else {
                    if (shift.getEnd() == null) {
                        String title = String.format("%s %s", getString(R.string.start_at), shift.getStart().format(timePattern));
                        String date = shift.getStart().format(datePattern);

                        subtitle = new Pair<>(title, date);
                    } else {
                        String title = String.format("%s %s", getString(R.string.last_exit), shift.getEnd().format(timePattern));
                        String date = shift.getStart().format(datePattern);

                        // The day word is today when the shift started on this value's day, or
                        // yesterday when the day after the shift end matches it. For example, a
                        // shift from day 5 to day 6 checked on day 6 is neither: its start is day
                        // 5 and end plus one is day 7, so the start date stays.
                        DateValue now = DateValue.parse(comp.getTimeZone());
                        if (now.isSameDay(shift.getStart()))
                            date = getString(R.string.today);
                        else {
                            DateValue nextDay = shift.getEnd().copy();
                            nextDay.addDays(1);
                            if (now.isSameDay(nextDay))
                                date = getString(R.string.yesterday);
                        }
                        subtitle = new Pair<>(title, date);
                    }
                }

                jobSubtitles.put(key, subtitle);
            }

            // The local jobs hides the field, and replaceJobs copies it into the field's list. The
            // selection is then applied again to the refreshed rows.
            replaceJobs(jobs);
            jobsAdapter.selectJob(selectedJob);
            requireActivity().invalidateOptionsMenu();

            //open the add job screen only at first start and no jobs at all
            if (savedInstanceState == null && firstLogin && jobs.isEmpty()) {
                showFirstLoginPrompt();
            }

        });

        // Only on a fresh start: a defaultJob argument opens that job straight away unless
        // ignoreDefault is set. Clearing the arguments means they no longer carry it afterwards.
        if (savedInstanceState == null) {
            //auto start job if needed
            Bundle params = getArguments();
            if (params != null) {
                Stamp jobKey = Stamp.parse(params.getString("defaultJob"));
                if (jobKey != null && !params.getBoolean("ignoreDefault", false)) {
                    jobViewModel.setJob(jobKey);

                    setArguments(null);

                    Bundle extras = new Bundle();
                    extras.putString("jobID", Stamp.serialize(jobKey));
                    ScheduleHelper.broadcastSwitchFragment(requireContext(), JobTabsFragment.class.getSimpleName(), extras);
                }
            }
        } else {
            //restored dialogs: reattach the delete and lock callbacks
            AlertDialogFragment dialog = (AlertDialogFragment)requireActivity().getSupportFragmentManager().findFragmentByTag("deleteJobDialog");
            if (dialog != null)
                dialog.setCallback(deleteJobCallback);

            dialog = (AlertDialogFragment)requireActivity().getSupportFragmentManager().findFragmentByTag("lockJobDialog");
            if (dialog != null)
                dialog.setCallback(lockJobCallback);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.settings);
        MenuItem profileItem = menu.findItem(R.id.profile);
        MenuItem signOutItem = menu.findItem(R.id.sign_out);
        MenuItem signInItem = menu.findItem(R.id.sign_in);
        MenuItem jobItem = menu.findItem(R.id.job_settings);
        MenuItem archiveItem = menu.findItem(R.id.archive);
        MenuItem lockItem = menu.findItem(R.id.lock);
        MenuItem testItem = menu.findItem(R.id.test);

        if (jobItem != null && archiveItem != null) {
            boolean online = (selectedJob != null && !selectedJob.isLocal());
            boolean showJob = (selectedJob != null);
            jobItem.setVisible(showJob);
            lockItem.setVisible(online);
            archiveItem.setVisible(false);
        }

        // Profile and sign out need a positive user id, sign in shows only for the id -2, and
        // settings and test show only in debug mode.
        if (profileItem != null)
            profileItem.setVisible((jobViewModel.getUserId() > 0));
        if (signOutItem != null)
            signOutItem.setVisible((jobViewModel.getUserId() > 0));
        if (signInItem != null)
            signInItem.setVisible((jobViewModel.getUserId() == -2L));
        if (archiveItem != null)
            archiveItem.setVisible(false);
        if (lockItem != null)
            lockItem.setVisible(false);
        if (settingsItem != null)
            settingsItem.setVisible(CommonUtils.DEBUG_MODE);
        if (testItem != null)
            testItem.setVisible(CommonUtils.DEBUG_MODE);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Swaps DebugFragment into the container and adds it to the back stack so back returns
            // here. It breaks instead of returning, so the superclass result is returned.
            case R.id.test: {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("temp");
                transaction.replace(R.id.container, new DebugFragment());
                transaction.commit();
                break;
            }
            case R.id.job_settings: {
                // The click counts as handled even when no job is selected.
                if (selectedJob == null)
                    return true;

                ScheduleHelper.broadcastSwitchFragment(requireContext(), JobSettingsFragment.class.getSimpleName(), null);
                return true;
            }
            case R.id.lock: {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                        getString(R.string.lock_job_message),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true, lockJobCallback, null);
                fragment.show(requireActivity().getSupportFragmentManager(), "lockJobDialog");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The icon follows selectedEntry: add when nothing is selected, delete otherwise.
     */
    private void updateFabIcon() {
        int id = (selectedEntry == null) ? R.drawable.ic_add : R.drawable.ic_delete;
        fab.setImageResource(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        listState = provider.get(SettingsViewModel.class);

        jobViewModel = provider.get(EmployeeViewModel.class);
    }

    /**
     * Needs emptyInfoView from onCreateView and jobs from onAttach.
     */
    private void updateEmptyView() {
        emptyInfoView.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears an adapter selection and returns true so the caller treats the event as handled; with
     * no selection it changes nothing and returns false.
     */
    @Override
    public boolean isActive() {
        if (jobsAdapter.hasSelection()) {
            jobsAdapter.clearSelection();
            return true;
        }
        return false;
    }
}
