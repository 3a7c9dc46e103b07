/*
 * Handles notification action broadcasts. For each known action it reads the "data" bundle, checks
 * the keys it needs, cancels the matching notification through NotificationHelper and re-sends a
 * request action locally with the payload under "args". Confirm-style actions write the "confirm"
 * extra into the same bundle they forward, so the request receivers read the user's choice from
 * args. A missing bundle or key, or in most branches a null parsed stamp, ends handling with
 * nothing sent. Exceptions inside a branch are caught and passed only to the debug-gated toast.
 */
package com.jalvifen.simpletime.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.model.Stamp;

public class STNotificationBroadcastReceiver extends BroadcastReceiver {

    public STNotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();

        if (intentAction == null) return;
        boolean confirmRequest;
        Bundle data;
        switch (intentAction){

            // Deny and confirm share one branch; the user's choice comes from the "confirm" extra,
            // which is false when absent.
            case "simple_time.action.notification.deny_job":
            case "simple_time.action.notification.confirm_job":
                confirmRequest = intent.getBooleanExtra("confirm", false);
                data = intent.getBundleExtra("data");
                if(data == null) {
                    return;
                }
                try {
                    if (!data.containsKey("jobID")) {
                        return;
                    }

                    // The stamp is parsed only to cancel the notification; the forwarded bundle
                    // keeps the raw jobID string.
                    Stamp stamp = Stamp.parse(data.getString("jobID", ""));

                    if(stamp == null) return;

                    Intent setTime = new Intent("simple_time.action.action.request_confirm_job");
                    // The flag is written into the received bundle itself, so the forwarded args
                    // are the same keys plus "confirm".
                    data.putBoolean("confirm", confirmRequest);
                    setTime.putExtra("args", data);
                    // The notification is cancelled first; sendBroadcastSync then runs the request
                    // receivers before onReceive returns.
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.CONFIRM_JOB, stamp,null);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(setTime);


                } catch (Exception ex) {
                    CommonUtils.showToast(context,"Exception " + ex.getMessage());
                }
                break;
            // Set-time has no confirm flag. It needs a parsable jobID and a userID other than -1,
            // the default returned when the key is missing.
            case "simple_time.action.notification.set_time":
                data = intent.getBundleExtra("data");
                if(data == null) {
                    return;
                }
                try {
                    Stamp stamp = Stamp.parse(data.getString("jobID"));
                    long employeeID = data.getLong("userID", -1);

                    if(stamp == null || employeeID == -1) return;
                    // Local stamps go to the notification_set_time action and all others go to
                    // request_set_time; both get the same extras.
                    String action = stamp.isLocal() ? "simple_time.action.notification_set_time" : "simple_time.action.request_set_time";

                    Intent setTime = new Intent(action);
                    // jobID and userID go out both as top-level extras and inside args, so each
                    // target action finds them where it reads them.
                    setTime.putExtra("jobID", data.getString("jobID"));
                    setTime.putExtra("userID", employeeID);
                    // request_set_time reads jobID, userID and timezone from "args".
                    Bundle args = new Bundle();
                    args.putString("jobID", data.getString("jobID"));
                    args.putLong("userID", employeeID);
                    // timezone falls back to an empty string when the bundle lacks it.
                    args.putString("timezone", data.getString("timezone", ""));
                    setTime.putExtra("args", args);
                    // Both the start-shift and end-shift reminders for this stamp are cancelled,
                    // each with an empty bundle.
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.REMAINDER_START_SHIFT, stamp, new Bundle());
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.REMAINDER_END_SHIFT, stamp, new Bundle());
                    // Unlike the other branches this one uses sendBroadcast, so the request is
                    // handled after onReceive returns.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(setTime);
                } catch (Exception e) {
                    CommonUtils.showToast(context,"Exception " + e.getMessage());
                }
                break;
            // Track and delete-shift confirmations share one check: all four keys must be present,
            // or nothing is cancelled or sent.
            case "simple_time.action.notification.confirm_delete_shift":
            case "simple_time.action.notification.confirm_track":
                confirmRequest = intent.getBooleanExtra("confirm", false);
                data = intent.getBundleExtra("data");
                if(data == null) {
                    return;
                }
                try {
                    if (!data.containsKey("jobID")
                            || !data.containsKey("employeeID")
                            || !data.containsKey("notificationID")
                            || !data.containsKey("editShiftID")) {
                        return;
                    }

                    // The incoming action picks both the forwarded request action and the
                    // notification type to cancel.
                    boolean confirmTrack = intentAction.equals("simple_time.action.notification.confirm_track");
                    String intentData = confirmTrack
                            ? "simple_time.action.request_confirm_track"
                            : "simple_time.action.request_confirm_delete_track";

                    Intent setTime = new Intent(intentData);
                    data.putBoolean("confirm", confirmRequest);
                    setTime.putExtra("args", data);
                    // Cancels by the tag and ID the notification was posted with (2 for a track
                    // confirmation, 3 for a delete-shift confirmation).
                    NotificationHelper.cancelNotification(context, confirmTrack ? NotificationHelper.NotificationType.EDIT_TRACK : NotificationHelper.NotificationType.DELETE_TRACK, Stamp.parse(data.getString("jobID", "")), data);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(setTime);

                } catch (Exception ex) {
                    CommonUtils.showToast(context,"Exception " + ex.getMessage());
                }
                break;
            // An adjustment confirmation needs jobID, employeeID, notificationID and id, plus a
            // stamp that parses to non-null.
            case "simple_time.action.notification.confirm_adjustment":
                confirmRequest = intent.getBooleanExtra("confirm", false);
                data = intent.getBundleExtra("data");
                if(data == null) {
                    return;
                }
                try {
                    if (!data.containsKey("jobID")
                            || !data.containsKey("employeeID")
                            || !data.containsKey("notificationID")
                            || !data.containsKey("id")) {
                        return;
                    }

                    Stamp stamp = Stamp.parse(data.getString("jobID", ""));

                    if(stamp == null) return;

                    String intentData = "simple_time.action.request_confirm_adjustment_request";

                    Intent setTime = new Intent(intentData);
                    data.putBoolean("confirm", confirmRequest);
                    setTime.putExtra("args", data);
                    // Two cancellations happen: the untagged notification with ID 6 directly, then
                    // the CONFIRM_ADJUSTMENT_REQUEST one through NotificationHelper using the
                    // bundle.
                    NotificationManagerCompat.from(context).cancel(0x6);
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.CONFIRM_ADJUSTMENT_REQUEST, stamp,data);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(setTime);

                } catch (Exception ex) {
                    CommonUtils.showToast(context,"Exception " + ex.getMessage());
                }
                break;

            // Any other action is ignored.
            default:

        }
    }
}
