/*
 * Builds intents and local broadcasts for the app's screens, computes pay-period date ranges, and
 * manages per-job shift reminders and preference keys in a private SharedPreferences file.
 * scheduleShiftNotifications stores each weekday's start and end times under keys from
 * DayEntry.makeKey, moves each time forward to its next weekly occurrence and hands it to
 * AlarmScheduler. rescheduleWeek cancels alarms by rebuilding the same request codes.
 * clearEmployeePreferences removes those keys along with the job's other "%s-..." keys. All keys
 * embed Stamp.serialize of the job, so the same stamp must be used for reading, writing and
 * clearing.
 */
package com.jalvifen.simpletime.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.interfaces.AlarmScheduler;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.DayEntry;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;

/**
 * Intent factories, pay-period ranges, shift reminders and per-job preference helpers.
 */
public class ScheduleHelper {

    /**
     * Build an Intent that opens the system notification settings screen for this app.
     * On Android O+ it uses ACTION_APP_NOTIFICATION_SETTINGS; on older releases it
     * falls back to application detail settings.
     */
    public static Intent createNotificationSettingsIntent(Context context) {
        Intent intent = new Intent();
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so older releases open the app
        // details page, which is addressed by a package: URI instead of an extra.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        return intent;
    }

    /**
     * Build the {@code request_update_employee} intent carrying the employee's job,
     * wage and overtime fields in its "args" bundle. Returns null for a null job.
     */
    public static Intent createEmployeeUpdateIntent(Job stamp) {
        if (stamp == null) {
            return null;
        }
        Intent intent = new Intent("simple_time.action.request_update_employee");
        Bundle args = new Bundle();

        // The job id is sent as a serialized Stamp string, not as a raw id.
        args.putString("jobID", Stamp.serialize(new Stamp(stamp.getJobId(), false)));
        args.putInt("employeeID", stamp.getUserId());
        args.putInt("permission", stamp.getPermission().getCode());
        args.putFloat("hourlyWage", stamp.getHourlyWage());
        args.putInt("salaryType", stamp.getSalaryType().getCode());
        args.putInt("periodType", stamp.getPeriodType().getCode());
        args.putLong("startPeriod", stamp.getStartPeriod());
        args.putString("currency", stamp.getCurrency());
        args.putInt("group", stamp.getGroup());
        args.putInt("role", stamp.getRole());
        args.putString("description", stamp.getDescription());
        // paymentType is sent as its enum ordinal, while permission, salaryType and periodType use
        // getCode(). Receivers must decode each one the same way, and reordering the payment enum
        // changes the value that is sent.
        args.putInt("paymentType", stamp.getPaymentType().ordinal());
        args.putString("paymentAccountID", stamp.getPaymentAccountId());
        args.putInt("dayDuration", stamp.getDayDuration());
        args.putInt("color", stamp.getColor());
        args.putBoolean("enable_overtime", stamp.isOvertimeEnabled());
        args.putFloat("base_hours", stamp.getBaseHours());
        args.putFloat("overtime", stamp.getOvertime());
        args.putFloat("percentage_rate1", stamp.getRate1());
        args.putFloat("percentage_rate2", stamp.getRate2());
        args.putBoolean("monitor_screen", stamp.isMonitorScreen());

        intent.putExtra("args", args);
        return intent;
    }

