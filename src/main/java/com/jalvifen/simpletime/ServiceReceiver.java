/*
 * Turns local broadcast intents into server API requests and, when a request succeeds, writes the
 * server's answer into the local AppDatabase. onReceive first maps the action string to an integer
 * code, then a second switch checks the "args" bundle, builds a result callback and starts a
 * background task. Most callbacks look up the affected row through the owning SimpleService's
 * observe methods and then add, update or delete it through EntityQueries. The public and static
 * methods that take an ApiResponse apply one kind of server answer to the stored rows. Actions
 * that end with a break then reach a shared tail gated by SimpleService.started, where login, job
 * confirmation and job closing are matched by string.
 */
package com.jalvifen.simpletime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.CompositeId;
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
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.task.AddBonusTask;
import com.jalvifen.simpletime.task.UpdateRecordTask;
import com.jalvifen.simpletime.task.ApiTask;
import com.jalvifen.simpletime.task.ApproveTask;
import com.jalvifen.simpletime.task.CheckStatusTask;
import com.jalvifen.simpletime.task.RemoveRecordTask;
import com.jalvifen.simpletime.task.LoginTask;
import com.jalvifen.simpletime.task.CreateRecordTask;
import com.jalvifen.simpletime.task.DeleteEntryTask;
import com.jalvifen.simpletime.task.SubmitTask;
import com.jalvifen.simpletime.task.LoadEmployeeTracksTask;
import com.jalvifen.simpletime.task.LoadNameTask;
import com.jalvifen.simpletime.task.LoadPlaylistsTask;
import com.jalvifen.simpletime.task.LoadRecordTask;
import com.jalvifen.simpletime.task.LoadTracksTask;
import com.jalvifen.simpletime.task.LoginTask2;
import com.jalvifen.simpletime.task.SetFlagTask;
import com.jalvifen.simpletime.task.UpdateAdjustmentRequestTask;
import com.jalvifen.simpletime.task.UpdateDeviceTokenTask;
import com.jalvifen.simpletime.task.UpdateGroupTask;
import com.jalvifen.simpletime.task.UpdateAdjustmentTypeTask;
import com.jalvifen.simpletime.task.UpdateRoleTask;
import com.jalvifen.simpletime.task.TracksSearchTask;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives actions meant for the owning SimpleService and relies on that service for intent
 * checks, the shared preferences, the network flag, entity lookups, error reporting and local
 * broadcasts.
 */
class ServiceReceiver extends BroadcastReceiver{

    /**
     * Owning service passed in at construction; every handler uses it, so it must not be null when
     * onReceive runs.
     */
    final SimpleService service;

    /**
     * Keeps the service reference only; nothing is read or registered until a broadcast arrives.
     */
    ServiceReceiver(SimpleService service){
        this.service = service;
    }

    // Copies the updated settings onto the stored employee relation.
    static void applyEmployeeSettings(int permission, float hourlyWage, int salaryType, int periodType,
                                      long startPeriod, String currency, int groupID, int roleID,
                                      String description, int dayDuration, int paymentType, String paymentID,
                                      int color, boolean overtimeEnabled, int baseHours, int overtime,
                                      float rate1, float rate2, boolean monitorScreen, AppDatabase db, Job job){
        // A null job ends the method before any setter runs, so nothing is written in that case.
        if(job == null) return;
        // Each int is used as an ordinal index into its enum's values() array, so 0 picks the
        // first constant and 2 the third; a value outside the array's range throws
        // ArrayIndexOutOfBoundsException before anything is stored.
        job.setPermission(Job.Permission.values()[permission]);
        job.setHourlyWage(hourlyWage);
        job.setSalaryType(Settings2.RateType.values()[salaryType]);
        job.setPeriodType(Settings2.PeriodType.values()[periodType]);
        job.setStartPeriod(startPeriod);
        job.setCurrency(currency);
        job.setGroup(groupID);
        job.setRole(roleID);
        job.setDescription(description);
        job.setDayDuration(dayDuration);
        // The payment type follows the same ordinal rule as permission, salary type and period
        // type above.
        job.setPaymentType(Job.PaymentType.values()[paymentType]);
        job.setPaymentAccountId(paymentID);
        job.setColor(color);
        job.setOvertimeEnabled(overtimeEnabled);
        // Base hours and overtime arrive as ints and are widened to float for the job, so a
        // fractional value cannot reach this method.
        job.setBaseHours((float) baseHours);
        job.setOvertime((float) overtime);
        job.setRate1(rate1);
        job.setRate2(rate2);
        job.setMonitorScreen(monitorScreen);
        // Runs once, after every setter, so the stored row gets all the new values in a single
        // update.
        EntityQueries.updateEntity(db, job);
    }

    /**
     * Acts only on a successful answer and deletes the local salary rows whose ids were sent to
     * the server; on any error it logs the error type and leaves the stored records as they are.
     */
    static void deleteSalaryHistory(Context context, long[] ids, Stamp jobID, long employeeID,
                                    ApiResponse response){
        if(response.getErrorType() != ApiResponse.ErrorType.NONE){
            CommonUtils.logError(context, "DELETE_SALARY_HISTORY failed " + response.getErrorType());
            return;
        }
        // Boxes the primitive ids one by one into a list, because observeSetting takes a list of
        // Long rather than a long array.
        ArrayList<Long> list = new ArrayList<>();
        for(long id : ids){
            list.add(id);
        }
        AppDatabase db = AppDatabase.getInstance(context);
        // Each record passed to the callback for this job, employee and id list is deleted one at
        // a time.
        EntityQueries.observeSetting(db, jobID, employeeID, list, (records) -> {
            for(DailyRecord record : records){
                EntityQueries.deleteItem(db, record);
            }
        });
    }

