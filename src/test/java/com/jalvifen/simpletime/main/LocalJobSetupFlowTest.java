/*
 * Robolectric tests of local jobs, started from the login screen's skip: each test creates the job
 * "Bakery" or another, taps through the new-job checklist or the job's settings menu, then reads
 * the app's SQLite tables and SharedPreferences. Step helpers act on the current screen and idle
 * the main looper once, without waiting. The helpers open, dialog, row and menu wait through until
 * for the next screen, dialog, row or menu item to appear, so they come between steps. stored
 * polls a query until it returns the expected text, so writes made after a screen closes are still
 * caught.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.CustomControls.SearchListFragment;
import com.jalvifen.simpletime.CustomControls.TimeZoneListFragment;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A local job from the app's start (skip login): creating it, the new-job checklist, its settings
 * screens and deleting it, as a user taps through them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobSetupFlowTest {
    /**
     * Set by start; stays null if a test fails before that, which stop allows for.
     */
    private AppHost host;

    @Test
    public void skipLoginOpensTheNewJobScreenAndCreatesTheJobWithItsDefaults() throws Exception {
        startWithJob("Bakery");

        assertEquals("Bakery", text(row(R.id.jobsRecycleView, 0), R.id.jobName));
        // A new local job gets is_local 1, one job_setting row, four absent-day types, one
        // "Custom" adjustment, and reminder preferences keyed "1&true-" for job 1.
        assertEquals("Bakery 1", stored("select name, is_local from job", "Bakery 1"));
        assertEquals("1 1", stored("select count(*), local from job_setting where j_id = 1", "1 1"));
        assertEquals("4", stored("select count(*) from absent_day where job = 1", "4"));
        assertEquals("Custom 3 0.0", stored("select name, type, value from adjustment where job = 1", "Custom 3 0.0"));
        SharedPreferences prefs = ScheduleHelper.getPreferences(host.activity);
        assertTrue(prefs.getBoolean("1&true-enable-remainder", false));
        assertTrue(prefs.contains("1&true-remainder-mode"));
    }

    @Test
    public void valuesSetInTheNewJobChecklistReachTheCreatedJob() throws Exception {
        start();
        // "More settings" opens the checklist, whose rows 0 to 7 each lead to one group of
        // settings.
        tap(R.id.moreSettingsTextView);
        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 0);
        type("EditTextDialog", "Cafe");

        tapRow(R.id.recyclerView, 1);
        open(PayEditFragment.class);
        tap(R.id.editIntervalButton);
        // Index 1 of the pay interval popup; this test later expects salary_type 1.
        popupPick(1); // Fixed
        tap(R.id.editHourlyWagesButton);
        type("hourlyWage", "12.5");
        pickCurrency("E", "Euro");
        // The new rate of 20 from 2020-03-01 becomes the current wage, and the 12.5 typed before
        // it is kept in salary_history under that date.
        addRate(2020, 3, 1, "20");
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 2);
        tap(R.id.weeklyButton);
        tap(R.id.wedButton);
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 3);
        tap(R.id.fab);
        open(AddAdjustmentFragment.class);
        tap(R.id.editNameButton);
        type("name", "Tips");
        tap(R.id.editValueButton);
        type("value", "5");
        tap(R.id.confirmButton);
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 4);
        tap(R.id.monButton);
        tap(R.id.editStartShiftButton);
        // The start-shift time is kept in a per-job preference ending in "09:00:00".
        pickTime(9, 0);
        tap(R.id.editEndShiftButton);
        pickTime(17, 30);
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 5);
        tap(R.id.editPercentageRate1Button);
        // A percentage typed as 130 is stored as the factor 1.3.
        type("PERCENTAGE_RATE1", "130");
        // Saturday as weekend day is kept as "[7]".
        tap(R.id.weekendSatButton);
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 6);
        tap(R.id.fab);
        // 3 h 30 min is stored as 210 minutes, in row 5 because the four default days take ids 1
        // to 4.
        addAbsence("Training", "3", "30");
        tap(R.id.nextButton);

        open(SettingsFragment2.class);
        tapRow(R.id.recyclerView, 7);
        open(TimeZoneListFragment.class);
        // The side index letter scrolls the list; the row is then tapped by its text.
        tapText(R.id.sideRecyclerView, "T");
        tapText(R.id.recyclerView, "Tokyo");

        open(SettingsFragment2.class);
        pickColor();
        open(SettingsFragment2.class);
        tap(R.id.skipTextView);
        open(AddJobFragment.class);
        tap(R.id.createJobButton);
        open(ActiveJobsFragment.class);

        assertEquals("Cafe Asia/Tokyo", stored("select name, timezone from job", "Cafe Asia/Tokyo"));
        // -8388353 is 0xFF8000FF read as a signed int: the violet pickColor touches, opaque.
        String settings = "-8388353 1 20.0 EUR 1 4 1.3";
        assertEquals(settings, stored("select color, salary_type, hourly_wages, currency, period_type, start_period,"
                + " percentage_rate1 from job_setting", settings));
        assertEquals("2020-03-01 00:00:00 12.5", stored("select date, hourly_wages from salary_history", "2020-03-01 00:00:00 12.5"));
        assertEquals("Custom Tips", stored("select group_concat(name, ' ') from adjustment where job = 1", "Custom Tips"));
        assertEquals("Training 210", stored("select name, duration from absent_day where id = 5", "Training 210"));
        SharedPreferences prefs = ScheduleHelper.getPreferences(host.activity);
        assertTrue(prefs.getString("1&true-s-2", "").endsWith("09:00:00"));
        assertEquals("[7]", prefs.getString("1&true-weekend-days", ""));
    }

    @Test
    public void aLocalJobsSettingsAreChangedFromItsSettingsMenu() throws Exception {
        openBakerySettings();
        // The time zone of a local job is shown in its settings but not edited here.
        assertEquals("Etc/UTC", text(row(R.id.recyclerView, 7), R.id.contentView)); // time zone: shown, not editable

        tapRow(R.id.recyclerView, 0);
        type("EditTextDialog", "Bagels");
        assertEquals("Bagels", stored("select name from job", "Bagels"));

        tapRow(R.id.recyclerView, 1);
        open(PayEditFragment.class);
        tap(R.id.editHourlyWagesButton);
        type("hourlyWage", "15");
        pickCurrency("E", "Euro");
        addRate(2021, 1, 1, "18");
        tap(R.id.nextButton);
        assertEquals("18.0 EUR", stored("select hourly_wages, currency from job_setting", "18.0 EUR"));
        // As in the checklist, the wage of 15 typed before the new rate moves into history under
        // that rate's date.
        assertEquals("2021-01-01 00:00:00 15.0", stored("select date, hourly_wages from salary_history", "2021-01-01 00:00:00 15.0"));

        open(JobSettingsFragment.class);
        tapRow(R.id.recyclerView, 2);
        tap(R.id.sunButton);
        // A start date of 15 January gives start_period 15.
        pickDate(2026, 1, 15);
        tap(R.id.nextButton);
        open(JobSettingsFragment.class);
        tapRow(R.id.recyclerView, 3);
        tap(R.id.editPercentageRate2Button);
        type("PERCENTAGE_RATE2", "175");
        tap(R.id.nextButton);
        open(JobSettingsFragment.class);
        pickColor();
        assertEquals("15 1.75 -8388353", stored("select start_period, percentage_rate2, color from job_setting", "15 1.75 -8388353"));

        open(JobSettingsFragment.class);
        tapRow(R.id.recyclerView, 5);
        open(EditSpecialDaysFragment2.class);
        // Waits until position 3 is bound, i.e. the four default days are listed.
        row(R.id.specialDaysRecyclerView, 3); // the user sees the four default days before adding one
        tap(R.id.fab);
        addAbsence("Course", "2", "0");
        open(EditSpecialDaysFragment2.class);
        // Position 4 is the day just added, after the four defaults.
        longPress(R.id.specialDaysRecyclerView, 4);
        menu(R.id.edit_item);
        open(AddAbsentDayFragment.class);
        tap(R.id.editDurationButton);
        // 2 h 30 min is stored as 150.
        duration("AbsentDuration", "2", "30");
        tap(R.id.confirmButton);
        assertEquals("Course 150", stored("select name, duration from absent_day where id = 5", "Course 150"));
        open(EditSpecialDaysFragment2.class);
        longPress(R.id.specialDaysRecyclerView, 4);
        menu(R.id.delete_item);
        confirm("delete");
        assertEquals("4", stored("select count(*) from absent_day", "4"));

        back();
        open(JobSettingsFragment.class);
        tapRow(R.id.recyclerView, 6);
        open(EditSpecialDaysFragment.class);
        tap(R.id.fab);
        open(AddAdjustmentFragment.class);
        tap(R.id.editNameButton);
        type("name", "Bonus");
        tap(R.id.editValueButton);
        type("value", "10");
        tap(R.id.confirmButton);
        // Id 2 because the default "Custom" rule is id 1.
        assertEquals("2 Bonus 10.0", stored("select id, name, value from adjustment where id = 2", "2 Bonus 10.0"));
        // a rule paid per payroll (period 1) keeps its period when the user edits it
        back();
        open(JobSettingsFragment.class);
        // Written straight into the table, since no tapped screen here sets period 1.
        sql("update adjustment set period = 1 where id = 2");
        tapRow(R.id.recyclerView, 6);
        open(EditSpecialDaysFragment.class);
        tapRow(R.id.specialDaysRecyclerView, 1);
        open(AddAdjustmentFragment.class);
        tap(R.id.editValueButton);
        type("value", "12");
        tap(R.id.confirmButton);
        assertEquals("2 12.0 1", stored("select id, value, period from adjustment where name = 'Bonus'", "2 12.0 1"));
        open(EditSpecialDaysFragment.class);
        longPress(R.id.specialDaysRecyclerView, 1);
        menu(R.id.delete_item);
        confirm("delete");
        // Only the default rule remains after the delete.
        assertEquals("Custom", stored("select group_concat(name) from adjustment", "Custom"));
    }

    @Test
    public void aSavedOvertimeRateIsOfferedAgainUnchanged() throws Exception {
        openBakerySettings();
        tapRow(R.id.recyclerView, 3);
        tap(R.id.editPercentageRate2Button);
        // 117 is stored as 1.17; in binary floating point 1.17 × 100 comes out as
        // 116.99999999999999, so showing "117" again means it is rounded, not cut.
        type("PERCENTAGE_RATE2", "117");
        tap(R.id.nextButton);
        open(JobSettingsFragment.class);
        assertEquals("1.17", stored("select percentage_rate2 from job_setting", "1.17"));
        tapRow(R.id.recyclerView, 3);
        tap(R.id.editPercentageRate2Button);
        assertEquals("117", ((EditText) dialog("PERCENTAGE_RATE2").findViewById(R.id.hoursEditText)).getText().toString());
    }

    @Test
    public void aPayRateStaysWhenItsDeleteIsCancelledAndTheWageKeepsItsCents() throws Exception {
        openBakerySettings();
        openPay();
        tap(R.id.editHourlyWagesButton);
        type("hourlyWage", "15.5");
        tap(R.id.editHourlyWagesButton);
        // Confirming the dialog unchanged must keep 15.5 rather than drop its cents.
        dialog("hourlyWage").findViewById(R.id.confirmButton).performClick(); // OK on the shown wage
        addRate(2021, 1, 1, "18");
        tap(R.id.nextButton);
        assertEquals("2021-01-01 00:00:00 15.5", stored("select date, hourly_wages from salary_history", "2021-01-01 00:00:00 15.5"));

        openPay();
        longPress(R.id.historyRecyclerView, 1);
        menu(R.id.delete_item);
        // The secondary button cancels the delete, so the rate must stay.
        dialog("deleteDialog").findViewById(R.id.secondaryButton).performClick(); // cancel
        tapRow(R.id.historyRecyclerView, 1); // unselect
        tap(R.id.nextButton);
        open(JobSettingsFragment.class);
        // settle then a single read, since the count must already be 1 and there is no value to
        // wait for.
        host.settle();
        assertEquals("1", read("select count(*) from salary_history"));
    }

    @Test
    public void aSelectedLocalJobIsDeletedWithTheButton() throws Exception {
        startWithJob("Bakery");
        longPress(R.id.jobsRecycleView, 0);
        // The long press selects the job; the job-settings item appearing shows the selection is
        // active, and fab then deletes it.
        assertTrue(until(() -> menuShown(R.id.job_settings)));
        tap(R.id.fab);
        confirm("deleteJobDialog");

        // With no job left, the empty-list info shows, and deleting the job also removed its
        // settings, absent days and adjustments.
        assertTrue(until(() -> host.activity.findViewById(R.id.addJobInfo).getVisibility() == View.VISIBLE));
        assertEquals("0 0 0 0", stored("select (select count(*) from job), (select count(*) from job_setting),"
                + " (select count(*) from absent_day), (select count(*) from adjustment)", "0 0 0 0"));
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.stop();
    }

    // ---- the user's steps ----

    private void start() throws Exception {
        host = AppHost.start();
        // The skip link appears once the login screen is up; it leads to the new-job screen.
        assertTrue(until(() -> host.activity.findViewById(R.id.skipTextView) != null));
        host.activity.findViewById(R.id.skipTextView).performClick();
        open(AddJobFragment.class);
    }

    private void startWithJob(String name) throws Exception {
        start();
        tap(R.id.nameTextView);
        type("EditTextDialog", name);
        tap(R.id.createJobButton);
        open(ActiveJobsFragment.class);
        // The wait for one adapter item covers the job being written before the list reloads.
        assertTrue(until(() -> list(R.id.jobsRecycleView).getAdapter().getItemCount() == 1));
    }

    private void tap(int id) {
        // Looks the id up in the current screen's view, not the activity, so a same id on another
        // screen is not hit.
        host.screen().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void back() {
        host.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private void tapRow(int listId, int position) {
        row(listId, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void longPress(int listId, int position) {
        row(listId, position).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** The toolbar's menu item, as the user taps it. */
    private void menu(int id) {
        // Waits until the item is present and visible, since screens inflate their menu after
        // opening.
        assertTrue(until(() -> menuShown(id)));
        ((Toolbar) host.activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open text dialog with this tag and confirms it. */
    private void type(String tag, String text) {
        View dialog = dialog(tag);
        ((EditText) dialog.findViewById(R.id.hoursEditText)).setText(text);
        dialog.findViewById(R.id.confirmButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void duration(String tag, String hours, String minutes) {
        View dialog = dialog(tag);
        ((EditText) dialog.findViewById(R.id.hoursEditText)).setText(hours);
        ((EditText) dialog.findViewById(R.id.minutesEditText)).setText(minutes);
        dialog.findViewById(R.id.confirmButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void confirm(String tag) {
        // primaryButton is the confirming button of the app's dialogs.
        dialog(tag).findViewById(R.id.primaryButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based; callers pass 1 to 12.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pickTime(int hour, int minute) {
        // Takes the most recent dialog, so the tap that opened the picker must come just before.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of the open popup menu. */
    @SuppressWarnings("unchecked")
    private void popupPick(int position) throws Exception {
        // A popup is its own window, not in the activity's views, so its root is read from
        // WindowManagerGlobal's private list; the last one added is the open popup.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        // Layout gives the ListView children, so the one at the position can be clicked.
        layout(items);
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Creates the local job "Bakery" and opens its settings from the job's menu. */
    private void openBakerySettings() throws Exception {
        startWithJob("Bakery");
        tapRow(R.id.jobsRecycleView, 0);
        open(JobTabsFragment.class);
        menu(R.id.job_settings);
        open(JobSettingsFragment.class);
    }

    private void openPay() {
        open(JobSettingsFragment.class);
        tapRow(R.id.recyclerView, 1);
        open(PayEditFragment.class);
    }

    private void pickCurrency(String letter, String name) {
        tap(R.id.editCurrencyButton);
        open(SearchListFragment.class);
        tapText(R.id.sideRecyclerView, letter);
        tapText(R.id.recyclerView, name);
        open(PayEditFragment.class);
    }

    /** Adds a pay rate from a date; the rate before it stays on the days before. */
    private void addRate(int year, int month, int day, String rate) {
        tap(R.id.addRateButton);
        // The interval text opens the date picker; the dialog is found again by tag for each step.
        dialog("EditPayRateDialog").findViewById(R.id.intervalTextView).performClick();
        pickDate(year, month, day);
        ((EditText) dialog("EditPayRateDialog").findViewById(R.id.payRateEditText)).setText(rate);
        dialog("EditPayRateDialog").findViewById(R.id.confirmButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void addAbsence(String name, String hours, String minutes) {
        open(AddAbsentDayFragment.class);
        tap(R.id.editAbsentNameButton);
        type("AbsentName", name);
        tap(R.id.editDurationButton);
        duration("AbsentDuration", hours, minutes);
        tap(R.id.confirmButton);
    }

    /** Touches the colour ring straight below its centre (violet, #8000FF) and confirms. */
    private void pickColor() {
        tap(R.id.editColorButton);
        open(ColorPickerFragment.class);
        View picker = host.screen().getView().findViewById(R.id.colorPicker);
        // The touch point is 5 px inside the ring's bottom edge: for a 1080×1080 view, x = 540 and
        // y = 540 + 540 − 5 = 1075.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f + Math.min(picker.getWidth(), picker.getHeight()) / 2f - 5;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        tap(R.id.okButton);
    }

    // ---- what the user sees and what is stored ----

    private <T> void open(Class<T> screen) {
        // On timeout the message names the screen that was shown instead.
        assertTrue("screen " + screen.getSimpleName() + " expected, was " + host.screen(), until(() -> screen.isInstance(host.screen())));
    }

    private boolean menuShown(int id) {
        MenuItem item = ((Toolbar) host.activity.findViewById(R.id.tool_bar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    private View dialog(String tag) {
        // Queries again on every poll, since the dialog fragment is added, and its view created,
        // only after a later looper pass.
        Supplier<View> view = () -> {
            DialogFragment dialog = (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog == null ? null : dialog.getView();
        };
        assertTrue("dialog " + tag, until(() -> view.get() != null));
        return view.get();
    }

    private RecyclerView list(int id) {
        RecyclerView list = host.screen().getView().findViewById(id);
        // Laid out at a fixed phone size on every call, so rows beyond the screen Robolectric
        // gives are bound too.
        layout(list);
        return list;
    }

    private View row(int listId, int position) {
        // A view holder exists only once its position is bound, so this waits for the adapter's
        // data.
        assertTrue(until(() -> list(listId).findViewHolderForAdapterPosition(position) != null));
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapText(int listId, String text) {
        RecyclerView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any text containing the searched text, case ignored, so
            // the first row matching wins; "T" on the side index hits the row "T".
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The stored row as space-separated values, once it reads as expected or the wait ends. */
    private String stored(String query, String expected) {
        // The array lets the lambda keep the last read, so a failed wait still returns the actual
        // value for assertEquals to show.
        String[] value = {null};
        until(() -> expected.equals(value[0] = read(query)));
        return value[0];
    }

    private String read(String query) {
        try (Cursor cursor = AppDatabase.getInstance(host.activity).getOpenHelper().getReadableDatabase().query(query)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (rows.length() > 0) rows.append(' ');
                    // Values from all rows join with spaces, rows not marked apart. Float columns
                    // go through getFloat, so 20 reads "20.0" and 1.3 "1.3"; other columns are
                    // read as text.
                    rows.append(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(cursor.getFloat(i)) : cursor.getString(i));
                }
            }
            return rows.toString();
        }
    }

    private void sql(String statement) {
        // Writes directly to the database, outside the app's screens.
        AppDatabase.getInstance(host.activity).getOpenHelper().getWritableDatabase().execSQL(statement);
    }

    /** Runs the main looper until the condition holds, for at most about five seconds. */
    private boolean until(BooleanSupplier done) {
        // 250 rounds of 20 ms make about five seconds; a last check after the loop decides the
        // result.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private static void layout(View view) {
        // Exact 1080×1920 specs lay the view out the same size every time.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Depth-first, the view itself first; returns the first match, or null when none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