    /**
     * Translate a {@code paymentDay} into a [start, end) {@link Pair2} range for the
     * given period type.
     *
     * @param today        the reference date.
     * @param paymentDay   day of month for MONTH, day of week for WEEK, a timestamp for TWO_WEEK.
     * @param period       the period type.
     * @param backRotation how many period-lengths to shift into the past (0 = current).
     * @param isReport     when true, the end date is moved back by a day, to the period's last day.
     */
    public static Pair2<DateValue, DateValue> getPeriodRange(DateValue today, long paymentDay, Settings2.PeriodType period, int backRotation, boolean isReport) {
        // Work on copies because the DateValue methods below change the object in place; the
        // caller's today must stay unchanged.
        DateValue fromDate = today.copy();
        DateValue untilDate = fromDate.copy();

        // A period type with no case here leaves both ends equal to today.
        switch (period) {
            case MONTH: {
                // Before this month's payment day, the period began last month. For example, today
                // the 10th with paymentDay 15 starts on the 15th of the previous month.
                if (fromDate.getDay() < paymentDay) {
                    fromDate.addMonths(-1);
                }
                // A month too short for paymentDay starts the period on the day after its last
                // day. For example, paymentDay 31 in a 30-day month gives the 1st of the next
                // month.
                if (fromDate.getDaysInMonth() < paymentDay) {
                    fromDate.setDay(fromDate.getDaysInMonth());
                    fromDate.addDays(1);
                } else {
                    fromDate.setDay((int) paymentDay);
                }
                if (backRotation > 0)
                    fromDate.addMonths(-backRotation);
                untilDate = new DateValue(fromDate);
                // The end is exclusive, one month after the start.
                untilDate.addMonths(1);
                break;
            }
            case TWO_WEEK: {
                // For TWO_WEEK, paymentDay is a timestamp used as an anchor. Its time of day is
                // cleared so the period starts at a day boundary.
                DateValue dateToCheck = new DateValue(paymentDay);
                dateToCheck.clearTime();
                // An anchor later than today steps back 14 days at a time until it is no longer
                // after today.
                if (today.isBefore(dateToCheck)) {
                    while (today.isBefore(dateToCheck)) {
                        dateToCheck.addDays(-14);
                    }
                } else {
                    // The anchor steps forward in 14-day strides while the next one is not after today.
                    while (true) {
                        DateValue nextDate = dateToCheck.copy();
                        nextDate.addDays(14);
                        if (today.isBefore(nextDate)) {
                            break;
                        }
                        dateToCheck.addDays(14);
                    }
                }
                // After either loop, the anchor is the latest 14-day step that is not after today,
                // with today earlier than anchor plus 14 days.
                fromDate = dateToCheck.copy();
                if (backRotation > 0)
                    fromDate.addDays(-backRotation * 14);
                untilDate = new DateValue(fromDate);
                untilDate.addDays(14);
                break;
            }
            case WEEK: {
                // This is the signed offset to the payment weekday. A positive offset lies ahead,
                // so a week is taken off to reach the most recent one. For example, paymentDay 6
                // on weekday 2 gives 4, then -3.
                int days = (int) paymentDay - fromDate.getDayOfWeek();
                if (days > 0) {
                    days -= 7;
                }
                fromDate.addDays(days);
                if (backRotation > 0)
                    fromDate.addDays(-backRotation * 7);
                untilDate = new DateValue(fromDate);
                untilDate.addDays(7);
                break;
            }
        }

        // Reports show the last day inclusively, so the exclusive end moves back one day.
        if (isReport) {
            untilDate.addDays(-1);
        }
        return new Pair2<>(fromDate, untilDate);
    }

    public static String getWeekendDays(SharedPreferences preferences, Stamp stamp) {
        // Defaults to "[]" when nothing is stored. clearEmployeePreferences removes the same key.
        return preferences.getString(String.format("%s-weekend-days", Stamp.serialize(stamp)), "[]");
    }