    /**
     * Applies the answer to a notifications request: each returned ShiftRequest is stored and
     * shown in the agenda cache, then every shift named in queries is deleted or marked
     * delete_waiting. A null or failed result returns without writing anything.
     */
    public void syncNotifications(Context context, long userID,
                                  Stamp jobID, JSONArray queries, boolean isRemove,
                                  ApiResponse result){
        if(result == null) {
            return;
        }
        if(result.getErrorType() != ApiResponse.ErrorType.NONE){
            String errorType = result.getErrorType().name();
            return;
        }
        AppDatabase db = AppDatabase.getInstance(context);
        // The user is looked up first and then that user's employee record for jobID; if either
        // lookup yields null, the whole answer is ignored.
        service.observeUserById(db, (int) userID, (value) -> {
            User app = value;
            if(app == null) return;
            service.observeEmployee(db, jobID, app.getId(), (value1 -> {
                Job job = value1;
                if(job == null) return;
                try {
                    // The long userID is narrowed to int for the composite key, so only ids that
                    // fit in an int keep their value.
                    CompositeId relation = new CompositeId((int) userID, jobID);
                    JSONObject obj = result.getJson();
                    JSONArray arr = obj.getJSONArray("notifications");
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject notify = arr.getJSONObject(i);
                        ShiftRequest request = ShiftRequest.fromJson(notify);
                        if(request != null) {
                            EntityQueries.addEntity(db, request);
                            // Each request is inserted at index 0 of the cached list, so later
                            // array entries end up ahead of earlier ones; for example,
                            // notifications A then B leave B first and A second.
                            AppCache.getInstance().getPersons().add(0, AgendaItem.create(context, request, app, job));
                        }
                    }
                    // Each query object must carry "id" and "isOriginal"; a missing key throws a
                    // JSONException, which the catch below prints, and the remaining queries are
                    // then not handled.
                    for(int i = 0; i < queries.length(); i++){
                        JSONObject data = queries.getJSONObject(i);
                        long shiftID = data.getLong("id");
                        boolean isOriginal = data.getBoolean("isOriginal");
                        service.observeTrackAtTime(db, relation, shiftID, isOriginal, (value2) -> {
                            Shift shift = value2;
                            if(shift != null) {
                                // With isRemove the local shift row is removed outright; otherwise
                                // it stays but with status delete_waiting until a later answer
                                // settles it.
                                if(isRemove){
                                    EntityQueries.deleteItem(db, shift);
                                } else {
                                    shift.setStatus(Shift.ShiftStatus.delete_waiting);
                                    EntityQueries.updateEntity(db, shift);
                                }
                            }
                        });
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }));

        });
    }

    /**
     * On success, hands the looked-up employee record for jobID and employeeID to a
     * ReportBuilderTask built with all the new settings and the database; on failure it only logs
     * the error type.
     */
    public void updateEmployee(Context context, AppDatabase db, Stamp jobID, int employeeID,
                               int permission, float hourlyWage, int salaryType,
                               int periodType, long startPeriod, String currency, int groupID, int roleID,
                               String roleName, int lockDate, int paymentType,
                               String paymentID, int color, boolean overtimeEnabled,int baseHours,
                               int overtime, float rate1, float rate2, boolean monitorScreen, ApiResponse responses){
        if(responses.getErrorType() != ApiResponse.ErrorType.NONE){
            CommonUtils.logError(context, "update employee failed" + responses.getErrorType());
        } else {
            service.observeEmployee(db, jobID, employeeID,
                    new ReportBuilderTask(permission, hourlyWage, salaryType, periodType, startPeriod, currency, groupID, roleID, roleName,
                            lockDate, paymentType, paymentID, color, overtimeEnabled, baseHours, overtime, rate1, rate2, monitorScreen, db));
        }
    }

    /**
     * On success, stores the new lock date on the employee record for job and userID; a failure is
     * logged and no row is touched.
     */
    public void updateLockDate(Context context, AppDatabase db, Stamp job, int userID, DateValue day, ApiResponse response){
        if(response.getErrorType() != ApiResponse.ErrorType.NONE){
            CommonUtils.logError(context,"update lockDate failed");
            return;
        }
        service.observeEmployee(db, job, userID, (value) -> {
            Job target = value;
            if(target == null) return;
            target.setLockDate(day);
            EntityQueries.updateEntity(db, target);
        });
    }

    /**
     * Finds the expense by job and id and marks it DELETE_PENDING, but only when its user id
     * equals requestID; a missing expense or another user's expense leaves the database unchanged.
     */
    public void requestAdjustmentDeletion(Context context, Stamp job, long id,
                                          long requestID, ApiResponse result){
        AppDatabase db = AppDatabase.getInstance(context);
        service.observeAdjustmentRequest(db, job, id, (value) -> {
            Expense expense = value;
            if(expense == null) return;
            if(expense.getUserId() != requestID) return;
            expense.setStatus(Expense.ExpenseStatus.DELETE_PENDING);
            EntityQueries.addEntity(db, expense);
        });
    }

    /**
     * On success, moves a matching expense to its next status and clears the matching
     * notification; both the failure branch and a user-id mismatch return before the notification
     * is cancelled.
     */
    public void confirmAdjustmentRequest(Context context, Stamp jobID, long expenseID, long id, boolean isConfirm,
                                         ApiResponse result){
        if(result.getErrorType() != ApiResponse.ErrorType.NONE){
            CommonUtils.logError(context, "confirm request failed " + result.getErrorType());
            return;
        }
        AppDatabase db = AppDatabase.getInstance(context);
        service.observeAdjustmentRequest(db, jobID, expenseID, (value) -> {
            Expense expense = value;
            if(expense == null) return;
            if(expense.getUserId() != id) return;
            // Status transitions on the server answer: WAITING becomes APPROVED or DENIED.
            // DELETE_PENDING becomes DELETED when confirmed, or goes back to APPROVED when
            // refused. Any other status is left as it is, but the notification below is still
            // cancelled.
            if(expense.getStatus() == Expense.ExpenseStatus.WAITING){
                expense.setStatus(isConfirm ? Expense.ExpenseStatus.APPROVED : Expense.ExpenseStatus.DENIED);
                EntityQueries.addEntity(db, expense);
            } else if(expense.getStatus() == Expense.ExpenseStatus.DELETE_PENDING){
                expense.setStatus(isConfirm ? Expense.ExpenseStatus.DELETED : Expense.ExpenseStatus.APPROVED);
                EntityQueries.addEntity(db, expense);
            }
            // The notification is found by the expense id under the key "notificationID", together
            // with the job and the notification type.
            Bundle b = new Bundle();
            b.putLong("notificationID", expense.getId());
            NotificationHelper.cancelNotification(context, NotificationHelper.NotificationType.CONFIRM_ADJUSTMENT_REQUEST, jobID, b);
        });
    }

    /**
     * Stores the employee and relation returned for a new employee and then tells listeners about
     * it. MAX_EMPLOYEES goes through the service's own error reporting, while any other error is
     * only logged; both return before the broadcast.
     */
    public void addEmployeeResult(Context context, String action, Stamp jobID, String displayID, ApiResponse result){
        // This check has to come before the generic one below, because MAX_EMPLOYEES is also not
        // NONE and would otherwise be handled as a plain failure.
        if(result.getErrorType() == ApiResponse.ErrorType.MAX_EMPLOYEES){
            service.logError(result.getErrorType().name(), "","");
            return;
        }
        if(result.getErrorType() != ApiResponse.ErrorType.NONE){
            CommonUtils.logError(context,"add employee failed " + result.getErrorType());
            return;
        }

        JSONObject data = result.getJson();
        AppDatabase db = AppDatabase.getInstance(context);
        try {
            // "relation" and "employee" hold JSON text rather than nested objects, so each is read
            // as a string and parsed by its own fromJson.
            Job company = Job.fromJson(data.getString("relation"));
            User user = User.fromJson(data.getString("employee"));
            if (company != null && user != null) {
                // The single user and job pair is wrapped in a list because addUserPairs takes a
                // list of pairs.
                ArrayList<Pair<User, Job>> pairs = new ArrayList<>();
                pairs.add(new Pair<>(user, company));
                EntityQueries.addUserPairs(db, pairs);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The broadcast still goes out when parsing threw, since the catch above only prints the
        // stack trace; the bundle carries result true, the action, the serialized job id and the
        // display id.
        Bundle b = new Bundle();
        Intent i = new Intent("simple_time.action.server_result");
        b.putBoolean("result", true);
        b.putString("action", action);
        if(result.getErrorType() == ApiResponse.ErrorType.MAX_EMPLOYEES){
            b.putString("error", "maxEmployees");
        }
        b.putString("jobID", Stamp.serialize(jobID));
        b.putString("displayID", displayID);
        i.putExtra("data", b);
        service.sendLocalBroadcast(i);
    }

    /**
     * Stores the shifts the server returns after a track update, removes the local original row
     * when a manager edited a copy, and stores any returned edit requests. The old shift named by
     * each request is marked approved_in_progress. A null user or a missing employee record
     * returns first.
     */
    public void onTrackUpdated(AppDatabase db, Stamp jobID, long userID, ApiResponse response, String timezone,
                               CompositeId relation, boolean isManager, Shift shift, Context context,
                               String action, User user){
        if(user == null) return;
        service.observeEmployee(db, jobID, (int) userID, (value) -> {
            Job job = value;
            if(job == null) return;
            try {
                JSONObject obj = response.getJson();
                JSONArray arr = obj.getJSONArray("data");
                ArrayList<Shift> shifts = new ArrayList<>();
                for(int i = 0; i < arr.length(); i++){
                    // Each entry is parsed with the caller's timezone and a fixed date-time
                    // pattern; entries for which the parser returns null are skipped, and the rest
                    // get the caller's relation before the batch insert.
                    Shift entry = Shift.fromJsonWithFormat(arr.getJSONObject(i), timezone, "yyyy-MM-dd HH:mm:ss");
                    if(entry != null){
                        entry.setRelation(relation);
                        shifts.add(entry);
                    }
                }
                EntityQueries.addEntities(db, shifts);
                // Only for a manager editing a copy (isOriginal false): the row with the same id
                // and the original flag set is looked up and deleted, so only the server's version
                // stays.
                if(isManager && !shift.isOriginal()){
                    service.observeTrackAtTime(db, relation, shift.getId(), true, (value1) -> {
                        if(value1 != null){
                            EntityQueries.deleteItem(db, value1);
                        }
                    });
                }
                // "editRequest" is optional; without it the method ends after storing the shifts.
                if(obj.has("editRequest")){
                    JSONArray requests = obj.getJSONArray("editRequest");
                    for(int i = 0; i < requests.length(); i++){
                        ShiftRequest request = ShiftRequest.fromJson(requests.getJSONObject(i));
                        if(request != null){
                            EntityQueries.addEntity(db, request);
                            AppCache.getInstance().getPersons().add(0, AgendaItem.create(context, request, user, job));
                            // The old shift is looked up with the original flag that the request
                            // itself carries, not the flag of the edited shift.
                            service.observeTrackAtTime(db, relation, request.getOldShift(), request.isOriginal(), (value1) -> {
                                if(value1 != null){
                                    value1.setStatus(Shift.ShiftStatus.approved_in_progress);
                                    EntityQueries.updateEntity(db, value1);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e){
                // Any JSON or database exception is logged with the action name, and whatever was
                // stored before the failure stays stored.
                CommonUtils.logError(String.format("SimpleService %s failed %s", action, e.getMessage()));
            }
        });
    }


    /**
     * Flow: checks the intent, restores the token if needed, maps the action to a code, dispatches
     * it, and then, for actions that end with a break, runs the shared tail at the end of this
     * method.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast without an action is ignored before anything is logged.
        if(action == null) return;
        // The service decides which intents this receiver may act on; any other intent is logged
        // twice and dropped.
        if(!service.isHandledIntent(intent)) {
            CommonUtils.logError(service, String.format("Can't invoke this request %s", action));
            CommonUtils.logError("SimpleService avoid " + action);
            return;
        }
        // When the in-memory token is empty it is reloaded from preferences under "token", so the
        // API tasks started below have a token to use; an empty stored value leaves it empty.
        if(TokenManager.getInstance().getToken().isEmpty()){
            String token = service.prefs.getString("token","");
            TokenManager.getInstance().setToken(token);
            CommonUtils.logError(service, "Token was expired");
        }



        // Can be null; each case checks either with hasKeys or with an explicit null test before
        // reading it.
        Bundle args = intent.getBundleExtra("args");
        // Stays -1 for any action not listed below, so no case of the second switch runs and
        // control goes straight to the shared tail.
        int actionType = -1;
        // Maps each action string to the code used by the second switch; the two
        // track-confirmation codes and the find-user and add-employee codes share case bodies.
        switch (action) {
            case "simple_time.action.request_rename_user":
                actionType = 0;
                break;
            case "simple_time.action.request_rename_job":
                actionType = 1;
                break;
            case "simple_time.action.request_set_time":
                actionType = 2;
                break;
            case "simple_time.action.request_find_user":
                actionType = 3;
                break;
            case "simple_time.action.request_add_employee":
                actionType = 4;
                break;
            case "simple_time.action.request_refresh_job":
                actionType = 5;
                break;
            case "simple_time.action.request_update_employee":
                actionType = 6;
                break;
            case "simple_time.action.request_update_employee_status":
                actionType = 7;
                break;
            case "simple_time.action.request_update_lock_date":
                actionType = 8;
                break;
            case "simple_time.action.request_set_day_info":
                actionType = 9;
                break;
            case "simple_time.action.request_add_group":
                actionType = 10;
                break;
            case "simple_time.action.request_update_group":
                actionType = 11;
                break;
            case "simple_time.action.request_delete_group":
                actionType = 12;
                break;
            case "simple_time.action.request_add_role":
                actionType = 13;
                break;
            case "simple_time.action.request_update_role":
                actionType = 14;
                break;
            case "simple_time.action.request_delete_role":
                actionType = 15;
                break;

            case "simple_time.action.request_add_adjustment":
                actionType = 16;
                break;
            case "simple_time.action.request_update_adjustment":
                actionType = 17;
                break;
            case "simple_time.action.request_add_adjustment_request":
                actionType = 18;
                break;
            case "simple_time.action.request_update_adjustment_request":
                actionType = 19;
                break;
            case "simple_time.action.request_confirm_adjustment_request":
                actionType = 20;
                break;
            case "simple_time.action.request_cancel_adjustment_request":
                actionType = 21;
                break;
            case "simple_time.action.request_delete_adjustment_request":
                actionType = 22;
                break;
            case "simple_time.action.request_add_salary_rate":
                actionType = 23;
                break;
            case "simple_time.action.request_update_salary_rate":
                actionType = 24;
                break;
            case "simple_time.action.request_delete_salary_rate":
                actionType = 25;
                break;
            case "simple_time.action.request_notifications":
                actionType = 26;
                break;
            case "simple_time.action.request_cancel_edit_request":
                actionType = 27;
                break;
            case "simple_time.action.request_confirm_track":
                actionType = 28;
                break;
            case "simple_time.action.request_confirm_delete_track":
                actionType = 29;
                break;
            case "simple_time.action.request_tracks":
                actionType = 30;
                break;
            case "simple_time.action.request_old_tracks":
                actionType = 31;
                break;
            case "simple_time.action.request_update_track":
                actionType = 32;
                break;
            case "simple_time.action.request_delete_track":
                actionType = 33;
                break;
        }

        // Each case checks its arguments, returns on bad input and otherwise starts exactly one
        // background task. Work that depends on the result happens only in that task's callback,
        // after onReceive has returned.
        switch (actionType){
            //region Rename user
            case 0:{
                try {
                    // All three keys must be present, otherwise nothing is sent.
                    if(!service.hasKeys(args, new String[]{"userID", "name", "lastName"})) return;

                    // The defaults only apply if a key holds a value of the wrong type, since
                    // hasKeys has already checked presence.
                    final int id = args.getInt("userID",0);
                    final String name = args.getString("name","");
                    final String last = args.getString("lastName","");
                    ApiTask.ApiAction updateCall = ApiTask.ApiAction.RENAME_USER;
                    // On success the stored user with this id gets the new first and last name; on
                    // failure only the error type is logged.
                    ValueCallback<ApiResponse> callback = (value) -> {
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE){
                            CommonUtils.logError(context, "add employee failed " + value.getErrorType());
                            return;
                        }
                        AppDatabase db = AppDatabase.getInstance(context);
                        EntityQueries.observeUser(db, id, (value1) -> {
                            User user = value1;
                            if(user == null) return;
                            user.setName(name);
                            user.setLastName(last);
                            EntityQueries.updateEntity(db, user);
                        });


                    };
                    // Exceptions thrown while building or starting the task are caught and dropped
                    // without logging.
                    new ApiTask(updateCall, callback).execute(name, last);
                } catch (Exception e){
                    // failures are ignored here
                }
                break;
            }

            case 1:{
                try {
                    if(!service.hasKeys(args, new String[]{"jobID", "name"})) return;

                    // If parsing returns null, the dereference at execute throws and the empty
                    // catch below swallows it, so nothing is sent.
                    final Stamp job = Stamp.parse(args.getString("jobID"));
                    final String name = args.getString("name","");
                    ApiTask.ApiAction call = ApiTask.ApiAction.RENAME_JOB;
                    ValueCallback<ApiResponse> callback = (value) -> {
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE){
                            CommonUtils.logError(context, "rename job failed " + value.getErrorType());
                            return;
                        }

                        AppDatabase db = AppDatabase.getInstance(context);

                        service.observeJob(db, job, (value1) -> {
                            Company id = value1;
                            // An archived company is not renamed locally even after the server has
                            // accepted the new name.
                            if(id == null || id.isArchived()) return;
                            id.setName(name);
                            EntityQueries.updateEntity(db, id);
                        });
                    };
                    // Sends the numeric id of the parsed stamp together with the new name.
                    new ApiTask(call, callback).execute(job.getId(), name);
                } catch (Exception e){
                    // failures are ignored here
                }
                break;
            }


            //endregion

            //region Set Time

            case 2:{

                try{
                    if(!service.hasKeys(args,new String[]{"jobID", "userID", "timezone"}))
                        return;

                    final long userID = args.getLong("userID",-1);
                    final Stamp jobID = Stamp.parse(args.getString("jobID"));
                    final String timezone = args.getString("timezone","");
                    // A missing user id keeps the -1 default and fails this check, as do an
                    // unparsable job id and an empty timezone.
                    if(userID < 0 || jobID == null || timezone.equals("")) return;
                    // The user id is narrowed to int for the composite key that every stored shift
                    // of this user and job carries.
                    final CompositeId relation = new CompositeId((int) userID, jobID);
                    ApiTask.ApiAction task = ApiTask.ApiAction.SET_TIME;
                    ValueCallback<ApiResponse> callback = (value) -> {
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE){
                            CommonUtils.logError(context, "set time failed " + value.getErrorType());
                            return;
                        }
                        try {
                            JSONObject result = value.getJson();
                            // The "track" field holds JSON text, so it is parsed a second time
                            // before "id", "start" and "end" are read.
                            JSONObject data = new JSONObject(result.getString("track"));
                            int id = data.getInt("id");

                            // Server times use the pattern yyyy-MM-dd HH:mm:ss and are read in the
                            // caller's timezone.
                            DateValue start = new DateValue(timezone, data.getString("start"), "yyyy-MM-dd HH:mm:ss");
                            DateValue end = null;
                            // A missing or unparsable end is ignored and leaves end null, so the
                            // stored shift has a start only.
                            try {
                                end = new DateValue(timezone, data.getString("end"), "yyyy-MM-dd HH:mm:ss");
                            } catch (Exception ignored){

                            }
                            // The new shift is approved, marked original and not local, and tied
                            // to this user and job before it is stored.
                            Shift shift = new Shift(id, -1, start, end, Shift.ShiftStatus.approved);
                            shift.setOriginal(true);
                            shift.setLocal(false);
                            shift.setRelation(relation);
                            // The Object cast selects the addEntity overload that takes Object.
                            EntityQueries.addEntity(AppDatabase.getInstance(context), (Object) shift);
                        } catch (Exception e){
                            CommonUtils.logError(String.format("SetTimeTask Exception %s", e.getMessage()));
                        }
                    };
                    new ApiTask(task, callback)
                        .execute(jobID.getId(), userID);
                } catch (Exception e){
                    CommonUtils.logError("SimpleService ACTION_REQUEST_SET_TIME fail " + e.getMessage());
                }
                break;
            }


            //endregion

            //region Add employee and find user

            case 3:
            case 4: {
                try {
                    // Unlike most cases, this one checks presence by hand, and only for displayID
                    // and jobID; the other fields fall back to their defaults.
                    if (args == null) return;
                    if (!args.containsKey("displayID") || !args.containsKey("jobID")) return;
                    final String displayID = args.getString("displayID", "");
                    final String currency = args.getString("currency", "");
                    final String name = args.getString("description", "");
                    final float hourlyWage = args.getFloat("hourlyWage", 0);
                    final Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                    final int groupID = args.getInt("group", 0);
                    final int roleID = args.getInt("role", 0);

                    // Local jobs are never sent to the server; an empty display id or an
                    // unparsable job id also stops here.
                    if (displayID.isEmpty() || jobID == null || jobID.isLocal()) return;

                    // Find-user only resolves a display id: the result bundle gets the action, job
                    // and display id added and is broadcast as a server result, and no employee is
                    // created.
                    if(action.equals("simple_time.action.request_find_user")){
                        ValueCallback<Bundle> callback = (bundle) -> {
                            Intent i = new Intent("simple_time.action.server_result");
                            bundle.putString("action", action);
                            bundle.putString("jobID", Stamp.serialize(jobID));
                            bundle.putString("displayID", displayID);
                            i.putExtra("data", bundle);
                            service.sendLocalBroadcast(i);
                        };
                        LoadNameTask task = new LoadNameTask(jobID, displayID, callback);
                        task.execute();
                        // This break leaves the outer switch directly, so the add-employee code
                        // below runs only for the add action.
                        break;
                    }

                    // hourlyWage must be present for the add action even though it was read above
                    // with a default of 0.
                    if (!args.containsKey("hourlyWage")) {
                        CommonUtils.logError(context, "not hourlyWage");
                        return;
                    }

                    // New employees are always sent as hourly, monthly, with a period start of 1.
                    Settings2.RateType rateType = Settings2.RateType.HOURLY;
                    final Settings2.PeriodType periodType = Settings2.PeriodType.MONTH;
                    final long periodStart = 1;
                    ApiTask.ApiAction call = ApiTask.ApiAction.ADD_EMPLOYEE;
                    // The answer goes to an AddEmployeeCallback built with this receiver, the
                    // context, the action, the job and the display id.
                    AsyncTask<Object, Void, ApiResponse> task = new ApiTask(call,
                        new AddEmployeeCallback(this, context, action, jobID, displayID));
                    // The argument order is the one the ADD_EMPLOYEE action expects: job id,
                    // display id, wage, rate and period codes, period start, currency, group,
                    // role, then the description.
                    task.execute(jobID.getId(), displayID, hourlyWage, rateType.getCode(),
                        periodType.getCode(), periodStart, currency, groupID, roleID, name);
                } catch (Exception e) {
                    CommonUtils.logError(String.format("SimpleService %s fail",
                        action));
                }
                break;
            }

            //endregion

            //region refresh job
            case 5:{
                try {
                    if(!service.hasKeys(args, new String[]{"jobID"})) return;
                    String id =  args.getString("jobID","");
                    Stamp jobID = Stamp.parse(id);
                    // Local or unparsable jobs are not refreshed.
                    if(jobID == null || jobID.isLocal()) return;
                    AppDatabase db = AppDatabase.getInstance(context);
                    service.observeJob(db, jobID, (value -> {
                        Company job = value;
                        if(job == null) return;
                        // All stored employees of the company are collected by user id, and the
                        // list is passed with the company to syncJobFromServer; the job id is
                        // narrowed to int for this query.
                        EntityQueries.loadEmployees(db, (int)jobID.getId(), (employees) -> {
                            ArrayList<Integer> ids = new ArrayList<>();
                            for(Job employee: employees){
                                ids.add(employee.getUserId());
                            }
                            service.syncJobFromServer(job, ids);
                        });
                    }));
                } catch (Exception e){
                    // failures are ignored here
                }
                break;

            }
            //endregion

            //region UpdateEmployee
            case 6:{
                try {
                    // Every one of these keys must be present; hasKeys rejects the whole request
                    // if any one is missing.
                    String[] keys = {"jobID", "employeeID", "permission", "hourlyWage", "salaryType",
                        "periodType", "currency", "startPeriod", "group", "role", "description",
                        "dayDuration", "paymentType", "paymentAccountID", "color", "enable_overtime",
                        "base_hours", "overtime", "percentage_rate1", "percentage_rate2",
                        "monitor_screen"};
                    if(!service.hasKeys(args, keys)) return;

                    final Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                    final int employeeID = args.getInt("employeeID", -1);
                    final int permission = args.getInt("permission", 0);
                    final float hourlyWage = args.getFloat("hourlyWage", -1);
                    final int salaryType = args.getInt("salaryType", 0);
                    final int periodType = args.getInt("periodType", 0);
                    final long startPeriod = args.getLong("startPeriod", 1);
                    final String currency = args.getString("currency", "");
                    final int group = args.getInt("group", 0);
                    final int role = args.getInt("role", 0);
                    final String description = args.getString("description", "");
                    final int paymentType = args.getInt("paymentType", 0);
                    final String paymentID = args.getString("paymentAccountID", "");
                    final int dayDuration = args.getInt("dayDuration", 0);
                    // The default is read from the service's primary colour resource and only
                    // applies when "color" holds a non-int value.
                    final int color = args.getInt("color", service.getColor(R.color.colorPrimary));
                    final boolean overtimeEnabled = args.getBoolean("enable_overtime");
                    // Hours arrive as floats and are truncated to int, so 7.9 base hours are sent
                    // and stored as 7.
                    final int baseHours = (int)args.getFloat("base_hours");
                    final int overtime = (int)args.getFloat("overtime");
                    final float rate1 = args.getFloat("percentage_rate1");
                    final float rate2 = args.getFloat("percentage_rate2");
                    final boolean monitorScreen = args.getBoolean("monitor_screen");
                    // Requires a parsed job, a positive employee id, a non-negative wage and a
                    // non-empty currency; a wage of 0 passes.
                    if (jobID == null || employeeID <= 0 || hourlyWage < 0 || currency.isEmpty()) {
                        return;
                    }
                    final AppDatabase db = AppDatabase.getInstance(context);
                    ApiTask.ApiAction call = ApiTask.ApiAction.UPDATE_EMPLOYEE_SETTINGS;
                    // The answer goes to an ExtendedAnswerTask that carries every value sent, in
                    // the same order as the request arguments below.
                    AsyncTask<Object, Void, ApiResponse> task = new ApiTask(call,
                        new ExtendedAnswerTask(this, context, db, jobID, employeeID, permission,
                            hourlyWage, salaryType, periodType, startPeriod, currency, group,
                            role, description, dayDuration, paymentType, paymentID, color,
                            overtimeEnabled, baseHours, overtime, rate1, rate2, monitorScreen));
                    task.execute(jobID.getId(), employeeID, permission, hourlyWage, salaryType, periodType,
                        startPeriod, currency, group, role,
                        description, dayDuration, paymentType, paymentID, color, overtimeEnabled,
                        baseHours, overtime, rate1, rate2, monitorScreen);
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region Update employee status
            case 7:{
                // This null check comes before the try, so a null bundle returns before the shared
                // tail.
                if(args ==  null) return;

                try {
                    // If any of the three keys is missing, the if is skipped and control reaches
                    // the return at the end of this case, so the shared tail does not run.
                    if(args.containsKey("jobID") &&
                       args.containsKey("employeeID") &&
                           args.containsKey("status")){
                        Stamp jobID = Stamp.parse(args.getString("jobID",""));
                        final int employeeID = args.getInt("employeeID", -1);
                        final String status = args.getString("status");
                        if(jobID == null || status == null) return;
                        ApiTask.ApiAction call;
                        // Only these three status words map to an API action; any other word
                        // returns without a request.
                        switch (status) {
                            case "reInvite":
                                call = ApiTask.ApiAction.RE_INVITE_EMPLOYEE;
                                break;
                            case "fire":
                                call = ApiTask.ApiAction.FIRE_EMPLOYEE;
                                break;
                            case "cancelInvitation":
                                call = ApiTask.ApiAction.CANCEL_EMPLOYEE_INVITATION;
                                break;
                            default:
                                return;
                        }
                        // MAX_EMPLOYEES is reported through the service before the generic failure
                        // check, because it is also not NONE.
                        ValueCallback<ApiResponse> callback = (answer) -> {
                            if(answer.getErrorType() == ApiResponse.ErrorType.MAX_EMPLOYEES){
                                service.logError(answer.getErrorType().name(), "", "");
                                return;
                            }
                            if(answer.getErrorType() != ApiResponse.ErrorType.NONE){
                                CommonUtils.logError(context,"ACTION_UPDATE_EMPLOYEE_STATUS failed" + answer.getErrorType());
                                return;
                            }

                            AppDatabase db = AppDatabase.getInstance(context);
                            service.observeEmployee(db, jobID, employeeID, (value) -> {
                                Job target = value;
                                if(target == null) return;
                                Company.CompanyStatus status1;
                                // The same status word is mapped again to the local state:
                                // reInvite sets NEW, while fire and cancelInvitation both set
                                // FIRED.
                                switch (status){
                                    case "reInvite":
                                        status1 = Company.CompanyStatus.NEW;
                                        break;
                                    case "fire":
                                    case "cancelInvitation":
                                        status1 = Company.CompanyStatus.FIRED;
                                        break;
                                    default:
                                        return;
                                }
                                target.setStatus(status1);
                                EntityQueries.updateEntity(db, target);
                            });
                        };
                        new ApiTask(call, callback).execute(jobID.getId(), employeeID);
                        // Only a sent request breaks out of the switch and reaches the shared
                        // tail; the other paths of this case return.
                        break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    break;
                }

                // Reached when a required key was missing.
                return;
            }

            //endregion

            //region update Lock date

            case 8:{
                try {
                    String[] keys = {"jobID", "employeeID", "lockDate"};
                    if(!service.hasKeys(args, keys)) return;

                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    int employeeID = args.getInt("employeeID", -1);
                    String dateValue = args.getString("lockDate","");
                    // Parsing happens before the job and employee checks, so a malformed date
                    // throws and is logged by the catch below.
                    DateValue lockDate = new DateValue(dateValue, "yyyy-MM-dd HH:mm:ss");
                    // Only the day part is kept, so the value sent and stored has no time of day.
                    lockDate.clearTime();
                    if(jobID == null || employeeID <= 0 ) return;
                    AppDatabase db = AppDatabase.getInstance(context);
                    ApiTask.ApiAction call = ApiTask.ApiAction.UPDATE_LOCK_DATE;
                    // The answer goes to a SingleAnswerTask built with this receiver, the context,
                    // the database, the job, the employee and the trimmed lock date.
                    AsyncTask<Object, Void, ApiResponse> task = new ApiTask(call,
                        new SingleAnswerTask(this, context, db, jobID, employeeID, lockDate));
                    task.execute(jobID.getId(), employeeID, lockDate);
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region setBonus

            case 9:{
                try {
                    if(args == null) return;
                    // All seven keys are required.
                    if(!args.containsKey("jobID") ||
                       !args.containsKey("employeeID") ||
                       !args.containsKey("bonus") ||
                       !args.containsKey("note") ||
                       !args.containsKey("year") ||
                       !args.containsKey("month") ||
                       !args.containsKey("day")){
                        return;
                    }

                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    final int employeeID = args.getInt("employeeID", -1);
                    final float bonus = args.getFloat("bonus", -1f);
                    final String note = args.getString("note", "");
                    final int year = args.getInt("year", -1);
                    final int month = args.getInt("month",-1);
                    final int day = args.getInt("day",-1);

                    // Rejects local jobs, non-positive employee ids and negative bonus or date
                    // parts; a bonus of 0 is accepted and sent.
                    if(jobID == null || jobID.isLocal() || employeeID <= 0 || bonus < 0 || year < 0 || month < 0 || day < 0) return;
                    final long id = jobID.getId();
                    ValueCallback<ApiResponse> callback = (value) -> {
                        // A failed answer is dropped without logging.
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        CompositeId cs = new CompositeId(employeeID, jobID);
                        // The entry is keyed by employee and job plus the date built from year,
                        // month and day, and it stores the bonus amount and the note.
                        ShiftEntry entry = new ShiftEntry(cs, new DateValue(year, month, day));
                        entry.setAmount(bonus);
                        entry.setComment(note);
                        EntityQueries.addEntity(db, entry);

                    };
                    // AddBonusTask gets the job's numeric id rather than the stamp.
                    new AddBonusTask(id, employeeID, bonus, note, year, month, day, callback).execute();

                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region add group

            case 10:{
                // This case has no try, so an exception here or in starting the task is not caught
                // in this case.
                if(!service.hasKeys(args, new String[]{"jobID", "name"})) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                String groupName = args.getString("name","");
                if(jobID == null || groupName.isEmpty()) return;
                ApiTask.ApiAction call = ApiTask.ApiAction.ADD_GROUP;
                ValueCallback<ApiResponse> c = (value) -> {
                    if(value.getErrorType() !=  ApiResponse.ErrorType.NONE){
                        CommonUtils.logError(context,"add group failed " + value.getErrorType());
                        return;
                    }

                    JSONObject obj = value.getJson();
                    AppDatabase db = AppDatabase.getInstance(context);

                    try {
                        // The server's "group" object is parsed for this job's numeric id and
                        // stored; any JSON problem is only printed.
                        Group group = Group.fromJson(jobID.getId(), obj.getJSONObject("group"));
                        EntityQueries.addEntity(db, group);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                };
                new ApiTask(call, c).execute(jobID.getId(), groupName);
                break;
            }

            //endregion

            //region Update group

            case 11: {
                if(args == null) return;
                if(!args.containsKey("jobID") ||
                   !args.containsKey("groupID") ||
                   !args.containsKey("name") ||
                   !args.containsKey("managerID")) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                // Bundle.getLong without a default returns 0 when the value is not a long, so a
                // wrongly typed group or manager id becomes 0.
                long groupID = args.getLong("groupID");
                String name = args.getString("name");
                long managerID = args.getLong("managerID");
                // An empty or null name stops the request.
                if(jobID == null || name == null || name.isEmpty()) return;
                // On success, the stored group gets the new name and manager; a false result is
                // only logged.
                ValueCallback<Boolean> callback = (value) -> {
                    if(!value){
                        CommonUtils.logError(context, "update group failed");
                        return;
                    } else {
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeGroup(db, jobID, groupID, (group) -> {
                            if(group == null) return;
                            group.setName(name);
                            group.setManagerId(managerID);
                            EntityQueries.updateEntity(db, group);
                        });
                    }
                };
                // The update is sent with the job stamp, group id, name and manager id.
                new UpdateGroupTask(jobID, groupID, name, managerID, callback).execute();
                break;
            }

            //endregion

            //region Delete group

            case 12:{
                if(args == null) return;
                if(!args.containsKey("jobID") ||
                   !args.containsKey("groupID")) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                long groupID = args.getLong("groupID");
                // On success, the stored group with this id is deleted; a false result is logged
                // and nothing is removed.
                ValueCallback<Boolean> callback = (value) -> {
                    if(!value){
                        CommonUtils.logError(context, "delete group failed");
                    } else {
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeGroup(db, jobID, groupID, (group) -> {
                            if(group == null) return;
                            EntityQueries.deleteItem(db, group);
                        });
                    }
                };
                // The removal call goes through DeleteEntryTask with the job and group id.
                new DeleteEntryTask(jobID, groupID, callback).execute();
                break;
            }

            //endregion

            //region Add role

            case 13: {
                if(args == null) return;
                if(!args.containsKey("jobID") ||
                   !args.containsKey("name")) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                String roleName = args.getString("name","");
                if(jobID == null || roleName.isEmpty()) return;
                ApiTask.ApiAction call = ApiTask.ApiAction.ADD_ROLE;
                ValueCallback<ApiResponse> c = (value) -> {
                    if(value.getErrorType() !=  ApiResponse.ErrorType.NONE){
                        CommonUtils.logError(context,"add role failed " + value.getErrorType());
                        return;
                    }

                    JSONObject obj = value.getJson();
                    AppDatabase db = AppDatabase.getInstance(context);

                    try {
                        // The server's "role" object is parsed for this job's numeric id and
                        // stored; any JSON problem is only printed.
                        Role role = Role.fromJson(jobID.getId(), obj.getJSONObject("role"));
                        EntityQueries.addEntity(db, role);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                };
                new ApiTask(call, c).execute(jobID.getId(), roleName);
                break;
            }

            //endregion

            //region Update role

            case 14:{
                if(args == null) return;
                if(!args.containsKey("jobID") ||
                   !args.containsKey("roleID")  ||
                   !args.containsKey("name")) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                long roleID = args.getLong("roleID");
                String name = args.getString("name");
                if(jobID == null || name == null || name.isEmpty()) return;
                // On success, only the name of the stored role is changed.
                ValueCallback<Boolean> callback = (value) -> {
                    if(!value){
                        CommonUtils.logError(context, "update role failed");
                        return;
                    } else {
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeRole(db, jobID, roleID, (role) -> {
                            if(role == null) return;
                            role.setName(name);
                            EntityQueries.updateEntity(db, role);
                        });
                        return;
                    }
                };
                // The update is sent with the job stamp, the role id and the new name.
                new UpdateRoleTask(jobID, roleID, name, callback).execute();
                break;
            }

            //endregion

            //region Delete role

            case 15:{
                if(args == null) return;
                if(!args.containsKey("jobID") ||
                   !args.containsKey("roleID")) return;
                Stamp jobID = Stamp.parse(args.getString("jobID",""));
                long roleID = args.getLong("roleID");
                // On success, the stored role is deleted; a false answer is logged and leaves it
                // in place.
                ValueCallback<Boolean> callback = (value) -> {
                    if(!value){
                        CommonUtils.logError(context, "delete role failed");
                        return;
                    } else {
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeRole(db, jobID, roleID, (role) -> {
                            if(role == null) return;
                            EntityQueries.deleteItem(db, role);
                        });
                        return;
                    }
                };
                // The removal call goes through ApproveTask with the job and role id.
                new ApproveTask(jobID, roleID, callback).execute();
                break;
            }

            //endregion

            //region ADD ADJUSTMENT
            case 16:{
                if(args == null) return;
                try{
                    String[] keys = {"jobID", "name", "plan", "period", "autoConfirm",
                        "active", "value", "info", "type"};
                    // Presence check written out by hand: any one missing key drops the request
                    // silently.
                    for(String key: keys){
                        if(!args.containsKey(key))
                            return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    String name = args.getString("name");
                    String info = args.getString("info");
                    int plan = args.getInt("plan");
                    int period = args.getInt("period");
                    int type = args.getInt("type");
                    float value = args.getFloat("value");
                    boolean active = args.getBoolean("active");
                    boolean confirm = args.getBoolean("autoConfirm");
                    ValueCallback<ApiResponse> callback = (response) -> {
                        try{
                            if(response.getErrorType() != ApiResponse.ErrorType.NONE)
                                return;
                            JSONObject obj = response.getJson();
                            // A successful answer without a JSON body stores nothing.
                            if(obj == null) return;
                            PayRule adjustment = PayRule.fromJson(obj.getJSONObject("adjustment"));
                            if(adjustment != null){
                                // The parsed rule is tied to the requesting job, and its archived
                                // flag is set to whether that job stamp is local.
                                adjustment.setJobId(jobID.getId());
                                adjustment.setArchived(jobID.isLocal());
                                EntityQueries.addEntity(AppDatabase.getInstance(context), adjustment);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    };
                    // The task takes name, plan, type, period, value, info, active and autoConfirm
                    // in that order, which differs from the order the keys are read above.
                    new UpdateRecordTask(jobID, name, plan, type, period, value, info, active, confirm, callback)
                        .execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region EDIT ADJUSTMENT
            case 17:{
                if(args == null) return;
                try{
                    String[] keys = {"jobID", "id", "name", "plan", "period", "autoConfirm",
                        "active", "value", "info", "type"};
                    for(String key: keys){
                        if(!args.containsKey(key))
                            return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long id = args.getLong("id");
                    String name = args.getString("name","");
                    String info = args.getString("info");
                    int plan = args.getInt("plan");
                    int period = args.getInt("period");
                    int type = args.getInt("type");
                    float value = args.getFloat("value");
                    boolean active = args.getBoolean("active");
                    boolean confirm = args.getBoolean("autoConfirm");
                    ValueCallback<ApiResponse> callback = (response) -> {
                        try {
                            if(response.getErrorType() != ApiResponse.ErrorType.NONE)
                                return;
                            AppDatabase db = AppDatabase.getInstance(context);
                            // The stored rule is overwritten field by field with the values that
                            // were sent, not with anything from the response body.
                            service.observePayRule(db, jobID, id, (rule) -> {
                                if(rule != null){
                                    rule.setName(name);
                                    // type, period and plan are ordinal indexes into their enums,
                                    // so 0 picks each enum's first constant and a value out of
                                    // range throws.
                                    rule.setType(PayRule.PayType.values()[type]);
                                    rule.setPeriod(PayRule.PayPeriod.values()[period]);
                                    rule.setPlan(PayRule.PayPlan.values()[plan]);
                                    rule.setInfo(info);
                                    rule.setValue(value);
                                    rule.setAutoConfirm(confirm);
                                    rule.setActive(active);
                                    // The edited rule is written back with addEntity, the same
                                    // call used when a rule is first added.
                                    EntityQueries.addEntity(db, rule);
                                }
                            });
                        } catch (Exception e){

                        }
                    };
                    new UpdateAdjustmentTypeTask(jobID, id, name, plan, type, period, value, info,
                        active, confirm, callback).execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }
            //endregion

            //region ADD ADJUSTMENT REQUEST
            case 18:{
                if(args == null) return;
                try {
                    String[] keys = {"jobID", "type", "year", "month", "day", "note", "amount"};
                    for(String key: keys){
                        if(!args.containsKey(key)) return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    // "type" is read as a long: it is the id of an adjustment type and is sent
                    // that way.
                    long type = args.getLong("type");
                    float value = args.getFloat("amount");
                    int year = args.getInt("year");
                    int month = args.getInt("month");
                    int day = args.getInt("day");
                    String note = args.getString("note");
                    ValueCallback<ApiResponse> callback = (res) -> {
                        try {
                            if(res.getErrorType() != ApiResponse.ErrorType.NONE){
                                // Among failures only FUTURE_TIME is reported through the service,
                                // tagged "adjustment"; other errors return silently.
                                if(res.getErrorType() == ApiResponse.ErrorType.FUTURE_TIME){
                                    service.logError(res.getErrorType().name(), "", "adjustment");
                                }
                                return;
                            }
                            JSONObject obj = res.getJson();
                            if(obj == null) return;
                            // The new request comes back under "adjustmentRequest"; it is tied to
                            // the requesting job and flagged when the job stamp is local.
                            Expense expense = Expense.fromJson(obj.getJSONObject("adjustmentRequest"));
                            if(expense != null){
                                expense.setJobId(jobID.getId());
                                expense.setFlagged(jobID.isLocal());
                                EntityQueries.addEntity(AppDatabase.getInstance(context), expense);
                            }
                        } catch (Exception e){
                            CommonUtils.logError(String.format("SimpleService %s fail %s", action, e.getMessage()));
                        }
                    };
                    new CreateRecordTask(jobID, type, value, note, year, month, day, callback)
                        .execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region UPDATE ADJUSTMENT REQUEST
            case 19:{
                if(args == null) return;
                try {
                    String[] keys = {"jobID", "id", "type", "year", "month", "day", "note", "amount"};
                    for(String key: keys){
                        if(!args.containsKey(key)) return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long id = args.getLong("id");

                    long type = args.getLong("type");
                    float value = args.getFloat("amount");
                    int year = args.getInt("year");
                    int month = args.getInt("month");
                    int day = args.getInt("day");
                    String note = args.getString("note");
                    ValueCallback<ApiResponse> callback = (res) -> {
                        try {
                            if(res.getErrorType() != ApiResponse.ErrorType.NONE) return;
                            JSONObject obj = res.getJson();
                            if(obj == null) return;
                            AppDatabase db = AppDatabase.getInstance(context);
                            // On success, the stored request gets the new type, amount and note
                            // from the values that were sent; a missing request is skipped.
                            service.observeAdjustmentRequest(db, jobID, id, (value1) -> {
                                Expense expense = value1;
                                if(expense == null) return;
                                expense.setTypeId(type);
                                expense.setRate(value);
                                expense.setNote(note);
                                EntityQueries.addEntity(db, expense);
                            });

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    };
                    new UpdateAdjustmentRequestTask(jobID, id, type, value, note, year, month, day, callback)
                        .execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region CONFIRM_ADJUSTMENT_REQUEST

            case 20:{
                try {
                    // All four keys must be present; the defaults of -1 only apply to wrongly
                    // typed values.
                    String[] keys = {"jobID", "employeeID", "id", "confirm"};
                    if(!service.hasKeys(args, keys)) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long userID = args.getLong("employeeID", -1L);
                    long id = args.getLong("id", -1L);
                    boolean confirm = args.getBoolean("confirm");
                    if(jobID == null) return;
                    ApiTask.ApiAction call = ApiTask.ApiAction.CONFIRM_ADJUSTMENT_REQUEST;
                    // The answer goes to a ConfirmAdjustmentCallback built with the job, request
                    // id, employee id and decision.
                    AsyncTask<Object, Void, ApiResponse> task =
                        new ApiTask(call, new ConfirmAdjustmentCallback(this, context, jobID, id, userID, confirm));
                    // The request arguments are job id, employee id, request id and the confirm
                    // flag, in that order.
                    task.execute(jobID.getId(), userID, id, confirm);
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region CANCEL ADJUSTMENT REQUEST

            case 21:{
                try {
                    if(!service.hasKeys(args, new String[]{"jobID", "userID", "id"})) return;

                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long userID = args.getLong("userID", -1);
                    long id = args.getLong("id", -1);
                    ValueCallback<Boolean> callback = (value) -> {
                        // A null or false answer leaves the local request untouched.
                        if(value == null || !value) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeAdjustmentRequest(db, jobID, id, (value1) -> {
                            Expense expense = value1;
                            if(expense == null) return;
                            // Only a request owned by the given user is changed.
                            if(expense.getUserId() != userID) return;
                            // Cancelling a request that is waiting for deletion puts it back to
                            // APPROVED; cancelling any other request removes its row.
                            if(!expense.isPendingDeletion()) {
                                EntityQueries.deleteItem(db, expense);
                            } else {
                                expense.setStatus(Expense.ExpenseStatus.APPROVED);
                                EntityQueries.addEntity(db, expense);
                            }
                        });
                    };
                    new RemoveRecordTask(jobID, id, callback).execute();
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            //endregion

            //region DELETE ADJUSTMENT REQUEST
            case 22:{
                if(args == null) return;
                try {
                    String[] keys = {"jobID", "userID", "id"};
                    for(String key: keys){
                        if(!args.containsKey(key)) return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long userID = args.getLong("userID", -1);
                    long id = args.getLong("id", -1);
                    // The callback holds this receiver, the context, the job, the request id and
                    // the user id; the task below is started with it.
                    DeleteAdjustmentCallback callback = new DeleteAdjustmentCallback(
                        this, context, jobID, id, userID);
                    new LoadRecordTask(jobID, id, callback).execute();

                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            //endregion

            //region ADD SALARY HISTORY
            case 23:{
                try {
                    // All six keys must be present before a salary entry is added.
                    if(!service.hasKeys(args, new String[]{"jobID", "employeeID",
                        "hourly_wage", "year", "month", "day"})) return;

                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    long employeeID = args.getLong("employeeID", -1);
                    float hourlyWage = args.getFloat("hourly_wage");
                    int year = args.getInt("year");
                    int month = args.getInt("month");
                    int day = args.getInt("day");
                    ApiTask.ApiAction method = ApiTask.ApiAction.ADD_SALARY_HISTORY;
                    ValueCallback<ApiResponse> callback = (value) -> {
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE){
                            CommonUtils.logError(context, "add employee failed " + value.getErrorType());
                            return;
                        }

                        JSONObject obj = value.getJson();
                        AppDatabase db = AppDatabase.getInstance(context);
                        try {
                            // The server's "salaryHistory" object becomes a DailyRecord for this
                            // job and employee; parsing errors are printed and nothing is stored.
                            DailyRecord record = DailyRecord.fromJson(jobID, employeeID, obj.getJSONObject("salaryHistory"));
                            EntityQueries.addEntity(db, record);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    };
                    new ApiTask(method, callback)
                        .execute(jobID.getId(), employeeID, hourlyWage, year, month, day);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            //endregion

            //region UPDATE SALARY HISTORY

            case 24:{
                try {
                    if(!service.hasKeys(args, new String[]{"jobID", "employeeID", "id",
                        "hourly_wage", "year", "month", "day"})) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    long employeeID = args.getLong("employeeID", -1);
                    long salaryID = args.getLong("id", -1);
                    float hourlyWage = args.getFloat("hourly_wage");
                    int year = args.getInt("year");
                    int month = args.getInt("month");
                    int day = args.getInt("day");
                    ApiTask.ApiAction method = ApiTask.ApiAction.UPDATE_SALARY_HISTORY;
                    ValueCallback<ApiResponse> callback = (value) -> {
                        if(value.getErrorType() != ApiResponse.ErrorType.NONE){
                            CommonUtils.logError(context, "update salary failed " + value.getErrorType());
                            return;
                        }

                        JSONObject obj = value.getJson();
                        AppDatabase db = AppDatabase.getInstance(context);
                        try {
                            DailyRecord record = DailyRecord.fromJson(jobID, employeeID, obj.getJSONObject("salaryHistory"));
                            // The updated entry is stored through the same addEntity call as an
                            // added one, using the server's copy rather than the values sent.
                            EntityQueries.addEntity(db, record);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    };
                    new ApiTask(method, callback)
                        .execute(jobID.getId(), employeeID, salaryID,
                            hourlyWage, year, month, day);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            //endregion

            //region DELETE SALARY HISTORY
            case 25:{
                try {
                    if(!service.hasKeys(args, new String[]{"jobID", "employeeID", "ids"})) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    long employeeID = args.getLong("employeeID", -1);
                    long[] ids = args.getLongArray("ids");
                    // A missing or empty id array stops the request before anything is sent.
                    if(ids == null || ids.length == 0) return;
                    ApiTask.ApiAction method = ApiTask.ApiAction.DELETE_SALARY_HISTORY;
                    // The callback keeps the ids, job and employee so the matching local rows can
                    // be found once the answer arrives.
                    DeleteSalaryCallback callback = new DeleteSalaryCallback(context, ids, jobID, employeeID);
                    // Ids are sent as the text form of the array, so ids 3 and 7 go out as "[3,
                    // 7]".
                    new ApiTask(method, callback)
                        .execute(jobID.getId(), employeeID, Arrays.toString(ids));
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            //endregion

            //region CHECK NOTIFICATIONS
            case 26:{
                if(args == null) return;
                try {
                    if(!args.containsKey("jobID")) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    if(jobID == null) return;
                    ValueCallback<ArrayList<ShiftRequest>> callback = (list) -> {
                        // The per-job flag is saved under the serialized job id followed by
                        // "-request_notifications" and records whether a list came back; a null
                        // list writes false and stores nothing.
                        SharedPreferences.Editor editor = service.prefs.edit();
                        editor.putBoolean(String.format("%s-%s", Stamp.serialize(jobID), "request_notifications"),
                            list != null);
                        editor.apply();
                        if(list == null) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        // All returned requests are stored in one call.
                        EntityQueries.addShiftRequests(db, list);
                    };
                    // LoadPlaylistsTask fetches the job's pending requests and passes them, or
                    // null, to the callback.
                    new LoadPlaylistsTask(jobID, callback).execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region CANCEL EDIT REQUEST
            case 27:{
                if(args == null) return;
                try {
                    String[] keys = {"jobID", "employeeID", "notificationID", "editShiftID", "isOriginal"};
                    for(String key: keys){
                        if(!args.containsKey(key)) return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    long id = args.getLong("notificationID", -1);
                    long employeeID = args.getLong("employeeID", -1);
                    long shiftID = args.getLong("editShiftID", -1);
                    boolean isOriginal = args.getBoolean("isOriginal", false);
                    // Rejects local jobs and any non-positive employee, notification or shift id.
                    if(jobID == null || jobID.isLocal() || employeeID <= 0 || id <= 0 || shiftID <= 0) return;
                    ValueCallback<Boolean> callback = (value) -> {
                        if(!value) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        CompositeId relation = new CompositeId((int)employeeID, jobID);
                        // The shift the user named is settled first: a waiting row is deleted, a
                        // delete_waiting row goes back to approved, and any other status is left
                        // alone.
                        service.observeTrackAtTime(db, relation, shiftID, isOriginal, (value1) -> {
                            Shift shift = value1;
                            if(shift != null){
                                if(shift.getStatus() == Shift.ShiftStatus.waiting) {
                                    EntityQueries.deleteItem(db, shift);
                                } else if(shift.getStatus() == Shift.ShiftStatus.delete_waiting){
                                    shift.setStatus(Shift.ShiftStatus.approved);
                                    EntityQueries.updateEntity(db, shift);
                                }
                            }
                        });
                        // The stored request for this notification id decides what else is undone;
                        // once handled, the request row itself is deleted.
                        EntityQueries.observeShiftById(db, id, (value1) -> {
                            ShiftRequest request = value1;
                            if(request == null) return;
                            if(request.getType() == ShiftRequest.RequestType.REQUEST_EDIT_SHIFT){

                                // For an edit request, the edited copy is looked up as
                                // non-original and removed only while it is still waiting.
                                service.observeTrackAtTime(db, relation, request.getEditShift(), false, (value2) -> {
                                    Shift entry2 = value2;
                                    if(entry2 == null) return;
                                    if(entry2.getStatus() == Shift.ShiftStatus.waiting){
                                        EntityQueries.deleteItem(db, entry2);
                                    }
                                });

                                // A positive old-shift id means the edit replaced an existing
                                // shift, which is restored to approved; 0 or less means there is
                                // none to restore.
                                if(request.getOldShift() > 0) {
                                    service.observeTrackAtTime(db, relation, request.getOldShift(), request.isOriginal(), (value2) -> {
                                        Shift shift2 = value2;
                                        if (shift2 == null) return;
                                        shift2.setStatus(Shift.ShiftStatus.approved);
                                        EntityQueries.updateEntity(db, shift2);
                                    });
                                }
                            } else {
                                // For other request types, the deleted shift is the old id when
                                // the request is for an original shift and the edit id otherwise;
                                // it is restored only while it is delete_waiting.
                                long deletedShift = request.isOriginal() ? request.getOldShift() : request.getEditShift();
                                service.observeTrackAtTime(db, relation, deletedShift, request.isOriginal(), (value2) -> {
                                    Shift entry2 = value2;
                                    if(entry2 == null) return;
                                    if(entry2.getStatus() == Shift.ShiftStatus.delete_waiting){
                                        entry2.setStatus(Shift.ShiftStatus.approved);
                                        EntityQueries.updateEntity(db, entry2);
                                    }
                                });
                            }
                            EntityQueries.deleteItem(db, request);
                        });
                    };
                    // The cancellation is sent with the job, the notification id, the shift id and
                    // its original flag.
                    new SetFlagTask(jobID, id, shiftID, isOriginal, callback).execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region CONFIRM TRACK/DELETE REQUEST

            case 28:
            case 29:{
                if(args == null) return;
                try{
                    // isOriginal is not among the required keys and defaults to false when absent.
                    String[] keys = {"jobID", "employeeID", "notificationID", "confirm",
                        "editShiftID", "oldShiftID"};
                    for(String key: keys){
                        if(!args.containsKey(key)) return;
                    }
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    boolean confirm = args.getBoolean("confirm", false);
                    long employeeID = args.getLong("employeeID", -1);
                    long id = args.getLong("notificationID", -1);
                    long shiftID = args.getLong("editShiftID", -1);
                    long oldShift = args.getLong("oldShiftID", -1);
                    boolean isOriginal = args.getBoolean("isOriginal", false);
                    // At least one of the two shift ids must be positive; the other may be -1.
                    if(jobID == null || jobID.isLocal() || employeeID <= 0 || id <= 0 ||
                       (shiftID <= 0 && oldShift <= 0))  return;
                    // A confirmed track passes both ids to the service, while a delete
                    // confirmation passes the single id chosen below with its original flag.
                    if(action.equals("simple_time.action.request_confirm_track")){
                        service.confirmEditRequest(context, confirm, jobID, id, employeeID, shiftID, oldShift);
                    } else {
                        long originalID;
                        // editShiftID is used unless it is not positive, in which case oldShiftID
                        // stands in. For example, editShiftID -1 with oldShiftID 42 gives 42.
                        if(shiftID <= 0) originalID = oldShift;
                        else originalID = shiftID;
                        service.confirmDeleteRequest(context, confirm, jobID, id, employeeID, originalID, isOriginal);
                    }
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region SYNC TRACK
            case 30:{
                try {
                    if (!service.hasKeys(args, new String[]{"jobID", "year", "month", "timezone", "ids"}))
                        return;
                    Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                    String timezone = args.getString("timezone", "");
                    int year = args.getInt("year", -1);
                    int month = args.getInt("month", -1);
                    // Unchecked cast: "ids" must have been put as a serializable ArrayList of
                    // Long.
                    ArrayList<Long> ids = (ArrayList<Long>) args.getSerializable("ids");
                    // Requires a non-empty timezone, a positive year and month, and at least one
                    // employee id.
                    if (jobID == null || timezone.isEmpty() || year <= 0 || month <= 0 || ids == null
                        || ids.isEmpty())return;
                    ValueCallback<Pair<Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>>, Bundle>> callback = (value) -> {
                        Bundle b = value.second;
                        // Results are stored only when the bundle carries "result" set to true and
                        // the triple is present.
                        if(b == null || !b.containsKey("result") || value.first == null) return;
                        boolean result = b.getBoolean("result");
                        if(!result) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        // The shifts, day entries and expenses of the triple are stored in three
                        // batches, in that order.
                        EntityQueries.addEntities(db, value.first.first);
                        EntityQueries.addEntities(db, value.first.second);
                        EntityQueries.addEntities(db, value.first.third);
                    };
                    // The task gets the context as its execute argument and the job, timezone,
                    // month and employee ids through its constructor.
                    new LoadEmployeeTracksTask(jobID, timezone, year, month, ids, callback).execute(context);
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region SYNC OLD TRACK

            case 31:{
                try {
                    // The shift map comes from the intent's own "map" extra, not from the args
                    // bundle, and must be a HashMap.
                    HashMap data = (HashMap) intent.getSerializableExtra("map");
                    if(args == null || !args.containsKey("jobID") || !args.containsKey("timezone") ||
                       data == null) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID",""));
                    String timezone = args.getString("timezone","");
                    if(jobID == null || timezone.isEmpty()) return;
                    // A null list means the load failed and nothing is stored.
                    ValueCallback<ArrayList<Shift>> callback = (value) -> {
                        if(value == null) return;
                        AppDatabase db = AppDatabase.getInstance(context);
                        EntityQueries.addEntities(db, value);
                    };
                    new LoadTracksTask(jobID, timezone, data, callback).execute(context);
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region UPDATE TRACK

            case 32:{
                try {
                    String[] keys = {"jobID", "userID", "timezone", "shift", "isManager"};
                    if(!service.hasKeys(args, keys)) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                    long userID = args.getLong("userID", -1L);
                    String timezone = args.getString("timezone", "");
                    boolean isManager = args.getBoolean("isManager");
                    // The shift arrives as JSON text; if it cannot be parsed to a Shift, the
                    // request is dropped together with any invalid job, user or timezone.
                    Shift shift = Shift.fromJsonString(args.getString("shift", ""));
                    if(jobID == null || userID <= 0 || timezone.isEmpty() || shift == null) return;
                    // The single shift is wrapped in a list for the update task.
                    ArrayList<Shift> shifts = new ArrayList<>();
                    shifts.add(shift);
                    ValueCallback<ApiResponse> callback = (response) -> {
                        if(response.getErrorType() != ApiResponse.ErrorType.NONE){
                            String error = response.getErrorType().name();
                            // FUTURE_TIME is reported through the service, tagged "shift"; other
                            // errors are only logged by name.
                            if(error.equals("FUTURE_TIME")){
                                service.logError(error, "", "shift");
                                return;
                            }
                            CommonUtils.logError(service.getApplicationContext(), error);
                            return;
                        }
                        AppDatabase db = AppDatabase.getInstance(context);
                        int employeeID = (int) userID;
                        CompositeId relation = new CompositeId(employeeID, jobID);
                        // The stored user with this id is looked up and handed to an
                        // AccountSyncTask that carries the response and every value the update
                        // needs.
                        service.observeUserById(db, employeeID,
                            new AccountSyncTask(this, db, jobID, userID, response, timezone, relation,
                                isManager, shift, context, action));
                    };
                    // TracksSearchTask takes the user id, the job and the list of shifts to send.
                    new TracksSearchTask(userID, jobID, shifts, callback).execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion

            //region DELETE TRACK

            case 33:{
                if(args == null) return;
                try {
                    if(!args.containsKey("jobID") || !args.containsKey("userID")) return;
                    if(!args.containsKey("shifts")) return;
                    Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                    long userID = args.getLong("userID", -1L);
                    String shiftsData = args.getString("shifts", "");
                    // "shifts" must be JSON array text; malformed text throws and the catch logs
                    // the action.
                    JSONArray shifts = new JSONArray(shiftsData);
                    // isManager is optional and defaults to false.
                    boolean isManager = args.getBoolean("isManager", false);
                    if(jobID == null || userID <= 0 || shifts.length() == 0) return;
                    // The callback keeps the user, job, parsed shift array and manager flag for
                    // use once the answer arrives.
                    DeleteTracksCallback callback = new DeleteTracksCallback(this, context, userID, jobID,
                        shifts, isManager);
                    new SubmitTask(jobID, shifts, callback).execute();
                } catch (Exception e){
                    CommonUtils.logError(String.format("SimpleService %s fail", action));
                }
                break;
            }

            //endregion
        }

        //region General
        if(SimpleService.started) {
            // Reached after every case that breaks, and directly for unmatched actions; while
            // SimpleService.started is set, each of them reports maintenance here and stops, so
            // the login, confirm-job and close-job branches below only run when it is not set.
            service.logError("maintenance","","");
            return;
        }
        //endregion

        if(action.equals("simple_time.action.login")){
            // Login needs the args bundle; a null one is logged and nothing else happens.
            if (args == null) {
                CommonUtils.logError(service, "ACTION_LOGIN with null");
                return;
            }


            String token = TokenManager.getInstance().getToken();
            // Offline means the service reports no network; in that case the stored token replaces
            // the in-memory one, and an empty stored token is only logged.
            final boolean offline = !service.networkAvailable;
            if(!service.networkAvailable){
                token = service.prefs.getString("token", "");
                if(token.equals("")){
                    CommonUtils.logError(service, "first login!!!!!");
                    CommonUtils.logError("try login first time without internet!!!");
                }
            }
            // The skip choice is saved before branching, so later code can see it whichever branch
            // runs.
            final boolean skipLogin = args.getBoolean("skipLogin",false);
            service.saveSetting("skipLogin",skipLogin);

            // A full server login happens only when online, with no token, and not skipping; every
            // other combination opens the stored jobs directly.
            if((!offline && (token == null || token.equals(""))) && !skipLogin){
                final String googleToken = args.getString("googleToken", "");
                final String googleID = args.getString("googleID", "");
                final String name = args.getString("name", "");
                final String lastName = args.getString("lastName", "");
                // isTryLogin stays true until the callback resets it, whatever the login outcome.
                service.saveSetting("isTryLogin", true);
                ValueCallback<Bundle> callback = (result) -> {
                    String error = result.getString("error", "");
                    boolean login = result.getBoolean("login", false);
                    service.saveSetting("isTryLogin", false);
                    service.saveSetting("isLogin", login);

                    // A login error is saved only when one is given, so a successful retry does
                    // not clear an older error.
                    if (!error.isEmpty()) {
                        service.saveSetting("loginError", error);
                    }
                    if (!login) return;

                    String token2 = result.getString("token", "");
                    String mail = result.getString("mail", "");
                    String displayID = result.getString("displayID", "");
                    int version = result.getInt("version", -1);


                    AppDatabase db = AppDatabase.getInstance(context);
                    // The new user id comes from the app cache, which the login task is expected
                    // to have filled.
                    int userID = (int) AppCache.getInstance().getUserId();
                    EntityQueries.addEntity(db, new User(userID, name, lastName, mail));
                    // Cached companies that are not archived are stored along with each one's slot
                    // note, when it has one.
                    for (Company job : AppCache.getInstance().getGroups()) {
                        if (job.isArchived()) continue;
                        EntityQueries.addJobRecord(db, job);
                        Shift note = AppCache.getInstance().getSlotNote(job.toRef());
                        if (note != null)
                            EntityQueries.addEntity(db, (Object) note);
                    }

                    for (DailyRecord expense : AppCache.getInstance().getCategories()) {
                        EntityQueries.addEntity(db, expense);
                    }
                    for (Shift dayRecord : AppCache.getInstance().getNotes()) {
                        EntityQueries.addEntity(db, (Object) dayRecord);
                    }

                    // From here on, rows already stored are reassigned to the new user: companies
                    // get it as manager, shifts as their relation id, day entries through their
                    // shift, expenses as owner, and daily records through setJobId.
                    service.observeJobs(db, (groups) -> {
                        for (Company group : groups) {
                            group.setManagerId(userID);
                            EntityQueries.addJobRecord(db, group);
                        }
                    });

                    EntityQueries.observeAllTracks(db, (shifts) -> {
                        for (Shift shift : shifts) {
                            shift.getRelation().setId(userID);
                            EntityQueries.updateEntity(db, shift);
                        }
                    });
                    EntityQueries.observeAllDayEntries(db, (entries) -> {
                        for (ShiftEntry entry : entries) {
                            entry.getShift().setId(userID);
                        }
                        // Entries are copied into a new list before the batch write.
                        EntityQueries.addEntities(db, new ArrayList<>(entries));
                    });
                    EntityQueries.observeAllExpenses(db, (expenses) -> {
                        for (Expense expense : expenses) {
                            expense.setUserId(userID);
                        }
                        EntityQueries.addEntities(db, new ArrayList<>(expenses));
                    });
                    EntityQueries.observeDailyRecordsUnfiltered(db, (daily) -> {
                        for (DailyRecord record : daily) {
                            record.setJobId(userID);
                            EntityQueries.updateEntity(db, record);
                        }
                    });

                    EntityQueries.addUserPairs(db, AppCache.getInstance().getAssignments());
                    // The session values are saved only after the database writes above have been
                    // started.
                    service.saveSetting("userID", (long) userID);
                    service.saveSetting("token", token2);
                    service.saveSetting("mail", mail);
                    service.saveSetting("displayID", displayID);
                    service.saveSetting("name", name);
                    service.saveSetting("lastName", lastName);
                    service.saveSetting("version", version);
                    // The in-memory token is updated last among the session values, then the token
                    // manager is given the mail and display id.
                    TokenManager.getInstance().setToken(token2);
                    TokenManager.getInstance().onTokenFailed(mail);
                    TokenManager.getInstance().onTokenSaved(displayID);

                    AppCache.getInstance().setCurrentUser(name, lastName);

                    // Jobs are opened right away; the device-token upload below runs on its own.
                    service.openJobs();

                    // Asks Firebase for the instance id and sends its token to the server; a
                    // successful upload clears "haveToRefresh" in preferences, and any failure is
                    // only logged.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {

                            InstanceIdResult idToken = task.getResult();
                            if(idToken == null){
                                CommonUtils.logError("InstanceIdResult is null");
                                return;
                            }
                            String token3 = idToken.getToken();
                            ValueCallback<Bundle> callback2 = (bundle) -> {
                                boolean ok = bundle.getBoolean("succeed", false);
                                CommonUtils.logError("update device token  " + ok);
                                if (ok) {
                                    SharedPreferences.Editor editor = service.prefs.edit();
                                    editor.putBoolean("haveToRefresh", false);
                                    editor.apply();
                                    CommonUtils.logError(service.getApplicationContext(), "UPDATE_TOKEN_SUCCEED");
                                }
                            };
                            UpdateDeviceTokenTask tokenTask = new UpdateDeviceTokenTask(token3, callback2);
                            tokenTask.execute();
                        } else {
                            CommonUtils.logError("getInstanceId failed " + task.getException());

                        }
                    });


                };
                LoginTask2 loginTask = new LoginTask2(googleToken, googleID, callback);
                loginTask.execute(context);
                // Returns at once; the rest of the login runs in the callback.
                return;
            } else {
                // Offline or skipped logins load the saved user settings; a skipped login also
                // stores a user with id -2 and empty name, last name and mail.
                if(offline || skipLogin) {
                    service.loadUserSettings();
                    if(skipLogin){
                        AppDatabase db = AppDatabase.getInstance(context);
                        EntityQueries.addEntity(db, new User(-2, "", "", ""));
                    }
                }
                service.openJobs();
            }
        } else if(action.equals("simple_time.action.action.request_confirm_job")){
            if(args == null) return;
            try {
                Stamp jobID = Stamp.parse(args.getString("jobID", ""));
                // Local or unparsable jobs are logged and not sent.
                if (jobID == null || jobID.isLocal()) {
                    CommonUtils.logError(service, "ConfirmJobTask failed");
                    return;
                }
                // The employee id is the signed-in user's id saved at login, with -1 if none was
                // saved.
                long employeeID = service.prefs.getLong("userID", -1L);
                boolean confirm = args.getBoolean("confirm", false);
                ValueCallback<Bundle> callback = (bundle) -> {
                    if(bundle == null || !bundle.getBoolean("result")){
                        CommonUtils.logError(service, "ConfirmJobTask failed");
                        return;
                    } else {
                        AppDatabase db = AppDatabase.getInstance(context);
                        service.observeJob(db, jobID, (value) -> {
                            Company company = value;
                            if(company == null) return;
                            // Only a company still in NEW changes: confirming opens both the
                            // company and this user's employee record, and declining marks the
                            // company REJECTED.
                            if(company.getStatus() == Company.CompanyStatus.NEW) {
                                if (confirm) {
                                    company.setStatus(Company.CompanyStatus.OPEN);
                                    EntityQueries.addJobRecord(db, company);
                                    service.observeEmployee(db, company.toRef(), (int)employeeID, (value1) -> {
                                        Job job = value1;
                                        if(job == null) return;

                                        job.setStatus(Company.CompanyStatus.OPEN);
                                        EntityQueries.updateEntity(db, job);
                                    });

                                } else {
                                    company.setStatus(Company.CompanyStatus.REJECTED);
                                    EntityQueries.addJobRecord(db, company);
                                }
                            }
                        });
                    }
                };
                // The confirmation is sent through LoginTask with the job and the decision.
                LoginTask task = new LoginTask(jobID, confirm,callback);
                task.execute();
            } catch (Exception e){
                CommonUtils.logError("SimpleService ACTION_REQUEST_CONFIRM_JOB fail");
            }
        } else if(action.equals("simple_time.action.request_close_job")) {
            if(args == null) return;
            try {
                Stamp jobID = Stamp.parse(args.getString("jobID"));
                // On success, listeners get a refresh_jobs broadcast naming the removed job by its
                // serialized stamp; a failed or null result is only logged.
                ValueCallback<Bundle> callback = (bundle) -> {
                    if (bundle == null || !bundle.getBoolean("result")) {
                        CommonUtils.logError(service, "CloseJobTask failed");
                        return;
                    }
                    Intent intent1 = new Intent("simple_time.action.refresh_jobs");
                    intent1.putExtra("removedJob", Stamp.serialize(jobID));
                    service.sendLocalBroadcast(intent1);


                };
                // The close request is sent through CheckStatusTask with the job stamp.
                CheckStatusTask task = new CheckStatusTask(jobID,callback);
                task.execute();
            } catch (Exception e) {
                CommonUtils.logError( "SimpleService ACTION_REQUEST_CLOSE_JOB fail");
            }
        }

    }
}
