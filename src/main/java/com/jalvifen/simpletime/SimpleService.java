/*
 * Runs as a long-lived Android service that keeps the local database in step with pushed server
 * events, reminder alarms and connectivity changes. onCreate calls initReceivers, which reads the
 * connection state and prefs and then registers three receivers. The first is a local receiver for
 * the pushed and in-app actions. The second is a ServiceReceiver for the request actions. The
 * third, on API 24 and up only, is a system connectivity receiver that re-sends its broadcast
 * locally as network_changed. Most handlers validate a Bundle named args, then chain one-shot
 * LiveData lookups: each observe helper attaches observeForever and detaches after the first
 * value. They write results through EntityQueries and show or cancel notifications. Longer flows
 * return to the package-level handle methods through helper task objects. prefs and
 * networkAvailable are shared by all handlers and are only set once onCreate has run.
 */
package com.jalvifen.simpletime;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.main.ActiveJobsFragment;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.task.SaveEntryTask;
import com.jalvifen.simpletime.task.LoadByIdsTask;
import com.jalvifen.simpletime.task.UpdateEntryTask;
import com.jalvifen.simpletime.task.AuthenticateTask;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.NetworkHelper;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.PendingCountLiveData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler code runs from LocalBroadcastManager deliveries and LiveData callbacks. Both arrive on
 * the main thread, which the observeForever calls below require.
 */
