/*
 * Sends one of a fixed set of account, job and employee requests through the shared ApiClient on a
 * background thread; the ApiAction given at construction chooses which. The arguments passed to
 * execute are paired in order with a key list fixed for each action, and toParamValue turns each
 * one into a string. The resulting KeyValue list goes to one ApiClient method per action. The
 * ApiResponse, even a null one, is handed to the callback on the main thread.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.api.ApiResponse;
import com.jalvifen.simpletime.api.KeyValue;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;

public class ApiTask extends AsyncTask<Object, Void, ApiResponse> {

    /**
     * Each constant selects both the parameter key list and the ApiClient method used in
     * doInBackground. FIRE_EMPLOYEE, RE_INVITE_EMPLOYEE and CANCEL_EMPLOYEE_INVITATION share one
     * key list.
     */
    public enum ApiAction {
        RENAME_USER, RENAME_JOB, SET_TIME, ADD_EMPLOYEE, FIRE_EMPLOYEE, RE_INVITE_EMPLOYEE, CANCEL_EMPLOYEE_INVITATION, ADD_ROLE,
        ADD_GROUP, UPDATE_EMPLOYEE_SETTINGS, UPDATE_LOCK_DATE, ADD_SALARY_HISTORY, UPDATE_SALARY_HISTORY, DELETE_SALARY_HISTORY, CONFIRM_ADJUSTMENT_REQUEST
    }

    private ValueCallback<ApiResponse> callback;
    private ApiAction action;

    /**
     * Converts an argument to its request string: Integer 5 gives "5", Float 1.5f gives "1.5" and
     * Boolean true gives "true". A DateValue is formatted as yyyy-MM-dd HH:mm:ss, and any other
     * type, such as Long, falls back to toString(). A null argument matches no instanceof test and
     * then throws on toString(), so every argument must be non-null.
     */
    private String toParamValue(Object value) {
        if (value instanceof String)
            return (String) value;
        if (value instanceof Integer)
            return (int) value + "";
        if (value instanceof Float)
            return (float) value + "";
        if (value instanceof Boolean)
            return (boolean) value + "";
        if (value instanceof DateValue)
            return ((DateValue) value).format("yyyy-MM-dd HH:mm:ss");

        return value.toString();
    }

    public ApiTask(ApiAction action, ValueCallback<ApiResponse> callback) {
        super();
        this.action = action;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        callback.onValue(response);
    }

    @Override
    protected ApiResponse doInBackground(Object... objects) {
        switch (action) {
            case UPDATE_EMPLOYEE_SETTINGS:
                // Arguments must arrive in exactly this order, one per key. objects[i] is read for
                // every key, so fewer arguments throw ArrayIndexOutOfBoundsException and extra
                // ones are ignored; for example, the fourth argument is always sent as
                // hourly_wage.
                String[] keys = new String[]{"job", "employeeID", "permission", "hourly_wage", "salary_type", "period_type",
                        "start_period", "currency", "group", "role", "description", "day_duration", "payment_type",
                        "payment_account_id", "color", "enable_overtime", "base_hours", "overtime",
                        "percentage_rate1", "percentage_rate2", "monitor_screen"};

                ArrayList<KeyValue> params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendNotify(params);

            case UPDATE_LOCK_DATE:
                // Takes three arguments: job, employee ID and the lock date; a DateValue lock date
                // is sent in the yyyy-MM-dd HH:mm:ss form.
                keys = new String[]{"job", "employeeID", "lock_date"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendTransfer(params);

            case ADD_SALARY_HISTORY:
                // The effective date travels as separate year, month and day arguments rather than
                // as one DateValue.
                keys = new String[]{"job", "employeeID", "hourly_wage", "year", "month", "day"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendRemove(params);

            case UPDATE_SALARY_HISTORY:
                // Same as ADD_SALARY_HISTORY, but the entry id is inserted third, so the wage
                // moves to the fourth argument.
                keys = new String[]{"job", "employeeID", "id", "hourly_wage", "year", "month", "day"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendPing(params);

            case DELETE_SALARY_HISTORY:
                // The ids argument is sent as one value, so anything other than a String becomes
                // its toString() result.
                keys = new String[]{"job", "employeeID", "ids"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendQuery(params);

            case ADD_GROUP:
                keys = new String[]{"job", "group"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendUpdate(params);

            case ADD_ROLE:
                keys = new String[]{"job", "role"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendRequest(params);

            case ADD_EMPLOYEE:
                keys = new String[]{"job", "displayID", "hourly_wage", "salary_type", "period_type", "start_period",
                        "currency", "group", "role", "description"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().postWithToken(params);

            case SET_TIME:
                // Only the first argument is read.
                keys = new String[]{"job"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendReject(params);

            case FIRE_EMPLOYEE:
            case RE_INVITE_EMPLOYEE:
            case CANCEL_EMPLOYEE_INVITATION:
                // The three employee actions build the same two-parameter list and differ only in
                // which ApiClient method the inner switch calls.
                keys = new String[]{"job", "employeeID"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                switch (action) {
                    case FIRE_EMPLOYEE:
                        return ApiClient.getInstance().sendSave(params);
                    case RE_INVITE_EMPLOYEE:
                        return ApiClient.getInstance().sendSubmit(params);
                    case CANCEL_EMPLOYEE_INVITATION:
                        return ApiClient.getInstance().sendCreate(params);
                }
                // Not reached in practice, since the outer case admits only the three actions
                // handled above.
                return null;

            case RENAME_JOB:
                keys = new String[]{"job", "name"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendApprove(params);

            case RENAME_USER:
                // The only action without a job parameter.
                keys = new String[]{"name", "lastName"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendCancel(params);

            case CONFIRM_ADJUSTMENT_REQUEST:
                // A Boolean confirm argument is sent as "true" or "false".
                keys = new String[]{"job", "employeeID", "id", "confirm"};

                params = new ArrayList<KeyValue>();
                for (int i = 0; i < keys.length; i++)
                    params.add(new KeyValue(keys[i], toParamValue(objects[i])));

                return ApiClient.getInstance().sendFetch(params);
        }

        // Reached only for an action with no case above; every current constant has one.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
