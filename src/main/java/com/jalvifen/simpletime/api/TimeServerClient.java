/*
 * Implements ApiService by posting form parameters to named server endpoints and turning each
 * reply into an ApiResult. Each public method puts string parameters in a HashMap, has ApiRequest
 * encode and send them, and picks a status. The status is CONNECTION_FAILED when send returns
 * false, an error status when the response reports failure, and otherwise OK with the body parsed
 * into a JSONObject. Most methods share that path through parseResponse, and the
 * ArrayList<KeyValue> overloads reach it through postEntries. The rest repeat the steps inline,
 * either to skip reading the body or to require certain keys in it. The only instance state is the
 * two final fields that fix the base URL when the client is built.
 */
package com.jalvifen.simpletime.api;

import com.jalvifen.simpletime.dal.model.Shift;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalvifen.simpletime.utils.ApiRequest;
import com.jalvifen.simpletime.utils.ApiResponse;
import com.jalvifen.simpletime.utils.CommonUtils;

public class TimeServerClient implements ApiService {

    /**
     * Both bases end with a slash, so endpoint names are appended directly with no separator. The
     * system property "simpletime.server" (a base ending with a slash) replaces them and the
     * update_last_used host.
     */
    private final String server = System.getProperty("simpletime.server");
    /**
     * This initializer reads server by simple name, so server has to stay declared above it.
     * Because the property is read once per instance, setting it later affects only clients
     * constructed afterwards.
     */
    private final String baseUrl = server != null ? server : CommonUtils.DEBUG_MODE ? "https://api-one.example/" : "https://api-two.example/";

