/*
 * Drives the app end to end under Robolectric, as a user would: tapping views, filling dialogs and
 * pickers, then checking both the screen and the rows the app stored in its database. Each test
 * first calls openLocalJob, which starts the app host, creates a job with fixed pay and opens its
 * dashboard. The other steps depend on that host and act on whatever screen it reports as current.
 * The helpers keep advancing the main looper between actions, because the app updates its screens
 * and database asynchronously. Database reads go straight to the open helper, while writes go
 * through write so that the app's observers refresh.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.CustomControls.CalendarView;
import com.jalvifen.simpletime.CustomControls.WeekView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Time tracking on a local job, from the app's start: skip login, create the job on the add-job
 * screen, open it, then track time the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalTrackingFlowTest {
    /**
     * Computed once when the class loads, in the system zone, as ISO yyyy-MM-dd. The tests append
     * a time to it, such as " 01:00:00", to match the text the app stores for start, end and date
     * columns.
     */
    private static final String TODAY = LocalDate.now(ZoneId.systemDefault()).toString();
    /**
     * Set by openLocalJob, so it stays null if a test fails before the host starts; stop() checks
     * for that.
     */
    private AppHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.stop();
    }

    @Test
    public void clockInAndOutOnTheDashboard() throws Exception {
        // Each test starts its own host, so the database holds only what this test creates.
        openLocalJob();
        ImageView play = host.activity.findViewById(R.id.playButton);
        play.performClick();
        // A running shift is a track row with no end. The button icon changes to pause only after
        // the app has handled the click, so the test waits for both.
        until(() -> count("SELECT * FROM track WHERE end IS NULL") == 1
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white_24dp);
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.currentShiftTimer).getVisibility());

        // Times are stored to the second, so without this wait the stop could land in the same
        // second as the start.
        Thread.sleep(1100); // a shift ends after it starts, to the second
        play.performClick();
        until(() -> count("SELECT * FROM track WHERE end IS NOT NULL") == 1
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_white_24dp);
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The expected texts come from the stored start and end rather than the wall clock, so
        // they match whatever the app actually saved.
        int seconds = storedSeconds();
        until(() -> text(R.id.todayDurationTextView).equals(DateValue.formatSeconds(seconds) + " h"));
        assertEquals(DateValue.formatSeconds(seconds) + " h", text(R.id.todayDurationTextView));
        // Pay is seconds × 20 / 3600 at the rate openLocalJob sets. For example, 2 seconds gives
        // 0.0111, which prints as "$ 0.01".
        assertEquals(String.format("$ %.2f", seconds * 20 / 3600f), text(R.id.todayIncomeTextView));
    }

    @Test
    public void addShiftByHandKeepsItsRules() throws Exception {
        openLocalJob();
        // Saves 01:00–02:30 today, which is stored as TODAY plus " 01:00:00" and " 02:30:00".
        addShift(1, 0, 2, 30);
        assertEquals(1, count("SELECT * FROM track WHERE start = '" + TODAY + " 01:00:00' AND end = '" + TODAY + " 02:30:00'"));

        // The refused save leaves the editor open. addShift reuses that editor, so the next
        // attempt types into the same screen.
        addShift(2, 0, 3, 0);
        assertTrue(dialogText(), dialogText().contains("overlaps another shift"));
        // An end earlier than the start is refused with the validation message.
        addShift(5, 0, 4, 0);
        assertTrue(dialogText(), dialogText().contains(host.activity.getString(R.string.time_validation_message)));
        closeEditor();
        // the job's lock date, as a sync stores it for the user
        write("INSERT INTO relation (userID, jobID, hourly_wages, start_period, `group`, role, lock_date, day_duration, color, "
                + "enable_overtime, base_hours, overtime, percentage_rate1, percentage_rate2, payment_type, enable_monitor, "
                + "enable_weekend_overtime, weekend_base_hours_percentage, weekend_base_hours, weekend_overtime, "
                + "weekend_percentage_rate1, weekend_percentage_rate2) VALUES (-2, -1, 0, 1, 0, 0, '" + TODAY
                + " 12:00:00', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
        // 05:00–06:00 lies before the 12:00 lock time just inserted for this user and job, so the
        // save is refused.
        addShift(5, 0, 6, 0);
        assertTrue(dialogText(), dialogText().contains(host.activity.getString(R.string.alert_date_locked)));
        // None of the three refused attempts wrote a row; only the first shift is stored.
        assertEquals(1, count("SELECT * FROM track"));

        // the start of the shift in progress can't move into the future (the day's last minute has none)
        closeEditor();
        // Past 23:58 there is no later minute left today to use as a future start, so this part is
        // skipped.
        if (LocalTime.now().isAfter(LocalTime.of(23, 58))) return;
        host.activity.findViewById(R.id.playButton).performClick();
        // The edit button is enabled only once the clock-in has gone through.
        until(() -> host.activity.findViewById(R.id.editShiftButton).isEnabled());
        host.activity.findViewById(R.id.editShiftButton).performClick();
        until(() -> host.screen() instanceof TrackEditFragment);
        // Picker 0 is the start. 23:59 is later than now because of the check above.
        pickers().get(0).setHour(23);
        pickers().get(0).setMinute(59);
        host.activity.findViewById(R.id.confirmButton).performClick();
        until(() -> !dialogText().isEmpty());
        assertTrue(dialogText(), dialogText().contains(host.activity.getString(R.string.future_shift_message)));
    }

    @Test
    public void editAndDeleteAShiftOfTheDay() throws Exception {
        openLocalJob();
        addShift(1, 0, 2, 30);
        RecyclerView days = host.activity.findViewById(R.id.employeesRecyclerView);
        // Child 0 holds the dashboard totals; the row for today is child 1.
        until(() -> days.getChildCount() > 1);
        days.getChildAt(1).performClick(); // the day's row under the dashboard totals
        until(() -> host.screen() instanceof TracksInfoFragment && shown(R.id.exitContainer) != null);

        shown(R.id.exitContainer).performClick();
        until(() -> host.screen() instanceof TrackEditFragment);
        // Picker 1 is the clock-out. Only its hour changes, so it keeps the minutes 30 and becomes
        // 03:30.
        pickers().get(1).setHour(3);
        host.activity.findViewById(R.id.confirmButton).performClick();
        until(() -> count("SELECT * FROM track WHERE end = '" + TODAY + " 03:30:00'") == 1);
        until(() -> shown(R.id.exitTimeText) != null && ((TextView) shown(R.id.exitTimeText)).getText().toString().startsWith("03:30"));
        // The edited shift runs from 01:00 to 03:30, which is 2:30:00.
        assertEquals("2:30:00 h", ((TextView) shown(R.id.totalTimeTextView)).getText().toString());

        // The long click selects the shift, so the menu can offer deletion.
        shown(R.id.arriveContainer).performLongClick();
        menu(R.id.delete_track);
        // dialogText joins every dialog text with " | ", so the first piece is the dialog's first
        // text view, the question.
        assertEquals("Delete this shift?", dialogText().split(" \\| ")[0]);
        pressDialogButton(R.id.primaryButton);
        until(() -> count("SELECT * FROM track") == 0);
        until(() -> shown(R.id.emptyView) != null);
        assertEquals(host.activity.getString(R.string.no_shifts_info), ((TextView) shown(R.id.emptyView)).getText().toString());
    }

    @Test
    public void monthWeekAndDayViews() throws Exception {
        openLocalJob();
        addShift(1, 0, 2, 30);
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(1).select();
        frame();
        String month = LocalDate.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM yyyy"));
        ViewPager months = host.activity.findViewById(R.id.monthPager);
        // Page 2500 is the current month, as the assertion after the today button shows, so 2501
        // is the month after it.
        months.setCurrentItem(2501); // the user swipes to next month
        frame();
        View todayButton = host.activity.findViewById(R.id.currentDayButton);
        // The today button is shown while the pager is away from the current month.
        assertEquals(View.VISIBLE, todayButton.getVisibility());
        todayButton.performClick();
        frame();
        assertEquals(2500, months.getCurrentItem());
        assertEquals(month, text(R.id.dateTextView));

        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        tapDay(visible(CalendarView.class), today);
        until(() -> host.screen() instanceof TracksInfoFragment);
        frame();
        ViewPager dayPager = host.activity.findViewById(R.id.dayPager);
        // The day pager uses the same scheme: page 2500 is today.
        assertEquals(2500, dayPager.getCurrentItem());
        WeekView week = visible(WeekView.class);
        // getDayOfWeek runs from Monday = 1 to Sunday = 7, so % 7 gives Sunday 0 through Saturday
        // 6.
        int index = today.getDayOfWeek().getValue() % 7; // Sunday first
        // Picks a neighbouring day in the same week: the day before, or Monday when today is
        // Sunday (column 0).
        int other = index == 0 ? 1 : index - 1;
        // Taps the centre of a column: (column + 0.5) × width / 7. With a width of 700, column 2
        // is at x = 250.
        tap(week, (other + 0.5f) * week.getWidth() / 7f, week.getHeight() / 2f);
        until(() -> dayPager.getCurrentItem() != 2500);
        // The pager moves by the column difference. For index 3 and other 2 it lands on 2499; for
        // index 0 and other 1 it lands on 2501.
        assertEquals(2500 + other - index, dayPager.getCurrentItem());
        tap(week, (index + 0.5f) * week.getWidth() / 7f, week.getHeight() / 2f);
        until(() -> dayPager.getCurrentItem() == 2500);
        frame();

        // the day's pay rows open the pay breakdown: 1 base hour, then half an hour at 125%
        RecyclerView details = host.activity.findViewById(R.id.detailsRecyclerView);
        until(() -> details.getChildCount() > 0);
        details.getChildAt(0).performClick();
        until(() -> host.screen() instanceof ShiftDetailsFragment && text(R.id.totalView).length() > 0);
        assertTrue(text(R.id.hourlyWagesView), text(R.id.hourlyWagesView).contains("$ 20.00"));
        // The 1.5 h shift splits into 1 base hour at 20 and 0.5 h at 125% of 20, which is 25 an
        // hour, so 12.50.
        assertTrue(text(R.id.overtimeView), text(R.id.overtimeView).contains("0:30") && text(R.id.overtimeView).contains("$ 12.50"));
        // 20.00 + 12.50 = 32.50.
        assertEquals("$ 32.50", text(R.id.totalView));
    }

    @Test
    public void markTodayAbsent() throws Exception {
        openLocalJob();
        host.activity.findViewById(R.id.addAbsentDayButton).performClick();
        // Waits for more than one row, because the test picks the second row (child 1).
        until(() -> host.screen() instanceof SelectAbsentFragment && ((RecyclerView) host.activity.findViewById(R.id.recyclerView)).getChildCount() > 1);
        RecyclerView absences = host.activity.findViewById(R.id.recyclerView);
        assertEquals("Paid day off", ((TextView) absences.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
        absences.getChildAt(1).performClick();
        host.activity.findViewById(R.id.confirmButton).performClick();
        // An absence is stored as a day_info row flagged absent_day = 1, dated today at midnight.
        until(() -> count("SELECT * FROM day_info WHERE absent_day = 1 AND date = '" + TODAY + " 00:00:00'") == 1);
        until(() -> host.screen() instanceof JobTabsFragment && text(R.id.todayIncomeTextView).equals("$ 180.00"));
        assertEquals("$ 180.00", text(R.id.todayIncomeTextView)); // 9 paid hours at 20

        RecyclerView days = host.activity.findViewById(R.id.employeesRecyclerView);
        until(() -> days.getChildCount() > 1);
        days.getChildAt(1).performClick();
        // On the day screen, the absence shows its name in place of the shifts.
        until(() -> host.screen() instanceof TracksInfoFragment && shown(R.id.textView) != null);
        assertEquals("Paid day off", ((TextView) shown(R.id.textView)).getText().toString());
    }

    @Test
    public void addEditAndDeleteAnAdjustmentOfTheDay() throws Exception {
        openLocalJob();
        host.activity.findViewById(R.id.addAdjustmentButton).performClick();
        until(() -> host.screen() instanceof AdjustmentRequestFragment);
        setAmount("25");
        // The total mirrors the typed amount, formatted with two decimals.
        assertEquals("$ 25.00", text(R.id.totalTextView));
        host.activity.findViewById(R.id.confirmButton).performClick();
        // A new adjustment is stored with type 1 and the typed amount.
        until(() -> count("SELECT * FROM adjustment_request WHERE amount = 25 AND type = 1") == 1);

        // the day's adjustments row opens the day's list; a tap opens the adjustment
        until(() -> host.screen() instanceof JobTabsFragment && ((RecyclerView) host.activity.findViewById(R.id.employeesRecyclerView)).getChildCount() > 1);
        ((RecyclerView) host.activity.findViewById(R.id.employeesRecyclerView)).getChildAt(1).performClick();
        until(() -> host.screen() instanceof TracksInfoFragment && shown(R.id.adjustmentContainer) != null);
        shown(R.id.adjustmentContainer).performClick();
        // Exactly one row: the adjustment just saved.
        until(() -> host.screen() instanceof AdjustmentRequestsDayFragment && ((RecyclerView) host.activity.findViewById(R.id.recyclerView)).getChildCount() == 1);
        ((RecyclerView) host.activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The editor shows the stored amount as a decimal number, "25.0".
        until(() -> host.screen() instanceof AdjustmentRequestFragment && text(R.id.amountTextView).equals("25.0"));
        setAmount("30");
        host.activity.findViewById(R.id.confirmButton).performClick();
        // Editing changes the same row rather than adding one, so only one row holds 30.
        until(() -> count("SELECT * FROM adjustment_request WHERE amount = 30") == 1);
        until(() -> host.screen() instanceof AdjustmentRequestsDayFragment && text(R.id.totalTextView).equals("Total $ 30.00"));

        // the day's custom amount, as the job's day record holds it, is edited the same way
        write("INSERT INTO day_info (date, bonus, note, relation, absent_day) VALUES ('" + TODAY + " 00:00:00', 40, '', '-2-1&true', 0)");
        // The day record adds a second row, so the total is 30 + 40 = 70.
        until(() -> ((RecyclerView) host.activity.findViewById(R.id.recyclerView)).getChildCount() == 2);
        assertEquals("Total $ 70.00", text(R.id.totalTextView));
        RecyclerView list = host.activity.findViewById(R.id.recyclerView);
        // Child 0 is now the day record, as its amount of 40.0 shows.
        list.getChildAt(0).performClick();
        until(() -> host.screen() instanceof AdjustmentRequestFragment && text(R.id.amountTextView).equals("40.0"));
        setAmount("50");
        host.activity.findViewById(R.id.confirmButton).performClick();
        until(() -> count("SELECT * FROM day_info WHERE bonus = 50") == 1);

        // After the edit the total is 30 + 50 = 80.
        until(() -> host.screen() instanceof AdjustmentRequestsDayFragment && text(R.id.totalTextView).equals("Total $ 80.00"));
        list = host.activity.findViewById(R.id.recyclerView);
        // The long click starts a selection, and the plain click on the other row adds it, so a
        // single delete removes both.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        menu(R.id.delete_item);
        pressDialogButton(R.id.primaryButton);
        // Deleting clears both kinds of entry: the adjustment row and the day record.
        until(() -> count("SELECT * FROM adjustment_request") == 0 && count("SELECT * FROM day_info") == 0);
        until(() -> text(R.id.totalTextView).equals("Total $ 0.00"));
        assertEquals("Total $ 0.00", text(R.id.totalTextView));
    }

    @Test
    public void overviewPayPeriodsAndADateRange() throws Exception {
        openLocalJob();
        addShift(1, 0, 2, 30);
        // The current pay period holds the same 1.5 h shift, worth 32.50.
        until(() -> text(R.id.currentPayrollTextView).equals("$ 32.50"));
        assertEquals("$ 32.50", text(R.id.currentPayrollTextView));

        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(2).select();
        frame();
        View section = visible(com.jalvifen.simpletime.CustomControls.PeriodSectionView.class);
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // The header runs from the 1st to the month's last day as dd/MM. For example, a 30-day
        // fourth month shows "01/04-30/04".
        assertEquals(String.format("01/%02d-%02d/%02d", today.getMonthValue(), today.lengthOfMonth(), today.getMonthValue()),
                ((TextView) section.findViewById(R.id.headerView)).getText().toString());
        assertEquals("1:30:00 h", ((TextView) section.findViewById(R.id.centerHeaderView)).getText().toString());
        assertEquals("$ 32.50", ((TextView) section.findViewById(R.id.sabHeaderView)).getText().toString());

        // a custom range from today (the range's end is the month's last day, at midnight)
        ((TabLayout) host.activity.findViewById(R.id.tracksTabLayout)).getTabAt(0).select();
        frame();
        host.activity.findViewById(R.id.dateRangeTextView).performClick();
        until(() -> host.screen() instanceof DateRangeFragment);
        frame();
        View custom = host.activity.findViewById(R.id.customRangeButton);
        // The button receives a touch down and up at its centre instead of performClick.
        tap(custom, custom.getWidth() / 2f, custom.getHeight() / 2f);
        until(() -> host.activity.findViewById(R.id.editStartDateButton).isEnabled());
        host.activity.findViewById(R.id.editStartDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The range ends on the month's last day, so on that day the start moves back one day to
        // stay before the end.
        LocalDate start = today.getDayOfMonth() == today.lengthOfMonth() ? today.minusDays(1) : today;
        // DatePickerDialog months count from 0, hence the - 1.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !picker.isShowing());
        host.activity.findViewById(R.id.confirmButton).performClick();
        until(() -> host.screen() instanceof JobTabsFragment);
        // The chosen start is kept in preferences as the date at midnight.
        assertEquals(start + " 00:00:00", ScheduleHelper.getPreferences(host.activity).getString("1&true-start-range", ""));
        String pattern = DateValue.getDatePattern(host.activity);
        // The range label begins with the start date, formatted in the user's date pattern.
        until(() -> text(R.id.dateRangeTextView).startsWith(new DateValue(start.getYear(), start.getMonthValue(), start.getDayOfMonth()).format(pattern)));
        // The range includes today, so it holds the 32.50 shift.
        assertEquals("$ 32.50", text(R.id.customRangeTextView));
    }

    @Test
    public void exportTheSheetAndShareIt() throws Exception {
        openLocalJob();
        addShift(1, 0, 2, 30);
        File folder = new File(host.activity.getExternalFilesDir(""), "BatchTime");
        folder.mkdirs();
        // A stale sheet placed in the export folder.
        File old = new File(folder, "TimeSheet (old).xls");
        assertTrue(old.createNewFile());

        host.activity.findViewById(R.id.exportImageButton).performClick();
        // The export starts a chooser activity, which wraps the actual send intent.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // The file name spans the 1st to the month's last day. For example, a 30-day fourth month
        // gives "TimeSheet (01-30.04.<year>).xls".
        String name = String.format("TimeSheet (01-%d.%02d.%d).xls", today.lengthOfMonth(), today.getMonthValue(), today.getYear());
        assertTrue(new File(folder, name).length() > 0);
        // Exporting removes the older sheet from the folder.
        assertFalse(old.exists());
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI from the app's file provider, not a raw file path.
        assertEquals("com.example.simpletime.fileprovider", stream.getAuthority());
        assertEquals(name, stream.getLastPathSegment());
    }

    // ---- the user's steps

    /**
     * Skips login, names the job on the add-job screen, creates it and opens it from the jobs list.
     * Its pay is set as the pay screens store it: 20 an hour, overtime at 125% after one hour.
     */
    private void openLocalJob() throws Exception {
        // Everything later in the test relies on this host and its activity.
        host = AppHost.start();
        until(() -> host.activity.findViewById(R.id.skipTextView) != null);
        host.activity.findViewById(R.id.skipTextView).performClick();
        until(() -> host.screen() instanceof AddJobFragment);
        host.activity.findViewById(R.id.editNameButton).performClick();
        // The job name is typed into the dialog fragment tagged "EditTextDialog".
        until(() -> host.activity.getSupportFragmentManager().findFragmentByTag("EditTextDialog") != null);
        typeInDialog("EditTextDialog", "Cafe");
        host.activity.findViewById(R.id.createJobButton).performClick();
        // Waits for the jobs list and for the stored job_setting row, so the update below has a
        // row to change.
        until(() -> host.screen() instanceof ActiveJobsFragment && count("SELECT * FROM job_setting") == 1);
        // This has no WHERE clause; only one job exists at this point.
        write("UPDATE job_setting SET hourly_wages = 20, base_salary = 60, overtime2 = 120");
        RecyclerView jobs = host.activity.findViewById(R.id.jobsRecycleView);
        until(() -> jobs.getChildCount() == 1);
        jobs.getChildAt(0).performClick();
        // Waits until the add-shift button is actually on screen, not just inflated.
        until(() -> host.screen() instanceof JobTabsFragment && host.activity.findViewById(R.id.addShiftButton) != null
                && host.activity.findViewById(R.id.addShiftButton).isShown());
    }

    /** Dashboard "Add shift": the clock-in and clock-out pickers of today, then save. */
    private void addShift(int h1, int m1, int h2, int m2) {
        // When a refused save has left the editor open, the new times go into that same editor.
        if (!(host.screen() instanceof TrackEditFragment)) {
            host.activity.findViewById(R.id.addShiftButton).performClick();
            until(() -> host.screen() instanceof TrackEditFragment);
            // The job's lock date is read while the editor opens, so the test gives it time before
            // saving.
            idle(300); // the editor reads the job's lock date
        }
        // Closes any earlier refusal dialog, so a dialog that appears after this save is a new
        // one.
        dismissDialogs();
        // The pickers come in view order: index 0 is clock-in, index 1 is clock-out.
        List<TimePicker> pickers = pickers();
        pickers.get(0).setHour(h1);
        pickers.get(0).setMinute(m1);
        pickers.get(1).setHour(h2);
        pickers.get(1).setMinute(m2);
        host.activity.findViewById(R.id.confirmButton).performClick();
        // Either the save went through and the editor closed, or a dialog is explaining the
        // refusal.
        until(() -> !(host.screen() instanceof TrackEditFragment) || !dialogText().isEmpty());
        // Then waits for the screen to settle: either the editor is still shown, or the
        // dashboard's duration view exists again.
        until(() -> host.screen() instanceof TrackEditFragment || host.activity.findViewById(R.id.todayDurationTextView) != null);
    }

    private void closeEditor() {
        // Refusal dialogs are closed before the editor's cancel button is pressed.
        dismissDialogs();
        host.activity.findViewById(R.id.cancelButton).performClick();
        until(() -> host.screen() instanceof JobTabsFragment);
    }

    private void setAmount(String amount) {
        host.activity.findViewById(R.id.editAmountButton).performClick();
        until(() -> host.activity.getSupportFragmentManager().findFragmentByTag("value") != null);
        typeInDialog("value", amount);
    }

    private void typeInDialog(String tag, String value) {
        DialogFragment dialog = (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.requireDialog().findViewById(R.id.hoursEditText)).setText(value);
        dialog.requireDialog().findViewById(R.id.confirmButton).performClick();
        // The dialog fragment is removed once it has accepted the value.
        until(() -> host.activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** The framework's path for a tap on an options-menu item. */
    private void menu(int id) {
        // Rebuilds the menu and runs the looper, so the items reflect the current selection before
        // one is looked up.
        host.activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(host.activity).getOptionsMenu().findItem(id));
        // Each menu action tested here opens a confirmation dialog.
        until(() -> !dialogText().isEmpty());
    }

    private void pressDialogButton(int id) {
        // Presses the button with this id in every dialog fragment that still holds a dialog.
        for (Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((DialogFragment) f).getDialog().findViewById(id).performClick();
            }
        }
        // Waits until no showing dialog has any text, meaning the press closed them.
        until(() -> dialogText().isEmpty());
    }

    private void dismissDialogs() {
        // Every dialog fragment is dismissed, whether its dialog is showing or not.
        for (Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        }
        until(() -> dialogText().isEmpty());
    }

    private static void tap(View view, float x, float y) {
        // Coordinates are relative to the view. The down and up events share the same point and
        // time 0, which makes a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapDay(View calendar, LocalDate date) {
        Calendar first = Calendar.getInstance();
        first.set(date.getYear(), date.getMonthValue() - 1, 1);
        // DAY_OF_WEEK counts Sunday as 1, so the month's first day sits in column DAY_OF_WEEK - 1.
        // For example, with the 1st on a Wednesday (4), day 10 is cell 9 + 3 = 12.
        int cell = date.getDayOfMonth() - 1 + first.get(Calendar.DAY_OF_WEEK) - 1;
        // The grid is 7 columns by 6 rows. Cell 12 is column 5, row 1.
        tap(calendar, (cell % 7 + 0.5f) * calendar.getWidth() / 7f, (cell / 7 + 0.5f) * calendar.getHeight() / 6f);
    }

    // ---- what the user sees, what is stored

    /** Runs the looper, with the clock, until the condition holds (about three seconds at most). */
    private void until(BooleanSupplier condition) {
        // Up to 60 rounds, each idling the looper clock by 20 ms and then sleeping 50 ms, which is
        // about three seconds.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // When the condition never holds, the loop returns silently; the assertion after it
            // reports the failure.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void idle(int millis) {
        // Repeats single looper rounds for the given wall-clock time. Each until(() -> true)
        // returns after one idle, without sleeping.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) until(() -> true);
    }

    /** Lets animations and pager scrolls finish, and draws the screen once as the display does. */
    private void frame() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = host.activity.getWindow().getDecorView();
        // The root must already be laid out with a nonzero size, because createBitmap rejects a
        // zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // One more looper round, so work posted during the draw runs too.
        until(() -> true);
    }

    private String text(int id) {
        View view = host.activity.findViewById(id);
        // A missing view reads as "", so until conditions can compare text before the screen
        // exists.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private List<TimePicker> pickers() {
        // Searches only the current screen's views, in depth-first order.
        return find(host.screen().getView(), TimePicker.class, new ArrayList<>());
    }

    private View shown(int id) {
        for (View v : find(host.screen().getView(), View.class, new ArrayList<>())) {
            // A view with this id that is laid out off screen has no visible rect and is skipped.
            if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) return v;
        }
        return null;
    }

    private <T extends View> T visible(Class<T> type) {
        Rect rect = new Rect();
        for (T v : find(host.screen().getView(), type, new ArrayList<>())) {
            // Skips the header week view and returns the first view of the type that shows more
            // than half its width, i.e. the page currently in view.
            if (v.getId() != R.id.headerWeekView && v.getGlobalVisibleRect(rect) && rect.width() > v.getWidth() / 2) return v;
        }
        return null;
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        // A view that is not shown is skipped together with all its children.
        if (view == null || !view.isShown()) return out;
        // Adds the parent before its children, so results come in pre-order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
            // Only showing dialogs count, so an empty result means no dialog text is on screen.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                for (TextView t : find(((DialogFragment) f).getDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                    // Every text ends with " | ", including the last one.
                    text.append(t.getText()).append(" | ");
                }
            }
        }
        return text.toString();
    }

    private int storedSeconds() {
        try (Cursor c = query("SELECT start, end FROM track")) {
            // Reads the first track row only; the calling test has exactly one.
            c.moveToFirst();
            // The pattern matches the text the app stores in start and end.
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The difference is taken in whole seconds, the unit the app stores times in.
            return (int) java.time.Duration.between(LocalDateTime.parse(c.getString(0), f), LocalDateTime.parse(c.getString(1), f)).getSeconds();
        }
    }

    private int count(String sql) {
        try (Cursor c = query(sql)) {
            // The cursor is closed by the try block once the rows have been counted.
            return c.getCount();
        }
    }

    private Cursor query(String sql) {
        // Reads go straight to the open helper, bypassing Room's observers, and the caller must
        // close the cursor.
        return AppDatabase.getInstance(host.activity).getOpenHelper().getReadableDatabase().query(sql);
    }

    /** A write through Room, off the main thread as Room asks, so its observers hear of it. */
    private void write(String sql) throws InterruptedException {
        AppDatabase db = AppDatabase.getInstance(host.activity);
        // Carries an exception out of the writer thread.
        RuntimeException[] failure = new RuntimeException[1];
        Thread writer = new Thread(() -> {
            try {
                db.runInTransaction(() -> db.getOpenHelper().getWritableDatabase().execSQL(sql));
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        });
        writer.start();
        // join makes the write finish before the test goes on.
        writer.join();
        // Rethrows on the test thread, so a failed statement fails the test.
        if (failure[0] != null) throw failure[0];
    }
}
