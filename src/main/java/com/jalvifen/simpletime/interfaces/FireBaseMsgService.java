/*
 * Receives Firebase Cloud Messaging data messages, turns each one into a local broadcast Intent,
 * and registers refreshed device tokens. onMessageReceived reads the string "type" field and maps
 * it through parseMessageType to a MessageType. For that type it checks the required payload keys,
 * parses numeric IDs, wraps the job ID with Stamp.serialize and packs the fields into a Bundle
 * stored as the "args" extra. The Intent goes out through LocalBroadcastManager, so only receivers
 * registered in this app's process get it. onNewToken saves the token in the ScheduleHelper
 * preferences, marks it for refresh and uploads it with UpdateDeviceTokenTask, clearing the mark
 * on success.
 */
package com.jalvifen.simpletime.interfaces;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.task.UpdateDeviceTokenTask;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FireBaseMsgService extends FirebaseMessagingService {
    /**
     * Kinds of push message; none stands for any type code that parseMessageType does not
     * recognise, and onMessageReceived has no case for it, so such a message builds no Intent.
     */
    public enum MessageType {
        none,
        updateTrack,
        newJob,
        newTrack,
        confirmJob,
        requestEditTrack,
        confirmEditTrack,
        updateJob,
        updateSettings,
        deleteJob,
        updateEmployee,
        updateDayInfo,
        cancelRequest,
        updateGroup,
        updateRole,
        updateAdjustment,
        updateAdjustmentRequest,
        deleteAdjustmentRequest,
        updateSalaryHistory,
        deleteSalaryHistory,
        enableMonitor,
        updateLastUsed
    }

    /**
     * Maps the numeric string from the payload's "type" field to a MessageType by exact string
     * match: "1" through "19" follow enum order, "21" gives enableMonitor and "100" gives
     * updateLastUsed. Any other text, for example "20", "01" or " 1", returns none instead of
     * throwing. The caller rejects null first, since a switch on a null String throws
     * NullPointerException.
     */
    private MessageType parseMessageType(String message) {
        switch (message) {
            case "1":
                return MessageType.updateTrack;
            case "2":
                return MessageType.newJob;
            case "3":
                return MessageType.newTrack;
            case "4":
                return MessageType.confirmJob;
            case "5":
                return MessageType.requestEditTrack;
            case "6":
                return MessageType.confirmEditTrack;
            case "7":
                return MessageType.updateJob;
            case "8":
                return MessageType.updateSettings;
            case "9":
                return MessageType.deleteJob;
            case "10":
                return MessageType.updateEmployee;
            case "11":
                return MessageType.updateDayInfo;
            case "12":
                return MessageType.cancelRequest;
            case "13":
                return MessageType.updateGroup;
            case "14":
                return MessageType.updateRole;
            case "15":
                return MessageType.updateAdjustment;
            case "16":
                return MessageType.updateAdjustmentRequest;
            case "17":
                return MessageType.deleteAdjustmentRequest;
            case "18":
                return MessageType.updateSalaryHistory;
            case "19":
                return MessageType.deleteSalaryHistory;
            case "21":
                return MessageType.enableMonitor;
            case "100":
                return MessageType.updateLastUsed;
            default:
                return MessageType.none;
        }
    }

    /**
     * Works on the data map only, so a message that carries no data keys returns at once and
     * nothing is broadcast.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> payload = message.getData();
        if (payload.size() == 0)
            return;
        String sType = payload.get("type");     // message type
        // A data message without a type key is dropped; this also keeps null out of the string
        // switch in parseMessageType.
        if (sType == null)
            return;
        MessageType messageType = parseMessageType(sType);
        // Stays null when the type is none or a required key is absent, and then nothing is
        // broadcast after the try block.
        Intent intent = null;

        // Long.parseLong throws NumberFormatException on a non-numeric ID, for example jobID
        // "abc"; the catch only logs it. Every case assigns intent after all of its parsing, so a
        // failed parse leaves intent null and no broadcast goes out.
        try {
            switch (messageType) {
                case updateTrack: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String track = payload.get("track");
                    String org = payload.get("isOriginal");

                    // These four must be present; isStart is not checked because
                    // Boolean.parseBoolean(null) yields false, so a missing isStart is treated as
                    // a stop.
                    if (sJobID != null && sUserID != null && track != null && org != null) {
                        Bundle args = new Bundle();
                        // Job IDs arrive as plain decimal strings and every case re-encodes them
                        // with Stamp.serialize before they go into the Bundle, so receivers get
                        // the same serialized jobID form for each message type.
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("track", track);
                        // Only the text "true", in any letter case, gives true; any other value,
                        // including "1" or "yes", gives false.
                        args.putBoolean("isOriginal", Boolean.parseBoolean(org));
                        args.putBoolean("isStart", Boolean.parseBoolean(payload.get("isStart"))); // true if track is start, false if stop
                        intent = new Intent("simple_time.action.refresh_tracks");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                // Uses the same action and argument keys as updateTrack, so one receiver handles
                // both; here track may be null and isOriginal is always true.
                case newTrack: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    if (sJobID != null && sUserID != null) {
                        Bundle args = new Bundle();
                        args.putString("track", payload.get("track"));
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putBoolean("isStart", Boolean.parseBoolean(payload.get("isStart")));
                        args.putBoolean("isOriginal", true);
                        intent = new Intent("simple_time.action.refresh_tracks");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                // No field is required: a missing job or relation is stored as null, so the
                // new_job receiver has to cope with absent values.
                case newJob: {
                    Bundle args = new Bundle();
                    args.putString("job", payload.get("job"));
                    args.putString("relation", payload.get("relation"));
                    intent = new Intent("simple_time.action.new_job");
                    intent.putExtra("args", args);
                    break;
                }

                case confirmJob: {
                    String sJobID = payload.get("jobID");
                    if (sJobID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        // confirm is forwarded as the raw string here, whereas confirmEditTrack
                        // parses its confirm field into a boolean.
                        args.putString("confirm", payload.get("confirm"));
                        args.putString("employee", payload.get("employee"));
                        args.putString("relation", payload.get("relation"));
                        // Action strings follow two naming styles, simple_time.action.* for the
                        // track and new-job cases and fcm_action_* for the rest, so a receiver
                        // must register the exact string used in its case.
                        intent = new Intent("fcm_action_refresh_employee");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case requestEditTrack: {
                    // Presence is tested with containsKey rather than null checks; jobID and
                    // employeeID must also be numeric, or the parse below throws into the catch.
                    if (payload.containsKey("item") && payload.containsKey("jobID") && payload.containsKey("employeeID") && payload.containsKey("editShift")) {
                        String sJobID = payload.get("jobID");
                        String sEmployeeID = payload.get("employeeID");
                        Bundle args = new Bundle();
                        args.putString("item", payload.get("item"));
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("employeeID", Long.parseLong(sEmployeeID));
                        args.putString("editShift", payload.get("editShift"));
                        // oldShift is optional and its key is left out of the Bundle when the
                        // payload lacks it, so receivers see the key only when the sender included
                        // it.
                        if (payload.containsKey("oldShift"))
                            args.putString("oldShift", payload.get("oldShift"));
                        intent = new Intent("fcm_action_notification");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case confirmEditTrack: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String sNotificationID = payload.get("notificationID");
                    if (sJobID != null && sUserID != null && sNotificationID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        // A missing confirm parses as false.
                        args.putBoolean("confirm", Boolean.parseBoolean(payload.get("confirm")));
                        args.putLong("notificationID", Long.parseLong(sNotificationID));
                        intent = new Intent("fcm_action_confirm_track");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateJob: {
                    // The Bundle is built before the check and simply discarded when userID, job
                    // or settings is missing.
                    Bundle args = new Bundle();
                    String sUserID = payload.get("userID");
                    if (sUserID != null && payload.containsKey("job") && payload.containsKey("settings")) {
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("job", payload.get("job"));
                        args.putString("settings", payload.get("settings"));
                        intent = new Intent("fcm_action_update_job");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateSettings: {
                    Bundle args = new Bundle();
                    // Every message of this type yields a broadcast; version is forwarded even
                    // when absent, as null.
                    args.putString("version", payload.get("version"));
                    intent = new Intent("fcm_action_update_settings");
                    intent.putExtra("args", args);
                    break;
                }

                case deleteJob: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    if (sJobID != null && sUserID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        intent = new Intent("fcm_action_delete_job");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateEmployee: {
                    String employee = payload.get("employee");
                    String sJobID = payload.get("jobID");
                    String status = payload.get("status");
                    if (employee != null && sJobID != null) {
                        Bundle args = new Bundle();
                        args.putString("employee", employee);
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        // status is not required and may be stored as null.
                        args.putString("status", status);
                        intent = new Intent("fcm_action_update_employee");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateDayInfo: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String item = payload.get("item");
                    if (sJobID != null && sUserID != null && item != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("dayInfo", item);
                        intent = new Intent("fcm_action_update_day_info");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case cancelRequest: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String sNotificationID = payload.get("notificationID");
                    if (sJobID != null && sUserID != null && sNotificationID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        // The payload's userID goes in under the employeeID key, the same key
                        // requestEditTrack uses for its numeric person ID.
                        args.putLong("employeeID", Long.parseLong(sUserID));
                        args.putLong("notificationID", Long.parseLong(sNotificationID));
                        intent = new Intent("fcm_action_cancel_edit_request");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateGroup: {
                    String sJobID = payload.get("jobID");
                    String group = payload.get("group");
                    if (sJobID != null && group != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putString("group", group);
                        intent = new Intent("fcm_action_update_group");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateRole: {
                    String sJobID = payload.get("jobID");
                    String role = payload.get("role");
                    if (sJobID != null && role != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putString("role", role);
                        intent = new Intent("fcm_action_update_role");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateAdjustment: {
                    String sJobID = payload.get("jobID");
                    String adjustment = payload.get("adjustment");
                    if (sJobID != null && adjustment != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putString("adjustment", adjustment);
                        intent = new Intent("fcm_action_update_adjustment");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case deleteAdjustmentRequest: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String requestID = payload.get("requestID");

                    // All three fields are required, and requestID must parse as a long just like
                    // the IDs.
                    if (sJobID != null && sUserID != null && requestID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putLong("requestID", Long.parseLong(requestID));
                        intent = new Intent("fcm_action_delete_adjustment_request");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateAdjustmentRequest: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String item = payload.get("item");
                    // item is not required; when missing it is forwarded as a null request string.
                    if (sJobID != null && sUserID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("request", item);
                        intent = new Intent("fcm_action_update_adjustment_request");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateSalaryHistory: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String item = payload.get("item");
                    // As with adjustment requests, only jobID and userID are required; a missing
                    // item becomes a null salaryItem.
                    if (sJobID != null && sUserID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("salaryItem", item);
                        intent = new Intent("fcm_action_update_salary_history");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case deleteSalaryHistory: {
                    String sJobID = payload.get("jobID");
                    String sUserID = payload.get("userID");
                    String ids = payload.get("ids");
                    // ids is not required and is forwarded unparsed, possibly as null.
                    if (sJobID != null && sUserID != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        args.putLong("userID", Long.parseLong(sUserID));
                        args.putString("ids", ids);
                        intent = new Intent("fcm_action_delete_salary_history");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case enableMonitor: {
                    String sJobID = payload.get("jobID");
                    String sEnable = payload.get("enable");
                    if (sJobID != null && sEnable != null) {
                        Bundle args = new Bundle();
                        args.putString("jobID", Stamp.serialize(new Stamp(Long.parseLong(sJobID), false)));
                        // enable must be present, but any text other than "true" in some letter
                        // case turns the monitor setting off.
                        args.putBoolean("enable", Boolean.parseBoolean(sEnable));
                        intent = new Intent("fcm_action_enable_monitor");
                        intent.putExtra("args", args);
                    }
                    break;
                }

                case updateLastUsed: {
                    // This action carries no args extra at all, so its receiver gets no Bundle.
                    intent = new Intent("fcm_action_update_last_used");
                    break;
                }
            }
        } catch (Exception ex) {
            // the log prefix depends on the message type
            String prefix;
            // Picks the log prefix from the type that was being handled: the first five types
            // share one prefix, confirmEditTrack has its own, and every other type uses a third.
            switch (messageType) {
                case updateTrack:
                case newTrack:
                case newJob:
                case confirmJob:
                case requestEditTrack:
                    prefix = "FCM Exception: ";
                    break;
                case confirmEditTrack:
                    prefix = "FCM Service Exception ";
                    break;
                default:
                    prefix = "FCM Service ";
                    break;
            }
            // ex.getMessage() may be null, which concatenates to text such as "FCM Service null".
            CommonUtils.logError(prefix + ex.getMessage());
        }
        // At most one Intent per message is queued, for receivers registered with
        // LocalBroadcastManager in this process.
        if(intent != null)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The token and the haveToRefresh flag are saved before the upload starts, so if the server
     * never reports success the flag stays true and the token is already stored.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences.Editor prefs = ScheduleHelper.getPreferences(this).edit();
        prefs.putBoolean("haveToRefresh", true);
        prefs.putString("deviceToken", token);
        prefs.apply();
        // onTokenReceived does not change the token TokenManager holds; that value is set only
        // through setToken.
        TokenManager.getInstance().onTokenReceived(token);
        // The new token goes to the server (update_device) with the session token, as after login;
        // haveToRefresh is cleared only when the server reports success.
        ValueCallback<Bundle> callback = (bundle) -> {
            // A reply Bundle without the succeed key counts as a failure and leaves haveToRefresh
            // true.
            if (bundle.getBoolean("succeed", false)) {
                // A new editor is opened because the earlier one was already applied.
                ScheduleHelper.getPreferences(this).edit().putBoolean("haveToRefresh", false).apply();
            }
        };
        new UpdateDeviceTokenTask(token, callback).execute();
    }
}
