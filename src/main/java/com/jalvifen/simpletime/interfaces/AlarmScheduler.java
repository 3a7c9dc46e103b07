/*
 * Schedules and cancels repeating wake-up alarms that broadcast to AlarmReceiver through the
 * system AlarmManager. A caller derives an int request code with buildRequestCode, then passes
 * that same code to scheduleRepeating and later to cancelReminder. Each reminder type maps to its
 * own broadcast action and each repeat interval to a period in milliseconds. An unmapped value
 * makes scheduling and cancelling return without doing anything.
 */
package com.jalvifen.simpletime.interfaces;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvifen.simpletime.utils.AlarmReceiver;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.model.Stamp;

public class AlarmScheduler {

    public enum RepeatInterval {FIFTEEN_MINUTES, HOUR, DAY, WEEk}
    public enum ReminderType {START_SHIFT, END_SHIFT}

    /**
     * Joins the stamp id, a flag digit (0 when local, 1 otherwise), the type ordinal and the index
     * as decimal text and parses it; for id 12, not local, END_SHIFT and index 3 the text is
     * "12113" and the code is 12113.
     */
    public static int buildRequestCode(Stamp ref, ReminderType type, int index) {

        int islocal = ref.isLocal() ? 0 : 1;

        String str = String.format("%s%s%s%s", ref.getId(), islocal, type.ordinal(), index);

        try {
            return Integer.parseInt(str);
        }
        catch(Exception ex) {
            // Text beyond the int range, such as a long id followed by the extra digits, fails to
            // parse and yields 0 after logging.
            CommonUtils.logError("can't parse Request code " + str);
            return 0;
        }
    }

    /**
     * Computes each period in int arithmetic; a week is 604,800,000 ms, which still fits in an
     * int, and the final 0 tells scheduleRepeating the value is unmapped.
     */
    private static long intervalMillis(RepeatInterval interval) {

        switch(interval) {
            case FIFTEEN_MINUTES:
                return 1000 * 60 * 15;
            case HOUR:
                return 1000 * 60 * 60;
            case DAY:
                return 1000 * 60 * 60 * 24;
            case WEEk:
                return 1000 * 60 * 60 * 24 * 7;
        }
        return 0;
    }

    /**
     * Each reminder type gets its own action, so start and end reminders that share a request code
     * remain separate alarms.
     */
    private static String actionFor(ReminderType type) {

        switch(type) {
            case START_SHIFT:
                return "simple_time.action.remainder_start_shift";
            case END_SHIFT:
                return "simple_time.action.remainder_end_shift";
        }
        return "";
    }

    public static void cancelAlarm(Context ctx, int requestCode) {

        // This fixed action must equal the one the alarm was registered with, otherwise the
        // rebuilt PendingIntent matches nothing and the cancel has no effect.
        String action = "com.jalvifen.timesaver.simple_time.remainder_exit";
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        Intent myIntent = new Intent(ctx, AlarmReceiver.class);
        myIntent.setAction(action);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, myIntent, flags);
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelReminder(Context ctx, ReminderType type, int requestCode) {

        String action = actionFor(type);

        if (action.equals("")) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // The intent is rebuilt without extras because PendingIntent matching ignores extras;
        // action, receiver class and request code must agree with those used in scheduleRepeating.
        Intent myIntent = new Intent(ctx, AlarmReceiver.class);
        myIntent.setAction(action);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, myIntent, flags);
        alarmManager.cancel(pendingIntent);
    }

    public static void scheduleRepeating(Context ctx,
                                         ReminderType type,
                                         RepeatInterval repeatInterval,
                                         int requestCode,
                                         long timeInMilli,
                                         Bundle data) {

        String action = actionFor(type);

        if (action.equals("")) {
            return;
        }

        long intervalMilli = intervalMillis(repeatInterval);

        if (intervalMilli == 0) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent myIntent = new Intent(ctx, AlarmReceiver.class);
        myIntent.setAction(action);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling with the same request code refreshes this bundle.
        myIntent.putExtra("data", data);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, myIntent, flags);
        // RTC_WAKEUP reads timeInMilli as wall-clock time and wakes the device; the inexact
        // variant lets the system shift deliveries to batch them with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeInMilli, intervalMilli, pendingIntent);
    }
}
