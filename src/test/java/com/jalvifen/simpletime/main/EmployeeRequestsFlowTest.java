/*
 * Drives real user flows for a server job with Robolectric: AppHost starts the app against a
 * replacement server, seed creates the users and job each test shares, and each test taps through
 * screens while the other party acts through call. After every step, quiet or until runs the main
 * looper until the app's background work settles, because taps only queue work. Outcomes are then
 * checked twice: on the server through call-based readers such as monthTracks and requestTypes,
 * and in the app's local Room database through query.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.interfaces.FireBaseMsgService;
import com.jalvifen.simpletime.utils.AlarmReceiver;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An employee and a manager of one server job, each through the app as the user taps it; the
 * other side's phone is a direct call to the replacement server with a session token. Native
 * graphics, so that lists inside the paged screens are laid out as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmployeeRequestsFlowTest {
    private AppHost host;
    /**
     * Server-side ids returned by createUser and createJob in seed; tests and the readers
     * monthTracks, requestTypes and serverJob all address the server with them.
     */
    private long manager, employee, job;

    /**
     * JUnit runs this before every test, so each test gets a new host, new users and a new
     * "Bakery" job.
     */
    @Before
    public void seed() throws Exception {
        host = AppHost.start();
        manager = host.server.createUser("mgr-1", "Ana", "Ruiz", "ana@example.invalid");
        employee = host.server.createUser("emp-1", "Eli", "Gil", "eli@example.invalid");
        job = host.server.createJob(manager, "Bakery", "UTC");
    }

    @After
    public void stop() throws Exception {
        // Shuts the host down after each test so the next seed starts from nothing.
        host.stop();
    }

    @Test
    public void invitedEmployeeConfirmsOneJobAndDeniesAnother() throws Exception {
        // A second job, so the list shows two invitations and one can be confirmed and the other
        // denied.
        long cafe = host.server.createJob(manager, "Cafe", "UTC");
        host.server.addEmployee(job, employee, "NEW");
        host.server.addEmployee(cafe, employee, "NEW");
        // Lets the app finish starting before the login, since login taps need a settled screen.
        quiet();
        host.login("emp-1", "Eli", "Gil");

        RecyclerView jobs = host.activity.findViewById(R.id.jobsRecycleView);
        // Both jobs were added with status NEW, so each appears as an invitation row.
        assertEquals(2, jobs.getChildCount());
        // row finds each invitation by its shown job name, so the order of the list does not
        // matter.
        View bakery = row(jobs, R.id.jobName, "Bakery"), other = row(jobs, R.id.jobName, "Cafe");
        assertEquals(View.VISIBLE, bakery.findViewById(R.id.denyButton).getVisibility());
        bakery.findViewById(R.id.confirmButton).performClick();
        other.findViewById(R.id.denyButton).performClick();
        quiet();

        assertEquals("OPEN", serverJob(employee, job).getString("status"));
        assertEquals("REJECTED", serverJob(employee, cafe).getString("status"));
        // The local job table has one row per job in id order, Bakery first, and each row carries
        // the status code the app stored for the answer given to it.
        assertEquals("0;4;", query("SELECT status FROM job ORDER BY id"));
        View left = jobs.getChildAt(0);
        // After the denial only the confirmed job stays listed, and it no longer shows a confirm
        // button.
        assertEquals(1, jobs.getChildCount());
        assertEquals(View.GONE, left.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void employeeClocksInAndOutFromTheDashboard() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        openJob("emp-1", "Eli", "Gil");

        ImageView play = host.activity.findViewById(R.id.playButton);
        // The first tap clocks in, the icon switches to pause, and the server track has no end
        // yet.
        play.performClick();
        quiet();
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        JSONObject open = monthTracks().getJSONArray("originalTracks").getJSONObject(0);
        assertFalse(open.has("end"));
        // A NULL column comes back from query as "null", so this checks that the local track is
        // still open too.
        assertEquals("null;", query("SELECT `end` FROM track"));

        play.performClick();
        quiet();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        JSONObject closed = monthTracks().getJSONArray("originalTracks").getJSONObject(0);
        // The second tap closes the track; the local end must equal, as text, the end the server
        // stored.
        assertEquals(closed.getString("end") + ";", query("SELECT `end` FROM track"));
    }

    @Test
    public void employeeClocksInFromTheStartShiftReminder() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        openJob("emp-1", "Eli", "Gil");
        Bundle data = new Bundle();
        // The Bundle carries the same extras the alarm gets; jobID joins the job id with "&false".
        data.putString("jobID", job + "&false");
        data.putString("name", "Bakery");
        data.putLong("userID", employee);
        // Calling onReceive directly, with the start-shift action, stands in for the alarm firing.
        new AlarmReceiver().onReceive(host.activity, new Intent("simple_time.action.remainder_start_shift").putExtra("data", data));
        quiet();

        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the first action of the first posted notification, as a tap on its button would.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        quiet();
        assertFalse(monthTracks().getJSONArray("originalTracks").getJSONObject(0).has("end"));
        assertEquals("null;", query("SELECT `end` FROM track"));
    }

    @Test
    public void employeeAsksToEditAndDeleteShiftsAndCancelsTheEdit() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        // Two finished shifts from the employee's other phone, both from today.
        shiftsOnTheOtherPhone(2);
        openJob("emp-1", "Eli", "Gil");
        ((RecyclerView) host.activity.findViewById(R.id.employeesRecyclerView)).getChildAt(1).performClick();
        quiet();

        // the first shift: its clock-out five minutes earlier
        RecyclerView shifts = host.activity.findViewById(R.id.itemsRecyclerView);
        shifts.getChildAt(0).findViewById(R.id.exitContainer).performClick();
        quiet();
        TimePicker exit = null;
        // The edit screen holds two picker fragments; the one whose isStart argument is false
        // holds the clock-out picker.
        for (Fragment f : host.screen().getChildFragmentManager().getFragments())
            if (!f.requireArguments().getBoolean("isStart")) exit = f.requireView().findViewById(R.id.timePickerView);
        // LocalTime wraps past midnight: a clock-out of 00:03 becomes 23:58.
        LocalTime end = LocalTime.of(exit.getHour(), exit.getMinute()).minusMinutes(5);
        exit.setHour(end.getHour());
        exit.setMinute(end.getMinute());
        host.activity.findViewById(R.id.confirmButton).performClick();
        quiet();
        shifts = host.activity.findViewById(R.id.itemsRecyclerView);
        // The list shows a 12-hour clock: hour 13 shows as 01, and hours 0 and 12 show as 12, so
        // 13:58 must read "01:58:00".
        assertTrue(text(shifts.getChildAt(0), R.id.exitTimeText).startsWith(String.format("%02d:%02d:00", end.getHour() % 12 == 0 ? 12 : end.getHour() % 12, end.getMinute())));

        // the second shift: selected with a long press, deleted from the menu
        shifts.getChildAt(1).performLongClick();
        quiet();
        // This tap on the first shift, which now has a pending edit, is not added to the
        // selection, so the menu delete applies only to the second shift.
        shifts.getChildAt(0).performClick(); // the pending edit stays out of the selection
        ((Toolbar) host.activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.delete_track, 0);
        quiet();
        // The primary button of the delete dialog confirms it.
        tapDialog("primaryButton");
        quiet();
        // The server keeps both requests in order, and the app keeps one local notification row
        // for each.
        assertEquals("REQUEST_EDIT;REQUEST_DELETE;", requestTypes(employee));
        assertEquals("1;4;", query("SELECT type FROM notification ORDER BY id"));

        // the pending edit opens its request, which the employee cancels
        host.activity.<RecyclerView>findViewById(R.id.itemsRecyclerView).getChildAt(0).findViewById(R.id.arriveContainer).performClick();
        quiet();
        assertEquals("Shift edit request", text(page(), R.id.titleView));
        page().findViewById(R.id.denyButton).performClick();
        // The deny button asks for confirmation first; after that only the delete request stays on
        // both sides.
        tapDialog("primaryButton");
        quiet();
        assertEquals("REQUEST_DELETE;", requestTypes(employee));
        assertEquals("4;", query("SELECT type FROM notification"));
    }

    @Test
    public void managerAnswersShiftAndAdjustmentRequests() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        // shifts[0] is the earlier of the two shifts, as shiftsOnTheOtherPhone builds them oldest
        // first.
        JSONObject[] shifts = shiftsOnTheOtherPhone(2);
        String token = host.server.issueToken(employee);
        // The stored end has the form "yyyy-MM-dd HH:mm:ss"; its first 17 characters end after the
        // minutes, so an end at 12:34:56 is asked to become 12:34:00.
        JSONObject edit = new JSONObject(shifts[0].toString()).put("end", shifts[0].getString("end").substring(0, 17) + "00");
        call("update_tracks", token, "job", "" + job, "data", "[" + edit + "]");
        // isOriginal true asks to delete the stored shift itself.
        call("delete_tracks", token, "job", "" + job, "data", "[{\"id\":" + shifts[1].getLong("id") + ",\"isOriginal\":true}]");
        // The manager creates the rule "Tips"; its id is what an adjustment request names as its
        // type.
        long rule = call("add_adjustment", host.server.issueToken(manager), "job", "" + job, "name", "Tips", "type", "0", "plan", "0",
                "period", "0", "value", "1", "auto_confirm", "false", "active", "true", "info", "").getJSONObject("adjustment").getLong("id");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // The employee asks for 5 under that rule, dated today in UTC so it falls in the month
        // monthTracks reads.
        call("add_adjustment_request", token, "job", "" + job, "type", "" + rule, "amount", "5", "note", "",
                "year", "" + today.getYear(), "month", "" + today.getMonthValue(), "day", "" + today.getDayOfMonth());
        openJob("mgr-1", "Ana", "Ruiz");
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(2).select();
        until(() -> rows(R.id.notificationList) == 3);

        RecyclerView requests = host.activity.findViewById(R.id.notificationList);
        // The edit is confirmed straight from its row; the deletion is opened on its own page and
        // denied there.
        row(requests, R.id.subTitleView, "Shift edit request").findViewById(R.id.confirmButton).performClick();
        quiet();
        row(requests, R.id.subTitleView, "Shift deletion request").performClick();
        quiet();
        page().findViewById(R.id.denyButton).performClick();
        quiet();
        // Back returns to the request list; the list is looked up again because the view shown may
        // have been rebuilt.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        quiet();
        row(host.activity.findViewById(R.id.notificationList), R.id.subTitleView, "New adjustment request: Tips").performClick();
        quiet();
        // The page shows the amount the employee asked for, as "5.0".
        assertEquals("5.0", text(page(), R.id.amountTextView));
        page().findViewById(R.id.confirmButton).performClick();
        quiet();

        JSONObject month = monthTracks();
        JSONArray originals = month.getJSONArray("originalTracks");
        // The confirmed edit appears among editTracks with the asked end, the original becomes
        // approved, and the adjustment request has status 1.
        assertEquals(edit.getString("end"), month.getJSONArray("editTracks").getJSONObject(0).getString("end"));
        assertEquals("approved", originals.getJSONObject(0).getString("status"));
        assertEquals(1, month.getJSONArray("adjustmentsRequests").getJSONObject(0).getInt("status"));
        // All three requests are answered, so the manager has none pending; the local tables keep
        // one notification per answer and the request's status.
        assertEquals("", requestTypes(manager));
        assertEquals("2;6;", query("SELECT type FROM notification ORDER BY id"));
        assertEquals("1;", query("SELECT status FROM adjustment_request"));
    }

    @Test
    public void shiftsAddedByHandCountOnceOnBothPhones() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC), day1 = today.minusDays(1), day2 = today.minusDays(2);
        // Eli's monthly pay period starts on or before the earlier day, so both days are in the one the Dashboard lists
        call("add_employee", host.server.issueToken(manager), "job", "" + job, "displayID", host.server.displayId(employee), "hourly_wage", "10",
                "salary_type", "0", "period_type", "0", "start_period", "" + Math.min(day2.getDayOfMonth(), 28), "currency", "USD");
        // The employee accepts the job through the server, so it opens as a confirmed job.
        call("confirm_job", host.server.issueToken(employee), "job", "" + job, "confirm", "true");
        openJob("emp-1", "Eli", "Gil");
        // Both shifts are entered by hand; they are asked as new-shift requests, not as clock-ins.
        addShift(day1, 7, 0, 8, 30);
        addShift(day2, 9, 0, 10, 0);
        // The rows read newest day first: 07:00–08:30 counts 1:30:00 h and 09:00–10:00 counts
        // 1:00:00 h.
        String shown = day1.format(DateTimeFormatter.ofPattern("dd/MM")) + " 1:30:00 h;" + day2.format(DateTimeFormatter.ofPattern("dd/MM")) + " 1:00:00 h;";
        until(() -> dayRows().equals(shown));
        assertEquals(shown, dayRows());

        // the manager's other phone confirms the first shift, which Eli's other phone then shortens to 07:00–08:00
        JSONObject first = new JSONArray(call("get_notifications", host.server.issueToken(employee), "job", "" + job).getString("notifications")).getJSONObject(0);
        call("confirm_track", host.server.issueToken(manager), "job", "" + job, "notificationID", first.getString("id"), "employeeID", "" + employee,
                "trackID", first.getString("edit_shift"), "confirm", "true");
        // originalID "-1" is the form the other phone sends to change that shift to 07:00–08:00.
        call("update_tracks", host.server.issueToken(employee), "job", "" + job, "data", new JSONArray().put(new JSONObject().put("id", first.getString("edit_shift"))
                .put("originalID", "-1").put("start", day1 + " 07:00:00").put("end", day1 + " 08:00:00")).toString());

        // the manager, on this phone after Eli disconnects in the profile, shows Eli's days and confirms the new shift and the edit
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        Toolbar bar = host.activity.findViewById(R.id.tool_bar);
        until(() -> host.screen() instanceof ActiveJobsFragment && bar.getMenu().findItem(R.id.profile) != null);
        bar.getMenu().performIdentifierAction(R.id.profile, 0);
        until(() -> host.screen() instanceof ProfileFragment);
        // Disconnecting signs Eli out; only after the login screen returns can the manager log in
        // on this phone.
        host.screen().requireView().findViewById(R.id.disconnectButton).performClick();
        until(() -> host.activity.getSupportFragmentManager().findFragmentByTag("disconnectDialog") != null);
        tapDialog("primaryButton");
        until(() -> host.screen() instanceof LoginFragment);
        openJob("mgr-1", "Ana", "Ruiz");
        // The filter opens the member list, which holds three rows once loaded; the row at index 1
        // must be Ana Ruiz.
        host.activity.findViewById(R.id.filterView).performClick();
        until(() -> rows(R.id.recycleListView) == 3);
        RecyclerView members = host.activity.findViewById(R.id.recycleListView);
        assertEquals("Ana Ruiz", text(members.getChildAt(1), R.id.nameView));
        members.getChildAt(1).performClick();
        host.activity.findViewById(R.id.confirmButton).performClick();
        until(() -> host.screen() instanceof JobTabsFragment);
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(2).select();
        // Two requests are pending: the new shift for day1, and the edit to it.
        until(() -> rows(R.id.notificationList) == 2);
        row(host.activity.findViewById(R.id.notificationList), R.id.subTitleView, "New shift request").findViewById(R.id.confirmButton).performClick();
        // The new shift is confirmed before the edit; the wait for only REQUEST_EDIT to remain
        // makes sure the first answer reached the server before the second.
        until(() -> requestTypes(manager).equals("REQUEST_EDIT;"));
        row(host.activity.findViewById(R.id.notificationList), R.id.subTitleView, "Shift edit request").findViewById(R.id.confirmButton).performClick();
        until(() -> requestTypes(manager).isEmpty());
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(0).select();
        // Once the edit is applied, day1 counts one hour: "1:30:00" in the expected rows becomes
        // "1:00:00".
        String edited = shown.replace("1:30:00", "1:00:00");
        until(() -> dayRows().equals(edited));
        assertEquals(edited, dayRows());
        // Two entries come back in editTracks for the month.
        assertEquals(2, monthTracks().getJSONArray("editTracks").length());
    }

    @Test
    public void employeeAddsAnAdjustmentRequestAndCancelsIt() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        call("add_adjustment", host.server.issueToken(manager), "job", "" + job, "name", "Tips", "type", "0", "plan", "0",
                "period", "0", "value", "1", "auto_confirm", "false", "active", "true", "info", "");
        openJob("emp-1", "Eli", "Gil");

        host.activity.findViewById(R.id.addAdjustmentButton).performClick();
        quiet();
        // The amount dialog has tag "value"; typing 12 and confirming shows "$ 12.00" as the
        // total.
        host.activity.findViewById(R.id.editAmountButton).performClick();
        quiet();
        View amount = ((DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag("value")).requireView();
        ((TextView) amount.findViewById(R.id.hoursEditText)).setText("12");
        amount.findViewById(R.id.confirmButton).performClick();
        quiet();
        assertEquals("$ 12.00", text(host.screen().requireView(), R.id.totalTextView));
        // Saving sends the request; the server keeps it with amount 12.0 and status 0 while
        // unanswered.
        host.screen().requireView().findViewById(R.id.confirmButton).performClick();
        quiet();
        JSONObject asked = monthTracks().getJSONArray("adjustmentsRequests").getJSONObject(0);
        assertEquals("12.0", asked.getString("amount"));
        assertEquals(0, asked.getInt("status"));

        // today's row → the day's adjustments → the request → cancel request
        ((RecyclerView) host.activity.findViewById(R.id.employeesRecyclerView)).getChildAt(1).performClick();
        quiet();
        ((RecyclerView) host.activity.findViewById(R.id.itemsRecyclerView)).getChildAt(0).performClick();
        quiet();
        ((RecyclerView) host.activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        quiet();
        host.activity.findViewById(R.id.cancelRequestButton).performClick();
        // The cancel needs the dialog's confirmation; the request then goes from the server and
        // the local table, and the total returns to zero.
        tapDialog("primaryButton");
        quiet();
        assertEquals(0, monthTracks().getJSONArray("adjustmentsRequests").length());
        assertEquals("", query("SELECT id FROM adjustment_request"));
        assertEquals("Total $ 0.00", text(host.screen().requireView(), R.id.totalTextView));
    }

    @Test
    public void pushMessagesPostNotificationsWhoseButtonsAndTapsWork() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        JSONObject shift = shiftsOnTheOtherPhone(1)[0];
        quiet();
        host.login("mgr-1", "Ana", "Ruiz");
        // A real service instance built by Robolectric, so onMessageReceived runs the app's own
        // push handling.
        FireBaseMsgService fcm = Robolectric.buildService(FireBaseMsgService.class).create().get();
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // the employee's phone asks for an edit, and the server's push (type 5) reaches this one
        JSONObject edit = new JSONObject(shift.toString()).put("end", shift.getString("end").substring(0, 17) + "00");
        JSONObject reply = call("update_tracks", host.server.issueToken(employee), "job", "" + job, "data", "[" + edit + "]");
        // The push is built from the server's reply to the edit, as the server's own push would
        // carry the request id and the new shift.
        fcm.onMessageReceived(push("type", "5", "jobID", "" + job, "employeeID", "" + employee, "oldShift", shift.toString(),
                "item", reply.getJSONArray("editRequest").getString(0), "editShift", reply.getJSONArray("data").getString(0)));
        quiet();
        assertEquals("1;", query("SELECT type FROM notification"));
        Notification posted = shadowOf(notifications).getActiveNotifications()[0].getNotification();
        // The posted notification uses channel "2", is titled employee @ job, and has two actions.
        assertEquals("2", posted.getChannelId());
        assertEquals("Eli @ Bakery", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, posted.actions.length);

        // a tap on it opens the job on the requests tab
        posted.contentIntent.send();
        // The started activity intent is passed to MainActivity's protected onNewIntent through
        // reflection, as when the running activity receives it.
        newIntent(shadowOf(host.activity.getApplication()).getNextStartedActivity());
        quiet();
        assertTrue(host.screen() instanceof JobTabsFragment);
        assertEquals(2, ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getSelectedTabPosition());

        // its Confirm button answers the request
        posted.actions[0].actionIntent.send();
        quiet();
        assertEquals(0, shadowOf(notifications).getActiveNotifications().length);
        assertEquals(edit.getString("end"), monthTracks().getJSONArray("editTracks").getJSONObject(0).getString("end"));
        assertEquals("2;", query("SELECT type FROM notification"));

        // another manager invites this user (type 2); the Deny button refuses
        long boss = host.server.createUser("boss-1", "Bo", "Sun", "bo@example.invalid");
        long cafe = host.server.createJob(boss, "Cafe", "UTC");
        // A new manager adds this user to a second job; the reply's relation and the job's JSON
        // are what the push of type 2 carries.
        JSONObject added = call("add_employee", host.server.issueToken(boss), "job", "" + cafe, "displayID", host.server.displayId(manager),
                "hourly_wage", "10", "salary_type", "0", "period_type", "0", "start_period", "1", "currency", "USD");
        fcm.onMessageReceived(push("type", "2", "job", serverJob(manager, cafe).toString(), "relation", added.getString("relation")));
        quiet();
        Notification invite = shadowOf(notifications).getActiveNotifications()[0].getNotification();
        assertEquals("Cafe", invite.extras.getString(Notification.EXTRA_TITLE));
        // Action 1 refuses the invitation; the server then reports the job as REJECTED for this
        // user.
        invite.actions[1].actionIntent.send();
        quiet();
        assertEquals("REJECTED", serverJob(manager, cafe).getString("status"));
        assertEquals(0, shadowOf(notifications).getActiveNotifications().length);

        // an update of Eli (type 10) with a status this app doesn't know leaves Eli's row as it is
        String status = query("SELECT status FROM relation WHERE userID = " + employee);
        // get_jobs returns employees keyed by job id; Eli is the first, and only, employee of this
        // job.
        JSONObject eli = call("get_jobs", host.server.issueToken(manager), "ids", "[" + job + "]").getJSONArray("employees").getJSONObject(0).getJSONArray("" + job).getJSONObject(0);
        fcm.onMessageReceived(push("type", "10", "jobID", "" + job, "employee", eli.toString(), "status", "ON_LEAVE"));
        quiet();
        assertEquals(status, query("SELECT status FROM relation WHERE userID = " + employee));
    }

    @Test
    public void refreshedFcmTokenGoesToTheServer() throws Exception {
        host.server.addEmployee(job, employee, "OPEN");
        quiet();
        host.login("emp-1", "Eli", "Gil");
        // onNewToken is called directly with a new token, which the app must send to the server
        // for the logged-in user.
        Robolectric.buildService(FireBaseMsgService.class).create().get().onNewToken("device-token-2");
        quiet();
        assertEquals("device-token-2", host.server.device(employee));
        // The read defaults to true, so passing needs the flag stored as false once the token is
        // sent.
        assertFalse(ScheduleHelper.getPreferences(host.activity).getBoolean("haveToRefresh", true));
    }

    // ---------------------------------------------------------------- steps

    /** Logs in and taps the first job of the list, which opens its dashboard. */
    private void openJob(String googleId, String name, String lastName) throws Exception {
        // Settles the app before login, and waits for the job list to fill from the server before
        // tapping its first row.
        quiet();
        host.login(googleId, name, lastName);
        until(() -> rows(R.id.jobsRecycleView) > 0);
        ((RecyclerView) host.activity.findViewById(R.id.jobsRecycleView)).getChildAt(0).performClick();
        quiet();
    }

    /** Dashboard "Add shift": the day from the date picker, the clock-in and clock-out pickers, then save. */
    private void addShift(LocalDate day, int inHour, int inMinute, int outHour, int outMinute) throws Exception {
        host.activity.findViewById(R.id.addShiftButton).performClick();
        // The edit screen is ready once it holds its two picker fragments, one for clock-in and
        // one for clock-out.
        until(() -> host.screen() instanceof TrackEditFragment && host.screen().getChildFragmentManager().getFragments().size() == 2);
        host.activity.findViewById(R.id.todayDateButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so March is passed as 2.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        quiet();
        for (Fragment f : host.screen().getChildFragmentManager().getFragments()) {
            TimePicker time = f.requireView().findViewById(R.id.timePickerView);
            // The isStart argument tells whether the fragment holds the clock-in or the clock-out
            // picker.
            boolean in = f.requireArguments().getBoolean("isStart");
            time.setHour(in ? inHour : outHour);
            time.setMinute(in ? inMinute : outMinute);
        }
        host.activity.findViewById(R.id.confirmButton).performClick();
        // Saving returns to the job's tabs; the wait covers the server round trip.
        until(() -> host.screen() instanceof JobTabsFragment);
    }

    /** The employee's other phone clocks in and out: ten-minute shifts ending 10, 30, ... minutes ago. */
    private JSONObject[] shiftsOnTheOtherPhone(int count) throws Exception {
        String token = host.server.issueToken(employee);
        JSONObject[] shifts = new JSONObject[count];
        for (int i = 0; i < count; i++) {
            // For shift i, clock-in is 20·(count−i) minutes ago and clock-out 10 minutes later;
            // with count 2: shift 0 runs 40→30 and shift 1 runs 20→10 minutes ago.
            for (int ago : new int[] {20 * (count - i), 20 * (count - i) - 10}) {
                // set_time uses the server's clock, so offsetting it backdates each clock-in or
                // clock-out.
                host.server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-ago)));
                // The reply to the second call, the clock-out, overwrites the first, so each entry
                // is the finished shift.
                shifts[i] = new JSONObject(call("set_time", token, "job", "" + job).getString("track"));
            }
        }
        // Restores real time so later server calls are not backdated.
        host.server.setClock(Clock.systemUTC());
        return shifts;
    }

    /** Runs the main looper until it, the background tasks and Room's queries have been quiet for 0.2 s, for at most 3 s. */
    private void quiet() throws Exception {
        // calm counts consecutive idle rounds of about 50 ms: four in a row end the loop, and a
        // busy round resets it to 0. A timeout ends silently, so the assertions that follow catch
        // a stuck app.
        for (int calm = 0, i = 0; calm < 4 && i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            calm = AppHost.busy() ? 0 : calm + 1;
        }
        // A last idle runs any work posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the app until the condition holds, for at most 30 s. */
    private void until(Callable<Boolean> condition) throws Exception {
        // quiet runs between checks; on timeout it returns without failing, so callers assert
        // afterwards where the state matters.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !condition.call(); ) quiet();
    }

    /**
     * Clicks the named button of the first dialog fragment attached to the activity; the button id
     * is looked up by its resource name.
     */
    private void tapDialog(String button) {
        // Idling first attaches a dialog that was just shown.
        ShadowLooper.idleMainLooper();
        for (Fragment f : host.activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) {
                f.requireView().findViewById(host.activity.getResources().getIdentifier(button, "id", host.activity.getPackageName())).performClick();
                return;
            }
        throw new AssertionError("no dialog");
    }

    /** The page the user sees in a paged screen. */
    private View page() {
        ViewPager pager = host.activity.findViewById(R.id.viewPager);
        // A ViewPager keeps neighbouring pages as children too; the one in view is the child whose
        // left edge equals the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        throw new AssertionError("no page in view");
    }

    /**
     * onNewIntent is protected in Activity, so it is called through reflection on the running
     * activity.
     */
    private void newIntent(Intent intent) throws Exception {
        Method onNewIntent = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(host.activity, intent);
    }

    /** The rows the list with this id shows (0 while it is not on screen). */
    private int rows(int listId) {
        View list = host.activity.findViewById(listId);
        return list instanceof RecyclerView ? ((RecyclerView) list).getChildCount() : 0;
    }

    /** The Dashboard's day rows, "date hours;" each. */
    private String dayRows() {
        RecyclerView list = host.activity.findViewById(R.id.employeesRecyclerView);
        StringBuilder out = new StringBuilder();
        for (int i = 1; list != null && i < list.getChildCount(); i++)
            out.append(text(list.getChildAt(i), R.id.col1View)).append(' ').append(text(list.getChildAt(i), R.id.col2View)).append(';');
        return out.toString();
    }

    /**
     * Turns key/value pairs into push data; the count must be even, or kv[i + 1] throws.
     */
    private static RemoteMessage push(String... kv) {
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(data);
    }

    /**
     * Only laid-out children are searched; the error lists the texts found, to show what the list
     * held.
     */
    private static View row(RecyclerView list, int textId, String text) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), textId).equals(text)) return list.getChildAt(i);
            shown.append(text(list.getChildAt(i), textId)).append(';');
        }
        throw new AssertionError("no row " + text + " in " + shown);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- what is stored

    private JSONObject serverJob(long user, long id) throws Exception {
        // get_jobs for a single id; the reply's "job" is that job as the given user sees it,
        // status included.
        return call("get_jobs", host.server.issueToken(user), "ids", "[" + id + "]").getJSONObject("job");
    }

    /**
     * The employee's tracks and requests for the current UTC month, read as the manager; the reply
     * is keyed by the employee id.
     */
    private JSONObject monthTracks() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return call("get_tracks", host.server.issueToken(manager), "job", "" + job, "year", "" + today.getYear(),
                "month", "" + today.getMonthValue(), "ids", "[" + employee + "]").getJSONObject("" + employee);
    }

    /** The types of the job's requests the user sees on the server, in order. */
    private String requestTypes(long user) throws Exception {
        // The server sends "notifications" as a string holding a JSON array, so it is parsed a
        // second time.
        JSONArray list = new JSONArray(call("get_notifications", host.server.issueToken(user), "job", "" + job).getString("notifications"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) out.append(list.getJSONObject(i).getString("type")).append(';');
        return out.toString();
    }

    /**
     * First column of every row, each followed by ';'; an empty result gives "" and a NULL value
     * gives "null".
     */
    private String query(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = AppDatabase.getInstance(host.activity).getOpenHelper().getReadableDatabase().query(sql)) {
            while (c.moveToNext()) out.append(c.getString(0)).append(';');
        }
        return out.toString();
    }

    /** A call straight to the server (the other phone); returns the reply's data. */
    private JSONObject call(String endpoint, String token, String... kv) throws Exception {
        // Form-encoded body: the token and keys go as they are, and only values are URL-encoded in
        // UTF-8.
        StringBuilder body = new StringBuilder("token=" + token);
        for (int i = 0; i < kv.length; i += 2) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // For an HTTP error status, getInputStream throws, so the test fails there.
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole reply is the failure message when result is not "ok".
        assertEquals(reply.toString(), "ok", reply.getString("result"));
        return reply.getJSONObject("data");
    }
}