    /** Schedule shift-start / shift-end notifications for each day in the pattern. */
    public static void scheduleShiftNotifications(Context context, long userId, Company job, ArrayList<DayEntry> entries) {
        if (job == null)
            return;
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // today is used below only to move each reminder to a time that is not before now.
        DateValue today = DateValue.parse(DateValue.getDefaultTimeZone().getID());
        ArrayList<Pair<Boolean, DateValue>> list = new ArrayList<>();
        for (DayEntry day : entries) {
            // Binding each entry to this job first makes its preference keys and reminder codes
            // belong to the job that was passed in.
            day.setStamp(job.toRef());

            String startPreferencesKey = DayEntry.makeKey(day.getStamp(), true, day.getDay());
            String endPreferencesKey = DayEntry.makeKey(day.getStamp(), false, day.getDay());
            // An entry with an empty key is skipped entirely: nothing is stored or scheduled for
            // it.
            if (startPreferencesKey.equals("") || endPreferencesKey.equals("")) {
                continue;
            }

            boolean nullableStart = (day.getStart() == null);
            boolean nullableEnd = (day.getEnd() == null);

            // A missing start time deletes any stored start key and schedules no start reminder.
            if (nullableStart) {
                if (preferences.contains(startPreferencesKey)) {
                    editor.remove(startPreferencesKey);
                }
            } else {
                DateValue startDate = day.getStart().copy();
                // The stored string keeps the time exactly as given; only the alarm copy below is
                // moved.
                editor.putString(startPreferencesKey, startDate.format("yyyy-MM-dd HH:mm:ss"));
                // Moves the date within its own week to the entry's weekday. For example, weekday
                // 2 with day 5 adds 3 days.
                startDate.addDays(day.getDay() - startDate.getDayOfWeek());
                // Then steps forward a week at a time until the date is not before today, giving
                // the next occurrence.
                while (today.isAfter(startDate)) {
                    startDate.addDays(7);
                }
               list.add(new Pair(true, startDate));
            }

            if (nullableEnd) {
                if (preferences.contains(endPreferencesKey)) {
                    editor.remove(endPreferencesKey);
                }
            } else {
                DateValue endDate = day.getEnd().copy();
                editor.putString(endPreferencesKey, endDate.format("yyyy-MM-dd HH:mm:ss"));

                endDate.addDays(day.getDay() - endDate.getDayOfWeek());
                while (today.isAfter(endDate))
                    endDate.addDays(7);
                list.add(new Pair(false, endDate));
            }
        }
        // The key edits are applied before any alarm is scheduled.
        editor.apply();
        for (Pair<Boolean, DateValue> pair : list) {
            scheduleShiftNotification(context, userId, job, pair.first, pair.second);
        }
    }

    /**
     * Schedules a weekly start- or end-of-shift reminder through
     * {@link AlarmScheduler#scheduleRepeating} for the given date.
     */
    private static void scheduleShiftNotification(Context context, long userId, Company job, boolean isStart, DateValue date) {
        if (job == null || date == null) {
            return;
        }
        AlarmScheduler.ReminderType type = isStart ? AlarmScheduler.ReminderType.START_SHIFT
                : AlarmScheduler.ReminderType.END_SHIFT;
        Bundle data = new Bundle();
        data.putString("jobID", Stamp.serialize(job.toRef()));
        data.putString("name", job.getName());
        data.putInt("color", job.getSettings().getColor());
        data.putLong("userID", userId);
        // The code comes from job, reminder type and weekday, the same inputs rescheduleWeek uses
        // to rebuild codes for cancelling.
        int code = AlarmScheduler.buildRequestCode(job.toRef(), type, date.getDayOfWeek());
        // The first alarm fires at the date's millisecond time and then repeats weekly.
        AlarmScheduler.scheduleRepeating(context,
                type,
                AlarmScheduler.RepeatInterval.WEEk,
                code,
                date.getMillis(),
                data);

    }

    /**
     * Cancel every pending shift-reminder for the given stamp (7 days × 2 types).
     */
    public static void rescheduleWeek(Context context, Stamp stamp) {
        // Rebuilds the start and end request codes for weekday values 1 to 7 with the same
        // buildRequestCode call that scheduleShiftNotification uses.
        for (int i = 1; i < 8; i++) {
            int startCode = AlarmScheduler.buildRequestCode(stamp, AlarmScheduler.ReminderType.START_SHIFT, i);
            int endCode = AlarmScheduler.buildRequestCode(stamp, AlarmScheduler.ReminderType.END_SHIFT, i);
            AlarmScheduler.cancelReminder(context, AlarmScheduler.ReminderType.START_SHIFT, startCode);
            AlarmScheduler.cancelReminder(context, AlarmScheduler.ReminderType.END_SHIFT, endCode);
        }
    }

