/*
 * Drives the app the way a manager would, against the test server held by AppHost. setUp seeds a
 * manager, an employee and a job on that server; each test then logs in, opens the job and taps
 * through screens, running settle() after each step so background and database work finish before
 * anything is checked. Each result is checked in up to three places: the visible text of views,
 * rows in the app's Room database read through row(), and the job JSON the server returns to its
 * manager through post(). Helpers find dialogs by fragment tag and list rows by their leading
 * text, retrying while lists are still filling.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.CustomControls.TimerView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A manager's work on a server job, through the app as the manager does it. */
@RunWith(RobolectricTestRunner.class)
public class ManagerFlowTest {
    /**
     * Created fresh for each test in setUp and stopped in tearDown; its server is used both to
     * seed data and to answer the app's and the test's HTTP calls.
     */
    private AppHost host;
    /**
     * Server ids of the seeded users and job; post() sends job as the job parameter of every
     * request, whatever the user.
     */
    private long manager, employee, job;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        manager = host.server.createUser("mgr-1", "Ana", "Ruiz", "ana@example.invalid");
        employee = host.server.createUser("emp-1", "Eli", "Soto", "eli@example.invalid");
        job = host.server.createJob(manager, "Bakery", "UTC");
        host.server.addEmployee(job, employee, "OPEN");
        // Lets work started by AppHost.start and the seeding finish before any test acts.
        settle();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void managerOpensTheServerJobWithItsEmployeesTab() throws Exception {
        host.login("mgr-1", "Ana", "Ruiz");
        settle();
        RecyclerView jobs = host.activity.findViewById(R.id.jobsRecycleView);
        assertTrue(text(jobs).contains("Bakery"));
        // The manager has only the seeded job, so the first row is Bakery.
        jobs.getChildAt(0).performClick();
        settle();
        assertTrue(host.screen() instanceof JobTabsFragment);
        assertEquals(5, ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabCount());
        // Index 3 of the five tabs holds the employees list; page() matches it by fragment class.
        assertTrue(page(3) instanceof EmployeesListFragment);
    }