public class SimpleService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so isCreated() tells whether a service instance
     * has its receivers registered.
     */
    private static boolean created = false;
    /**
     * Public and static, so it can be read or set without an instance. Nothing in this class
     * assigns it.
     */
    public static boolean started = false;
    /**
     * Read through isPaused and set through setPaused. openJobs uses it to choose between saving a
     * preference and broadcasting a fragment switch.
     */
    private static boolean paused = false;
    /**
     * Stays null until initReceivers runs from onCreate. onTaskRemoved, loadUserSettings,
     * saveSetting and every handler that reads the stored userID depend on onCreate having run
     * first.
     */
    SharedPreferences prefs = null;
    private BroadcastReceiver dataReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver mainReceiver;
    /**
     * Captured once in initReceivers and refreshed on each network_changed broadcast.
     * isHandledIntent reads it to decide whether request actions can go ahead while offline.
     */
    boolean networkAvailable;
    /**
     * Only ever set to false, when a network change arrives after a period without a connection.
     */
    private boolean synced;

    /**
     * Returning null means clients cannot bind. The service is meant to be used through start
     * requests, so this path only logs and shows a toast.
     */
    @Override
    public IBinder onBind(Intent intent) {
        CommonUtils.logError("SimpleService onBind");
        CommonUtils.showToast(this,"SimpleService onBind");

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CommonUtils.logError("onUnbind service");

        return super.onUnbind(intent);
    }

    /**
     * With START_STICKY the system may recreate the service after killing it and then call this
     * method with a null intent. The intent is ignored here, so a null one is harmless, and
     * onCreate re-registers the receivers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * created is set before initReceivers, so isCreated() already reports true while the receivers
     * are being registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        initReceivers();
    }

    /**
     * Runs when the app's task is swiped away. It stores the serialized form of a null Stamp under
     * jobID. apply writes asynchronously, and prefs must already have been set by onCreate.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("jobID", Stamp.serialize(null));
        editor.apply();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Clears created, resets the token, releases the cache and drops the local receivers on
     * shutdown. connectivityReceiver is null below API 24 because registerNetworkReceiver is skipped
     * there.
     */
    @Override
    public void onDestroy() {
        // The local receivers registered in initReceivers and registerActionReceiver are removed
        // below. A stale instance must not keep handling broadcasts after the service has stopped.
        super.onDestroy();
        CommonUtils.logError("SimpleService onDestroy");
        created = false;
        TokenManager.reset();
        AppCache.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver);

        if (connectivityReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered. The exception is
                // caught and reported in a toast, so shutdown still completes.
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ex) {
                CommonUtils.showToast(this, "SimpleService error: " + ex.getMessage());
            }
        }
    }

    /**
     * Handles the extras of a simple_time.action.ALARM broadcast by their type string. The start
     * and end reminders first check whether the user has an open shift. The exit reminder notifies
     * straight away without any database lookup.
     */
    private void handleRemainderAction(Context context, Bundle data) {
        if (data == null) return;

        // A missing type defaults to an empty string, which matches no case, so nothing happens.
        String action = data.getString("type", "");
        switch (action) {
            case "simple_time.action.remainder_start_shift":
            case "simple_time.action.remainder_end_shift": {
                Bundle bundleExtra = data.getBundle("data");
                if (bundleExtra == null) return;
                // Stamp.parse may return null for an unreadable id. That is checked only inside
                // the lookup callback, so the shift query still runs with a null job in the key.
                Stamp jobRef = Stamp.parse(bundleExtra.getString("jobID", ""));
                // userID defaults to -1 and is narrowed to int for the CompositeId. A stored value
                // outside the int range would wrap.
                long userId = bundleExtra.getLong("userID", -1L);
                String title = bundleExtra.getString("name", "");
                int color = bundleExtra.getInt("color", 0);

                AppDatabase db = AppDatabase.getInstance(context);
                CompositeId key = new CompositeId((int) userId, jobRef);
                boolean isStartAction = action.equals("simple_time.action.remainder_start_shift");

                //look for a shift with these keys; check if the action call for an end shift or start shift
                observeTrackAndUser(db, key, trackAndUser -> {
                    // The second element of the pair is the user's currently open shift for this
                    // job, or null when none is running.
                    Shift shift = trackAndUser.second;
                    // A start reminder fires only when no shift is running, and an end reminder
                    // only when one is. For example, an end alarm with shift == null gives (false
                    // || false), so the reminder is dropped.
                    if ((shift == null && isStartAction) || (shift != null && !isStartAction)) {
                        // An empty name also suppresses the notification, because the notification
                        // title depends on it.
                        if (jobRef != null && !title.equals("")) {
                            // The company lookup confirms that the job still exists locally. Only
                            // its time zone goes into the notification, for a server job's set_time.
                            observeJob(db, jobRef, company -> {
                                if (company == null) return;

                                NotificationHelper.NotificationType nt = isStartAction ?
                                        NotificationHelper.NotificationType.REMAINDER_START_SHIFT :
                                        NotificationHelper.NotificationType.REMAINDER_END_SHIFT;

                                sendNotification(nt, userId, jobRef, title, color, company.getTimeZone());
                            });
                        }
                    }
                });

                break;
            }

            // The exit reminder needs no shift or job lookup. It passes -1 as the user id and an
            // empty time zone.
            case "com.jalvifen.timesaver.simple_time.remainder_exit": {
                Bundle bundleExtra = data.getBundle("data");
                if (bundleExtra == null) return;
                Stamp jobRef = Stamp.parse(bundleExtra.getString("jobID", ""));
                String title = bundleExtra.getString("name", "");
                int color = bundleExtra.getInt("color", 0);

                if (jobRef != null && !title.equals("")) {
                    sendNotification(NotificationHelper.NotificationType.REMAINDER_EXIT, -1L, jobRef, title, color, "");
                }

                break;
            }
        }
    }

    /**
     * Builds the notification that tells the employee the outcome of an edit or delete request.
     * approved selects both the status text and the notification type. The request type selects
     * the title text. A type outside the four listed leaves content as an empty string.
     */
    private void sendEditResultNotification(Company company, boolean approved, long userId, long notificationID, ShiftRequest.RequestType type) {
        Bundle args = new Bundle();
        args.putString("jobID", Stamp.serialize(company.toRef()));
        args.putInt("color", company.getSettings().getColor());

        String status = getString(approved ? R.string.shift_confirm_status : R.string.shift_denied_status);
        String content = "";

        // For example, type CONFIRM_DELETE_SHIFT with approved true takes the second branch. It
        // gives "<delete title> <confirm status>" and shows CONFIRM_EDIT_REQUEST, because the type
        // choice below depends only on approved.
        if (type == ShiftRequest.RequestType.CONFIRM_EDIT_SHIFT || type == ShiftRequest.RequestType.REJECT_EDIT_SHIFT) {
            content = String.format("%s %s", getString(R.string.edit_shift_request_title), status);
        } else if (type == ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT || type == ShiftRequest.RequestType.REJECT_DELETE_SHIFT) {
            content = String.format("%s %s", getString(R.string.delete_shift_request_title), status);
        }

        args.putString("title", company.getName());
        args.putString("content", content);
        args.putLong("employeeID", userId);
        // notificationID is the request id. The matching cancelNotification calls pass the same
        // key, so this notification can be found and cleared later.
        args.putLong("notificationID", notificationID);

        NotificationHelper.NotificationType notificationType = (approved) ?
                NotificationHelper.NotificationType.CONFIRM_EDIT_REQUEST :
                NotificationHelper.NotificationType.DENY_EDIT_REQUEST;

        NotificationHelper.showNotification(this, notificationType, args);
    }

    /**
     * Packs the reminder fields under the keys NotificationHelper reads. A Stamp is carried as its
     * serialized string, because a Bundle cannot hold the object.
     */
    private void sendNotification(NotificationHelper.NotificationType type, long userId, Stamp jobRef, String name, int color, String timezone) {
        Bundle args = new Bundle();
        args.putLong("userID", userId);
        args.putString("jobID", Stamp.serialize(jobRef));
        args.putString("name", name);
        args.putInt("color", color);
        args.putString("timezone", timezone);

        NotificationHelper.showNotification(this, type, args);
    }

    /**
     * Applies the manager's answer to a delete request. It loads the shift and requires it to be
     * in delete_waiting. It clears the DELETE_TRACK notification, then runs SaveEntryTask. When
     * the task succeeds, it soft-deletes the shift on confirm or restores it to approved on
     * reject, and finally records the outcome on the stored request.
     */
    void confirmDeleteRequest(Context context, boolean confirm, Stamp jobRef, long notificationID, long userId, long myShiftID, boolean isOriginal) {
        // The user id is narrowed to int because CompositeId is built from an int and a job Stamp,
        // here and in every other key in this class.
        CompositeId key = new CompositeId((int) userId, jobRef);
        AppDatabase db = AppDatabase.getInstance(context);

        observeTrackAtTime(db, key, myShiftID, isOriginal, myShift -> {
            if (myShift == null) {
                CommonUtils.showToast(getApplicationContext(), "Shift not exist failed");
                return;
            }

            // Any other status means the request was already answered or withdrawn. Stopping here
            // keeps a second tap from reapplying the decision.
            if (myShift.getStatus() != Shift.ShiftStatus.delete_waiting) {
                CommonUtils.showToast(getApplicationContext(), "Shift not delete_waiting");
                return;
            }

            Bundle args = new Bundle();
            args.putLong("notificationID", notificationID);
            // The notification is cancelled before the server call. It disappears even when
            // SaveEntryTask later reports failure.
            NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.DELETE_TRACK, jobRef, args);

            // The task is built and run inside the lookup callback, so the server is contacted
            // only after the shift has passed both checks.
            SaveEntryTask task = new SaveEntryTask(jobRef, notificationID, userId, myShiftID, confirm, isOriginal, result -> {
                if (!result) {
                    CommonUtils.showToast(getApplicationContext(), "ConfirmDeleteTrackTask not Working");
                    return;
                }

                // On confirm the shift is only flagged as deleted and kept in the database. On
                // reject it goes back to approved, which clears delete_waiting.
                if (confirm) {
                    myShift.setDeleted(true);
                } else {
                    myShift.setStatus(Shift.ShiftStatus.approved);
                }

                EntityQueries.updateEntity(db, myShift);
                // The request's stored type becomes the CONFIRM or REJECT variant, so later
                // lookups see that the decision has been made.
                updateShiftStatus(db, notificationID, (confirm ? ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT : ShiftRequest.RequestType.REJECT_DELETE_SHIFT), result2 -> {
                    if (!result2) {
                        CommonUtils.showToast(getApplicationContext(), "update local Notification failed");
                    }
                });
            });

            task.execute();
        });
    }

    /**
     * Applies the manager's answer to an edit request. The edited shift must be waiting. After
     * UpdateEntryTask succeeds, a confirm approves the edited shift and soft-deletes the shift it
     * replaces. A reject marks the edited shift as rejected and deleted, and sets the replaced
     * shift back to approved.
     */
    void confirmEditRequest(Context context, boolean confirm, Stamp jobRef, long notificationID, long userId, long myShiftID, long oldShiftID) {
        CompositeId key = new CompositeId((int) userId, jobRef);
        AppDatabase db = AppDatabase.getInstance(context);

        // Edited shifts are always looked up with isOriginal false. The replaced shift may be an
        // original and is looked up with its own flag further down.
        observeTrackAtTime(db, key, myShiftID, false, myShift -> {
            if (myShift == null) {
                CommonUtils.showToast(getApplicationContext(), "Shift not exist failed");
                return;
            }

            if (myShift.getStatus() != Shift.ShiftStatus.waiting) {
                CommonUtils.showToast(getApplicationContext(), "Shift not waiting");
                return;
            }

            UpdateEntryTask task = new UpdateEntryTask(jobRef, notificationID, userId, myShiftID, confirm, result -> {
                if (!result) {
                    CommonUtils.showToast(getApplicationContext(), "confirm failed");
                    return;
                }

                // The request type is updated right after the server call succeeds, before the
                // local shift changes below.
                updateShiftStatus(db, notificationID, (confirm ? ShiftRequest.RequestType.CONFIRM_EDIT_SHIFT : ShiftRequest.RequestType.REJECT_EDIT_SHIFT), result2 -> {
                    if (!result2) {
                        CommonUtils.showToast(getApplicationContext(), "update local Notification failed");
                    }
                });

                Bundle args = new Bundle();
                args.putLong("notificationID", notificationID);

                if (confirm) {
                    myShift.setStatus(Shift.ShiftStatus.approved);
                    EntityQueries.updateEntity(db, myShift);

                    // A non-positive oldShiftID means the request added a new shift rather than
                    // replacing one, so there is nothing to retire and only the notification is
                    // cleared.
                    if (oldShiftID <= 0L) {
                        NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.EDIT_TRACK, jobRef, args);
                        return;
                    }

                    // Whether the replaced shift is looked up as an original depends on the edited
                    // shift's original id. A value above 0 selects the original lookup.
                    observeTrackAtTime(db, key, oldShiftID, myShift.getOriginalId() > 0L, oldShift -> {
                        if (oldShift == null) {
                            CommonUtils.showToast(getApplicationContext(), "oldShift not exist");
                            return;
                        }

                        oldShift.setDeleted(true);

                        EntityQueries.updateEntity(db, oldShift);
                        NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.EDIT_TRACK, jobRef, args);
                    });
                } else {
                    myShift.setStatus(Shift.ShiftStatus.reject);
                    myShift.setDeleted(true);
                    EntityQueries.updateEntity(db, myShift);
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.EDIT_TRACK, jobRef, args);

                    // The reject path reads the replaced shift's id and original flag from the
                    // stored request, not from oldShiftID. The request lookup happens after the
                    // edited shift has already been written.
                    observeShift(db, notificationID, request -> {
                        if (request != null && request.getOldShift() > 0L) {
                            observeTrackAtTime(db, key, request.getOldShift(), request.isOriginal(), oldShift -> {
                                if (oldShift == null) {
                                    CommonUtils.showToast(getApplicationContext(), "oldShift not exist");
                                    return;
                                }

                                // Clearing the deleted flag and setting approved makes the
                                // replaced shift count again, as if the edit had never been
                                // requested.
                                oldShift.setDeleted(false);
                                oldShift.setStatus(Shift.ShiftStatus.approved);

                                EntityQueries.updateEntity(db, oldShift);
                                NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.EDIT_TRACK, jobRef, args);
                            });
                        }
                    });
                }
            });

            task.execute();
        });
    }

    /**
     * Reads the connection state and prefs before registering anything, because the handlers read
     * both. It then builds the main filter and receiver and registers them with
     * LocalBroadcastManager, so only broadcasts sent inside this process reach them.
     */
    @SuppressWarnings("unchecked")
    private void initReceivers() {
        networkAvailable = NetworkHelper.isConnected(this);
        prefs = ScheduleHelper.getPreferences(this);

        registerActionReceiver();

        // Below API 24 no connectivity receiver is registered. There networkAvailable changes only
        // if something else sends network_changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerNetworkReceiver();
        }
        // Every action the main receiver handles has to appear in this list. An action left out
        // never reaches onReceive, even if a case for it exists below.
        String[] filters = new String[]{
                "simple_time.action.refresh_tracks",
                "simple_time.action.delete_tracks",
                "fcm_action_refresh_employee",
                "fcm_action_notification",
                "fcm_action_cancel_edit_request",
                "fcm_action_confirm_track",
                "fcm_action_update_job",
                "fcm_action_update_settings",
                "fcm_action_delete_job",
                "fcm_action_update_employee",
                "fcm_action_update_day_info",
                "fcm_action_update_last_used",
                "fcm_action_update_group",
                "fcm_action_update_role",
                "fcm_action_update_adjustment",
                "fcm_action_update_adjustment_request",
                "fcm_action_delete_adjustment_request",
                "fcm_action_update_salary_history",
                "fcm_action_delete_salary_history",
                "fcm_action_enable_monitor",
                "simple_time.action.ALARM",
                "simple_time.action.network_changed",
                "simple_time.action.new_job",
                "simple_time.action.notification_set_time",
        };

        IntentFilter actionFilter = new IntentFilter();

        for (String action : filters) {
            actionFilter.addAction(action);
        }

        actionFilter.addAction(Intent.ACTION_SCREEN_ON);

        // Handles ALARM and network_changed first, then switches on the remaining actions. Each
        // case catches its own exceptions and reports them as toasts, so a bad payload does not
        // stop the service.
        mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A broadcast without an action cannot be routed.
                if (action == null) return;

                if (action.equals("simple_time.action.ALARM")) {
                    handleRemainderAction(context, intent.getExtras());

                } else if (action.equals("simple_time.action.network_changed")) {
                    if (!networkAvailable) {
                        CommonUtils.showToast(SimpleService.this, "App isn't sync with the server");
                        synced = false;
                    }
                    networkAvailable = NetworkHelper.isConnected(SimpleService.this);
                    boolean isConnected = networkAvailable;
                    CommonUtils.logError("SimpleService isNetwork " + networkAvailable);
                } else {
                    switch (action) {
                        // Stores a pushed adjustment request, parsed as an Expense from the
                        // request JSON. It needs both the job and the requesting user to exist
                        // locally. For requests made by other users, it then shows or clears the
                        // manager's confirmation notification.
                        case "fcm_action_update_adjustment_request": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT_REQUEST with no args");
                                return;
                            }

                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                String requestJson = args.getString("request");
                                if (jobRef == null || requestJson == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT_REQUEST with no data");
                                    return;
                                }
                                JSONObject json = new JSONObject(requestJson);
                                Expense entity = Expense.fromJson(json);

                                if (entity == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT_REQUEST parse failed");
                                    return;
                                }

                                // The user's own requests are detected by comparing against the
                                // stored userID. If no userID is stored, the default -1 makes
                                // every request count as someone else's.
                                boolean local = entity.getUserId() == prefs.getLong("userID", -1L);

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null) {
                                        return;
                                    }

                                    observeUserById(db, (int) entity.getUserId(), user -> {
                                        if (user == null) {
                                            return;
                                        }

                                        observeAdjustmentRequest(db, jobRef, entity.getId(), oldRequest -> {
                                            // The old row is read before addEntity writes the new
                                            // one. That is why isNew reflects the state before
                                            // this push and can choose add or edit wording.
                                            boolean isNew = oldRequest == null;
                                            // The request is stored for every user. The return
                                            // below only skips the notification for the user's own
                                            // requests.
                                            EntityQueries.addEntity(db, entity);

                                            if (local)
                                                return;

                                            // Not approved, valid and pending shows a
                                            // confirmation. Not approved, valid and not pending
                                            // does nothing. Approved or invalid cancels any
                                            // earlier notification for this id.
                                            if (!entity.isApproved() && entity.isValid()) {
                                                if (entity.isPending()) {
                                                    Bundle newArgs = new Bundle();
                                                    newArgs.putString("jobID", Stamp.serialize(company.toRef()));
                                                    newArgs.putInt("color", company.getSettings().getColor());

                                                    String title = String.format("%s @ %s", user.getName(), company.getName());
                                                    String content = getString(isNew ? R.string.notif_add_adjustment_request : R.string.notif_edit_adjustment_request);

                                                    // Deletion wording replaces the add or edit text,
                                                    // because a pending deletion is still pending and
                                                    // passes the check above.
                                                    if (entity.isPendingDeletion()) {
                                                        content = getString(R.string.notif_delete_adjustment_request);
                                                    }

                                                    newArgs.putString("title", title);
                                                    newArgs.putString("content", content);
                                                    newArgs.putLong("employeeID", entity.getUserId());
                                                    // The request id is used as the notification id, so
                                                    // the cancel branch here and the delete handler
                                                    // clear the same notification.
                                                    newArgs.putLong("notificationID", entity.getId());
                                                    newArgs.putLong("id", entity.getId());

                                                    NotificationHelper.showNotification(SimpleService.this, NotificationHelper.NotificationType.CONFIRM_ADJUSTMENT_REQUEST, newArgs);
                                                }
                                            } else {
                                                Bundle newArgs = new Bundle();
                                                newArgs.putLong("notificationID", entity.getId());
                                                NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.CONFIRM_ADJUSTMENT_REQUEST, jobRef, newArgs);
                                            }
                                        });
                                    });
                                });

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE error " + ex.getMessage());
                            }

                            break;
                        }

                        // Removes a stored adjustment request when the server reports that it was
                        // deleted. Missing ids default to 0 and are rejected by the checks below.
                        case "fcm_action_delete_adjustment_request": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_ADJUSTMENT_REQUEST with no args");
                                return;
                            }

                            Stamp jobRef;
                            try {
                                jobRef = Stamp.parse(args.getString("jobID"));
                                long userID = args.getLong("userID", 0);
                                long requestID = args.getLong("requestID", 0);

                                if (jobRef == null || userID < 1 || requestID < 1) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_DELETE_ADJUSTMENT_REQUEST with no data");
                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);

                                observeAdjustmentRequest(db, jobRef, requestID, request -> {
                                    if (request == null)
                                        return;

                                    // The row is deleted only if it belongs to the user named in
                                    // the push. A mismatched user leaves the request and its
                                    // notification in place.
                                    if (request.getUserId() == userID) {
                                        EntityQueries.deleteItem(db, request);

                                        Bundle newArgs = new Bundle();
                                        newArgs.putLong("notificationID", request.getId());
                                        NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.CONFIRM_ADJUSTMENT_REQUEST, jobRef, newArgs);
                                    }
                                });

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_ADJUSTMENT_REQUEST error " + ex.getMessage());
                            }

                            break;
                        }

                        // Parses the pushed rule as a PayRule and writes it directly. Unlike most
                        // handlers, it does not check first that the job exists locally.
                        case "fcm_action_update_adjustment": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT with no args");
                                return;
                            }

                            Stamp jobRef;
                            try {
                                jobRef = Stamp.parse(args.getString("jobID"));
                                String rule = args.getString("adjustment");
                                if (jobRef == null || rule == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT with no data");
                                    return;
                                }
                                JSONObject json = new JSONObject(rule);
                                PayRule adj = PayRule.fromJson(json);
                                if (adj == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT parse failed");
                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                EntityQueries.addEntity(db, adj);

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ADJUSTMENT error " + ex.getMessage());
                            }
                            break;
                        }

                        // The Role is parsed with the job id taken from jobRef, which ties the
                        // role to that job. It is stored without a job lookup.
                        case "fcm_action_update_role": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ROLE with no args");
                                return;
                            }

                            Stamp jobRef;
                            try {
                                jobRef = Stamp.parse(args.getString("jobID"));
                                String roleJson = args.getString("role");
                                if (jobRef == null || roleJson == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ROLE with no data");
                                    return;
                                }
                                JSONObject json = new JSONObject(roleJson);
                                Role entity = Role.fromJson(jobRef.getId(), json);
                                if (entity == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_ROLE parse failed");
                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                EntityQueries.addEntity(db, entity);

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE error " + ex.getMessage());
                            }
                            break;
                        }

                        // Same flow as the role case: the Group is parsed with the job's id and
                        // written directly.
                        case "fcm_action_update_group": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE with no args");
                                return;
                            }

                            Stamp jobRef;
                            try {
                                jobRef = Stamp.parse(args.getString("jobID"));
                                String groupJson = args.getString("group");
                                if (jobRef == null || groupJson == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_GROUP with no data");
                                    return;
                                }
                                JSONObject json = new JSONObject(groupJson);
                                Group entity = Group.fromJson(jobRef.getId(), json);
                                if (entity == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_GROUP parse failed");
                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                EntityQueries.addEntity(db, entity);

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE error " + ex.getMessage());
                            }
                            break;
                        }

                        // Stores a day's note and bonus for one user in one job. The date is a
                        // yyyy-MM-dd string read in the company's time zone, so the handler must
                        // wait for the job lookup before it can build the day key.
                        case "fcm_action_update_day_info": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_DAY_INFO with no args");
                                return;
                            }

                            Stamp jobRef;
                            try {
                                jobRef = Stamp.parse(args.getString("jobID"));
                                long userID = args.getLong("userID", -1L);
                                String dayInfo = args.getString("dayInfo");

                                if (jobRef == null || dayInfo == null || userID == -1L) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE with no job status");
                                    return;
                                }

                                JSONObject json = new JSONObject(dayInfo);
                                String note = json.getString("note");
                                // bonus arrives as a JSON string and goes through
                                // Float.parseFloat. A non-numeric value throws
                                // NumberFormatException, and a missing key throws JSONException;
                                // the catch below reports both.
                                float bonus = Float.parseFloat(json.getString("bonus"));
                                String date = json.getString("date");

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null)
                                        return;

                                    DateValue day = new DateValue(company.getTimeZone(), date, "yyyy-MM-dd");
                                    CompositeId key = new CompositeId((int)userID, jobRef);
                                    ShiftEntry entry = new ShiftEntry(key, day);

                                    entry.setComment(note);
                                    entry.setAmount(bonus);

                                    EntityQueries.addEntity(db, entry);
                                });

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_DAY_INFO error " + ex.getMessage());
                            }
                            break;
                        }

                        // Applies a membership status change for one employee. Without a local
                        // relation, the parsed user and job pair is inserted with the new status.
                        // Firing a member who is OPEN or NEW deletes that member's job data. Any
                        // other change only updates the stored status.
                        case "fcm_action_update_employee": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE with no args");
                                return;
                            }

                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                String status = args.getString("status");
                                if (jobRef == null || status == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE with no job status");
                                    return;
                                }

                                // A missing employee string falls back to an empty string, which
                                // the JSONObject constructor rejects with JSONException.
                                JSONObject json = new JSONObject(args.getString("employee", ""));
                                Pair<User, Job> pair = Job.fromUserJson(jobRef.getId(), json);

                                if (pair == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE parseEmployee failed");
                                    return;
                                }

                                int uid = pair.first.getId();
                                AppDatabase db = AppDatabase.getInstance(context);
                                // valueOf throws IllegalArgumentException for a status name that
                                // is not a CompanyStatus constant, which the catch below reports.
                                Company.CompanyStatus cs = Company.CompanyStatus.valueOf(status);

                                observeEmployee(db, jobRef, uid, relation -> {

                                    if (relation == null) {
                                        pair.second.setStatus(cs);

                                        ArrayList<Pair<User, Job>> pairs = new ArrayList<>();

                                        pairs.add(pair);
                                        EntityQueries.addUserPairs(db, pairs);

                                        return;
                                    }

                                    // For example, FIRED when the relation is OPEN takes this
                                    // branch and deletes the data. FIRED when the relation is
                                    // already FIRED skips it and just rewrites the status.
                                    if (cs == Company.CompanyStatus.FIRED && (relation.getStatus() == Company.CompanyStatus.OPEN || relation.getStatus() == Company.CompanyStatus.NEW)) {
                                        observeJob(db, jobRef, company -> {
                                            if (company != null) {
                                                ArrayList<Integer> ids = new ArrayList<>();
                                                ids.add(uid);
                                                EntityQueries.deleteJobWithIds(db, company, ids);
                                            }
                                        });
                                        return;
                                    }

                                    relation.setStatus(cs);
                                    EntityQueries.updateEntity(db, relation);
                                });
                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_EMPLOYEE error " + ex.getMessage());
                            }
                            break;
                        }

                        // Deletes one user's data for a job once the job is found locally. A
                        // missing userID is read as 0 by Bundle.getLong.
                        case "fcm_action_delete_job": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_JOB with no args");
                                return;
                            }

                            Stamp jobRef = Stamp.parse(args.getString("jobID"));
                            long userId = args.getLong("userID");

                            if (jobRef == null) return;

                            final ArrayList<Integer> toKeys = new ArrayList<>();
                            toKeys.add((int) userId);

                            AppDatabase db = AppDatabase.getInstance(context);
                            observeJob(db, jobRef, company -> {
                                if (company == null) return;

                                EntityQueries.deleteJobWithIds(db, company, toKeys);
                            });

                            break;
                        }

                        // Applies a manager's decision to the employee's copy of a request. It
                        // needs all four keys and a stored request with the notification id. Edit
                        // requests approve or reject the edited shift and then retire or restore
                        // the replaced one. Delete requests soft-delete or restore the targeted
                        // shift.
                        case "fcm_action_confirm_track": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null || !args.containsKey("jobID") || !args.containsKey("confirm") || !args.containsKey("userID") || !args.containsKey("notificationID")) {
                                return;
                            }
                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                long userId = args.getLong("userID");
                                boolean confirm = args.getBoolean("confirm");
                                long notificationID = args.getLong("notificationID", -1L);

                                // Negative ids, including the -1 default, stop the flow. userId is
                                // checked for presence above but has no default here.
                                if (jobRef == null || userId < 0 || notificationID < 0) return;

                                CompositeId key = new CompositeId((int) userId, jobRef);
                                AppDatabase db = AppDatabase.getInstance(context);
                                boolean local = userId == prefs.getLong("userID", -1L);

                                observeJob(db, jobRef, company -> {
                                    if (company == null) return;

                                    observeShift(db, notificationID, eventRequest -> {
                                        if (eventRequest == null) return;

                                        Bundle eventArgs = new Bundle();
                                        eventArgs.putLong("notificationID", notificationID);
                                        // Edit requests map to EDIT_TRACK. Every other type,
                                        // including delete requests, maps to DELETE_TRACK.
                                        NotificationHelper.cancelNotification(context, (eventRequest.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT ? NotificationHelper.NotificationType.EDIT_TRACK : NotificationHelper.NotificationType.DELETE_TRACK), jobRef, eventArgs);

                                        if (eventRequest.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT) {
                                            observeTrackAtTime(db, key, eventRequest.getEditShift(), false, myShift -> {
                                                if (myShift == null) {
                                                    return;
                                                }

                                                myShift.setStatus(confirm ? Shift.ShiftStatus.approved : Shift.ShiftStatus.reject);
                                                EntityQueries.updateEntity(db, myShift);
                                                eventRequest.setType(confirm ? ShiftRequest.RequestType.CONFIRM_EDIT_SHIFT : ShiftRequest.RequestType.REJECT_EDIT_SHIFT);
                                                EntityQueries.updateEntity(db, eventRequest);

                                                // The result notification is shown only on the
                                                // device of the employee who made the request,
                                                // detected by the stored userID.
                                                if (local) {
                                                    sendEditResultNotification(company, confirm, userId, eventRequest.getId(), eventRequest.getType());
                                                }

                                                // A confirm soft-deletes the replaced shift, because
                                                // the edited one now takes its place. A reject only
                                                // sets it back to approved.
                                                if (eventRequest.getOldShift() > 0L) {
                                                    observeTrackAtTime(db, key, eventRequest.getOldShift(), eventRequest.isOriginal(), oldShift -> {
                                                        if (oldShift == null) {
                                                            return;
                                                        }

                                                        if (confirm) {
                                                            oldShift.setDeleted(true);
                                                        } else {
                                                            oldShift.setStatus(Shift.ShiftStatus.approved);
                                                        }

                                                        EntityQueries.updateEntity(db, oldShift);
                                                    });
                                                }
                                            });

                                            return;
                                        }

                                        if (eventRequest.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT) {
                                            // An original shift is referenced through oldShift,
                                            // and a copy through editShift. For example, with
                                            // isOriginal true, oldShift 12 and editShift 40, the
                                            // lookup is for original shift 12.
                                            long id = eventRequest.isOriginal() ? eventRequest.getOldShift() : eventRequest.getEditShift();

                                            observeTrackAtTime(db, key, id, eventRequest.isOriginal(), myShift -> {
                                                if (myShift == null) {
                                                    return;
                                                }

                                                if (confirm) {
                                                    myShift.setDeleted(true);
                                                } else {
                                                    myShift.setStatus(Shift.ShiftStatus.approved);
                                                }
                                                EntityQueries.updateEntity(db, myShift);
                                                eventRequest.setType(confirm ? ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT : ShiftRequest.RequestType.REJECT_DELETE_SHIFT);
                                                EntityQueries.updateEntity(db, eventRequest);

                                                if (local) {
                                                    sendEditResultNotification(company, confirm, userId, eventRequest.getId(), eventRequest.getType());
                                                }
                                            });
                                        }
                                    });
                                });

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, action + " error " + ex.getMessage());
                            }
                            break;
                        }

                        // Withdraws an employee's pending request on the manager's device. All
                        // three keys must be present and non-negative before ContextLookupTask
                        // continues in handleCompanyWithContext.
                        case "fcm_action_cancel_edit_request": {
                            Bundle args2 = intent.getBundleExtra("args");
                            if (args2 == null) {
                                return;
                            }
                            try {
                                if (!args2.containsKey("jobID")) return;
                                if (!args2.containsKey("employeeID")) return;
                                if (!args2.containsKey("notificationID")) return;

                                Stamp jobRef = Stamp.parse(args2.getString("jobID"));
                                long userID = args2.getLong("employeeID", -1L);
                                long notificationID = args2.getLong("notificationID", -1L);

                                if (jobRef == null || userID < 0 || notificationID < 0) return;

                                CompositeId key = new CompositeId((int) userID, jobRef);
                                AppDatabase db = AppDatabase.getInstance(context);

                                observeJob(db, jobRef, new ContextLookupTask(SimpleService.this, db, notificationID, context, jobRef, key));

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, action + " error " + ex.getMessage());
                            }
                            break;
                        }

                        // Handles an employee's answer to a team invitation. On the invited user's
                        // own device, the job and the relation become OPEN or FIRED. On other
                        // devices, the relation is updated and a joined or refused notification is
                        // shown.
                        case "fcm_action_refresh_employee": {
                            Bundle args2 = intent.getBundleExtra("args");
                            if (!hasKeys(args2, "jobID", "employee", "relation")) {
                                CommonUtils.showToast(SimpleService.this, "FCM_REFRESH_EMPLOYEE with no args");
                                return;
                            }
                            try {
                                // confirm arrives as a string. Boolean.parseBoolean returns true
                                // only for "true" in any case, so null or any other text counts as
                                // a refusal.
                                boolean confirm = Boolean.parseBoolean(args2.getString("confirm"));
                                Stamp jobRef = Stamp.parse(args2.getString("jobID"));
                                if (jobRef == null) return;

                                String employeeStr = args2.getString("employee");
                                String relationStr = args2.getString("relation");
                                User user = User.fromJson(employeeStr);
                                Job job = Job.fromJson(relationStr);
                                if (user == null || job == null) return;

                                // The relation is tied to the job from jobRef, narrowed to int,
                                // whatever job id the relation JSON itself held.
                                job.setJobId((int) jobRef.getId());
                                boolean local = user.getId() == prefs.getLong("userID", -1L);

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null) return;

                                    // For the local user, both records take the same status.
                                    // addJobRecord writes the company so that the job's status
                                    // follows the answer.
                                    if (local) {
                                        Company.CompanyStatus companyStatus = confirm ? Company.CompanyStatus.OPEN : Company.CompanyStatus.FIRED;
                                        observeEmployee(db, jobRef, user.getId(), relation -> {
                                            if (relation == null) return;

                                            company.setStatus(companyStatus);
                                            relation.setStatus(companyStatus);

                                            EntityQueries.updateEntity(db, relation);
                                            EntityQueries.addJobRecord(db, company);
                                        });

                                        return;
                                    }

                                    EntityQueries.updateEntity(db, job);

                                    Bundle extra = new Bundle();
                                    extra.putString("jobID", Stamp.serialize(jobRef));
                                    extra.putInt("color", company.getSettings().getColor());

                                    String title = String.format("%s @ %s", user.getName(), company.getName());

                                    extra.putString("title", title);
                                    extra.putLong("employeeID", job.getUserId());
                                    extra.putString("content", (confirm ? getString(R.string.notif_employee_confirm_join_team_message) : getString(R.string.notif_employee_refused_join_team_message)));

                                    NotificationHelper.showNotification(SimpleService.this, NotificationHelper.NotificationType.EMPLOYEE_CONFIRM_JOB, extra);
                                });
                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_REFRESH_EMPLOYEE error " + ex.getMessage());
                            }
                            break;
                        }

                        // Starts the chain for a pushed edit or delete request: PagedFetchTask,
                        // handleCompanyForRequest, KeyedFetchTask, handleUserForCompany,
                        // NamedFetchTask, handleJobForUser, CompositeRequestTask and finally
                        // handleShiftRequest. Each step stops if its lookup returns null.
                        case "fcm_action_notification": {
                            Bundle args2 = intent.getBundleExtra("args");
                            if (!hasKeys(args2, "jobID", "employeeID", "item", "editShift")) {
                                CommonUtils.showToast(SimpleService.this, "FCM_EDIT_REQUEST with no args");
                                return;
                            }
                            try {
                                int selectedUserID = (int) prefs.getLong("userID", -1L);

                                // Without a stored user id of at least 1 there is no signed-in
                                // user, so the request is not stored.
                                if (selectedUserID < 1) return;

                                Stamp jobRef = Stamp.parse(args2.getString("jobID"));
                                long employeeID = args2.getLong("employeeID", -1L);
                                ShiftRequest request = ShiftRequest.fromJson(new JSONObject(args2.getString("item", "")));
                                String editShift = args2.getString("editShift", "");
                                // oldShift is optional and not part of the key check. An empty
                                // string reaches the shift parser when a request has no replaced
                                // shift.
                                String oldShift = args2.getString("oldShift", "");

                                if (jobRef == null || employeeID <= 0L || request == null) return;

                                CompositeId key = new CompositeId((int) employeeID, jobRef);
                                AppDatabase db = AppDatabase.getInstance(context);

                                observeJob(db, jobRef, new PagedFetchTask(SimpleService.this, db, employeeID, jobRef, editShift, oldShift, key, request, context, selectedUserID));

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_NOTIFICATION error " + ex.getMessage());
                            }
                            break;
                        }

                        // Re-authenticates with the stored token and lastUsed value. Either value
                        // missing, which gives the empty-string default, skips the call.
                        case "fcm_action_update_last_used": {
                            String lastUsed = prefs.getString("lastUsed", "");
                            String token = prefs.getString("token", "");

                            if (lastUsed.equals("") || token.equals("")) return;

                            AuthenticateTask task = new AuthenticateTask(token, lastUsed);
                            task.execute();

                            break;
                        }

                        // Applies pushed job and member settings. The job id comes from the id
                        // field of the job JSON, and the member settings are parsed from the
                        // settings string. KeyedLookupTask continues in handleCompanyForJob once
                        // the job is found.
                        case "fcm_action_update_job": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_JOB with no args");
                                return;
                            }

                            if (!args.containsKey("userID") || !args.containsKey("job") || !args.containsKey("settings")) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_JOB with no data");
                                return;
                            }

                            try {
                                long userID = args.getLong("userID");
                                JSONObject job = new JSONObject(args.getString("job"));
                                // The id field is read as a string and parsed with Long.parseLong.
                                // A non-numeric id throws NumberFormatException, which the catch
                                // below reports.
                                long jobID = Long.parseLong(job.getString("id"));
                                Stamp jobRef = new Stamp(jobID, false);
                                String settings = args.getString("settings");
                                String name = job.getString("name");

                                AppDatabase db = AppDatabase.getInstance(context);
                                Job entity = Job.fromJson(settings);
                                if (entity == null) return;

                                observeJob(db, jobRef, new KeyedLookupTask(SimpleService.this, entity, userID, db, jobRef, name));
                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_JOB error " + ex.getMessage());
                            }
                            break;
                        }

                        // Turns monitoring on or off for a local job and rewrites the job record.
                        // A missing enable key reads as false.
                        case "fcm_action_enable_monitor": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_ENABLE_MONITOR with no args");
                                return;
                            }

                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                boolean active = args.getBoolean("enable");

                                if (jobRef == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_ENABLE_MONITOR with no data");
                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null) {
                                        return;
                                    }

                                    company.setMonitorEnabled(active);
                                    EntityQueries.addJobRecord(db, company);
                                });

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_ENABLE_MONITOR error " + ex.getMessage());
                            }
                            break;

                        }

                        // Stores the pushed settings version. The string is parsed with
                        // Integer.parseInt, so a non-numeric version throws and is reported
                        // without writing anything.
                        case "fcm_action_update_settings": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SETTINGS with no args");
                                return;
                            }

                            try {
                                String version = args.getString("version");
                                if (version == null || version.equals("")) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SETTINGS with no version");
                                    return;
                                }

                                // The parsed int is autoboxed to Integer, so saveSetting takes its
                                // putInt branch.
                                saveSetting("version", Integer.parseInt(version));

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SETTINGS Exception " + ex.getMessage());
                            }
                            break;

                        }

                        // Parses one salary record for a user and job, then stores it through
                        // TimedLookupTask and handleCompanyForRecord. Both the job and the user
                        // must exist locally.
                        case "fcm_action_update_salary_history": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SALARY_HISTORY with no args");
                                return;
                            }

                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                long userID = args.getLong("userID", -1L);
                                String historyStr = args.getString("salaryItem");

                                if (jobRef == null || historyStr == null || userID < 1) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SALARY_HISTORY with no data");
                                    return;
                                }

                                JSONObject json = new JSONObject(historyStr);

                                DailyRecord entity = DailyRecord.fromJson(jobRef, userID, json);
                                if (entity == null) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SALARY_HISTORY parse failed");

                                    return;
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, new TimedLookupTask(SimpleService.this, db, userID, entity));

                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_SALARY_HISTORY error " + ex.getMessage());
                            }
                            break;
                        }

                        // Deletes the salary records whose ids are listed in the ids JSON array,
                        // limited to one user and job. The job and the user must both exist
                        // locally.
                        case "fcm_action_delete_salary_history": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_SALARY_HISTORY with no args");

                                return;
                            }

                            try {
                                Stamp jobRef = Stamp.parse(args.getString("jobID"));
                                long userID = args.getLong("userID", -1L);
                                String historyStr = args.getString("ids");
                                // The array is parsed before the job and user checks. A missing or
                                // malformed ids string throws here, and the catch reports it.
                                JSONArray ids = new JSONArray(historyStr);

                                if (jobRef == null || userID < 1) {
                                    CommonUtils.showToast(SimpleService.this, "FCM_DELETE_SALARY_HISTORY with no data");
                                    return;
                                }

                                ArrayList<Long> historyIDs = new ArrayList<>();

                                // An empty array gives an empty id list, so the lookup below has
                                // no ids to match.
                                for (int i = 0; i < ids.length(); i++) {
                                    historyIDs.add(ids.getLong(i));
                                }

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null) return;

                                    observeUserById(db, (int) userID, user -> {
                                        if (user == null) return;

                                        EntityQueries.observeSetting(db, jobRef, userID, historyIDs, items -> {
                                            for (DailyRecord item : items) {
                                                EntityQueries.deleteItem(db, item);
                                            }
                                        });
                                    });
                                });
                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_SALARY_HISTORY error " + ex.getMessage());
                            }
                            break;
                        }

                        // Stores one pushed track for a job. All four keys and a signed-in user id
                        // of at least 1 are required. FlaggedLookupTask then continues in
                        // handleCompanyWithFlags.
                        case "simple_time.action.refresh_tracks": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) return;

                            String[] required = {"jobID", "userID", "track", "isOriginal"};
                            for (String requiredKey : required) {
                                if (!args.containsKey(requiredKey)) return;
                            }

                            int myUserId = (int) prefs.getLong("userID", -1L);
                            if (myUserId < 1) return;

                            Stamp jobRef = Stamp.parse(args.getString("jobID", ""));
                            long userId = args.getLong("userID", -1L);
                            String track = args.getString("track");
                            boolean isOriginal = args.getBoolean("isOriginal", false);

                            if (userId < 1L || jobRef == null || track == null) return;

                            // tracks of other employees raise a notification
                            boolean enableNotify = userId != myUserId;
                            AppDatabase db = AppDatabase.getInstance(context);

                            observeJob(db, jobRef, new FlaggedLookupTask(SimpleService.this, userId, track, enableNotify, db, isOriginal, context));
                            break;
                        }

                        // Reads userID and jobID straight from the intent extras rather than from
                        // an args bundle. If no shift is open, it starts one at the current time.
                        // If a shift is open, it ends that shift at the current time.
                        case "simple_time.action.notification_set_time": {
                            try {
                                // A missing userID stays -1 and becomes part of the key as -1.
                                long employeeID = intent.getLongExtra("userID", -1L);
                                Stamp jobRef = Stamp.parse(intent.getStringExtra("jobID"));

                                if (jobRef == null) return;

                                CompositeId key = new CompositeId((int) employeeID, jobRef);

                                AppDatabase db = AppDatabase.getInstance(context);
                                observeJob(db, jobRef, company -> {
                                    if (company == null)
                                        return;

                                    observeTrackAndUser(db, key, trackAndUser -> {
                                        Shift track = trackAndUser.second;

                                        // The current time is taken in the company's time zone, so
                                        // the new shift or the end time lands on that zone's
                                        // calendar day.
                                        DateValue now = DateValue.parse(company.getTimeZone());

                                        if (track == null) {
                                            observeDayTracks(db, key, now, dayEntry -> {
                                                ShiftEntry payment = dayEntry.second;

                                                // A day entry with a positive amount blocks the new
                                                // shift. A null entry, or an amount of 0 or less,
                                                // lets the shift be created.
                                                if (payment != null && payment.getAmount() > 0L) {
                                                    return;
                                                }

                                                // The new shift uses the pair's first value, an id
                                                // of -1, a start of now, no end and the approved
                                                // status. It is marked local and tied to this user
                                                // and job.
                                                Shift shift = new Shift(trackAndUser.first, -1L, now, null, Shift.ShiftStatus.approved);
                                                shift.setLocal(true);
                                                shift.setRelation(key);

                                                EntityQueries.addEntity(db, (Object) shift);
                                            });
                                        } else {
                                            // an open track gets its end time
                                            track.setEnd(now);
                                            EntityQueries.addEntity(db, track);
                                        }
                                    });
                                });
                            } catch (Exception ex) {
                                CommonUtils.showToast(SimpleService.this, "ACTION_SET_TIME error " + ex.getMessage());
                            }

                        }
                        break;

                        case Intent.ACTION_SCREEN_ON:
                            CommonUtils.showToast(SimpleService.this,"ACTION_SCREEN_ON");

                            break;

                        // Soft-deletes one shift. Missing keys fall back to -1 or false, and the
                        // lookup then finds no shift, so nothing changes.
                        case "simple_time.action.delete_tracks": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null) {
                                CommonUtils.showToast(SimpleService.this, "FCM_DELETE_TRACKS with no args");
                                return;
                            }

                            Stamp jobRef = Stamp.parse(args.getString("jobID", ""));
                            long userID = args.getLong("userID", -1L);
                            boolean isOriginal = args.getBoolean("isOriginal", false);
                            long shiftID = args.getLong("shiftID", -1L);

                            AppDatabase db = AppDatabase.getInstance(context);
                            CompositeId key = new CompositeId((int) userID, jobRef);

                            observeTrackAtTime(db, key, shiftID, isOriginal, shift -> {
                                if (shift == null) {
                                    return;
                                }

                                shift.setDeleted(true);
                                EntityQueries.updateEntity(db, shift);
                            });

                            break;
                        }

                        // Stores a job the user was invited to or added to, along with its
                        // relation. The job is OPEN when the relation is already OPEN and NEW
                        // otherwise. Only NEW jobs raise the notification asking the user to
                        // confirm.
                        case "simple_time.action.new_job": {
                            Bundle args = intent.getBundleExtra("args");
                            if (args == null || !args.containsKey("job") || args.getString("job") == null) {
                                CommonUtils.showToast(SimpleService.this, "ACTION_NEW_JOB with no args");
                                return;
                            }

                            try {
                                Company company = Company.fromJson(new JSONObject(args.getString("job", "")));
                                Job relation = Job.fromJson(args.getString("relation"));
                                Company.CompanyStatus pendingStatus = Company.CompanyStatus.NEW;

                                // A null relation, or any status other than OPEN, leaves the
                                // status at NEW.
                                if (relation != null && relation.getStatus() == Company.CompanyStatus.OPEN) {
                                    pendingStatus = Company.CompanyStatus.OPEN;
                                }

                                if (company != null)
                                    company.setStatus(pendingStatus);

                                AppDatabase db = AppDatabase.getInstance(context);
                                EntityQueries.addJobRecord(db, company);
                                EntityQueries.addEntity(db, relation);

                                // This branch calls methods on company directly. A payload that
                                // does not parse into a company throws here, and the catch reports
                                // the exception.
                                if (pendingStatus == Company.CompanyStatus.NEW) {
                                    Bundle arg = new Bundle();
                                    arg.putString("jobID", Stamp.serialize(company.toRef()));
                                    arg.putInt("color", company.getSettings().getColor());
                                    arg.putString("title", company.getName());
                                    arg.putString("content", getString(R.string.notif_employee_confirm_team_request_message));

                                    NotificationHelper.showNotification(SimpleService.this, NotificationHelper.NotificationType.CONFIRM_JOB, arg);
                                }
                            } catch (Exception e) {
                                CommonUtils.showToast(SimpleService.this, "ACTION_NEW_JOB error " + e.getMessage());
                            }
                            break;
                        }
                    }
                }
            }
        };

        // The main receiver is registered last, after the action receiver and the optional network
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver, actionFilter);
    }

    /**
     * Stores a pushed edit or delete request with its shifts and notifies the manager
     * (fcm_action_notification, last step). CompositeRequestTask calls it with the stored request
     * of the same id, if any.
     */
    void handleShiftRequest(Shift editedShift, AppDatabase db, Shift previousShift, ShiftRequest request, Context context, User user, Job relation, int selectedUserID, long employeeID, Stamp jobRef, Company company, ShiftRequest existingRequest) {
        // A request id that is already stored is ignored, so a repeated push is neither stored
        // again nor notified twice.
        if (existingRequest != null) {
            CommonUtils.showToast(SimpleService.this, "Already exist");
            return;
        }

        // The shifts are written before the request that refers to them.
        if (editedShift != null) {
            EntityQueries.addEntity(db, (Object) editedShift);
        }
        if (previousShift != null) {
            EntityQueries.addEntity(db, (Object) previousShift);
        }
        EntityQueries.addEntity(db, request);

        // The new agenda item is inserted at index 0 of the cached list, so the newest request
        // comes first.
        AppCache.getInstance().getPersons().add(0, AgendaItem.create(context, request, user, relation));

        // no notification for the user's own request
        if (selectedUserID == employeeID) return;

        Bundle notificationArgs = new Bundle();
        notificationArgs.putString("jobID", Stamp.serialize(jobRef));
        notificationArgs.putInt("color", company.getSettings().getColor());
        notificationArgs.putString("title", String.format("%s @ %s", user.getName(), company.getName()));
        notificationArgs.putLong("employeeID", employeeID);
        notificationArgs.putLong("notificationID", request.getId());
        notificationArgs.putLong("editShiftID", editedShift.getId());
        // -1 marks a request with no replaced shift. The confirm path in confirmEditRequest treats
        // any value of 0 or less as "nothing to retire".
        notificationArgs.putLong("oldShiftID", (previousShift == null ? -1L : previousShift.getId()));

        if (request.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT) {
            // Only delete requests carry isOriginal. The edit confirm path looks up the edited
            // shift with isOriginal false.
            notificationArgs.putBoolean("isOriginal", request.isOriginal());
        }

        // The wording is add when there is no replaced shift and edit otherwise, and delete
        // requests override both. For example, an edit request with no previous shift reads as add
        // shift and uses EDIT_TRACK.
        String actionName = context.getString((previousShift == null) ? R.string.notif_add_shift : R.string.notif_edit_shift);
        NotificationHelper.NotificationType ntType = NotificationHelper.NotificationType.EDIT_TRACK;

        if (request.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT) {
            actionName = context.getString(R.string.notif_delete_shift);
            ntType = NotificationHelper.NotificationType.DELETE_TRACK;
        }

        // The content combines the action wording, the start formatted in local time, and the
        // duration. For example, 5400 seconds is passed to formatSeconds and followed by the hour
        // sign.
        String duration = String.format("%s %s", DateValue.formatSeconds((int) editedShift.getDurationSeconds()), getString(R.string.hour_sign));
        notificationArgs.putString("content", String.format("%s: %s %s", actionName, editedShift.getStart().formatLocal(context), duration));

        NotificationHelper.showNotification(SimpleService.this, ntType, notificationArgs);
    }

    /**
     * fcm_action_notification, third step: parses the pushed shifts once the member relation is
     * loaded. NamedFetchTask calls it.
     */
    void handleJobForUser(String editShift, Company company, String oldShift, CompositeId key, ShiftRequest request, AppDatabase db, Context context, User user, int selectedUserID, long employeeID, Stamp jobRef, Job relation) {
        // Parses both pushed shifts in the company's time zone with the yyyy-MM-dd HH:mm:ss
        // pattern, ties them to the user and job key, and adjusts their flags by request type. A
        // delete or edit request without an edited shift stops here. Other request types continue
        // with whatever parsed.
        if (relation == null) return;

        Shift editedShift = Shift.fromJsonWithZone(editShift, company.getTimeZone(), "yyyy-MM-dd HH:mm:ss");
        Shift previousShift = Shift.fromJsonWithZone(oldShift, company.getTimeZone(), "yyyy-MM-dd HH:mm:ss");

        if (editedShift != null) {
            editedShift.setRelation(key);
        }
        if (previousShift != null) {
            previousShift.setRelation(key);
        }

        if (request.getType() == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT) {
            if (editedShift == null) return;

            editedShift.setOriginal(request.isOriginal());
        } else if (request.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT) {
            if (editedShift == null) return;

            // When an edit replaces an original shift, that original is marked
            // approved_in_progress while the request is pending.
            if (previousShift != null && request.isOriginal()) {
                previousShift.setOriginal(true);
                previousShift.setStatus(Shift.ShiftStatus.approved_in_progress);
            }
        }

        // The request is looked up by its own id. CompositeRequestTask passes the result to
        // handleShiftRequest as existingRequest, which drives the duplicate check.
        observeShift(db, request.getId(), new CompositeRequestTask(SimpleService.this, editedShift, db, previousShift, request, context, user, relation, selectedUserID, employeeID, jobRef, company));
    }

    /**
     * fcm_action_notification, second step: loads the member relation of the pushed user.
     * KeyedFetchTask calls it.
     */
    void handleUserForCompany(AppDatabase db, Stamp jobRef, String editShift, Company company, String oldShift, CompositeId key, ShiftRequest request, Context context, int selectedUserID, long employeeID, User user) {
        if (user == null) return;

        // The relation is looked up for the pushed user in this job. NamedFetchTask passes it,
        // possibly null, to handleJobForUser.
        observeEmployee(db, jobRef, user.getId(), new NamedFetchTask(SimpleService.this, editShift, company, oldShift, key, request, db, context, user, selectedUserID, employeeID, jobRef));
    }

    /**
     * fcm_action_notification, first step: loads the pushed user once the job is found.
     * PagedFetchTask calls it.
     */
    void handleCompanyForRequest(AppDatabase db, long employeeID, Stamp jobRef, String editShift, String oldShift, CompositeId key, ShiftRequest request, Context context, int selectedUserID, Company company) {
        if (company == null) return;

        // The pushed employee id is narrowed to int for the user lookup. KeyedFetchTask continues
        // in handleUserForCompany.
        observeUserById(db, (int) employeeID, new KeyedFetchTask(SimpleService.this, db, jobRef, editShift, company, oldShift, key, request, context, selectedUserID, employeeID));
    }

    /**
     * refresh_tracks: stores the pushed track of the job once it is found, and notifies about other
     * employees' clock-ins and clock-outs. FlaggedLookupTask calls it.
     */
    void handleCompanyWithFlags(long userId, String track, boolean enableNotify, AppDatabase db, boolean isOriginal, Context context, Company company) {
        // Parses the track in the company's time zone and looks up a stored track with the same id
        // and original flag. With no match, it inserts the parsed track. With a match, it copies
        // only the start and end onto the stored track.
        if (company == null) return;

        try {
            CompositeId key = new CompositeId((int) userId, company.toRef());

            Shift result = Shift.fromJsonWithZone(track, company.getTimeZone(), "yyyy-MM-dd HH:mm:ss");
            if (result == null) return;

            result.setOriginal(isOriginal);
            result.setLocal(false);
            result.setRelation(key);

            observeTrackAtTime(db, key, result.getId(), isOriginal, mShift -> {
                if (mShift == null) {
                    EntityQueries.addEntity(db, (Object) result);
                } else {
                    mShift.setStart(result.getStart());
                    mShift.setEnd(result.getEnd());
                    EntityQueries.updateEntity(db, mShift);
                }

                // Only other employees' original tracks notify the manager. Tracks of the user's
                // own and non-original tracks are stored silently.
                if (enableNotify && isOriginal) {
                    observeUserById(db, (int) userId, user -> {
                        if (user == null)
                            return;

                        Bundle extra = new Bundle();
                        String title = String.format("%s @ %s", user.getName(), company.getName());
                        extra.putString("title", title);
                        extra.putString("jobID", Stamp.serialize(company.toRef()));
                        extra.putLong("employeeID", userId);
                        if (company.getSettings() != null) {
                            extra.putInt("color", company.getSettings().getColor());
                        }

                        // A track with no end is a clock-in, and one with an end is a clock-out.
                        // For example, a push with end null raises EMPLOYEE_CLOCK_IN.
                        NotificationHelper.NotificationType type = (result.getEnd() == null) ?
                                NotificationHelper.NotificationType.EMPLOYEE_CLOCK_IN :
                                NotificationHelper.NotificationType.EMPLOYEE_CLOCK_OUT;

                        NotificationHelper.showNotification(context, type, extra);
                    });
                }
            });
        } catch (Exception ex) {
            CommonUtils.showToast(SimpleService.this, "ACTION_REFRESH_TRACKS error " + ex.getMessage());
        }
    }

    /**
     * fcm_action_cancel_edit_request: withdraws the stored request once the job is found.
     * ContextLookupTask calls it.
     */
    void handleCompanyWithContext(AppDatabase db, long notificationID, Context context, Stamp jobRef, CompositeId key, Company company) {
        // Cancels the request's notification, then undoes the request's local effects. A delete
        // request restores the targeted shift and removes the request. An edit request removes the
        // edited shift, sets the replaced one back to approved, and removes the request.
        if (company == null) return;

        observeShift(db, notificationID, eventRequest -> {
            if (eventRequest == null) return;

            Bundle eventArgs = new Bundle();
            eventArgs.putLong("notificationID", notificationID);
            NotificationHelper.cancelNotification(context, (eventRequest.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT ? NotificationHelper.NotificationType.EDIT_TRACK : NotificationHelper.NotificationType.DELETE_TRACK), jobRef, eventArgs);

            ShiftRequest.RequestType type = eventRequest.getType();
            if (type == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT) {
                // The shift id is chosen the same way as in the confirm_track handler: oldShift
                // for originals, editShift otherwise.
                long id = eventRequest.isOriginal() ? eventRequest.getOldShift() : eventRequest.getEditShift();

                // the shift waiting for deletion is restored
                observeTrackAtTime(db, key, id, eventRequest.isOriginal(), myShift -> {
                    if (myShift == null) {
                        return;
                    }

                    myShift.setDeleted(false);
                    myShift.setStatus(Shift.ShiftStatus.approved);
                    EntityQueries.updateEntity(db, myShift);
                    EntityQueries.deleteItem(db, eventRequest);
                    NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.EDIT_TRACK, jobRef, eventArgs);
                });
            } else if (type == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT) {
                observeTrackAtTime(db, key, eventRequest.getEditShift(), false, mShift -> {
                    if (mShift == null) {
                        return;
                    }

                    // The edited copy is removed outright rather than flagged as deleted, because
                    // the request that created it is being withdrawn.
                    EntityQueries.deleteItem(db, mShift);

                    if (eventRequest.getOldShift() > 0L) {
                        observeTrackAtTime(db, key, eventRequest.getOldShift(), eventRequest.isOriginal(), oldShift -> {
                            if (oldShift == null) {
                                return;
                            }
                            oldShift.setStatus(Shift.ShiftStatus.approved);
                            EntityQueries.updateEntity(db, oldShift);
                        });
                    }

                    EntityQueries.deleteItem(db, eventRequest);
                });
            }
        });
    }

    /**
     * fcm_action_update_job: applies the pushed job and member settings once the job is found.
     * KeyedLookupTask calls it.
     */
    void handleCompanyForJob(Job entity, long userID, AppDatabase db, Stamp jobRef, String name, Company company) {
        // A FIRED status is applied to the company first, and that member's job data is deleted.
        // The relation lookup still runs afterwards. When a relation is found, the job name, the
        // company settings and every relation field are copied from the pushed entity.
        if (company == null) return;

        if (entity.getStatus() == Company.CompanyStatus.FIRED) {
            company.setStatus(entity.getStatus());
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add((int) userID);
            EntityQueries.deleteJobWithIds(db, company, ids);
        }

        observeEmployee(db, jobRef, (int) userID, relation -> {
            if (relation == null) return;

            // The job record is rewritten only when the pushed name differs from the stored one.
            if (!company.getName().equals(name)) {
                company.setName(name);
                EntityQueries.updateJob(db, company);
            }

            // a member who just got full control loads the whole job again
            if (relation.getPermission() == Job.Permission.NONE && entity.getPermission() == Job.Permission.FULL_CONTROL) {
                ArrayList<Integer> ids = new ArrayList<>();
                ids.add((int) userID);
                EntityQueries.deleteJobWithIds(db, company, ids);
                syncJobFromServer(company, null);
            }

            try {
                // The pushed member settings are copied into the company's settings and saved
                // first. Each relation field is then overwritten from the same entity before a
                // single update.
                ScheduleHelper.copyEmployeeSettings(company.getSettings(), entity);
                EntityQueries.updateEntity(db, company.getSettings());
                relation.setStatus(entity.getStatus());
                relation.setRole(entity.getRole());
                relation.setGroup(entity.getGroup());
                relation.setSalaryType(entity.getSalaryType());
                relation.setPermission(entity.getPermission());
                relation.setHourlyWage(entity.getHourlyWage());
                relation.setCurrency(entity.getCurrency());
                relation.setOvertime(entity.getOvertime());
                relation.setLockDate(entity.getLockDate());
                relation.setBaseHours(entity.getBaseHours());
                relation.setRate1(entity.getRate1());
                relation.setRate2(entity.getRate2());
                relation.setMonitorScreen(entity.isMonitorScreen());
                relation.setDescription(entity.getDescription());
                relation.setOvertimeEnabled(entity.isOvertimeEnabled());
                relation.setDayDuration(entity.getDayDuration());
                relation.setPaymentAccountId(entity.getPaymentAccountId());
                relation.setStartPeriod(entity.getStartPeriod());
                relation.setPeriodType(entity.getPeriodType());
                relation.setPaymentType(entity.getPaymentType());
                relation.setColor(entity.getColor());
                EntityQueries.updateEntity(db, relation);
            } catch (Exception ex) {
                CommonUtils.showToast(SimpleService.this, "FCM_UPDATE_JOB getEmployeeRelation error " + ex.getMessage());
            }
        });
    }

    /**
     * fcm_action_update_salary_history: stores the pushed salary record when the job and the user
     * exist locally. TimedLookupTask calls it.
     */
    void handleCompanyForRecord(AppDatabase db, long userID, DailyRecord entity, Company company) {
        if (company == null) return;

        observeUserById(db, (int) userID, user -> {
            if (user == null) return;

            // The record is written only when the user exists locally, so a salary row is never
            // stored without its user.
            EntityQueries.addEntity(db, entity);
        });
    }

    /**
     * Looks up the request with one-shot observation. When no row has the id, it calls back with
     * false. When the row is found, it sets the new type and writes the row.
     */
    private void updateShiftStatus(AppDatabase db, long shiftID, ShiftRequest.RequestType status, ValueCallback<Boolean> callback) {
        LiveData<ShiftRequest> ld = EntityQueries.loadShiftById(db, shiftID);

        ld.observeForever(new Observer<ShiftRequest>() {
            @Override
            public void onChanged(ShiftRequest shift) {
                // The observer is removed before the write below. The changed row therefore cannot
                // send a second onChanged to this observer.
                ld.removeObserver(this);

                if (shift == null) {
                    callback.onValue(false);
                    return;
                }

                shift.setType(status);
                EntityQueries.updateEntity(db, shift);
            }
        });
    }

    /**
     * Reads the stored login fields, with -1 and empty-string defaults, and pushes them into the
     * AppCache and TokenManager singletons. prefs must already be set, so this can only run after
     * onCreate.
     */
    final void loadUserSettings() {
        long uid = prefs.getLong("userID", -1L);
        String name = prefs.getString("name", "");
        String token = prefs.getString("token", "");
        String lastName = prefs.getString("lastName", "");
        String displayID = prefs.getString("displayID", "");
        String mail = prefs.getString("mail", "");

        AppCache.getInstance().setUserId(uid);
        AppCache.getInstance().setCurrentUser(name, lastName);

        TokenManager manager = TokenManager.getInstance();
        manager.setToken(token);
        manager.onTokenSaved(displayID);
        manager.onTokenFailed(mail);
    }

    /**
     * Registers a ServiceReceiver, built with this service, for the request actions listed below.
     * Only actions in this list are delivered to it.
     */
    private void registerActionReceiver() {
        String[] types = new String[]{
                "simple_time.action.is_maintenance",
                "simple_time.action.login",
                "simple_time.action.request_rename_user",
                "simple_time.action.request_rename_job",
                "simple_time.action.request_refresh_job",
                "simple_time.action.action.request_confirm_job",
                "simple_time.action.request_close_job",
                "simple_time.action.request_tracks",
                "simple_time.action.request_old_tracks",
                "simple_time.action.request_set_time",
                "simple_time.action.request_find_user",
                "simple_time.action.request_add_employee",
                "simple_time.action.request_employees_tracks",
                "simple_time.action.request_delete_track",
                "simple_time.action.request_confirm_track",
                "simple_time.action.request_confirm_delete_track",
                "simple_time.action.request_cancel_edit_request",
                "simple_time.action.request_update_track",
                "simple_time.action.request_notifications",
                "simple_time.action.request_update_employee",
                "simple_time.action.request_update_employee_status",
                "simple_time.action.request_update_lock_date",
                "simple_time.action.request_set_day_info",
                "simple_time.action.request_add_group",
                "simple_time.action.request_update_group",
                "simple_time.action.request_delete_group",
                "simple_time.action.request_add_role",
                "simple_time.action.request_add_adjustment",
                "simple_time.action.request_update_adjustment",
                "simple_time.action.request_add_adjustment_request",
                "simple_time.action.request_update_adjustment_request",
                "simple_time.action.request_confirm_adjustment_request",
                "simple_time.action.request_cancel_adjustment_request",
                "simple_time.action.request_delete_adjustment_request",
                "simple_time.action.request_update_role",
                "simple_time.action.request_delete_role",
                "simple_time.action.request_add_salary_rate",
                "simple_time.action.request_update_salary_rate",
                "simple_time.action.request_delete_salary_rate",
        };

        IntentFilter filter = new IntentFilter();

        for (String type : types) {
            filter.addAction(type);
        }
        dataReceiver = new ServiceReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, filter);
    }

    /**
     * Registers with the context, because connectivity changes are system broadcasts. Each one is
     * re-sent locally as network_changed, so it reaches the main receiver's network branch.
     * onDestroy unregisters it.
     */
    private void registerNetworkReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent toSend = new Intent("simple_time.action.network_changed");
                LocalBroadcastManager.getInstance(context).sendBroadcast(toSend);
            }
        };

        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, networkFilter);
    }

    /**
     * One-shot lookup of the day entry for a user, job and day. The callback gets the first
     * emitted value, which is null when no entry exists.
     */
    private void observeDayEntry(AppDatabase db, CompositeId key, DateValue day, ValueCallback<ShiftEntry> callback) {
        LiveData<ShiftEntry> ld = EntityQueries.loadDayEntryByRef(db, key, day);

        ld.observeForever(new Observer<ShiftEntry>() {
            @Override
            public void onChanged(ShiftEntry dayEntry) {
                callback.onValue(dayEntry);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * One-shot pattern shared by the lookup helpers. observeForever must be called on the main
     * thread. The callback gets the first emitted value, null when no row matches, and the
     * observer is then detached so it does not fire again on later table changes.
     */
    void observeTrackAtTime(AppDatabase db, CompositeId key, long id, boolean isOriginal, ValueCallback<Shift> callback) {
        LiveData<Shift> ld = EntityQueries.loadTrackAtTime(db, key, id, isOriginal);

        ld.observeForever(new Observer<Shift>() {
            @Override
            public void onChanged(Shift shift) {
                callback.onValue(shift);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * Same one-shot pattern over PendingCountLiveData for the key. The callback gets the pair
     * whose second element is the open shift, if any.
     */
    private void observeTrackAndUser(AppDatabase db, CompositeId key, ValueCallback<Pair<Integer, Shift>> callback) {
        PendingCountLiveData ld = new PendingCountLiveData(db, key);

        ld.observeForever(new Observer<Pair<Integer, Shift>>() {
            @Override
            public void onChanged(Pair<Integer, Shift> trackAndUser) {
                callback.onValue(trackAndUser);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * Two chained lookups. It first loads the day's tracks, passing false as the last query flag.
     * It then loads the day entry and delivers both as a pair of tracks and entry.
     */
    private void observeDayTracks(AppDatabase db, CompositeId key, DateValue day, ValueCallback<Pair<List<Shift>, ShiftEntry>> callback) {
        LiveData<List<Shift>> ld = EntityQueries.loadTracksForPeriod(db, key, day.getYear(), day.getMonth(), day.getDay(), false);

        ld.observeForever(new Observer<List<Shift>>() {
            @Override
            public void onChanged(List<Shift> items) {
                ld.removeObserver(this);

                observeDayEntry(db, key, day, dayEntry -> callback.onValue(new Pair<>(items, dayEntry)));
            }
        });
    }

    /**
     * Skips rows with no company or no settings and attaches each row's settings to its company. A
     * database with no usable jobs yields an empty list rather than null.
     */
    void observeJobs(AppDatabase db, ValueCallback<ArrayList<Company>> callback) {
        LiveData<List<Bundle2>> ld = EntityQueries.observeAllJobs(db);

        ld.observeForever(new Observer<List<Bundle2>>() {
            @Override
            public void onChanged(List<Bundle2> data) {
                ld.removeObserver(this);
                ArrayList<Company> companies = new ArrayList<>();

                for (Bundle2 job : data) {
                    if (job == null) continue;

                    Company company = job.company;

                    if (company == null) continue;

                    Settings2 settings = job.settings;
                    if (settings == null) continue;

                    company.setSettings(settings);
                    companies.add(company);
                }

                callback.onValue(companies);
            }
        });
    }

    /**
     * One-shot user lookup. The callback gets null when no user has the id.
     */
    void observeUserById(AppDatabase db, int id, ValueCallback<User> callback) {
        LiveData<User> ld = EntityQueries.loadUser(db, id);

        ld.observeForever(new Observer<User>() {
            @Override
            public void onChanged(User item) {
                callback.onValue(item);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * Calls back with null when the job row is missing or has no settings. A single null check in
     * each caller therefore covers both cases, and a non-null company always carries its settings.
     */
    void observeJob(AppDatabase db, Stamp jobRef, ValueCallback<Company> callback) {
        LiveData<Bundle2> ld = EntityQueries.observeJob(db, jobRef);

        ld.observeForever(new Observer<Bundle2>() {
            @Override
            public void onChanged(Bundle2 set) {
                ld.removeObserver(this);

                Company company = (set == null) ? null : set.company;

                if (company == null) {
                    callback.onValue(null);
                } else {
                    Settings2 set2 = set.settings;

                    if (set2 == null) {
                        callback.onValue(null);
                    } else {
                        company.setSettings(set2);
                        callback.onValue(company);
                    }
                }
            }
        });
    }

    /**
     * Delegates straight to EntityQueries. When the callback runs depends on observeRecordsByRange.
     */
    void observeEmployee(AppDatabase db, Stamp jobRef, int userID, ValueCallback<Job> callback) {
        EntityQueries.observeRecordsByRange(db, jobRef.getId(), userID, callback);
    }

    /**
     * One-shot lookup of the group for a user in a job. The callback gets the first value, null
     * when none exists.
     */
    final void observeGroup(AppDatabase db, Stamp jobRef, long userId, ValueCallback<Group> callback) {
        LiveData<Group> ld = EntityQueries.observeGroupForHolder(db, jobRef, userId);

        ld.observeForever(new Observer<Group>() {
            @Override
            public void onChanged(Group item) {
                ld.removeObserver(this);

                if (item == null) {
                    callback.onValue(null);
                } else {
                    callback.onValue(item);
                }
            }
        });
    }

    /**
     * One-shot lookup of the role for a user in a job, with the same null handling as
     * observeGroup.
     */
    final void observeRole(AppDatabase db, Stamp jobRef, long userId, ValueCallback<Role> callback) {
        LiveData<Role> ld = EntityQueries.observeRoleForHolder(db, jobRef, userId);

        ld.observeForever(new Observer<Role>() {
            @Override
            public void onChanged(Role item) {
                ld.removeObserver(this);

                if (item == null) {
                    callback.onValue(null);
                } else {
                    callback.onValue(item);
                }
            }
        });
    }

    /**
     * One-shot lookup of the pay rule for a user in a job. The callback gets null when none
     * exists.
     */
    void observePayRule(AppDatabase db, Stamp jobRef, long userId, ValueCallback<PayRule> callback) {
        LiveData<PayRule> ld = EntityQueries.loadSettingForHolder(db, jobRef, userId);

        ld.observeForever(new Observer<PayRule>() {
            @Override
            public void onChanged(PayRule item) {
                ld.removeObserver(this);

                if (item == null) {
                    callback.onValue(null);
                } else {
                    callback.onValue(item);
                }
            }
        });
    }

    /**
     * One-shot lookup of an adjustment request, as an Expense, by job and request id.
     */
    void observeAdjustmentRequest(AppDatabase db, Stamp jobRef, long id, ValueCallback<Expense> callback) {
        LiveData<Expense> ld = EntityQueries.loadShiftAtTime(db, jobRef, id);

        ld.observeForever(new Observer<Expense>() {
            @Override
            public void onChanged(Expense item) {
                callback.onValue(item);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * One-shot lookup of a stored shift request by id. Callers use a null result as "unknown
     * request" and stop.
     */
    private void observeShift(AppDatabase db, long id, ValueCallback<ShiftRequest> callback) {
        LiveData<ShiftRequest> ld = EntityQueries.loadShiftById(db, id);

        ld.observeForever(new Observer<ShiftRequest>() {
            @Override
            public void onChanged(ShiftRequest shift) {
                callback.onValue(shift);
                ld.removeObserver(this);
            }
        });
    }

    /**
     * Reloads one job from the server and rewrites it locally. Employees come from three arrays:
     * active members, not-active members stored as FIRED, and invitations stored as NEW. Salary
     * history comes only from active members, and open tracks are read when present. A null
     * response or any error type leaves the local data unchanged.
     */
    void syncJobFromServer(Company company, ArrayList<Integer> removedIds) {
        ArrayList<Long> jobIds = new ArrayList<>();
        jobIds.add(company.getId());

        new LoadByIdsTask(jobIds, response -> {
            if (response == null || response.getErrorType() != ApiResponse.ErrorType.NONE) return;

            try {
                AppDatabase db = AppDatabase.getInstance(this);
                Settings2 settings = company.getSettings();

                // When removedIds is given, those members' data and the job's cached results are
                // cleared before the fresh data is written.
                if (removedIds != null) {
                    EntityQueries.deleteJobWithIds(db, company, removedIds);
                    AppCache.getInstance().clearResultsFor(company.toRef());
                }

                // the job's notifications are requested again
                String jobKey = Stamp.serialize(company.toRef());
                SharedPreferences.Editor editor = ScheduleHelper.getPreferences(getBaseContext()).edit();
                // The stored key is the serialized job reference plus "-request_notifications".
                // Removing it lets that flag be set again for the job.
                editor.remove(String.format("%s-%s", jobKey, "request_notifications"));
                editor.apply();

                JSONObject data = response.getJson();
                Company updated = Company.fromJson(data.getJSONObject("job"));
                // The parsed job gets the locally held settings object, so the settings are not
                // lost when addJobRecord writes the record.
                updated.setSettings(settings);
                EntityQueries.addJobRecord(db, updated);

                ArrayList<Pair<User, Job>> employees = new ArrayList<>();
                ArrayList<DailyRecord> salaryHistory = new ArrayList<>();

                JSONArray activeEmployees = data.getJSONArray("employees");
                for (int i = 0; i < activeEmployees.length(); i++) {
                    // Each element maps job id strings to arrays of employee objects. Every key is
                    // parsed as a long and turned into a job Stamp.
                    JSONObject group = activeEmployees.getJSONObject(i);
                    Iterator<String> keys = group.keys();

                    while (keys.hasNext()) {
                        try {
                            String key = keys.next();
                            Stamp ref = new Stamp(Long.parseLong(key), false);
                            JSONArray items = group.getJSONArray(key);

                            for (int j = 0; j < items.length(); j++) {
                                JSONObject employee = items.getJSONObject(j);
                                employees.add(Job.fromUserJson(ref.getId(), employee));

                                JSONArray history = employee.getJSONArray("history");
                                long employeeId = employee.getLong("id");

                                for (int k = 0; k < history.length(); k++) {
                                    salaryHistory.add(DailyRecord.fromJson(ref, employeeId, history.getJSONObject(k)));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                JSONArray notActiveEmployees = data.getJSONArray("notActiveEmployees");
                for (int i = 0; i < notActiveEmployees.length(); i++) {
                    JSONObject group = notActiveEmployees.getJSONObject(i);
                    Iterator<String> keys = group.keys();

                    while (keys.hasNext()) {
                        try {
                            String key = keys.next();
                            Stamp ref = new Stamp(Long.parseLong(key), false);
                            JSONArray items = group.getJSONArray(key);

                            for (int j = 0; j < items.length(); j++) {
                                employees.add(Job.fromUserJson(ref.getId(), items.getJSONObject(j)));
                                // As at login: not-active members are stored as FIRED, invitations as NEW.
                                Pair<User, Job> added = employees.get(employees.size() - 1);
                                if (added != null) added.second.setStatus(Company.CompanyStatus.FIRED);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                JSONArray invitations = data.getJSONArray("employeesInvitations");
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject group = invitations.getJSONObject(i);
                    Iterator<String> keys = group.keys();

                    while (keys.hasNext()) {
                        try {
                            String key = keys.next();
                            Stamp ref = new Stamp(Long.parseLong(key), false);
                            JSONArray items = group.getJSONArray(key);

                            for (int j = 0; j < items.length(); j++) {
                                employees.add(Job.fromUserJson(ref.getId(), items.getJSONObject(j)));
                                Pair<User, Job> added = employees.get(employees.size() - 1);
                                if (added != null) added.second.setStatus(Company.CompanyStatus.NEW);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                EntityQueries.addUserPairs(db, employees);
                EntityQueries.addEntities(db, salaryHistory);

                // Without openTracks the method returns after the employees and salary history are
                // saved.
                if (!data.has("openTracks")) return;

                JSONArray openTracks = data.getJSONArray("openTracks");
                for (int i = 0; i < openTracks.length(); i++) {
                    JSONObject trackObj = openTracks.getJSONObject(i);
                    Iterator<String> keys = trackObj.keys();

                    // Only the first key of each open-track object is read, as the user id that
                    // owns that track.
                    if (keys.hasNext()) {
                        String key = keys.next();
                        long userId = Long.parseLong(key);
                        Shift shift = Shift.fromJsonWithFormat(trackObj.getJSONObject(key), company.getTimeZone(), "yyyy-MM-dd HH:mm:ss");

                        if (shift != null) {
                            // Open tracks from the server are stored as originals and tied to the
                            // user and job key.
                            shift.setOriginal(true);
                            shift.setRelation(new CompositeId((int) userId, company.toRef()));
                            EntityQueries.addEntity(db, (Object) shift);
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception stops the rest of the sync. Writes already made stay in place, and
                // the error is only logged.
                CommonUtils.logError(ex.getMessage());
            }
        }).execute();
    }

    /**
     * Writes a value only when it is a String, Long, Boolean or Integer. Any other type, or null,
     * returns without touching prefs. For example, saveSetting("version", 7) autoboxes to Integer
     * and calls putInt.
     */
    void saveSetting(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else return;

        editor.apply();
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        SimpleService.paused = paused;
    }

    /**
     * Packs the three strings into a Bundle and broadcasts a switch to AlertDialogFragment, which
     * carries the bundle.
     */
    void logError(String msg, String value, String appendix) {
        Bundle data = new Bundle();
        data.putString("error", msg);
        data.putString("info", value);
        data.putString("type", appendix);

        ScheduleHelper.broadcastSwitchFragment(this, AlertDialogFragment.class.getSimpleName(), data);
    }

    /**
     * When not paused, it only stores showJobs = true. When paused, it broadcasts a switch to
     * ActiveJobsFragment.
     */
    final void openJobs() {
        if (!isPaused()) {
            saveSetting("showJobs", true);
            return;
        }

        ScheduleHelper.broadcastSwitchFragment(this, ActiveJobsFragment.class.getSimpleName(), null);
    }

    /**
     * Online, every request action is accepted. Offline, login is always accepted. The set_time,
     * tracks, delete_track and update_track actions are accepted only when args holds a jobID that
     * parses to a local Stamp, and every other action is rejected.
     */
    boolean isHandledIntent(Intent intent) {
        if (networkAvailable) {
            return true;
        }

        String action = intent.getAction();
        if (action == null) return false;

        boolean isLogin = false;
        switch (action) {
            case "simple_time.action.login":
                isLogin = true;
                break;
            case "simple_time.action.request_set_time":
            case "simple_time.action.request_tracks":
            case "simple_time.action.request_delete_track":
            case "simple_time.action.request_update_track":
                break;

            default:
                return false;
        }

        if (isLogin) return true;

        // For example, an offline request_tracks call whose jobID parses to a local Stamp returns
        // true. A missing args bundle, or a non-local job, returns false.
        Bundle args = intent.getBundleExtra("args");

        if (args == null) return false;

        // without network only local jobs are handled
        Stamp jobRef = Stamp.parse(args.getString("jobID"));
        return jobRef != null && jobRef.isLocal();
    }

    /**
     * Returns false for a null bundle and true only when every key given is present. Called with
     * no keys at all, it returns true.
     */
    boolean hasKeys(Bundle args, String... key) {
        if (args == null) return false;

        boolean containKey = true;

        for (String k : key) {
            if (!args.containsKey(k)) {
                containKey = false;
                break;
            }
        }

        return containKey;
    }

    final void sendLocalBroadcast(Intent toSend) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(toSend);
    }

    /**
     * Static, so other components can check it without a service instance. It is true from
     * onCreate until onDestroy.
     */
    public static boolean isCreated() {
        return SimpleService.created;
    }
}