    /**
     * Shared reply handling. Data is attached only on OK, so every failure status returned here
     * carries null.
     */
    private ApiResult parseResponse(ApiRequest request) {
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            // Any error text other than the four listed cases keeps this default, so an
            // unrecognised error such as "Expired" is reported as DATA_CONTENT_FAILED.
            ApiResult.ResultStatus status = ApiResult.ResultStatus.DATA_CONTENT_FAILED;
            switch (response.error) {
                case "Overlap":
                    status = ApiResult.ResultStatus.OVERLAP;
                    break;
                case "FutureTime":
                    status = ApiResult.ResultStatus.FUTURE_TIME;
                    break;
                case "Validation":
                    status = ApiResult.ResultStatus.VALIDATION;
                    break;
                case "MaxEmployees":
                    status = ApiResult.ResultStatus.MAX_EMPLOYEES;
                    break;
            }
            return new ApiResult(status, null);
        }
        // If the body cannot be turned into a JSONObject, the exception is caught and the call
        // reports DATA_CONTENT_FAILED instead of OK.
        try {
            JSONObject data = new JSONObject(response.getData());
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    /**
     * Copies the entries into form parameters in list order, so for a repeated key the last value
     * wins: [("job","4"), ("job","5")] sends job=5. No token or job is added here, so the list
     * must carry every field the endpoint reads. An empty list posts no parameters at all.
     */
    private ApiResult postEntries(ArrayList<KeyValue> entries, String path) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + path);
        HashMap<String, String> params = new HashMap<>();
        for (KeyValue kv : entries) {
            params.put(kv.getKey(), kv.getValue());
        }
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId) {
        // Posts to close_job with the reply handled inline. The body is never read, so success
        // gives OK with null data. Error text is not mapped either, so every server failure
        // becomes DATA_CONTENT_FAILED.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "close_job");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        // Appending "" writes the long as plain decimal text, e.g. 42L is sent as "42"; every
        // numeric parameter in this class is converted this way.
        params.put("job", jobId + "");
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        return new ApiResult(ApiResult.ResultStatus.OK, null);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long roleId) {
        // roleId is sent under the key groupID, and the reply goes through parseResponse.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "delete_group");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("groupID", roleId + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long roleId, float bonus, String notes, int year, int month, int day) {
        // Sends roleId as type, bonus as amount and the date as three separate integer fields;
        // month and day go out exactly as passed, with no range check or zero padding.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "add_adjustment_request");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("type", roleId + "");
        // The cast truncates toward zero before sending, so 12.9f goes out as "12" and -2.5f as
        // "-2".
        params.put("amount", (int) bonus + "");
        params.put("year", year + "");
        params.put("month", month + "");
        params.put("day", day + "");
        params.put("note", notes);
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long id, long roleId, float bonus, String notes, int year, int month, int day) {
        // Sends the same parameters as the add_adjustment_request call above plus id, with bonus
        // truncated to a whole number the same way.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_adjustment_request");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", id + "");
        params.put("type", roleId + "");
        params.put("amount", (int) bonus + "");
        params.put("year", year + "");
        params.put("month", month + "");
        params.put("day", day + "");
        params.put("note", notes);
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long notificationID, long jobId, long trackID, long newTrackID, boolean add) {
        // Parameter names differ from argument names here: trackID is sent as employeeID,
        // newTrackID as trackID, and add as confirm.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "confirm_track");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("notificationID", notificationID + "");
        params.put("employeeID", trackID + "");
        params.put("trackID", newTrackID + "");
        // A boolean concatenated with "" becomes the text "true" or "false".
        params.put("confirm", add + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long notificationID, long jobId, long trackID, long newTrackID, boolean isTerminated, boolean cancelled) {
        // Maps its arguments as the confirm_track call above does, and also sends isTerminated as
        // confirm and cancelled as isOriginal.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "confirm_delete_track");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("notificationID", notificationID + "");
        params.put("employeeID", trackID + "");
        params.put("trackID", newTrackID + "");
        params.put("confirm", isTerminated + "");
        params.put("isOriginal", cancelled + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long notificationID, long trackID, boolean isOriginal) {
        // Unlike the two confirm calls above, trackID is sent under its own name here, with no
        // employeeID parameter.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "cancel_edit_request");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("notificationID", notificationID + "");
        params.put("trackID", trackID + "");
        params.put("isOriginal", isOriginal + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long roleId, String roleName) {
        // roleId is sent as id and roleName as role.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_role");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", roleId + "");
        params.put("role", roleName);
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long id, String name, int effectOn, int roleId, int type, float bonus, String description, boolean bool, boolean isAutomatic) {
        // The argument names do not match the keys. effectOn goes as type, roleId as plan and type
        // as period. bonus is truncated to int as value, bool goes as active, isAutomatic as
        // auto_confirm and description as info. Keep this mapping in step with add_adjustment
        // below, which sends the same keys apart from id.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_adjustment");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", id + "");
        params.put("name", name);
        params.put("type", effectOn + "");
        params.put("plan", roleId + "");
        params.put("period", type + "");
        params.put("value", (int) bonus + "");
        params.put("auto_confirm", isAutomatic + "");
        params.put("active", bool + "");
        params.put("info", description);
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, long groupId, String groupName, long managerId) {
        // groupId is sent as id, groupName as group and managerId as manager_id.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_group");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", groupId + "");
        params.put("group", groupName);
        params.put("manager_id", managerId + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, String displayID) {
        // Reply handled inline so the body can be checked for name and lastName. Server error text
        // is not mapped, so any failed response is DATA_CONTENT_FAILED.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "find_employee");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("displayID", displayID);
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        try {
            JSONObject data = new JSONObject(response.getData());
            // A reply missing either key is reported as DATA_CONTENT_FAILED but still carries the
            // parsed data, unlike the other failures, which carry null.
            if (!data.has("name") || !data.has("lastName")) {
                return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, data);
            }
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    @Override
    public ApiResult fetch(String token, long jobId, String roleName, int effectOn, int roleId, int type, float bonus, String description, boolean bool, boolean isAutomatic) {
        // Uses the same key mapping as update_adjustment above: roleName fills name, and no id is
        // sent.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "add_adjustment");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("name", roleName);
        params.put("type", effectOn + "");
        params.put("plan", roleId + "");
        params.put("period", type + "");
        params.put("value", (int) bonus + "");
        params.put("auto_confirm", isAutomatic + "");
        params.put("active", bool + "");
        params.put("info", description);
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, ArrayList<Shift> trackPairs) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_tracks");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        JSONArray tracksArray = new JSONArray();
        try {
            // Each shift becomes one object holding id and originalID as strings, plus start and
            // end formatted with the pattern shown. The array keeps list order, and an empty list
            // is sent as "[]".
            for (Shift shift : trackPairs) {
                JSONObject jsonTrackPair = new JSONObject();
                jsonTrackPair.put("id", shift.getId() + "");
                jsonTrackPair.put("originalID", shift.getOriginalId() + "");
                jsonTrackPair.put("start", shift.getStart().format("yyyy-MM-dd HH:mm:ss"));
                jsonTrackPair.put("end", shift.getEnd().format("yyyy-MM-dd HH:mm:ss"));
                tracksArray.put(jsonTrackPair);
            }
            params.put("data", tracksArray.toString());
        } catch (Exception e) {
            return null;
        }
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            // This copy of the parseResponse mapping has no MaxEmployees case, so that error text
            // yields DATA_CONTENT_FAILED here.
            ApiResult.ResultStatus status = ApiResult.ResultStatus.DATA_CONTENT_FAILED;
            switch (response.error) {
                case "Overlap":
                    status = ApiResult.ResultStatus.OVERLAP;
                    break;
                case "FutureTime":
                    status = ApiResult.ResultStatus.FUTURE_TIME;
                    break;
                case "Validation":
                    status = ApiResult.ResultStatus.VALIDATION;
                    break;
            }
            return new ApiResult(status, null);
        }
        try {
            JSONObject data = new JSONObject(response.getData());
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    @Override
    public ApiResult fetch(String token, long jobId, ArrayList<Long> employeeIds, int year, int month) {
        // Asks for one month of tracks for the listed employees; the reply is parsed but not
        // checked for any keys.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "get_tracks");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("year", year + "");
        params.put("month", month + "");
        // A JSONArray writes the ids without spaces, so [3, 7] is sent as "[3,7]". get_jobs below
        // instead uses the list's own toString.
        params.put("ids", new JSONArray(employeeIds).toString());
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        try {
            JSONObject data = new JSONObject(response.getData());
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    @Override
    public ApiResult fetch(String token, long jobId, JSONArray trackIds) {
        // trackIds is sent as its JSON text, so the caller builds the whole array.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "delete_tracks");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("data", trackIds.toString());
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult fetch(String token, long jobId, boolean terminated) {
        // Handled like close_job: the body is ignored, OK carries null data, and terminated goes
        // out as confirm.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "confirm_job");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("confirm", terminated + "");
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        return new ApiResult(ApiResult.ResultStatus.OK, null);
    }

    @Override
    public ApiResult fetch(String gtoken, String googleId) {
        // Sends gtoken and googleId with no session token; the reply must contain token, user and
        // jobs to count as OK.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "login");
        HashMap<String, String> params = new HashMap<>();
        params.put("gtoken", gtoken);
        params.put("googleID", googleId);
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        try {
            JSONObject data = new JSONObject(response.getData());
            // Missing any of the three keys gives DATA_CONTENT_FAILED with the parsed data still
            // attached.
            if (!data.has("token") || !data.has("user") || !data.has("jobs")) {
                return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, data);
            }
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            // A parse failure here is reported as FAILED, not the DATA_CONTENT_FAILED the other
            // inline handlers use.
            return new ApiResult(ApiResult.ResultStatus.FAILED, null);
        }
    }

    @Override
    public ApiResult fetch(String token, ArrayList<Long> jobIds) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "get_jobs");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        // ArrayList.toString puts a space after each comma, so [3, 7] is sent as "[3, 7]" and an
        // empty list as "[]".
        params.put("ids", jobIds.toString());
        request.encodeParams(params);
        return parseResponse(request);
    }

    /**
     * Each ArrayList<KeyValue> overload from here on only picks an endpoint; every parameter,
     * token included, comes from the caller's list.
     */
    @Override
    public ApiResult fetch(ArrayList<KeyValue> entries) {
        return postEntries(entries, "add_role");
    }

    @Override
    public ApiResult save(String token, long jobId) {
        // Posts to get_notifications. The reply is OK only if it contains a notifications key;
        // without it the result is DATA_CONTENT_FAILED with the data attached.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "get_notifications");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        try {
            JSONObject data = new JSONObject(response.getData());
            if (!data.has("notifications")) {
                return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, data);
            }
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    @Override
    public ApiResult save(String token, long jobId, long id) {
        // Sends only token, job and id to delete_adjustment_request; status mapping comes from
        // parseResponse.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "delete_adjustment_request");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", id + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult save(String token, long jobId, long toEmployeeID, float amount, String note, int year, int month, int day) {
        // toEmployeeID is sent as employeeID and amount as bonus, with the date split into three
        // fields.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "set_day_info");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("employeeID", toEmployeeID + "");
        // Unlike the adjustment calls, this amount is not truncated: float text keeps its
        // fraction, so 12.5f is sent as "12.5" and 10f as "10.0".
        params.put("bonus", amount + "");
        params.put("note", note);
        params.put("year", year + "");
        params.put("month", month + "");
        params.put("day", day + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult save(String token, long from, String to) {
        // from is sent as job, and to is sent unchanged as ids, so the caller must pass ids
        // already serialized.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "get_old_tracks");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", from + "");
        params.put("ids", to);
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        try {
            // The reply is parsed with no key checks, so any JSON object counts as OK.
            JSONObject data = new JSONObject(response.getData());
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
    }

    @Override
    public ApiResult save(String token, String data) {
        // data is sent as device. As with close_job, the body is ignored, OK carries null, and
        // every failure is DATA_CONTENT_FAILED.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "update_device");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("device", data);
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        if (!response.isSuccess()) {
            return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
        }
        return new ApiResult(ApiResult.ResultStatus.OK, null);
    }

    @Override
    public ApiResult save(ArrayList<KeyValue> entries) {
        return postEntries(entries, "rename_user");
    }

    @Override
    public ApiResult delete(String token, long jobId, long id) {
        // Posts token, job and id to cancel_adjustment_request and relies on parseResponse for the
        // status.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "cancel_adjustment_request");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("id", id + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    /**
     * Unless "simpletime.server" is set, this call posts to a fixed host rather than baseUrl, so
     * DEBUG_MODE has no effect on it.
     */
    @Override
    public ApiResult delete(String token, String lastUsed) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, server != null ? server + "update_last_used" : "https://203.0.113.11:7070/update_last_used");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("lastUsed", lastUsed);
        request.encodeParams(params);
        if (!request.send()) {
            return new ApiResult(ApiResult.ResultStatus.CONNECTION_FAILED, null);
        }
        ApiResponse response = request.getResponse();
        // isSuccess is never consulted here, so any reply for which getJson returns an object is
        // OK, even one marked as failed; a null from getJson gives DATA_CONTENT_FAILED.
        try {
            JSONObject data = response.getJson();
            if (data == null) {
                return new ApiResult(ApiResult.ResultStatus.DATA_CONTENT_FAILED, null);
            }
            return new ApiResult(ApiResult.ResultStatus.OK, data);
        } catch (Exception e) {
            // An exception from getJson is reported as FAILED.
            return new ApiResult(ApiResult.ResultStatus.FAILED, null);
        }
    }

    @Override
    public ApiResult delete(ArrayList<KeyValue> entries) {
        return postEntries(entries, "update_salary_history");
    }

    @Override
    public ApiResult remove(String token, long jobId, long adjustmentId) {
        // adjustmentId is sent under the key roleID.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, baseUrl + "delete_role");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("job", jobId + "");
        params.put("roleID", adjustmentId + "");
        request.encodeParams(params);
        return parseResponse(request);
    }

    @Override
    public ApiResult remove(ArrayList<KeyValue> entries) {
        return postEntries(entries, "add_salary_history");
    }

    @Override
    public ApiResult approveEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "update_lock_date");
    }

    @Override
    public ApiResult rejectEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "fire_employee");
    }

    @Override
    public ApiResult cancelEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "reinvite_employee");
    }

    @Override
    public ApiResult confirmEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "confirm_adjustment_request");
    }

    @Override
    public ApiResult archiveEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "delete_salary_history");
    }

    @Override
    public ApiResult restoreEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "add_group");
    }

    @Override
    public ApiResult publishEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "update_employee_info");
    }

    @Override
    public ApiResult revokeEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "cancel_invitation");
    }

    @Override
    public ApiResult exportEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "rename_job");
    }

    @Override
    public ApiResult importEntries(ArrayList<KeyValue> entries) {
        return postEntries(entries, "set_time");
    }

    @Override
    public ApiResult syncEntries(ArrayList<KeyValue> entries) {
        // Like every entry-list call, this goes through parseResponse, the only handler here that
        // maps a MaxEmployees error to MAX_EMPLOYEES.
        return postEntries(entries, "add_employee");
    }

}