    @Test
    public void employeesTabShowsClockInStateAndInvitesAUserFoundByCode() throws Exception {
        long newcomer = host.server.createUser("emp-2", "Noa", "Vidal", "noa@example.invalid");
        // With the server clock one hour back, the set_time call starts Eli's shift an hour before
        // now; the clock is restored right after.
        host.server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(-1)));
        post(employee, "set_time", "");
        host.server.setClock(Clock.systemUTC());
        openJob();
        View members = employeesTab();
        // The "01:0" prefix accepts 1:00:00 to 1:09:59, which leaves room for the time spent
        // between clocking in and this check.
        assertTrue(timer(members, "Eli Soto").startsWith("01:0"));
        // Ana never clocked in, so her timer shows zero.
        assertEquals("00:00:00", timer(members, "Ana Ruiz"));
        // A row bound again stops and starts its timer at once; it still counts once a second.
        int shown = seconds(timer(members, "Eli Soto"));
        // Finds Eli's row by its leading text and restarts its timer, the way a rebind does,
        // before more looper time passes.
        for (View row : rows(members.findViewById(R.id.recyclerView))) {
            if (text(row).startsWith("Eli Soto")) {
                ((TimerView) row.findViewById(R.id.currentShiftTimer)).stop();
                ((TimerView) row.findViewById(R.id.currentShiftTimer)).start();
            }
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The restarted timer must keep counting from its earlier value rather than start again
        // from zero.
        assertEquals(shown + 4, seconds(timer(members, "Eli Soto")));

        // The fab opens the invite screen; the code typed is the newcomer's display id from the
        // server.
        members.findViewById(R.id.fab).performClick();
        settle();
        type(host.activity.findViewById(R.id.displayID), host.server.displayId(newcomer));
        tap(R.id.searchButton);
        assertEquals("Noa Vidal", ((TextView) host.activity.findViewById(R.id.employeeTextView)).getText().toString());
        tap(R.id.addButton);
        // Adding makes the server hold the newcomer as a member with status NEW.
        assertEquals("NEW", serverMember(newcomer).getString("status"));
        host.activity.onBackPressed();
        settle();
        // text() puts one line per text view, so the Invited heading directly precedes the name at
        // the top of the list.
        assertTrue(text(page(3).getView()).startsWith("Invited\nNoa Vidal\n"));
    }

    /**
     * Role and group are created on the server first, so the pickers in Eli's settings can list
     * them; the settings screens are then stepped through in order with Next.
     */
    @Test
    public void employeeSettingsAndStatusReachServerAndDatabase() throws Exception {
        post(manager, "add_role", "role=Baker");
        post(manager, "add_group", "group=Morning");
        openJob();
        openMember("Eli Soto");
        settingsRow("General");
        assertEquals("None", textOf(R.id.permissionTextView));
        tap(R.id.editGroupButton);
        pick("Morning");
        tap(R.id.editRoleButton);
        pick("Baker");
        tap(R.id.editDescriptionButton);
        enter("DESCRIPTION", "Night baker");
        tap(R.id.editShiftButton);
        type(dialog("SHIFT_DURATION").findViewById(R.id.hoursEditText), "7");
        type(dialog("SHIFT_DURATION").findViewById(R.id.minutesEditText), "30");
        dialog("SHIFT_DURATION").findViewById(R.id.confirmButton).performClick();
        // The shift dialog takes hours and minutes separately; 7 and 30 are shown as "7:30 h".
        assertEquals("Morning|Baker|Night baker|7:30 h", textOf(R.id.groupTextView) + "|" + textOf(R.id.employeeRoleView)
                + "|" + textOf(R.id.descriptionTextView) + "|" + textOf(R.id.shiftTextView));
        tap(R.id.nextButton);

        settingsRow("Pay");
        tap(R.id.editHourlyWagesButton);
        enter("hourlyWage", "15");
        tap(R.id.nextButton);
        settingsRow("Pay period");
        tap(R.id.weeklyButton);
        tap(R.id.nextButton);
        settingsRow("Overtime");
        // The overtime screen shows a base of 8:00 h before the switch is turned on.
        assertEquals("8:00 h", textOf(R.id.baseSalaryHoursTextView));
        tap(R.id.extraTimeSwitch);
        tap(R.id.nextButton);
        String stored = row("SELECT r.`group`, r.role, r.description, r.day_duration, r.hourly_wages, r.period_type, r.enable_overtime"
                + " FROM relation r WHERE r.userID = ?", employee);
        // day_duration 450 is the 7 h 30 shift in minutes (7 × 60 + 30); wage 15, period_type 1
        // and enable_overtime 1 follow the Pay, Weekly and overtime switch steps.
        assertEquals(stored, "5|4|Night baker|450|15|1|1", stored);
        JSONObject member = serverMember(employee);
        // The server holds the same values, but the wage as a decimal 15.0 and overtime as a
        // boolean.
        assertEquals("5|4|Night baker|450|15.0|1|true", member.get("group") + "|" + member.get("role") + "|" + member.get("description") + "|"
                + member.get("dayDuration") + "|" + member.get("hourly_wage") + "|" + member.get("period_type") + "|" + member.get("enable_overtime"));

        // fire, then re-invite, then cancel the invitation
        String[] labels = {"Fire", "Re-invite", "Cancel invitation"};
        // Runs in step with labels: pass i checks the label on the status button, taps it,
        // confirms and expects statuses[i]; null means Eli is in none of the server's three member
        // lists.
        String[] statuses = {"FIRED", "NEW", null};
        for (int i = 0; i < labels.length; i++) {
            // The first pass starts on the settings screen already open; later passes reopen Eli's
            // settings from the employees tab.
            if (i > 0) openMember("Eli Soto");
            assertEquals(labels[i], textOf(R.id.skipTextView));
            tap(R.id.skipTextView);
            confirm("updateEmployeeStatus");
            member = serverMember(employee);
            assertEquals(statuses[i], member == null ? null : member.getString("status"));
        }
        // The app keeps a cancelled invitation as a fired member.
        assertTrue(text(page(3).getView()).endsWith("Fired\nEli Soto\nBaker\n"));
    }

    /**
     * Each role change is checked in the database, in the list on screen and in the server's roles
     * JSON.
     */
    @Test
    public void rolesAreAddedRenamedAndDeleted() throws Exception {
        openJob();
        menu(R.id.job_settings);
        settingsRow("Roles");
        tap(R.id.fab);
        enter("addRole", "Baker");
        // The role id stored by the app must be the id the server holds, so both stores refer to
        // the same role.
        String id = row("SELECT id FROM role WHERE job = ? AND name = 'Baker'", job);
        assertEquals("[{\"id\":\"" + id + "\",\"name\":\"Baker\"}]", serverJob().getString("roles"));

        RecyclerView list = host.activity.findViewById(R.id.specialDaysRecyclerView);
        // Child 0 is the General entry that remains at the end, so child 1 is the first role; a
        // long press starts the selection that the edit and delete menu items act on.
        list.getChildAt(1).performLongClick();
        settle();
        menu(R.id.edit_item);
        enter("editRole", "Head baker");
        // Renaming keeps the id and changes only the name.
        assertEquals(id + "|Head baker", row("SELECT id, name FROM role WHERE job = ?", job));
        assertTrue(text(list).endsWith("Head baker\n"));
        assertEquals("[{\"id\":\"" + id + "\",\"name\":\"Head baker\"}]", serverJob().getString("roles"));

        // a second role joins the selection, and one delete removes both
        tap(R.id.fab);
        enter("addRole", "Cashier");
        list.getChildAt(2).performLongClick();
        settle();
        menu(R.id.delete_item);
        confirm("delete");
        // row() returns null once the job has no role rows left.
        assertEquals(null, row("SELECT id FROM role WHERE job = ?", job));
        assertEquals("General\n", text(list));
        assertEquals("[]", serverJob().getString("roles"));
    }

    /**
     * Each group change is checked on screen, in the database and in the server's groups JSON.
     */
    @Test
    public void groupsAreAddedGivenAManagerAndDeleted() throws Exception {
        openJob();
        menu(R.id.job_settings);
        settingsRow("Groups");
        tap(R.id.fab);
        tap(R.id.editGroupNameButton);
        enter("groupName", "Morning");
        tap(R.id.confirmButton);
        // A new group is stored with manager_id 0, meaning no manager picked yet.
        String id = row("SELECT id FROM `group` WHERE job = ? AND name = 'Morning' AND manager_id = 0", job);
        assertEquals("[{\"id\":\"" + id + "\",\"name\":\"Morning\",\"manager_id\":0}]", serverJob().getString("groups"));

        RecyclerView list = host.activity.findViewById(R.id.specialDaysRecyclerView);
        // Tapping an existing group opens its edit screen rather than starting a selection.
        tapRow(list, "Morning");
        tap(R.id.editGroupManagerButton);
        pick("Eli Soto");
        assertEquals("Eli Soto", textOf(R.id.groupManagerTextView));
        tap(R.id.confirmButton);
        // The manager picked by name is stored as the employee's user id.
        assertEquals(id + "|Morning|" + employee, row("SELECT id, name, manager_id FROM `group` WHERE job = ?", job));
        // Looked up again after returning to the list, rather than reusing the earlier reference.
        list = host.activity.findViewById(R.id.specialDaysRecyclerView);
        // The group's row shows only the manager's first name under the group name.
        assertTrue(text(list).contains("Morning\nEli\n"));
        assertEquals("[{\"id\":\"" + id + "\",\"name\":\"Morning\",\"manager_id\":" + employee + "}]", serverJob().getString("groups"));

        list.getChildAt(1).performLongClick();
        settle();
        menu(R.id.delete_item);
        confirm("delete");
        assertEquals(null, row("SELECT id FROM `group` WHERE job = ?", job));
        // Only the General entry with Ana's name is left once Morning is deleted.
        assertEquals("General\nAna Ruiz\n", text(list));
        assertEquals("[]", serverJob().getString("groups"));
    }

    /**
     * Adjustments are created and edited from job settings; no step touches the active flag.
     */
    @Test
    public void payRulesAreAddedAndUpdatedOnTheServerJob() throws Exception {
        openJob();
        menu(R.id.job_settings);
        settingsRow("Adjustments");
        tap(R.id.fab);
        tap(R.id.editNameButton);
        enter("name", "Night bonus");
        tap(R.id.editValueButton);
        enter("value", "12");
        tap(R.id.confirmButton);
        // The new rule is the job's first and only adjustment on the server.
        JSONObject rule = new JSONArray(serverJob().getString("adjustments")).getJSONObject(0);
        assertEquals("Night bonus|12.0|true", rule.get("name") + "|" + rule.get("value") + "|" + rule.get("active"));
        // The same rule id appears in the app's table; the value 12 is a decimal 12.0 on the
        // server, and active is true there and 1 in the database.
        assertEquals(rule.get("id") + "|Night bonus|12|1", row("SELECT id, name, value, active FROM adjustment WHERE job = ?", job));
        RecyclerView list = host.activity.findViewById(R.id.specialDaysRecyclerView);
        assertEquals("Night bonus\n", text(list));

        tapRow(list, "Night bonus");
        tap(R.id.editValueButton);
        enter("value", "20");
        tap(R.id.confirmButton);
        rule = new JSONArray(serverJob().getString("adjustments")).getJSONObject(0);
        assertEquals("Night bonus|20.0|true", rule.get("name") + "|" + rule.get("value") + "|" + rule.get("active"));
        // Editing keeps the rule's id and changes only its value, checked on both sides.
        assertEquals(rule.get("id") + "|Night bonus|20|1", row("SELECT id, name, value, active FROM adjustment WHERE job = ?", job));
    }

    /**
     * The job is renamed through job settings; then, from the Overview tab, last month's period is
     * locked for Eli only.
     */
    @Test
    public void jobIsRenamedAndAMembersPayPeriodLocked() throws Exception {
        openJob();
        menu(R.id.job_settings);
        settingsRow("Name");
        enter("EditTextDialog", "Bakery North");
        assertEquals("Bakery North", serverJob().getString("name"));
        // The new name reaches both the server and the app's job table.
        assertEquals("Bakery North", row("SELECT name FROM job WHERE id = ?", job));
        host.activity.onBackPressed();
        settle();
        // After going back, the job screen's toolbar shows the new name.
        assertEquals("Bakery North", ((Toolbar) host.activity.findViewById(R.id.tool_bar)).getTitle().toString());

        // Overview: the filter narrowed to Eli, then the lock of the last month's section.
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(4).select();
        settle();
        // The filter opens a member list; after the tap on Ana's row and the confirm, the lock
        // below reaches Eli only.
        page(4).getView().findViewById(R.id.filterView).performClick();
        settle();
        tapRow(host.activity.findViewById(R.id.recycleListView), "Ana Ruiz");
        tap(R.id.confirmButton);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        RecyclerView sections = page(4).getView().findViewById(R.id.tracksRecyclerView);
        // Scrolls to the top so that the section for last month is one of the rows laid out.
        sections.scrollToPosition(0);
        settle();
        // Section titles start with the period's first day as dd/MM; in March, last month's title
        // begins "01/02-".
        for (View section : rows(sections))
            if (text(section).startsWith(String.format("01/%02d-", today.minusMonths(1).getMonthValue()))) section.findViewById(R.id.lockDateButton).performClick();
        settle();
        // A period's lock locks the time up to the period's last day.
        String lockDate = today.withDayOfMonth(1).minusDays(1) + " 00:00:00";
        // The lock is sent only once the lock dialog is confirmed.
        confirm("lockDateDialog");
        // In March, withDayOfMonth(1) gives March 1 and minusDays(1) gives the last day of
        // February, stored with a midnight time.
        assertEquals(lockDate, serverMember(employee).getString("lock_date"));
        // Ana was filtered out, so her lock_date stays JSON null, which getString reads as "null".
        assertEquals("null", serverMember(manager).getString("lock_date"));
        // The app stores the same lock date in Eli's relation row.
        assertEquals(lockDate, row("SELECT lock_date FROM relation WHERE userID = ?", employee));
    }

    @Test
    public void dashboardTotalPaysFixedSalariesOnTwoWeekPeriods() throws Exception {
        // Ana worked an hour today; both members are paid a fixed amount each two weeks, from
        // anchors two weeks apart that are not today.
        host.server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(-1)));
        post(manager, "set_time", "");
        host.server.setClock(Clock.systemUTC());
        // The second call, with the clock restored, ends the hour that the first call started.
        post(manager, "set_time", "");
        // Midnight UTC three days ago, in epoch milliseconds; Eli's anchor is fourteen days
        // earlier still, 17 days ago.
        long anchor = LocalDate.now(ZoneOffset.UTC).minusDays(3).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Settings shared by both members; salary_type=1 with period_type=2 is the fixed pay on
        // two-week periods, and hourly_wage carries the fixed amount.
        String settings = "&salary_type=1&period_type=2&currency=USD&permission=0&group=0&role=0&description=&day_duration=0&payment_type=0"
                + "&payment_account_id=&color=-12723764&enable_overtime=false&base_hours=480&overtime=0&percentage_rate1=1.25&percentage_rate2=1.5&monitor_screen=false";
        // Ana gets 500 and Eli gets 300 per period.
        post(manager, "update_employee_info", "employeeID=" + manager + "&hourly_wage=500&start_period=" + anchor + settings);
        post(manager, "update_employee_info", "employeeID=" + employee + "&hourly_wage=300&start_period=" + (anchor - TimeUnit.DAYS.toMillis(14)) + settings);
        openJob();
        // Only Ana, who has time in the period, gets the fixed amount.
        assertEquals("$ 500.00", textOf(R.id.currentPayrollTextView));
    }

    /**
     * Changes are made on the server after the job is already open; the dashboard's sync button
     * must bring them into the app's database and lists.
     */
    @Test
    public void dashboardSyncPicksUpServerSideChanges() throws Exception {
        openJob();
        long newcomer = host.server.createUser("emp-2", "Noa", "Vidal", "noa@example.invalid");
        post(manager, "rename_job", "name=Bakery South");
        post(manager, "add_role", "role=Cashier");
        post(manager, "add_employee", "displayID=" + host.server.displayId(newcomer) + "&hourly_wage=9&salary_type=0&period_type=0&start_period=1&currency=EUR");
        page(0).getView().findViewById(R.id.syncButton).performClick();
        settle();
        assertEquals("Bakery South", row("SELECT name FROM job WHERE id = ?", job));
        assertEquals("Cashier", row("SELECT name FROM role WHERE job = ?", job));
        assertEquals("EUR", row("SELECT currency FROM relation WHERE userID = ?", newcomer));
        // Each round of the loop below reselects the employees tab, which also settles, so up to
        // five rounds give the list time to fill.
        String members = "";
        // The invitation may still be on its way from the database.
        for (int round = 0; round < 5 && !members.startsWith("Invited\nNoa Vidal\n"); round++) members = text(employeesTab());
        assertTrue(members, members.startsWith("Invited\nNoa Vidal\n"));
    }

    // ------------------------------------------------------------------ the user's steps

    /**
     * Runs the main looper until the app is quiet: nothing due on the main looper and no work on
     * the AsyncTask pool or Room's executor, a few times in a row; at most five seconds.
     */
    private static void settle() throws Exception {
        // The loop ends after four quiet rounds in a row or after five seconds; a busy round
        // resets the count to zero, and a timeout returns without failing.
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < end; ) {
            // The looper's clock moves on a little each round, so layout frames run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // A real sleep lets the AsyncTask and Room threads, which run outside the paused
            // looper, make progress.
            Thread.sleep(20);
            quiet = AppHost.busy() ? 0 : quiet + 1;
        }
        // Runs whatever is due on the looper right now before returning.
        ShadowLooper.idleMainLooper();
    }

    /** Logs in as the manager and opens the job from the jobs list. */
    private void openJob() throws Exception {
        // Logs in as the seeded manager, whose only job is the first row.
        host.login("mgr-1", "Ana", "Ruiz");
        settle();
        RecyclerView jobs = host.activity.findViewById(R.id.jobsRecycleView);
        jobs.getChildAt(0).performClick();
        settle();
    }

    /** A page of the job's tabs, as shown. */
    private Fragment page(int position) {
        // getItem is used only for the class of the fragment at that position; the fragment
        // actually shown is found among the job screen's child fragments, and null means none of
        // that class is added yet.
        ViewPager pager = host.activity.findViewById(R.id.tracksPager);
        Fragment made = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        for (Fragment f : host.screen().getChildFragmentManager().getFragments()) if (f.getClass() == made.getClass()) return f;
        return null;
    }

    /**
     * Selects tab 3 and settles so the employees list is laid out, then returns its root view.
     */
    private View employeesTab() throws Exception {
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(3).select();
        settle();
        return page(3).getView();
    }

    /** Taps the member's row in the employees tab: their settings open. */
    private void openMember(String name) throws Exception {
        tapRow(employeesTab().findViewById(R.id.recyclerView), name);
    }

    /** Taps the settings row that starts with the label. */
    private void settingsRow(String label) throws Exception {
        // Looks in the current screen's own recyclerView, not in the activity as a whole.
        tapRow(host.screen().getView().findViewById(R.id.recyclerView), label);
    }

    /** In a picker screen: taps the row and confirms. */
    private void pick(String label) throws Exception {
        RecyclerView list = host.screen().getView().findViewById(R.id.recyclerView);
        // Matching label plus newline requires a whole text line to end with the label, so "Baker"
        // would not match "Bakery"; every matching row is clicked.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(label + "\n")) list.getChildAt(i).performClick();
        tap(R.id.confirmButton);
    }

    private void tapRow(RecyclerView list, String startsWith) throws Exception {
        // The rows may still be on their way from the database or the server.
        for (int round = 0; round < 5; round++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Compares against all visible text in the row, first line first, so the prefix is
                // usually the row's title.
                if (text(list.getChildAt(i)).startsWith(startsWith)) {
                    list.getChildAt(i).performClick();
                    settle();
                    return;
                }
            }
            settle();
        }
        // After five rounds without a match, fails with the list's visible text to show what was
        // there.
        throw new AssertionError("no row " + startsWith + " in " + text(list));
    }

    /** The user picks a toolbar menu item. */
    private void menu(int id) throws Exception {
        Toolbar bar = host.activity.findViewById(R.id.tool_bar);
        // Fails if the item is hidden, rather than running an action the user could not reach.
        assertTrue(bar.getMenu().findItem(id).isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Taps the view on the screen. */
    private void tap(int id) throws Exception {
        host.activity.findViewById(id).performClick();
        settle();
    }

    /** Types the value into the open text dialog and confirms it. */
    private void enter(String tag, String value) throws Exception {
        // Every text dialog here uses hoursEditText as its input field; the dialog is looked up
        // again on each call.
        type(dialog(tag).findViewById(R.id.hoursEditText), value);
        dialog(tag).findViewById(R.id.confirmButton).performClick();
        settle();
    }

    /** Answers the open question dialog with its first button. */
    private void confirm(String tag) throws Exception {
        // primaryButton is the dialog's confirming answer, as in Fire or delete.
        dialog(tag).findViewById(R.id.primaryButton).performClick();
        settle();
    }

    private View dialog(String tag) {
        // Dialogs are found by the tag they were shown with in the activity's fragment manager; a
        // miss lists the fragments that are there.
        DialogFragment d = (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (d == null) throw new AssertionError("no dialog " + tag + " among " + host.activity.getSupportFragmentManager().getFragments());
        // The window's decor view lets findViewById search the dialog's own views, which are
        // outside the activity's layout.
        return d.getDialog().getWindow().getDecorView();
    }

    private static void type(View field, String value) {
        ((EditText) field).setText(value);
    }

    private String textOf(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /** What the member row's shift timer shows. */
    private static String timer(View list, String name) throws Exception {
        for (View row : rows(list.findViewById(R.id.recyclerView))) {
            if (text(row).startsWith(name)) {
                // Reads the TimerView's private timeText field by reflection, the text the timer
                // currently holds.
                java.lang.reflect.Field shown = row.findViewById(R.id.currentShiftTimer).getClass().getDeclaredField("timeText");
                shown.setAccessible(true);
                return (String) shown.get(row.findViewById(R.id.currentShiftTimer));
            }
        }
        throw new AssertionError("no member " + name);
    }

    /**
     * Expects three colon-separated parts: "01:02:03" gives 3600 + 120 + 3 = 3723.
     */
    private static int seconds(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /**
     * A snapshot of the children laid out right now; a RecyclerView has children only for rows on
     * screen.
     */
    private static View[] rows(ViewGroup list) {
        View[] out = new View[list.getChildCount()];
        for (int i = 0; i < out.length; i++) out[i] = list.getChildAt(i);
        return out;
    }

    // ------------------------------------------------------------------ what is stored

    /** Calls the server as the given user; returns the reply text. */
    private String post(long userId, String endpoint, String form) throws Exception {
        // The endpoint name is added to the server's base URL, and the request is a form post.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        // Every request carries a fresh token for the given user and the seeded job before the
        // form fields; an empty form leaves a trailing "&".
        c.getOutputStream().write(("token=" + host.server.issueToken(userId) + "&job=" + job + "&" + form).getBytes(StandardCharsets.UTF_8));
        // Reads the whole reply body; HttpURLConnection throws an IOException here when the server
        // answers with an error status.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The job as the server gives it to its manager. */
    private JSONObject serverJob() throws Exception {
        // Asks for the one seeded job and returns the object under data.job.
        return new JSONObject(post(manager, "get_jobs", "ids=[" + job + "]")).getJSONObject("data").getJSONObject("job");
    }

    /** The member's row on the server (employed, invited or not active), or null. */
    private JSONObject serverMember(long userId) throws Exception {
        // One get_jobs reply holds the job's members split across three lists.
        JSONObject data = new JSONObject(post(manager, "get_jobs", "ids=[" + job + "]")).getJSONObject("data");
        for (String list : new String[] {"employees", "employeesInvitations", "notActiveEmployees"}) {
            // Each list's first object maps the job id, as a string, to that job's member rows.
            JSONArray rows = data.getJSONArray(list).getJSONObject(0).getJSONArray(Long.toString(job));
            for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong("id") == userId) return rows.getJSONObject(i);
        }
        return null;
    }

    /** The first row of a query on the app's database as "a|b|c", or null. */
    private String row(String sql, Object... args) {
        // The args fill the ? placeholders in order; the cursor is closed by try-with-resources.
        try (Cursor c = AppDatabase.getInstance(host.activity).getOpenHelper().getReadableDatabase().query(sql, args)) {
            if (!c.moveToFirst()) return null;
            StringBuilder b = new StringBuilder();
            // A NULL column comes back from getString as null, which StringBuilder appends as
            // "null".
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
            return b.toString();
        }
    }

    /** The visible text under a view, one line per text view. */
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Skips views that are not visible, and their whole subtree, so text on hidden views is
        // left out.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty text views add no line; each non-empty one adds its text and a newline, in
        // depth-first order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
