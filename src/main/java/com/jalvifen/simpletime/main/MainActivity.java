/*
 * Hosts every screen of the app in one fragment container and keeps the toolbar, dialogs and
 * session state in step with whichever fragment is shown. showScreen turns a Screen value into a
 * new fragment, first loading any view-model state that screen needs, then replaces the container
 * and usually adds it to the back stack. fragmentScreens maps a fragment's simple class name back
 * to its Screen, so the back-stack listener, local broadcasts and state restoration can recompute
 * the title and colour through applyScreenTitle and updateToolbarColor. onCreate must call
 * setupToolbarAndReceiver before anything that reads prefs, fragmentManager or toolBar. On a fresh
 * start it waits for SimpleService before choosing between the login screen and a login broadcast.
 */
package com.jalvifen.simpletime.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.CustomControls.SearchListFragment;
import com.jalvifen.simpletime.CustomControls.TimeZoneListFragment;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.SimpleService;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.dialogs.UpdateAppDialog;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.OnToggleListener;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.DayEntry;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.task.ServiceWaitTask;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.CommonUtils.Screen;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.AppVersionViewModel;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.EntryViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener only for the current-day button on the toolbar, which
 * setupToolbarAndReceiver wires to this activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in setupToolbarAndReceiver and again in onRestoreInstanceState; showScreen does nothing
     * while it is still null.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Last title applied to the toolbar. It is saved under "title" in currentData and applied
     * again in onCreateOptionsMenu when it is non-empty.
     */
    private String toolbarTitle = "";
    /**
     * The activity itself, used as the context for local broadcasts and toasts.
     */
    private Context appContext = this;
    /**
     * The fragment treated as current for back handling, toolbar colour, permission results and
     * saved state. showScreen sets it directly only for LOGIN and ACTIVE_JOBS; for other screens
     * the back-stack listener updates it once the transaction runs.
     */
    private Fragment currentFragment = null;
    private Toolbar toolBar = null;
    /**
     * Arguments of the last screen shown through showScreen, tagged with the fragment's class
     * name. onSaveInstanceState saves it together with the toolbar title, and
     * onRestoreInstanceState reads it back.
     */
    private Bundle currentData;
    private SettingsViewModel settingsViewModel;
    /**
     * Holds the version number that checkAppUpdate compares; the preference listener updates it.
     */
    private AppVersionViewModel userViewModel;
    /**
     * Source of the current job or employee, the user id, the job list and the default job used
     * throughout navigation.
     */
    private EmployeeViewModel jobViewModel;
    /**
     * Only its entry count is used here, to feed setVersion in onCreate.
     */
    private EntryViewModel sessionViewModel;
    /**
     * Maps a fragment's simple class name to its Screen. Lookups for names that are not registered
     * return null, and callers skip the title update in that case.
     */
    private HashMap<String, Screen> fragmentScreens;
    private Button currentDayButton = null;
    /**
     * Names of all jobs, refilled by the getAllJobs observer in onCreate. The ADD_NEW_JOB screen
     * uses it to choose a default title that is not taken yet.
     */
    private ArrayList<String> employeeNames;
    /**
     * Registered for four local actions in setupToolbarAndReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver screenReceiver;
    private SharedPreferences prefs;

    /**
     * Kept in a field because SharedPreferences holds registered change listeners only weakly, so
     * a lambda with no other reference could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Created in setupToolbarAndReceiver. dialogCallbackFor hands it to the "maintenance" dialog,
     * and restoreDialogCallbacks hands it over again after the activity is recreated.
     */
    private ValueCallback<Bundle> maintenanceCallback;
    private ValueCallback<Bundle> disconnectCallback;
    /**
     * Attached in onResume to a dialog tagged "loginDialog" if the fragment manager still holds
     * one.
     */
    private ValueCallback<Bundle> loginDismissCallback;

    /**
     * Called on every user interaction. It stores the current time as "yyyy-MM-dd HH:mm:ss" under
     * "lastUsed", and apply() writes it in the background, so the UI thread does not wait.
     */
    private void saveLastUsedTime() {
        final DateValue now = new DateValue();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastUsed", now.format("yyyy-MM-dd HH:mm:ss"));
        editor.apply();
    }

    /**
     * Defaults to colorPrimary. A closed current job, or a current fragment that maps to
     * CLOSE_JOBS, uses waiting_color; unmapped fragments keep the default.
     */
    private void updateToolbarColor() {
        int msg = R.color.colorPrimary;
        Company req = AppCache.getInstance().getCurrentGroup();
        if (req != null && req.getStatus() == Company.CompanyStatus.CLOSED) {
            msg = R.color.waiting_color;
        }
        // screenForFragment returns null for unmapped fragments, and null never equals CLOSE_JOBS,
        // so those fragments keep whatever colour the job status chose.
        if (currentFragment != null && screenForFragment(currentFragment.getClass().getSimpleName()) == Screen.CLOSE_JOBS) {
            msg = R.color.waiting_color;
        }
        // Resolves the colour resource with no theme before painting the toolbar background.
        toolBar.setBackgroundColor(getResources().getColor(msg, null));
    }

    /**
     * Picks either a string resource or a literal title for the screen. For screens marked
     * doFetch, the current job's name replaces that title. The up arrow is always shown while a
     * current job exists. Example: ACTIVE_JOBS with a current job named "Shop" gets the title
     * "Shop" and an up arrow; with no current job it gets the active-jobs title and no arrow. Null
     * screens are ignored.
     */
    private void applyScreenTitle(Screen screen) {
        if (screen == null) return;
        // Every branch of the switch sets either titleID or titleString, so the initial zero never
        // reaches getString.
        int titleID = 0;
        // when set, the current job name replaces the title
        boolean doFetch = false;
        String titleString = null;
        switch (screen) {
            case ACTIVE_JOBS:
                doFetch = true;
                titleID = R.string.active_jobs_toolbar_title;
                break;
            case GROUPS:
                titleID = R.string.groups_list_title;
                break;
            case MANAGE_GROUP:
                titleID = R.string.edit_group_title;
                break;
            case ADD_ADJUSTMENT_REQUEST:
                titleID = R.string.adjustment_request_details_title;
                break;
            case EDIT_PAY:
                titleID = R.string.edit_pay_title;
                break;
            case COLOR_PICKER:
                titleID = R.string.color_picker_title;
                break;
            case EDIT_REMAINDER:
                titleID = R.string.edit_alarm_title;
                break;
            case EDIT_SALARY:
                titleID = R.string.edit_salary_title;
                break;
            case NEW_JOB_SETTINGS:
            case JOB_SETTINGS:
                // Both settings screens share one title and set the text directly, so titleID
                // stays unused for them.
                titleString = getString(R.string.job_settings_title);
                break;
            case EDIT_OVERTIME:
                titleID = R.string.overtime;
                break;
            case EDIT_PERIOD:
                titleID = R.string.pay_period;
                break;
            case PROFILE:
                titleID = R.string.profile_title;
                break;
            case ADD_NEW_JOB:
                titleID = R.string.new_job_title;
                break;
            case SELECT_EMPLOYEE:
                titleID = R.string.select_employee_title;
                break;
            case SELECT_ABSENT_DAY:
                titleID = R.string.select_absent_day_title;
                break;
            case ADD_ABSENT_DAY:
                titleID = R.string.add_absent_day_title;
                break;
            case EDIT_ABSENT_DAYS:
                titleID = R.string.edit_absent_days_title;
                break;
            case FILTER_EMPLOYEES:
                titleID = R.string.filter_employees_title;
                break;
            case SELECT_GROUP:
                titleID = R.string.select_group_title;
                break;
            case SELECT_ROLE:
                titleID = R.string.select_role_title;
                break;
            case SELECT_PERMISSION:
                titleID =R.string.select_permission_title;
                break;
            case SETTINGS:
                titleID =R.string.settings;
                break;
            case ROLES:
                titleID =R.string.roles;
                break;
            case TIMEZONE_LIST:
                titleID = R.string.timezone_list_title;
                break;
            // The search-list screen is titled with the currency-list string; showScreen also
            // loads the current job's currency before opening it.
            case SEARCH_LIST:
                titleID = R.string.currency_list_title;
                break;
            case DATE_RANGE:
                titleID = R.string.date_range_title;
                break;
            case EMPLOYEE_GENERAL_SETTINGS:
                titleID = R.string.general;
                break;
            case ADJUSTMENTS:
                titleID = R.string.adjustments;
                break;
            case ADD_ADJUSTMENT:
                titleID = R.string.add_adjustment_title;
                break;

            case DAY_INCOME_DETAILS:
                titleID = R.string.day_pay_title;
                break;

            case TRACKS:
                // An empty literal title: TRACKS shows the job name when a current job exists and
                // no text otherwise.
                titleString = "";
                doFetch = true;
                break;

            case ADJUSTMENTS_DAY_REQUESTS:
                titleID = R.string.adjustments_day_list_title;
                break;

            case EMPLOYEE_PROFILE:
                titleID = R.string.member_settings_title;
                break;

            case EDIT_TRACK:
                titleID = R.string.edit_track_title;
                break;

            // Screens without their own case here, such as LOGIN, CLOSE_JOBS and ABOUT, get the
            // app name, which the current job's name replaces when one exists.
            default:
                doFetch = true;
                titleID = R.string.app_name;
                break;
        }
        if (titleString == null) {
            titleString = getString(titleID);
        }
        toolbarTitle = titleString;
        final ActionBar actionBar = getSupportActionBar();
        // A current job forces the up arrow on, because every job-scoped screen can go back. The
        // toolbar colour is not refreshed in this branch; showScreen recolours after this returns.
        Company emp = jobViewModel.getCurrentEmployee();
        if (emp != null) {
            if (doFetch) {
                toolbarTitle = emp.getName();
            }
            toolBar.setTitle(toolbarTitle);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } else {
            // Without a current job, only the login and active-jobs screens hide the up arrow,
            // since each is the root of its flow.
            boolean isOn = screen != Screen.LOGIN && screen != Screen.ACTIVE_JOBS;
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isOn);
                actionBar.setDisplayShowHomeEnabled(isOn);
            }
            toolBar.setTitle(toolbarTitle);
            updateToolbarColor();
        }
    }

    /**
     * Rebuilds settingsViewModel.days for the given job even when it is null, which clears the
     * days of any earlier job. It then overlays start and end times saved in preferences under the
     * keys DayEntry.makeKey builds for each day. An empty stored string means nothing was saved,
     * and that day keeps the value buildDays gave it.
     */
    private void restoreTrackTimes(Stamp employee) {
        settingsViewModel.buildDays(employee);
        if (employee == null) return;

        for(DayEntry day : settingsViewModel.days) {
            String start_key = DayEntry.makeKey(employee, true, day.getDay());
            String end_key = DayEntry.makeKey(employee, false, day.getDay());

            // convert the string to dateValue
            String start_str = prefs.getString(start_key, "");
            // Saved values use the same "yyyy-MM-dd HH:mm:ss" pattern that parses them here.
            if (!start_str.equals("")) {
                day.setStart(new DateValue(start_str, "yyyy-MM-dd HH:mm:ss"));
            }
            String end_str = prefs.getString(end_key, "");
            if (!end_str.equals("")) {
                day.setEnd(new DateValue(end_str, "yyyy-MM-dd HH:mm:ss"));
            }
        }
    }

    /**
     * Turns a report code into a single-button alert dialog, or into the update dialog for
     * "updateApp". Only "maintenance" and "updateApp" first check for a dialog already showing
     * under their tag. Unknown codes return without showing anything. type is read only for
     * FUTURE_TIME, where "adjustment" selects the adjustment message instead of the shift message.
     */
    private void showAppDialog(String report, String type) {
        String msg;
        String tag;
        String caption = getString(R.string.ok);
        switch (report) {
            case "MAX_EMPLOYEES":
                tag = "maxEmployees";
                msg = getString(R.string.max_employees_message);
                break;

            case "FUTURE_TIME":
                tag = "future";
                msg = getString(R.string.future_shift_message);
                if (type.equals("adjustment")) {
                    msg = getString(R.string.future_adjustment_message);
                }
                break;

            case "maintenance":
                tag = "maintenance";
                msg = getString(R.string.maintenance_message);
                // The maintenance dialog closes the activity when dismissed, so a second copy is
                // never stacked on the first.
                if (getSupportFragmentManager().findFragmentByTag(tag) != null) return;
                break;

            case "updateApp":
                if (getSupportFragmentManager().findFragmentByTag("updateApp") != null) return;
                new UpdateAppDialog().show(getSupportFragmentManager(), "updateApp");
                return;

            default:
                return;
        }
        // The callback is chosen from the same tag the dialog is shown under, so
        // restoreDialogCallbacks can reattach the same behaviour after recreation.
        DialogFragment dlg = AlertDialogFragment.newInstance(msg, caption, null, false, dialogCallbackFor(tag));
        dlg.show(getSupportFragmentManager(), tag);
    }

    /**
     * Maps a dialog tag to its behaviour. "maintenance" finishes the activity and
     * "disconnectDialog" signs out; every other tag gets a callback that ignores the result. The
     * stored callbacks are null until setupToolbarAndReceiver has run.
     */
    private ValueCallback<Bundle> dialogCallbackFor(String tag) {
        ValueCallback<Bundle> result;
        if (tag.equals("maintenance")) {
            result = maintenanceCallback;
        } else if (tag.equals("disconnectDialog")) {
            result = disconnectCallback;
        } else {
            // do nothing callback
            result = bundle -> {};
        }
        return result;
    }

    /**
     * Handles only the "simple_time.action.notification" action; search and all other actions
     * return at once. The intent needs a string "target" and a "data" bundle, and a toast is shown
     * when either is missing. The target then chooses between opening a job's tabs on a given tab
     * and opening the time tracker.
     */
    private void handleNotificationIntent(Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;
        if (action.equals(Intent.ACTION_SEARCH)) {
            return;
        } else if (!action.equals("simple_time.action.notification")) {
            return;
        }

        // Clearing the action marks this Intent object as consumed, so a later check of the same
        // object no longer matches the notification action.
        intent.setAction("");
        final String target = intent.getStringExtra("target");
        if (target == null) {
            CommonUtils.showToast(this, "click notification with no target");
            return;
        }
        final Bundle data = intent.getBundleExtra("data");
        if (data == null) {
            CommonUtils.showToast(this, "click notification with no data");
            return;
        }
        if (target.equals("dashboard") || target.equals("notifications") || target.equals("employeeList")) {
            // popBackStackImmediate runs each pop synchronously, so the loop ends with an empty
            // back stack and the container holds only the root fragment.
            while(fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            currentFragment = fragmentManager.findFragmentById(R.id.container);
            // For these targets the job id comes from inside the data bundle, and the target name
            // is passed on as "selectedTab".
            final Stamp key = Stamp.parse(data.getString("jobID"));

            jobViewModel.setJob(key);
            // The job detail arrives asynchronously. TRACKS opens only if both the result and its
            // company are present, with isManager computed from the logged-in user id.
            jobViewModel.fetchJobDetail(key, result -> {
                if (result == null || result.company == null) return;
                Bundle args = new Bundle();
                args.putString("jobID", Stamp.serialize(key));
                args.putString("selectedTab", target);
                args.putBoolean("isManager", result.company.canManage(jobViewModel.getUserId()));
                showScreen(Screen.TRACKS, args);
            });
        } else if (target.equals("timeTracker")) {
            // Clears the back stack the same way. If nothing is in the container, it first shows
            // ACTIVE_JOBS with "ignoreDefault" set; showScreen still applies its own checks for
            // that screen.
            while(fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            currentFragment = fragmentManager.findFragmentById(R.id.container);
            if (currentFragment == null) {
                Bundle args = new Bundle();
                args.putBoolean("ignoreDefault", true);
                showScreen(Screen.ACTIVE_JOBS, args);
            }
            // Unlike the other targets, the job id here is read from the intent's own extras, not
            // from the data bundle; a null id stops before any fetch.
            final Stamp src = Stamp.parse(intent.getStringExtra("jobID"));
            if (src == null) return;

            jobViewModel.fetchJobDetail(src, result -> {
                if (result == null || result.company == null) return;
                Bundle args = new Bundle();
                args.putString("jobID", Stamp.serialize(src));
                args.putBoolean("isManager", result.company.canManage(jobViewModel.getUserId()));
                showScreen(Screen.TRACKS, args);
                // Reads the container again so the tracked fragment follows the TRACKS screen just
                // requested.
                currentFragment = fragmentManager.findFragmentById(R.id.container);
            });
        } else {
            CommonUtils.showToast(this, "click notification");
        }
    }

    /**
     * Reverse lookup used by every title refresh; it returns null for fragments with no registered
     * screen.
     */
    private Screen screenForFragment(String name) {
        return fragmentScreens.get(name);
    }

    /**
     * Exact, case-sensitive linear scan of the job names last loaded from the database.
     */
    private boolean isEmployeeNameTaken(String name) {
        for(String item : employeeNames) {
            if (item.equals(name)) return true;
        }
        return false;
    }

    /**
     * Dialog fragments come back after recreation, but their callbacks do not, so each known tag
     * is looked up and given its callback again. Tags are checked in the order future,
     * maintenance, disconnectDialog, and only the first dialog found is rebound.
     */
    private void restoreDialogCallbacks() {
        final String [] vec = {
                "future",
                "maintenance",
                "disconnectDialog"
        };
        for (String tag : vec) {
            Fragment dlg = getSupportFragmentManager().findFragmentByTag(tag);
            if (dlg != null) {
                ((AlertDialogFragment) dlg).setCallback(dialogCallbackFor(tag));
                break;
            }
        }
    }

    /**
     * Logged in means a stored user id above zero. logout writes -1, and a missing key also reads
     * as -1.
     */
    private boolean isLoggedIn() {
        Long id = prefs.getLong("userID", -1);
        return id > 0L;
    }

    /**
     * Versions above 23 show the update dialog unless one is already present. Otherwise an
     * UpdateAppDialog that is still showing gets dismiss() called.
     */
    private void checkAppUpdate() {
        // check version and display dialog for
        // old application versions
        if (userViewModel.getVersion() > 23) {
            // Any version above 23 triggers the update dialog. The preference listener supplies 23
            // when the "version" key is absent, so a missing key never shows it.
            if (getSupportFragmentManager().findFragmentByTag("updateApp") == null) {
                // show update version dialog
                showAppDialog("updateApp", "");
            }
        } else {
            // The instanceof check also covers the case where no fragment has the tag, so dismiss
            // is called only on a live update dialog.
            Fragment dlg = getSupportFragmentManager().findFragmentByTag("updateApp");
            if (dlg instanceof UpdateAppDialog) {
                ((UpdateAppDialog) dlg).dismiss();
            }
        }
    }

    /**
     * One-time wiring called from onCreate. It must run before ensureUserRecord and any showScreen
     * call, because it assigns prefs, fragmentManager and toolBar. It also registers the
     * preference listener, creates the dialog callbacks, adds the back-stack listener and
     * registers the local broadcast receiver.
     */
    private void setupToolbarAndReceiver() {
        prefs = ScheduleHelper.getPreferences(this);
        fragmentManager = getSupportFragmentManager();
        toolBar = findViewById(R.id.tool_bar);
        currentDayButton = toolBar.findViewById(R.id.currentDayButton);

        // These four actions are exactly the ones the receiver's switch handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("simple_time.action.switch_fragment");
        filter.addAction("simple_time.action.update_current_day");
        filter.addAction("simple_time.action.refresh_jobs");
        filter.addAction("simple_time.action.logout");

        // Must come before any getSupportActionBar call in applyScreenTitle or showScreen; until
        // then the support action bar is null.
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(view -> {
            onBackPressed();// handle toolbar back arrow button click event
        });

        currentDayButton.setOnClickListener(this);
        // Shows the day of the month of the current date. The button stays hidden until
        // update_current_day arrives with showToday true.
        final String caption = String.format("%s", new DateValue().getDay());
        currentDayButton.setText(caption);
        currentDayButton.setVisibility(View.GONE);

        // Reacts only to the "version" key. Example: when something writes 24, the view model
        // stores 24 and checkAppUpdate shows the update dialog; writing 23 dismisses it.
        prefsListener = (prefs, key) -> {
            if (key.equals("version")) {
                int vnum = prefs.getInt("version", 23);
                userViewModel.setVersion(vnum);
                checkAppUpdate();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        maintenanceCallback = bundle -> finish();

        // Finishes and then restarts this activity with its launch intent, rebuilding the whole
        // screen after the login dialog closes.
        loginDismissCallback = bundle -> {
            CommonUtils.showToast(appContext, "Main AlertDialogFragment OnDismiss");
            finish(); startActivity(getIntent());
        };

        // Confirming the disconnect dialog signs out of Google and Firebase and then clears the
        // local session.
        disconnectCallback = bundle -> signOutGoogle();

        // Runs after each push or pop has been applied. It reads the fragment now in the
        // container, makes it current and recomputes the title; unmapped fragments keep the old
        // title, and an empty container is only logged.
        fragmentManager.addOnBackStackChangedListener(() -> {
            currentFragment = fragmentManager.findFragmentById(R.id.container);
            if (currentFragment != null) {
                String key = currentFragment.getClass().getSimpleName();
                Screen screen = screenForFragment(key);
                if (screen != null) {
                    applyScreenTitle(screen);
                }
            } else {
                CommonUtils.logError("addOnBackStackChangedListener fragment is null");
            }
        });

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action == null) return;

                switch (action) {
                    case "simple_time.action.logout":
                        // Pops synchronously until the back stack is empty, so the LOGIN screen
                        // that logout shows replaces the root fragment and leaves nothing to go
                        // back to.
                        while (fragmentManager.getBackStackEntryCount() != 0) {
                            fragmentManager.popBackStackImmediate();
                        }
                        logout();
                        break;

                    case "simple_time.action.refresh_jobs":
                        // With a "jobID" extra the whole title is recomputed for the current
                        // fragment, which must not be null here; without it only the toolbar
                        // colour is refreshed, for instance after a job's status changes.
                        if (intent.hasExtra("jobID")) {
                            Screen screen = screenForFragment(currentFragment.getClass().getSimpleName());
                            applyScreenTitle(screen);
                        } else {
                            updateToolbarColor();
                        }
                        break;

                    case "simple_time.action.switch_fragment":
                        // Expects an "args" bundle whose "name" is a fragment's simple class name
                        // and whose optional "data" bundle becomes the screen arguments. Example:
                        // name "ProfileFragment" opens PROFILE; without "data" the screen gets an
                        // empty bundle.
                        Bundle args = intent.getBundleExtra("args");
                        if (args == null) return;
                        String name = args.getString("name", "");
                        Bundle arg2 = new Bundle();
                        if (args.getBundle("data") != null) {
                            arg2 = args.getBundle("data");
                        }
                        showScreen(screenForFragment(name), arg2);
                        break;

                    case "simple_time.action.update_current_day":
                        try {
                            Bundle arguments = intent.getBundleExtra("args");
                            if (arguments == null) return;
                            // With showToday true, the button shows the day of the month in the
                            // current job's time zone, or on the device clock when there is no
                            // current job, and becomes visible; false hides it. Any exception is
                            // logged and the button keeps its state.
                            boolean doToday = arguments.getBoolean("showToday");
                            if (doToday) {
                                DateValue now = new DateValue();
                                Company current = jobViewModel.getCurrentEmployee();
                                if (current != null) {
                                    now = DateValue.parse(current.getTimeZone());
                                }

                                final String caption = String.format("%s", now.getDay());
                                currentDayButton.setText(caption);
                            }
                            currentDayButton.setVisibility(doToday ? View.VISIBLE : View.GONE);

                        } catch (Exception exception) {
                            CommonUtils.logError("ACTION_UPDATE_CURRENT_DAY Exception" + exception.getMessage());
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(screenReceiver, filter);
    }

    /**
     * Makes sure the logged-in user has a row in the local database. Nothing happens while userID
     * is -1. Otherwise the user is loaded once, and if no row exists a User is inserted from the
     * name, last name and mail stored in preferences, with "_" for any missing key. The long id is
     * narrowed to int for the query and the new row.
     */
    private void ensureUserRecord() {
        long userID = prefs.getLong("userID", -1L);
        final String userName = prefs.getString("name", "_");
        final String lastName = prefs.getString("lastName", "_");
        final String mail = prefs.getString("mail", "_");
        if (userID == -1L) {
            return;
        }
        final AppDatabase database = AppDatabase.getInstance(this);
        final LiveData<User> data = EntityQueries.loadUser(database, (int) userID);

        // observeForever is not tied to a lifecycle, so the observer removes itself on the first
        // value to avoid inserting again on later changes.
        data.observeForever(new Observer<User>() {
            @Override
            public void onChanged(final User record) {
                data.removeObserver(this); // remove immediately, only want to execute once
                if (record != null) return;

                User item = new User((int) userID, userName, lastName, mail);
                EntityQueries.addEntity(database, item);
            }
        });
    }

    /**
     * Builds the reverse map of showScreen's switch. Each key is the simple class name that
     * showScreen also uses as the transaction tag and back-stack name, so the two must stay in
     * step. DebugFragment has no entry, so returning to it leaves the title unchanged.
     */
    private void populateFragmentScreens() {
        fragmentScreens = new HashMap<>();
        fragmentScreens.put(LoginFragment.class.getSimpleName(), Screen.LOGIN);
        fragmentScreens.put(ActiveJobsFragment.class.getSimpleName(), Screen.ACTIVE_JOBS);
        fragmentScreens.put(AddJobFragment.class.getSimpleName(), Screen.ADD_NEW_JOB);
        fragmentScreens.put(SettingsFragment2.class.getSimpleName(), Screen.NEW_JOB_SETTINGS);
        fragmentScreens.put(PayEditFragment.class.getSimpleName(), Screen.EDIT_PAY);
        fragmentScreens.put(EditPeriodSalaryFragment.class.getSimpleName(), Screen.EDIT_PERIOD);
        fragmentScreens.put(EditOverTimeFragment.class.getSimpleName(), Screen.EDIT_OVERTIME);
        fragmentScreens.put(SearchListFragment.class.getSimpleName(), Screen.SEARCH_LIST);
        fragmentScreens.put(TimeZoneListFragment.class.getSimpleName(), Screen.TIMEZONE_LIST);
        fragmentScreens.put(ColorPickerFragment.class.getSimpleName(), Screen.COLOR_PICKER);
        fragmentScreens.put(EditRemainderFragment.class.getSimpleName(), Screen.EDIT_REMAINDER);
        fragmentScreens.put(SalaryEditFragment.class.getSimpleName(), Screen.EDIT_SALARY);
        fragmentScreens.put(EditSpecialDaysFragment2.class.getSimpleName(), Screen.EDIT_ABSENT_DAYS);
        fragmentScreens.put(SpecialDaysFragment.class.getSimpleName(), Screen.GROUPS);
        fragmentScreens.put(ManageGroupFragment.class.getSimpleName(), Screen.MANAGE_GROUP);
        fragmentScreens.put(EditSpecialDaysFragment.class.getSimpleName(), Screen.ADJUSTMENTS);
        fragmentScreens.put(AddAdjustmentFragment.class.getSimpleName(), Screen.ADD_ADJUSTMENT);
        fragmentScreens.put(AdjustmentRequestFragment.class.getSimpleName(), Screen.ADD_ADJUSTMENT_REQUEST);
        fragmentScreens.put(AdjustmentRequestsDayFragment.class.getSimpleName(), Screen.ADJUSTMENTS_DAY_REQUESTS);
        fragmentScreens.put(EditRolesFragment.class.getSimpleName(), Screen.ROLES);
        fragmentScreens.put(SelectAbsentFragment2.class.getSimpleName(), Screen.SELECT_EMPLOYEE);
        fragmentScreens.put(SelectAbsentFragment.class.getSimpleName(), Screen.SELECT_ABSENT_DAY);
        fragmentScreens.put(SelectEmployeeFragment.class.getSimpleName(), Screen.SELECT_GROUP);
        fragmentScreens.put(SelectAbsentFragment3.class.getSimpleName(), Screen.SELECT_ROLE);
        fragmentScreens.put(SelectPermissionFragment.class.getSimpleName(), Screen.SELECT_PERMISSION);
        fragmentScreens.put(AddAbsentDayFragment.class.getSimpleName(), Screen.ADD_ABSENT_DAY);
        fragmentScreens.put(RefreshableJobsFragment.class.getSimpleName(), Screen.CLOSE_JOBS);
        fragmentScreens.put(JobTabsFragment.class.getSimpleName(), Screen.TRACKS);
        fragmentScreens.put(TracksInfoFragment.class.getSimpleName(), Screen.TIME_TRACKER_INFO);
        fragmentScreens.put(ProfileFragment.class.getSimpleName(), Screen.PROFILE);
        fragmentScreens.put(TracksMonthFragment.class.getSimpleName(), Screen.SCHEDULE_TRACKS);
        fragmentScreens.put(JobSettingsFragment.class.getSimpleName(), Screen.JOB_SETTINGS);
        fragmentScreens.put(SettingsFragment.class.getSimpleName(), Screen.SETTINGS);
        fragmentScreens.put(EmployeeFilterFragment.class.getSimpleName(), Screen.FILTER_EMPLOYEES);
        fragmentScreens.put(AboutFragment.class.getSimpleName(), Screen.ABOUT);
        fragmentScreens.put(AlertDialogFragment.class.getSimpleName(), Screen.ALERT_DIALOG);
        fragmentScreens.put(NotificationContainerFragment.class.getSimpleName(), Screen.NOTIFICATION_INFO);
        fragmentScreens.put(TrackEditFragment.class.getSimpleName(), Screen.EDIT_TRACK);
        fragmentScreens.put(AddEmployeeFragment.class.getSimpleName(), Screen.ADD_EMPLOYEE);
        fragmentScreens.put(ShiftDetailsFragment.class.getSimpleName(), Screen.DAY_INCOME_DETAILS);
        fragmentScreens.put(JobSettingsFragment2.class.getSimpleName(), Screen.EMPLOYEE_PROFILE);
        fragmentScreens.put(EmployeeProfileFragment.class.getSimpleName(), Screen.EMPLOYEE_GENERAL_SETTINGS);
        fragmentScreens.put(EditEmployeeRoleFragment.class.getSimpleName(), Screen.EDIT_EMPLOYEE_ROLE);
        fragmentScreens.put(DateRangeFragment.class.getSimpleName(), Screen.DATE_RANGE);
    }

    /**
     * Ends the session: releases the cache and token, clears the current job, and marks the
     * preferences as logged out so isLoggedIn turns false. It then deletes the local copy of every
     * active job and opens LOGIN, which is not added to the back stack. The deletion runs when the
     * job list arrives, after LOGIN has already been requested.
     */
    private void logout() {
        // reset the session
        AppCache.release();
        TokenManager.reset();
        jobViewModel.setJob(null);
        final SharedPreferences.Editor editor = prefs.edit();
        // -1 is the value isLoggedIn and ensureUserRecord treat as no user.
        editor.putLong("userID", -1L); // mark as log out
        editor.remove("skipLogin");
        editor.remove("isLogin");
        editor.remove("isTryLogin");
        editor.remove("token");

        editor.remove("request_notifications");

        editor.apply();

        // clear last employee UI info
        final LiveData<List<Bundle2>> data = jobViewModel.getAllJobs();
        // Observed with the activity lifecycle and removed after the first delivery, so the
        // deletion runs once. Entries missing their company or settings are skipped, and archived
        // jobs are kept.
        data.observe(this, new Observer<List<Bundle2>>() {
            @Override
            public void onChanged(List<Bundle2> result) {
                for (Bundle2 entry : result) {
                    Company record = entry.company;
                    if (record == null || entry.settings == null) continue;
                    if (record.isArchived()) continue;
                    // Puts the settings on the record before deleting it, so the deletion has the
                    // whole job, and then clears that job's stored preferences.
                    record.setSettings(entry.settings);
                    jobViewModel.deleteEmployee(record);
                    ScheduleHelper.clearEmployeePreferences(MainActivity.this, record.toRef());
                }
                data.removeObserver(this);
            }
        });
        Bundle args = new Bundle();
        showScreen(Screen.LOGIN, args);
    }

    /**
     * Shares the app: decodes the "shareLogo.png" asset, writes it as a PNG to images/image.png in
     * the cache directory, overwriting any earlier copy, and sends it through a FileProvider
     * content URI in an ACTION_SEND chooser. The text combines the shared_link_text string with
     * the store listing address built from getPackageName(). Any failure shows the exception
     * message as a toast.
     */
    private void shareApp() {
        Bitmap image = null;
        try {
            // Share feature
            AssetManager am = getAssets();
            InputStream is = am.open("shareLogo.png");
            image = BitmapFactory.decodeStream(is);
            is.close();
            // A logo that cannot be decoded ends the share without any message.
            if (image == null) return;

            try {
                File cachePath = new File(getCacheDir(), "images");
                cachePath.mkdirs(); // don't forget to make the directory
                FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();

                File imagePath = new File(getCacheDir(), "images");
                // The authority string has to match the FileProvider declared for this app, or
                // getUriForFile throws and the outer catch shows a toast.
                Uri contentUri = FileProvider.getUriForFile(this, "com.example.simpletime.fileprovider", new File(imagePath, "image.png"));

                if (contentUri != null) {
                    String googlePlaySuffix = "https://play.google.com/store/apps/details?id=%s";
                    Uri playStore = Uri.parse(String.format(googlePlaySuffix, getPackageName()));
                    String messageText = getString(R.string.shared_link_text);
                    String msg = String.format("%s %s", messageText, playStore);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                }
            } catch (IOException e) {
                CommonUtils.showToast(appContext, "Exception " + e.getMessage());
            }

        } catch (Exception e) {
            CommonUtils.showToast(appContext, "Exception " + e.getMessage());
        }
    }

    /**
     * Signs out of the Google account and Firebase Auth, then clears the local session. The Google
     * sign-out task is not awaited, so logout runs at once.
     */
    private void signOutGoogle() {
        // Sign out of Firebase Auth
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Sign out of google account
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mGoogleSignInClient.signOut();

        mAuth.signOut();
        logout();
    }

    /**
     * Central navigation. It sets the title first, then builds the target fragment and prepares
     * any view-model state that screen reads. It then recolours the toolbar and replaces the
     * container, adding to the back stack for every screen except LOGIN and ACTIVE_JOBS.
     * ALERT_DIALOG and screens without a case return before any transaction. The arguments are
     * kept as currentData for saved state.
     */
    public void showScreen(final Screen screen, Bundle args) {
        if (fragmentManager == null) return;

        boolean addToBackStack = true;
        Fragment to = null;
        applyScreenTitle(screen);
        final ActionBar actionBar = getSupportActionBar();

        switch (screen) {
            case LOGIN:
                addToBackStack = false;
                to = new LoginFragment();
                currentFragment = to;
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
                break;

            case ACTIVE_JOBS:
                // ACTIVE_JOBS opens only when the service's started flag is off and the container
                // is empty or shows the login screen, so it never replaces another screen or
                // stacks a second copy.
                if (SimpleService.started) return;
                if (currentFragment != null) {
                    Class cls = currentFragment.getClass();
                    if (cls != LoginFragment.class) return;
                }
                addToBackStack = false;
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
                to = new ActiveJobsFragment();
                currentFragment = to;
                Stamp src = jobViewModel.getDefaultJob();
                if (src != null) {
                    // args is written to here, so callers must pass a non-null bundle for
                    // ACTIVE_JOBS; the default job travels as a serialized Stamp.
                    args.putString("defaultJob", Stamp.serialize(src));
                }
                to.setArguments(args);
                break;

            case EDIT_PAY:
                to = new PayEditFragment();
                to.setArguments(args);
                break;

            case JOB_SETTINGS:
                to = new JobSettingsFragment();
                // Copies the current job's name, currency and settings into settingsViewModel
                // before the fragment reads them; a null currency falls back to
                // Settings2.defaultCurrencyCode(). The saved day times are then laid over the
                // rebuilt days.
                Company c = jobViewModel.getCurrentEmployee();
                if (c != null && c.getSettings() != null) {
                    settingsViewModel.title = c.getName();
                    if (c.getSettings().getCurrency() == null) {
                        settingsViewModel.currency = Settings2.defaultCurrencyCode();
                    } else {
                        settingsViewModel.currency = c.getSettings().getCurrency();
                    }

                    settingsViewModel.restoreFromSettings(c.getSettings());
                    restoreTrackTimes(c.toRef());
                }
                break;

            case MANAGE_GROUP:
                to = new ManageGroupFragment();
                to.setArguments(args);

                if (args != null && args.containsKey("manager")) {
                    // The "manager" id is stored in lastId, with 0 when the stored value is
                    // missing.
                    settingsViewModel.lastId = args.getLong("manager", 0L);
                }
                break;

            case ADD_ADJUSTMENT_REQUEST:
                to = new AdjustmentRequestFragment();
                to.setArguments(args);
                break;

            case ADJUSTMENTS_DAY_REQUESTS:
                to = new AdjustmentRequestsDayFragment();
                to.setArguments(args);
                break;

            case COLOR_PICKER:
                to = new ColorPickerFragment();
                break;

            case EMPLOYEE_PROFILE:
                to = new JobSettingsFragment2();
                to.setArguments(args);
                break;

            case EMPLOYEE_GENERAL_SETTINGS:
                to = new EmployeeProfileFragment();
                to.setArguments(args);
                break;

            case EDIT_REMAINDER:
                to = new EditRemainderFragment();
                Company current = jobViewModel.getCurrentEmployee();
                Stamp emp = (current != null) ? current.toRef() : null;
                // With no current job, restoreTrackTimes only rebuilds empty days and reads no
                // stored times.
                restoreTrackTimes(emp);
                break;

            case TIMEZONE_LIST:
                to = new TimeZoneListFragment();
                break;

            case SEARCH_LIST:
                // Clears settingsViewModel.settings and loads the current job's currency, using
                // the default code when it is null, so the list opens on that job's currency.
                settingsViewModel.settings = null;
                Company c2 = jobViewModel.getCurrentEmployee();
                if (c2 != null) {
                    if (c2.getSettings().getCurrency() == null) {
                        settingsViewModel.currency = Settings2.defaultCurrencyCode();
                    } else {
                        settingsViewModel.currency = c2.getSettings().getCurrency();
                    }
                }
                to = new SearchListFragment();
                to.setArguments(args);
                break;

            case EDIT_SALARY:
                to = new SalaryEditFragment();
                Company company = jobViewModel.getCurrentEmployee();
                if (company != null) {
                    settingsViewModel.restoreFromSettings(company.getSettings());
                }
                break;

            case PROFILE:
                to = new ProfileFragment();
                to.setArguments(args);
                break;

            case NEW_JOB_SETTINGS:
                to = new SettingsFragment2();
                // Starts the new-job settings screen with an empty range list.
                settingsViewModel.ranges.clear();
                break;

            case EDIT_PERIOD:
                to = new EditPeriodSalaryFragment();
                to.setArguments(args);
                break;

            case EDIT_OVERTIME:
                to = new EditOverTimeFragment();
                to.setArguments(args);
                break;

            // Prepares a blank job: clears the current job, resets settingsViewModel and fills
            // default absences and pay rules keyed by rateMode, which onCreate keeps at the job
            // count plus one. The title is the default job name, or that name plus the first free
            // number. Example: if the name and name1 are taken, name2 is used. When the first 999
            // numbers are all taken, the unnumbered name is kept.
            case ADD_NEW_JOB:
                jobViewModel.setJob(null);
                to = new AddJobFragment();
                settingsViewModel.reset();
                settingsViewModel.expenses = CommonUtils.createDefaultAbsences(this, new Stamp(settingsViewModel.rateMode, true));
                settingsViewModel.rateList = CommonUtils.createDefaultPayRules(this, new Stamp(settingsViewModel.rateMode, true));
                settingsViewModel.buildDays(null);
                String baseTitle = getString(R.string.default_job_name);
                if (isEmployeeNameTaken(baseTitle)) {
                    int index = 1;
                    while (index < 1000) {
                        String msg = baseTitle + index;
                        if (isEmployeeNameTaken(msg)) {
                            index += 1;
                            continue;
                        }
                        baseTitle = msg;
                        break;
                    }
                }
                settingsViewModel.title = baseTitle;
                break;

            case ADD_ABSENT_DAY:
                to = new AddAbsentDayFragment();
                to.setArguments(args);
                break;

            case SELECT_EMPLOYEE:
                to = new SelectAbsentFragment2();
                to.setArguments(args);
                if (args != null && args.containsKey("selected")) {
                    // The "selected" id is stored in lastId for the selection screen to read.
                    settingsViewModel.lastId = args.getLong("selected", 0L);
                }
                break;

            case SETTINGS:
                to = new SettingsFragment();
                break;

            case ROLES:
                to = new EditRolesFragment();
                break;

            case SELECT_ABSENT_DAY:
                to = new SelectAbsentFragment();
                to.setArguments(args);
                break;

            case SELECT_GROUP:
                to = new SelectEmployeeFragment();
                to.setArguments(args);
                break;

            case SELECT_ROLE:
                to = new SelectAbsentFragment3();
                to.setArguments(args);
                break;

            case SELECT_PERMISSION:
                to = new SelectPermissionFragment();
                to.setArguments(args);
                break;

            case EDIT_ABSENT_DAYS:
                to = new EditSpecialDaysFragment2();
                break;

            case GROUPS:
                to = new SpecialDaysFragment();
                break;

            case FILTER_EMPLOYEES:
                to = new EmployeeFilterFragment();
                break;

            case ABOUT:
                to = new AboutFragment();
                // The about screen clears the current job, so its title falls back to the app
                // name.
                jobViewModel.setJob(null);
                break;

            case CLOSE_JOBS:
                to = new RefreshableJobsFragment();
                break;

            case TRACKS:
                to = new JobTabsFragment();
                to.setArguments(args);
                break;

            case TIME_TRACKER_INFO:
                to = new TracksInfoFragment();
                to.setArguments(args);
                break;

            case ADD_EMPLOYEE:
                to = new AddEmployeeFragment();
                to.setArguments(args);
                break;

            case EDIT_EMPLOYEE_ROLE:
                to = new EditEmployeeRoleFragment();
                to.setArguments(args);
                break;

            case NOTIFICATION_INFO:
                to = new NotificationContainerFragment();
                to.setArguments(args);
                break;

            case ALERT_DIALOG:
                // Shows one of three known error dialogs and returns without a fragment
                // transaction, so the back stack, toolbar colour and currentData stay as they
                // were. Other error codes are ignored.
                if (args != null) {
                    String msg = args.getString("error", "");
                    String type = args.getString("type", "");
                    if (msg.equals("maintenance") || msg.equals("FUTURE_TIME")
                    || msg.equals("MAX_EMPLOYEES")) {
                        showAppDialog(msg, type);
                    }
                }
                return;

            case ADD_ADJUSTMENT:
                to = new AddAdjustmentFragment();
                to.setArguments(args);
                break;

            case ADJUSTMENTS:
                to = new EditSpecialDaysFragment();
                to.setArguments(args);
                break;

            case TEST:
                to = new DebugFragment();
                break;

            case DAY_INCOME_DETAILS:
                to = new ShiftDetailsFragment();
                to.setArguments(args);
                break;

            case DATE_RANGE:
                to = new DateRangeFragment();
                to.setArguments(args);
                break;

            // Screens without a case, such as SCHEDULE_TRACKS, return here after the title has
            // already been changed.
            default:
                return;
        }

        updateToolbarColor();

        // The simple class name serves as the fragment tag and back-stack name, matching the keys
        // in fragmentScreens.
        String str = to.getClass().getSimpleName();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, to, str);
        if (addToBackStack) {
            ft.addToBackStack(str);
        }
        // commit() schedules the transaction instead of running it at once, so the container still
        // holds the old fragment until the manager runs it.
        ft.commit();
        currentData = args;
        if (args != null) {
            // Records which fragment these arguments belong to, beside the title
            // onSaveInstanceState adds later.
            args.putString("fragment", str);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A fragment that implements Activatable and reports itself active handles back
            // itself, so the activity neither pops nor finishes.
            if ((currentFragment instanceof Activatable) && ((Activatable) currentFragment).isActive()) {
                return; // do nothing handled by fragment
            }
            // Pops one entry when the stack has any; otherwise the default behaviour runs, which
            // leaves the activity. Any exception is shown as a toast and printed.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            CommonUtils.showToast(this, "Main::onBackPressed Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.currentDayButton:
                // The today button only broadcasts "simple_time.action.press_today"; whichever
                // screen registered for that action reacts to it.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("simple_time.action.press_today"));
                break;
        }
    }

    /**
     * Sets up view models and database observers, starts SimpleService when it is not created, and
     * calls populateFragmentScreens, setupToolbarAndReceiver and ensureUserRecord in that order,
     * since the last reads prefs. It then either waits for the service on a fresh start or
     * restores the saved fragment and title. Last, it hands a notification launch intent to
     * handleNotificationIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        settingsViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        userViewModel = new ViewModelProvider(this).get(AppVersionViewModel.class);
        jobViewModel = new ViewModelProvider(this).get(EmployeeViewModel.class);
        sessionViewModel = new ViewModelProvider(this).get(EntryViewModel.class);

        final AppDatabase database = AppDatabase.getInstance(this);
        LiveData<Integer> liveData = EntityQueries.observeJobsCount(database);
        liveData.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                if (count == null) count = 0;
                // Keeps rateMode one above the number of stored jobs, with null treated as zero.
                // Example: with 2 jobs it is 3, the value ADD_NEW_JOB uses for a new job's default
                // rules.
                settingsViewModel.rateMode = count + 1;
            }
        });

        sessionViewModel.observeEntryCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                if (count == null) count = 0;
                // Same pattern for entries: a count of 4 sets the version to 5, and null counts as
                // zero.
                sessionViewModel.setVersion(count + 1);
            }
        });

        jobViewModel.getPendingCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                if (count == null) count = 0;
                // Keeps rateScale one above the pending count, with null treated as zero.
                settingsViewModel.rateScale = count + 1;
            }
        });

        if (!SimpleService.isCreated()) {
            Intent intent = new Intent(appContext, SimpleService.class);
            startService(intent);
        }

        populateFragmentScreens();
        setupToolbarAndReceiver();
        ensureUserRecord();
        employeeNames = new ArrayList<>();

        // Each change of the current job recomputes the title for the fragment shown. For an
        // archived job with no pay rules, a custom flat daily pay rule with id 1 and zero rate is
        // inserted, but only when fetchDetails returns a non-empty list.
        jobViewModel.getSession().observe(this, new Observer<Company>() {
            @Override
            public void onChanged(Company entry) {
                if (currentFragment == null) return;

                String key = currentFragment.getClass().getSimpleName();
                Screen screen = screenForFragment(key);
                if (screen != null) {
                    applyScreenTitle(screen);
                }

                if (entry != null && entry.isArchived()) {
                    if (entry.getPayRules().isEmpty()) {
                        // add empty pay rule
                        jobViewModel.fetchDetails(bundles -> {
                            if (bundles.isEmpty()) return;

                            final PayRule pr = new PayRule(1L, entry.toRef().getId(), true, getString(R.string.custom), PayRule.PayType.CUSTOM, PayRule.PayPlan.FLAT,
                                    PayRule.PayPeriod.DAILY, true, 0f, true, "");
                            jobViewModel.insertObject(pr);
                        });
                    }
                }
            }
        });

        LiveData<List<Bundle2>> data = jobViewModel.getAllJobs();
        data.observe(this, new Observer<List<Bundle2>>() {
            @Override
            public void onChanged(List<Bundle2> result) {
                // Rebuilt in full on every change, so removed or renamed jobs leave no stale names
                // behind.
                employeeNames.clear();
                for (Bundle2 bundle : result) {
                    Company emp = bundle.company;
                    employeeNames.add(emp.getName());
                }
            }
        });

        jobViewModel.getEmployeeRecord().observe(this, new Observer<User>() {
            @Override
            public void onChanged(User user) {
                if (user == null) {
                    if (jobViewModel.getUserId() > 0) {
                        final String prefName = prefs.getString("name", "");
                        final String lastName = prefs.getString("lastName", "");
                        final String prefEmail = prefs.getString("mail", "");
                        final int userID = (int) jobViewModel.getUserId();
                        new User(userID, prefName, lastName, prefEmail);
                    } else {
                        CommonUtils.showToast(MainActivity.this, "user is null");
                    }
                }
                // A loaded user is greeted with a toast, and the first and last name are stored in
                // AppCache.
                if (user != null) {
                    CommonUtils.showToast(MainActivity.this, String.format("%s %s", user.getName(), user.getLastName()));
                    AppCache.getInstance().setCurrentUser(user.getName(), user.getLastName());
                }
            }
        });

        // Whenever the selected-date preference changes and a date is set, the date is broadcast
        // as "dd-MM-yyyy". sendBroadcastSync delivers it to all receivers before returning.
        jobViewModel.getSelectedDatePreference().observe(this, value -> {
            DateValue date = jobViewModel.getSelectedDate();
            if (date == null) return;
            Bundle args = new Bundle();
            args.putString("time", date.format("dd-MM-yyyy"));
            Intent intent = new Intent("simple_time.action.selected_date_changed");
            intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(appContext).sendBroadcastSync(intent);
        });

        if (savedInstanceState == null) {
            // On a fresh start, waits for ServiceWaitTask and then checks the service again. It
            // broadcasts the maintenance check, then shows LOGIN when the user is neither logged
            // in nor skipping login; otherwise it broadcasts a login action carrying the skipLogin
            // flag.
            ServiceWaitTask task = new ServiceWaitTask(result -> {
                if (!SimpleService.isCreated()) {
                    CommonUtils.showToast(MainActivity.this, "SimpleService not running!!!");
                    return;
                }

                // send maintenance signal
                Intent maintenanceIntent = new Intent("simple_time.action.is_maintenance");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(maintenanceIntent);
                // send login signal
                boolean skipLogin = prefs.getBoolean("skipLogin", false);
                if (!isLoggedIn() && !skipLogin) {
                    Bundle params = new Bundle();
                    showScreen(Screen.LOGIN, params);
                } else {
                    Intent intent = new Intent("simple_time.action.login");
                    Bundle args = new Bundle();
                    args.putBoolean("skipLogin", skipLogin);
                    intent.putExtra("args", args);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }
            });
            task.execute();
        } else {
            // After recreation, the fragment saved under "fragment" becomes current and its title
            // is applied again; a missing fragment or unmapped class only shows a toast.
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
            if (currentFragment == null) {
                String msg = "onCreate mFragment is null";
                CommonUtils.showToast(this, msg);
            } else {
                String name = currentFragment.getClass().getSimpleName();
                Screen screen = screenForFragment(name);
                if (screen != null) {
                    applyScreenTitle(screen);
                } else {
                    CommonUtils.showToast(this, "(currentFragment) to is null");
                }
            }
        }

        final String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("simple_time.action.notification")) {
                handleNotificationIntent(getIntent());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu toolMenu) {
        getMenuInflater().inflate(R.menu.empty_menu, toolMenu);
        // Rebuilding the menu can reset the toolbar text, so a non-empty stored title is applied
        // again.
        if (toolBar != null && !toolbarTitle.equals("")) {
            // make sure that the toolbar has the correct name after refreshing
            toolBar.setTitle(toolbarTitle);
        }
        return super.onCreateOptionsMenu(toolMenu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and the preference listener registered in
        // setupToolbarAndReceiver, so neither outlives the activity.
        if (screenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification intents that arrive while this activity already exists take the same path
        // as the launch intent in onCreate.
        handleNotificationIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fresh local bundle for the chosen screen; it shadows the field of the same name, which
        // showScreen replaces anyway.
        Bundle currentData = new Bundle();
        switch (item.getItemId()) {
            case R.id.sign_out:
                // The sign-out confirmation is tagged "disconnectDialog" so restoreDialogCallbacks
                // can reattach disconnectCallback after recreation; the dialog becomes
                // currentFragment.
                DialogFragment about = AlertDialogFragment.newInstance(getString(R.string.disconnect_message),
                        getString(R.string.yes), getString(R.string.no), true, disconnectCallback);
                currentFragment = about;
                about.show(getSupportFragmentManager(), "disconnectDialog");
                return true;

            case R.id.sign_in:
                showScreen(Screen.LOGIN, currentData);
                return true;

            case R.id.settings:
                showScreen(Screen.SETTINGS, currentData);
                return true;

            case R.id.profile:
                // The profile opens only once the employee record arrives; its id, names and the
                // stored "displayID", or the undefined string, are put into the bundle first.
                jobViewModel.fetchEmployee(user -> {
                    if (user == null) return;

                    String defValue = getString(R.string.undefined);
                    String caption = ScheduleHelper.getPreferences(this).getString("displayID", defValue);
                    currentData.putInt("userID", user.getId());
                    currentData.putString("displayID", caption);
                    currentData.putString("firstName", user.getName());
                    currentData.putString("lastName", user.getLastName());

                    showScreen(Screen.PROFILE, currentData);
                });
                return true;

            case R.id.share_app:
                shareApp();
                return true;

            case R.id.about:
                showScreen(Screen.ABOUT, currentData);
                return true;

            case R.id.archive:
                showScreen(Screen.CLOSE_JOBS, currentData);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the service's paused flag to false while the activity is in the background;
        // onResume sets it to true.
        SimpleService.setPaused(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            // For request code 3, shows a toast saying whether the first permission was granted.
            case 3:
                String msg = "GPS_REQUEST failed";
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    msg = "GPS_REQUEST accepted";
                }
                CommonUtils.showToast(this, msg);
                break;

            case 2:
                boolean granted = true;
                // For request code 2, the result goes to the current fragment only when it
                // implements OnToggleListener; an empty results array counts as denied.
                if (!(currentFragment instanceof OnToggleListener)) {
                    return;
                }
                OnToggleListener listener = (OnToggleListener) currentFragment;

                if (!((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))) {
                    granted = false;
                }
                listener.onToggled(2, granted);
                break;
        }
    }

    /**
     * Runs after onCreate, so fragmentManager is normally set by now. It restores the saved
     * arguments, takes the toolbar title from their "title" entry and recolours the toolbar.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        currentData = savedInstanceState.getBundle("currentData");
        if (currentData != null) {
            toolbarTitle = currentData.getString("title", "");
        }
        updateToolbarColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the service's paused flag to true while this activity is in the foreground.
        SimpleService.setPaused(true);

        // rebind current dialog callback
        restoreDialogCallbacks();
        // Dialog callbacks are lost on recreation, so any login dialog still present gets
        // loginDismissCallback again.
        Fragment dlg = getSupportFragmentManager().findFragmentByTag("loginDialog");
        if (dlg != null) {
            ((AlertDialogFragment) dlg).setCallback(loginDismissCallback);
        }

        // check version and display dialog for
        // old application versions
        checkAppUpdate();

        if (currentFragment == null) {
            // "showJobs" is a one-shot flag: when no fragment is current it opens ACTIVE_JOBS and
            // is reset to false, so this happens only once per flag set.
            boolean showJobs = prefs.getBoolean("showJobs", false);
            if (showJobs) {
                Bundle empty = new Bundle();
                showScreen(Screen.ACTIVE_JOBS, empty);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showJobs", false);
                editor.apply();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no current fragment neither the fragment nor currentData is saved, so the next
        // restore has no title or arguments.
        if (currentFragment == null) {
            CommonUtils.showToast(this, "mFragment is null");
            return;
        }

        try {
            // putFragment accepts only fragments attached to this manager, so a fragment that is
            // not added is skipped.
            if (currentFragment.isAdded()) {
                fragmentManager.putFragment(outState, "fragment", currentFragment);
            }
            if (currentData != null) {
                // The title is stored inside currentData so onRestoreInstanceState can show it
                // again before any screen recomputes it.
                currentData.putString("title", toolbarTitle);
                outState.putBundle("currentData", currentData);
            }
        } catch (IllegalStateException exc) {
            CommonUtils.logError("MainActivity onSaveInstanceState IllegalStateException " + exc.getMessage());
            CommonUtils.showToast(appContext, "IllegalStateException" + exc.getMessage());
        } catch (Exception exc) {
            CommonUtils.logError("MainActivity onSaveInstanceState Exception " + exc.getMessage());
            CommonUtils.showToast(appContext, "onSaveInstanceState Exception " + exc.getMessage());
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or trackball event refreshes the "lastUsed" preference.
        saveLastUsedTime();
    }
}