    /**
     * Sends a local {@code switch_fragment} broadcast with the fragment {@code name}
     * and optional {@code data}.
     */
    public static void broadcastSwitchFragment(Context context, String name, Bundle data) {
        Intent public_intent = new Intent("simple_time.action.switch_fragment");
        Bundle args = new Bundle();
        args.putString("name", name);
        if (data != null) {
            args.putBundle("data", data);
        }
        public_intent.putExtra("args", args);
        // sendBroadcastSync runs the matching local receivers before it returns, so the switch has
        // been handled when this method returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(public_intent);
    }

    /**
     * Sends a local {@code update_current_day} broadcast carrying the {@code showToday} flag.
     */
    public static void broadcastUpdateCurrentDay(Context context, boolean showToday) {
        Intent public_intent = new Intent("simple_time.action.update_current_day");
        Bundle args = new Bundle();
        args.putBoolean("showToday", showToday);
        public_intent.putExtra("args", args);
        // Also synchronous, so the receivers have updated when this method returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(public_intent);
    }

    /** Copies the employee's wage, salary type, overtime and currency fields onto a {@link Settings2} row. */
    public static void copyEmployeeSettings(Settings2 settings, Job stamp) {
        settings.setBaseRate(stamp.getHourlyWage());
        settings.setRateType(stamp.getSalaryType());
        // The names cross over here: overtime goes into minRate and baseHours into fixedRate.
        // computeBreakdown reads them back in that order, passing getFixedRate as baseHours and
        // getMinRate as thresholdMinutes.
        settings.setMinRate(stamp.getOvertime());
        settings.setFirstOvertimeMultiplier(stamp.getRate1());
        settings.setSecondOvertimeMultiplier(stamp.getRate2());
        settings.setCurrency(stamp.getCurrency());
        settings.setFixedRate(stamp.getBaseHours());
    }

    /** Read the per-job overtime-enabled flag out of SharedPreferences. */
    public static boolean isOvertimeEnabled(SharedPreferences preferences, Stamp stamp, boolean isWeekend) {
        // Defaults to true when no value is stored. The weekend flag selects the separate
        // "%s-weekend-overtime" key.
        return preferences.getBoolean(String.format(isWeekend ? "%s-weekend-overtime" : "%s-overtime", Stamp.serialize(stamp)), true);
    }

    public static SharedPreferences getPreferences(Context context) {
        // scheduleShiftNotifications and clearEmployeePreferences both read and write this one
        // private file.
        return context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /** Removes the per-job SharedPreferences keys. */
    public static void clearEmployeePreferences(Context context, Stamp stamp) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Each pattern gets the serialized stamp in place of %s. The list includes the keys read
        // by isOvertimeEnabled and getWeekendDays.
        String[] keylist = new String[]{
                "%s-overtime",
                "%s-weekend-overtime",
                "%s-enable-remainder",
                "%s-remainder-mode",
                "%s-weekend-days",
                "%s-start-range",
                "%s-end-range"
        };

        String serialized = Stamp.serialize(stamp);

        for (String key : keylist) {
            editor.remove(String.format(key, serialized));
        }
        // This removes the "<stamp>-request_notifications" key, which is built with its own format
        // string.
        editor.remove(String.format("%s-%s", serialized, "request_notifications"));
        // Clears the shift-time keys for weekday values 1 to 7 in the form
        // scheduleShiftNotifications writes them. Pending alarms are not touched here;
        // rescheduleWeek cancels those.
        for (int day = 1; day < 8; day++) {
            String startPreferencesKey = DayEntry.makeKey(stamp, true, day);
            String endPreferencesKey = DayEntry.makeKey(stamp, false, day);
            if (preferences.contains(startPreferencesKey)) {
                editor.remove(startPreferencesKey);
            }
            if (preferences.contains(endPreferencesKey)) {
                editor.remove(endPreferencesKey);
            }
        }
        // apply() commits all the removals together, asynchronously.
        editor.apply();
    }


}
