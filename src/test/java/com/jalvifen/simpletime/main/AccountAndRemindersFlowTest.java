/*
 * Drives the whole app through AppHost, which gives a running activity, its current screen and a
 * server object the tests seed with users, jobs and a version. Each test acts as a user would,
 * through taps, menu items, dialogs, fired alarms and connectivity broadcasts. It then checks the
 * screen, shared preferences, database rows, notifications and the server's own state. Work posted
 * to the main thread only runs when the Robolectric main looper is idled, so every action is
 * followed by idle or waitFor. The helpers are split into what the user does and what the user
 * sees, and all of them read the app through the host field.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dialogs.NotificationPermissionDialog;
import com.jalvifen.simpletime.dialogs.UpdateAppDialog;
import com.jalvifen.simpletime.utils.AlarmReceiver;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sign-in, the account menu, restarts, reminders, the update gate and network changes, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndRemindersFlowTest {
    private AppHost host;

    /** A failed test still ends its app, so the next one starts clean. */
    @After
    public void stopTheApp() throws Exception {
        // host is null when a test failed before starting the app.
        if (host != null) host.stop();
    }

    @Test
    public void loginStoresTheAccountAndShowsTheJobs_aServerErrorOffersARetry() throws Exception {
        host = AppHost.start();
        long uid = host.server.createUser("g-ana", "Ana", "Ruiz", "ana@example.invalid");
        host.server.createJob(uid, "Bakery", "UTC");
        waitFor(() -> host.screen() instanceof LoginFragment);

        // Google answers without an id token: the server refuses the login.
        host.activity.findViewById(R.id.sign_in_button).performClick();
        // The activity gets the sign-in result as if the sign-in screen had returned RESULT_OK.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, GoogleSignIn.resultFor("g-ana", "ana@example.invalid", "Ana", "Ruiz", ""));
        waitFor(() -> dialog("loginDialog") != null);
        View failed = dialog("loginDialog").getView();
        assertTrue(text(failed, R.id.titleView).startsWith("Sign-in failed"));
        // The dialog's primary button closes it and leaves the sign-in button visible, so the user
        // can try again.
        failed.findViewById(R.id.primaryButton).performClick();
        waitFor(() -> dialog("loginDialog") == null);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.sign_in_button).getVisibility());

        host.login("g-ana", "Ana", "Ruiz");
        assertTrue(host.screen() instanceof ActiveJobsFragment);
        // A good login stores the server's user id, a non-empty token, the server's display id and
        // the first name.
        SharedPreferences prefs = ScheduleHelper.getPreferences(host.activity);
        assertEquals(uid, prefs.getLong("userID", -1));
        assertFalse(prefs.getString("token", "").isEmpty());
        assertEquals(host.server.displayId(uid), prefs.getString("displayID", ""));
        assertEquals("Ana", prefs.getString("name", ""));
        assertEquals(List.of("Bakery"), jobNames());
    }

    @Test
    public void accountMenu_profileRenameAndCopy_settingsAboutArchiveShare_signOut() throws Exception {
        long uid = startAndLogIn();
        // Once signed in, the sign-in item is hidden.
        assertFalse(toolbar().getMenu().findItem(R.id.sign_in).isVisible());

        tapMenu(R.id.profile);
        waitFor(() -> host.screen() instanceof ProfileFragment);
        View profile = host.screen().getView();
        String code = host.server.displayId(uid);
        assertEquals(code, text(profile, R.id.displayCodeTextView));
        assertEquals("Ana", text(profile, R.id.userNameTextView));
        profile.findViewById(R.id.renameButton).performClick();
        type("Anita");
        // The label changes at once, but the server update runs in the background, so the test
        // waits for it; the server keeps the last name and replaces only the first.
        assertEquals("Anita", text(profile, R.id.userNameTextView));
        waitFor(() -> host.server.userName(uid).equals("Anita Ruiz"));
        assertEquals("Anita Ruiz", host.server.userName(uid));
        profile.findViewById(R.id.copyCodeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        back();

        // The jobs list hides Settings (shown in DEBUG_MODE builds) and Archive; the activity still opens them.
        selectHidden(R.id.settings);
        // selectHidden opens the screen through the activity although the item is not shown.
        assertEquals(2, ((RecyclerView) host.screen().getView().findViewById(R.id.setttingList)).getAdapter().getItemCount());
        back();
        tapMenu(R.id.about);
        assertEquals("Version 3.1.3", text(host.screen().getView(), R.id.versionTextView));
        back();
        selectHidden(R.id.archive);
        assertTrue(host.screen() instanceof RefreshableJobsFragment);
        back();

        tapMenu(R.id.share_app);
        // Share goes through a chooser: the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI from the app's file provider, with this authority.
        assertEquals("com.example.simpletime.fileprovider", image.getAuthority());
        assertTrue(image.getPath().endsWith("/image.png"));
        assertEquals("image/png", send.getType());

        tapMenu(R.id.sign_out);
        dialog("disconnectDialog").getView().findViewById(R.id.primaryButton).performClick();
        // Confirming sign-out deletes the job rows in the background; the test waits for the table
        // to empty before checking the logged-out state.
        waitFor(() -> count("SELECT * FROM job") == 0);
        assertLoggedOut();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, count("SELECT * FROM job"));
    }

    @Test
    public void disconnectFromTheProfileSignsOut() throws Exception {
        startAndLogIn();
        tapMenu(R.id.profile);
        waitFor(() -> host.screen() instanceof ProfileFragment);
        host.screen().getView().findViewById(R.id.disconnectButton).performClick();
        // The dialog fragment is only added once the main thread runs its transaction.
        idle();
        dialog("disconnectDialog").getView().findViewById(R.id.primaryButton).performClick();
        waitFor(() -> host.screen() instanceof LoginFragment);
        assertLoggedOut();
    }

    @Test
    public void aNewStartShowsTheLocalJobsAfterSkip_andTheJobsAfterALogin() throws Exception {
        host = AppHost.start();
        waitFor(() -> host.screen() instanceof LoginFragment);
        // First start: skip login and make a local job, then stop the app.
        host.skipLogin();
        createLocalJob("Cafe");
        host.stop();

        host = AppHost.start();
        // On the second start the jobs list opens directly with the local job, without the login
        // screen.
        waitFor(() -> host.screen() instanceof ActiveJobsFragment && !jobNames().isEmpty());
        assertEquals(List.of("Cafe"), jobNames());
        host.server.createJob(host.server.createUser("g-ana", "Ana", "Ruiz", "ana@example.invalid"), "Bakery", "UTC");
        // The sign-in item is visible while no account is signed in.
        tapMenu(R.id.sign_in);
        host.login("g-ana", "Ana", "Ruiz");
        // contains rather than equals: the local job may stay in the list beside the server's job.
        assertTrue(jobNames().contains("Bakery"));
        host.stop();

        host = AppHost.start();
        // On the third start the server job is shown and the stored user id is a real one.
        waitFor(() -> host.screen() instanceof ActiveJobsFragment && jobNames().contains("Bakery"));
        assertTrue(jobNames().contains("Bakery"));
        assertTrue(ScheduleHelper.getPreferences(host.activity).getLong("userID", -1) > 0);
    }

    @Test
    public void weekdayRemindersAreScheduled_fire_andStartAndEndALocalShift() throws Exception {
        host = AppHost.start();
        waitFor(() -> host.screen() instanceof LoginFragment);
        host.skipLogin();
        createLocalJob("Cafe");
        tapRow(R.id.jobsRecycleView, 0);
        waitFor(() -> host.screen() instanceof JobTabsFragment);
        tapMenu(R.id.job_settings);
        waitFor(() -> host.screen() instanceof JobSettingsFragment);
        // Row 4 of the job settings list opens the reminder editor.
        tapRow(R.id.recyclerView, 4);
        waitFor(() -> host.screen() instanceof EditRemainderFragment);
        View screen = host.screen().getView();
        // Each of the seven day buttons is clicked once.
        for (int day : new int[] {R.id.sunButton, R.id.monButton, R.id.tueButton, R.id.wedButton, R.id.thuButton, R.id.friButton, R.id.satButton}) {
            screen.findViewById(day).performClick();
        }
        screen.findViewById(R.id.editStartShiftButton).performClick();
        pickTime(9, 30);
        screen.findViewById(R.id.editEndShiftButton).performClick();
        pickTime(17, 0);

        // Notifications off (API 33+ without the permission): confirm asks for them and saves nothing.
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow reports notifications as disabled, as on newer platforms without the
        // permission.
        shadowOf(notifications).setNotificationsEnabled(false);
        screen.findViewById(R.id.confirmButton).performClick();
        idle();
        assertTrue(dialog("XXXXX") instanceof NotificationPermissionDialog);
        shadowOf(notifications).setNotificationsEnabled(true);
        dialog("XXXXX").dismiss();
        // Confirming again once notifications are allowed saves the reminder.
        screen.findViewById(R.id.confirmButton).performClick();
        idle();

        SharedPreferences prefs = ScheduleHelper.getPreferences(host.activity);
        assertTrue(prefs.getBoolean("1&true-enable-remainder", false));
        // One of the stored start times ends with the time picked above.
        assertTrue(prefs.getString("1&true-s-2", "").endsWith("09:30:00"));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Seven days times a start and an end alarm gives 14.
        assertEquals(14, alarms.size());
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms) {
            // Each alarm repeats weekly, fires within the next week, uses an immutable
            // PendingIntent and targets AlarmReceiver.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY * 7);
            assertTrue(alarm.operation.isImmutable());
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }

        fire(alarms, "simple_time.action.remainder_start_shift");
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Firing the start alarm posts a notification on channel "2", titled with the job's name.
        assertNotNull(notifications.getNotificationChannel("2"));
        Notification start = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cafe", start.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Start shift", start.actions[0].title.toString());
        // Sending the notification's action opens a shift: one track row with no end.
        start.actions[0].actionIntent.send();
        waitFor(() -> count("SELECT * FROM track WHERE `end` IS NULL") == 1);
        assertEquals(1, count("SELECT * FROM track WHERE `end` IS NULL"));

        fire(alarms, "simple_time.action.remainder_end_shift");
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification end = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("End shift", end.actions[0].title.toString());
        end.actions[0].actionIntent.send();
        waitFor(() -> count("SELECT * FROM track WHERE `end` IS NULL") == 0);
        assertEquals(0, count("SELECT * FROM track WHERE `end` IS NULL"));
        // The end action closes that same shift, so one track row stays, now with an end.
        assertEquals(1, count("SELECT * FROM track"));
    }

    @Test
    public void aNewerServerVersionShowsTheUpdateDialog_whichCantBeCancelled() throws Exception {
        host = AppHost.start();
        host.server.createJob(host.server.createUser("g-ana", "Ana", "Ruiz", "ana@example.invalid"), "Bakery", "UTC");
        // The server reports version 24; after login the update dialog is shown.
        host.server.setAndroidVersion(24);
        waitFor(() -> host.screen() instanceof LoginFragment);
        host.login("g-ana", "Ana", "Ruiz");
        DialogFragment update = dialog("updateApp");
        assertTrue(update instanceof UpdateAppDialog);
        // It cannot be cancelled, so back does not dismiss it.
        assertFalse(update.isCancelable());
        update.getView().findViewById(R.id.updateVersionButton).performClick();
        // Its button opens a market: URI.
        assertEquals("market", shadowOf(host.activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void networkChanges_requestsWaitForTheNetwork() throws Exception {
        host = AppHost.start();
        long uid = host.server.createUser("g-ana", "Ana", "Ruiz", "ana@example.invalid");
        host.server.createJob(uid, "Bakery", "UTC");
        waitFor(() -> host.screen() instanceof LoginFragment);
        // Going offline on the login screen leaves that screen in place.
        network(false);
        assertTrue(host.screen() instanceof LoginFragment);
        network(true);
        host.login("g-ana", "Ana", "Ruiz");
        tapMenu(R.id.profile);
        waitFor(() -> host.screen() instanceof ProfileFragment);

        network(false);
        host.screen().getView().findViewById(R.id.renameButton).performClick();
        type("Anita");
        host.settle();
        // The rename made offline never reaches the server: the name stays as it was after settle.
        assertEquals("Ana Ruiz", host.server.userName(uid));

        network(true);
        host.screen().getView().findViewById(R.id.renameButton).performClick();
        type("Anny");
        // Back online, a new rename reaches the server.
        waitFor(() -> host.server.userName(uid).equals("Anny Ruiz"));
        assertEquals("Anny Ruiz", host.server.userName(uid));
    }

    // ---------------------------------------------------------------- what the user does

    /** A user the server knows, with one job, signs in. */
    private long startAndLogIn() throws Exception {
        host = AppHost.start();
        long uid = host.server.createUser("g-ana", "Ana", "Ruiz", "ana@example.invalid");
        host.server.createJob(uid, "Bakery", "UTC");
        waitFor(() -> host.screen() instanceof LoginFragment);
        host.login("g-ana", "Ana", "Ruiz");
        return uid;
    }

    /** Runs the app's looper until the condition holds, for at most about two seconds (as settle does). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 40 rounds of 50 ms, about two seconds; on timeout it returns quietly, so callers
        // assert the condition again afterwards.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Runs what the main thread has queued (views, dialogs, fragment transactions). */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private Toolbar toolbar() {
        // The toolbar builds its menu on the next animation frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return host.activity.findViewById(R.id.tool_bar);
    }

    private void tapMenu(int id) {
        MenuItem item = toolbar().getMenu().findItem(id);
        // tapMenu requires a visible item and selectHidden a hidden one; both call
        // onMenuItemSelected directly instead of opening the menu.
        assertTrue(item.isVisible());
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    private void selectHidden(int id) {
        MenuItem item = toolbar().getMenu().findItem(id);
        assertFalse(item.isVisible());
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    private void back() {
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment has this tag; a fragment with the tag that is not a DialogFragment
        // fails the cast.
        return (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types into the open text dialog and confirms. */
    private void type(String text) {
        idle();
        // The text dialog is always found by the tag "EditTextDialog" and its hoursEditText field,
        // whatever the text is for.
        View dialog = dialog("EditTextDialog").getView();
        ((EditText) dialog.findViewById(R.id.hoursEditText)).setText(text);
        dialog.findViewById(R.id.confirmButton).performClick();
        idle();
    }

    private static void pickTime(int hour, int minute) {
        idle();
        // The latest dialog must be the time picker the previous click opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecyclerView laidOut(int listId) {
        RecyclerView list = host.screen().getView().findViewById(listId);
        // A RecyclerView in a test has no size, and so binds no rows, until it is measured and
        // laid out; 1080 by 1920 gives it a phone-sized area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void tapRow(int listId, int position) {
        // A position outside the laid-out rows has no view holder and throws a
        // NullPointerException.
        laidOut(listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** With no jobs yet the new-job screen is open: name the job and create it. */
    private void createLocalJob(String name) throws InterruptedException {
        host.activity.findViewById(R.id.nameTextView).performClick();
        type(name);
        host.activity.findViewById(R.id.createJobButton).performClick();
        waitFor(() -> host.screen() instanceof ActiveJobsFragment && jobNames().contains(name));
    }

    /** The system's connectivity broadcast, as the device goes off or on line. */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means offline; otherwise a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets the app's receivers see the change; setting the shadow alone would
        // not tell them.
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The alarm manager delivers the first alarm with this action. */
    private static void fire(List<ScheduledAlarm> alarms, String action) throws Exception {
        for (ScheduledAlarm alarm : alarms) {
            // Only the first alarm with the action is sent; the loop returns right after it.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    // ---------------------------------------------------------------- what the user sees

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> jobNames() {
        RecyclerView list = laidOut(R.id.jobsRecycleView);
        List<String> names = new ArrayList<>();
        // Only rows that are laid out are read, so a list longer than the 1920-pixel area is cut
        // short.
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.jobName));
        return names;
    }

    private void assertLoggedOut() {
        assertTrue(host.screen() instanceof LoginFragment);
        SharedPreferences prefs = ScheduleHelper.getPreferences(host.activity);
        // The default 0 makes the check prove that -1 was written; the token must be removed, not
        // left empty.
        assertEquals(-1L, prefs.getLong("userID", 0));
        assertNull(prefs.getString("token", null));
    }

    private int count(String sql) {
        // The cursor is closed by the try block; only its row count is returned.
        try (Cursor c = AppDatabase.getInstance(host.activity).query(sql, null)) {
            return c.getCount();
        }
    }
}
