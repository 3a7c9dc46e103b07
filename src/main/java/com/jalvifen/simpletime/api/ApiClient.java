/*
 * Turns calls from the app into requests on a single ApiService and converts the ApiResult replies
 * into ApiResponse objects, booleans or parsed models. Most request methods follow the same steps:
 * read the token from TokenManager, return TOKEN_NOT_VALID for an empty token without contacting
 * the server, call an ApiService overload, then collapse the result through toApiResult, which
 * uses toErrorType for non-OK statuses. loginAndSync does the most work: it parses the whole login
 * payload and fills the shared AppCache with the user id, groups, assignments, user sessions,
 * daily records and shifts, in an order the later steps rely on. getTrackBundle, checkShiftsExist
 * and loginAndSync all build Shift objects through parseShift. A caller obtains the one instance
 * through getInstance.
 */
package com.jalvifen.simpletime.api;

import android.os.Bundle;
import android.util.Pair;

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
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Holds the lazily created singleton. The field is volatile so that a thread which sees a
     * non-null reference in getInstance also sees the fully constructed object, which
     * double-checked locking requires.
     */
    private static volatile ApiClient mInstance;
    /**
     * Monitor that guards creation of the singleton, so two threads racing through getInstance
     * cannot both construct an ApiClient.
     */
    private static final Object mLock = new Object();
    /**
     * Created once in the constructor and shared by every request method; all network traffic goes
     * through this one service object.
     */
    private ApiService mApiService;

    private ApiClient() {

        mApiService = ApiFactory.create();
    }

    /**
     * Maps only four statuses explicitly. Every other constant, including VALIDATION and OVERLAP,
     * falls through to SERVER. For that reason saveShifts checks those two statuses itself before
     * it calls this method.
     */
    private ApiResponse.ErrorType toErrorType(ApiResult.ResultStatus status) {

        switch (status) {
            case OK : return ApiResponse.ErrorType.NONE;
            case FAILED : return ApiResponse.ErrorType.FAILED;
            case FUTURE_TIME : return ApiResponse.ErrorType.FUTURE_TIME;
            case MAX_EMPLOYEES: return ApiResponse.ErrorType.MAX_EMPLOYEES;
            default : return ApiResponse.ErrorType.SERVER;
        }
    }

    /**
     * Collapses a reply into a response in three steps. A null reply gives NO_CONTENT, a non-OK
     * status gives the mapped error, and an OK reply without data also gives NO_CONTENT. Only an
     * OK reply that carries data is wrapped with its JSON. The OK-to-NONE branch of toErrorType is
     * therefore never reached from here.
     */
    private ApiResponse toApiResult(ApiResult api_result) {

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    /**
     * Double-checked locking. The fast path reads the volatile field once into a local. The field
     * is read again inside the lock because another thread may have created the instance between
     * the first check and acquiring mLock.
     */
    public static ApiClient getInstance() {

        ApiClient result = mInstance;

        if (result == null) {

            synchronized (mLock) {

                result = mInstance;

                if (result == null) {

                    mInstance = result = new ApiClient();
                }
            }
        }
        return result;
    }

    /**
     * Builds a Shift from one track object, or returns null when a required field (id, start or
     * status) is missing or unparsable. Both dates are read in the given timezone with the pattern
     * yyyy-MM-dd HH:mm:ss. Every caller treats null as a parse failure, either skipping the shift
     * or abandoning its whole result.
     */
    private Shift parseShift(String timezone, JSONObject jsonObject) {

        try {

            long id = jsonObject.getInt("id");
            DateValue startDate = new DateValue(timezone, jsonObject.getString("start"), "yyyy-MM-dd HH:mm:ss");
            DateValue endDate = null;

            // The end time is optional. A missing or malformed "end" throws inside this inner try
            // and leaves endDate null, so an open shift still parses.
            try {

                endDate = new DateValue(timezone, jsonObject.getString("end"), "yyyy-MM-dd HH:mm:ss");

            } catch (Exception e) {}

            // originalId falls back to the shift's own id and is replaced only when
            // originalTrackID is present. For example, {"id":5} gives originalId 5, while
            // {"id":5,"originalTrackID":3} gives 3.
            long originalId = id;

            if (jsonObject.has("originalTrackID"))
                originalId = jsonObject.getInt("originalTrackID");

            Shift.ShiftStatus statusValue = Shift.parseStatus(jsonObject.getString("status"));
            // deleted is true only when the key exists and equals 1. A missing key or any other
            // number leaves the shift not deleted.
            boolean deleted = jsonObject.has("deleted") && jsonObject.getInt("deleted") == 1;

            Shift shift = new Shift(id, originalId, startDate, endDate, statusValue);
            shift.setDeleted(deleted);
            return shift;

        } catch (Exception e) {}

        return null;
    }

    /**
     * Logs in with the credentials and, on success, loads the account snapshot into AppCache. The
     * returned Bundle always holds "login". On failure it also holds "error". On success it holds
     * "displayID", "mail" and "token", plus "version" when the settings list contains
     * android_version. Cache writes happen step by step, so an exception partway through leaves
     * the writes made before it in place.
     */
    public Bundle loginAndSync(String mail, String password) {

        Bundle result = new Bundle();
        String error = null;
        ApiResult api_result = mApiService.fetch(mail, password);

        if (api_result == null) {

            error = "ServerResult is null";

            result.putBoolean("login",  false);

        } else if (api_result.getStatus() != ApiResult.ResultStatus.OK) {

            // The error text is the status constant's name, for example "FAILED" or
            // "MAX_EMPLOYEES".
            error = api_result.getStatus().name();

            result.putBoolean("login",  false);

        } else {

            JSONObject data = api_result.getData();

            if (data == null) {

                error = "no json";

                result.putBoolean("login",  false);

            } else {

                try {

                    AppCache cache = AppCache.getInstance();

                    // parse settings
                    JSONArray versionsJson = new JSONArray(data.getString("settings"));
                    String token = data.getString("token");
                    JSONObject userJson = new JSONObject(data.getString("user"));
                    // settings, user and jobs are each fetched with getString and parsed again
                    // into a JSONObject or JSONArray. A missing key throws and sends control to
                    // the outer catch, which ends the login.
                    JSONArray jobsJson = new JSONArray(data.getString("jobs"));
                    // The user id arrives as a string and goes into the cache before anything else
                    // is parsed. The ownership check in the job loop and the last-track relations
                    // later use this value.
                    long userId = Long.parseLong(userJson.getString("id"));
                    cache.setUserId(userId);
                    String userDisplayID = userJson.getString("displayID");
                    result.putString("displayID", userDisplayID);
                    String userMail = userJson.getString("mail");
                    result.putString("mail", userMail);
                    result.putString("token", token);
                    // The account User has empty first and last names and an id narrowed to int.
                    // This same instance is the first element of every pair that the job loop adds
                    // for this account.
                    User user = new User((int)userId, "", "", userMail);

                    // Only entries named android_version are used. If several are present, the
                    // last one wins. If none are present, "version" is never put into the Bundle.
                    for (int i = 0; i < versionsJson.length(); i++) {

                        JSONObject version = versionsJson.getJSONObject(i);

                        if (version.getString("name").equals("android_version")) {

                            int server_version = Integer.parseInt(version.getString("value"));
                            result.putInt("version", server_version);
                        }
                    }

                    ArrayList<Company> groupsSync = new ArrayList<>();
                    ArrayList<Pair<User, Job>> jobsSync = new ArrayList<>();

                    // jobs + groups (create pairs)
                    for (int i = 0; i < jobsJson.length(); i++) {

                        // Each job object becomes one Company, with its roles, inner groups and
                        // pay rules attached. When this account is neither the job's manager nor
                        // holds any permission on it, an extra (user, Job) assignment is also
                        // built.
                        JSONObject group = jobsJson.getJSONObject(i);

                        int id = Integer.parseInt(group.getString("id"));
                        String name = group.getString("name");
                        String timezone = group.getString("timeZone");
                        String date = group.getString("created");
                        DateValue createDate = new DateValue(timezone, date, "yyyy-MM-dd HH:mm:ss");
                        Company.CompanyStatus status = Company.CompanyStatus.valueOf(group.getString("status"));
                        // Manager names are read only when managerID is positive. A zero or
                        // negative id leaves both names empty, so the name keys need not be
                        // present.
                        int manager = Integer.parseInt(group.getString("managerID"));
                        boolean enable_monitor = group.getBoolean("enable_monitor");
                        String firstName = "";
                        String lastName = "";

                        if (manager > 0) {

                            firstName = group.getString("managerName");
                            lastName = group.getString("managerLastName");
                        }

                        // The roles, groups and adjustments arrays are optional. When a key is
                        // absent, the matching list stays empty rather than null, and it is still
                        // attached to the Company.
                        ArrayList<Role> rolesSync = new ArrayList<>();

                        if (group.has("roles")) {

                            JSONArray rolesJson = new JSONArray(group.getString("roles"));

                            for (int j = 0; j < rolesJson.length(); j++) {

                                JSONObject roleJson = rolesJson.getJSONObject(j);
                                long roleId = Long.parseLong(roleJson.getString("id"));
                                String roleName = roleJson.getString("name");
                                rolesSync.add(new Role(roleId, id, roleName));
                            }
                        }

                        ArrayList<Group> innerGroupsSync = new ArrayList<>();

                        if (group.has("groups")) {

                            JSONArray groupsJson = new JSONArray(group.getString("groups"));

                            for (int j = 0; j < groupsJson.length(); j++) {

                                JSONObject groupJson = groupsJson.getJSONObject(j);
                                long groupId = Long.parseLong(groupJson.getString("id"));
                                String groupName = groupJson.getString("name");
                                long groupManagerId = groupJson.getLong("manager_id");
                                innerGroupsSync.add(new Group(groupId, id, groupName, groupManagerId));
                            }
                        }

                        ArrayList<PayRule> payRulesSync = new ArrayList<>();

                        if (group.has("adjustments")) {

                            JSONArray jsonAdjustments = new JSONArray(group.getString("adjustments"));

                            for (int j = 0; j < jsonAdjustments.length(); j++) {

                                // PayRule.fromJson may return null, and such entries are skipped.
                                // Each kept rule is marked not archived and tied to this job's id
                                // before it is collected.
                                PayRule payRule = PayRule.fromJson(jsonAdjustments.getJSONObject(j));

                                if (payRule == null)
                                    continue;

                                payRule.setArchived(false);
                                payRule.setJobId(id);
                                payRulesSync.add(payRule);
                            }
                        }

                        PersonName managerName = new PersonName(firstName, lastName);
                        Company grp = new Company(id, manager, name, timezone, createDate, false, status, manager, managerName, enable_monitor);
                        // The numeric permission is used as an index into Job.Permission.values().
                        // An index outside the enum throws, and the outer catch turns that into a
                        // failed login.
                        grp.setPermission(Job.Permission.values()[group.getInt("permission")]);
                        grp.setRoles(rolesSync);
                        grp.setGroups(innerGroupsSync);
                        grp.setPayRules(payRulesSync);
                        groupsSync.add(grp);

                        // load wage if user is NOT the manager..
                        if (manager != userId && grp.getPermission() == Job.Permission.NONE) {

                            // Reached only when this account is not the job's manager and its
                            // permission is NONE. In that case the wage and period settings are
                            // parsed and a Job is built for this account. Otherwise the job
                            // contributes no assignment for this account here.
                            float hourlyWage = 0f;

                            // hourly_wage is optional and defaults to 0. When present, it is
                            // parsed from a string.
                            if (group.has("hourly_wage"))
                                hourlyWage = Float.parseFloat(group.getString("hourly_wage"));

                            String currency = group.getString("currency");
                            String description = group.getString("description");
                            int role = 0;

                            // A missing or non-integer role leaves the value at 0. The stack trace
                            // is printed, and the login continues.
                            try {

                                role = group.getInt("role");

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // period_type and salary_type are enum ordinals. As with permission,
                            // an out-of-range number throws and fails the whole login.
                            Settings2.PeriodType periodType = Settings2.PeriodType.values()[group.getInt("period_type")];
                            Settings2.RateType rateType = Settings2.RateType.values()[group.getInt("salary_type")];
                            long periodStart = Long.parseLong(group.getString("start_period"));
                            // The dayDuration value is passed in the periodStartDay position of
                            // the Job constructor.
                            int periodStartDay = group.getInt("dayDuration");
                            DateValue lockDate = null;

                            // lock_date is optional. It is parsed with the two-argument DateValue
                            // constructor, which takes no timezone, unlike the job's created date.
                            try {

                                String lock = group.getString("lock_date");
                                lockDate = new DateValue(lock, "yyyy-MM-dd HH:mm:ss");

                            } catch (Exception ex) {}

                            // The Company's settings get the same wage, period type, period length
                            // and currency values that the Job below receives.
                            grp.getSettings().setBaseRate(hourlyWage);
                            grp.getSettings().setPeriodType(periodType);
                            grp.getSettings().setPeriodLength(periodStart);
                            grp.getSettings().setCurrency(currency);

                            // Arguments are positional. Values after description, lockDate and
                            // periodStartDay are fixed literals, not read from the payload, so
                            // changing the Job constructor's parameter order changes what these
                            // values mean.
                            Job job = new Job(id,
                                    (int)userId,
                                    0xFF3DD9CC,
                                    grp.getCreated(),
                                    grp.getPermission(),
                                    hourlyWage,
                                    rateType,
                                    periodType,
                                    periodStart,
                                    currency,
                                    0,
                                    role,
                                    description,
                                    lockDate,
                                    periodStartDay,
                                    Job.PaymentType.NONE,
                                    "",
                                    false,
                                    0f,
                                    0f,
                                    1.25f,
                                    1.5f,
                                    false,
                                    false,
                                    1f,
                                    0f,
                                    0f,
                                    1f,
                                    1f);

                            jobsSync.add(new Pair<>(user, job));
                        }
                    }

                    // Groups must be registered before the open and last track sections, because
                    // those sections call cache.findGroup(stamp) to get each slot's timezone.
                    cache.addGroups(groupsSync);

                    // employees
                    JSONArray employees = new JSONArray(data.getString("employees"));

                    // Each element maps slot-id strings to arrays of user objects. Every key is
                    // parsed as a long and wrapped in a Stamp. The try sits inside the key loop,
                    // so a bad key or user drops only the rest of that key's users, and other keys
                    // are still processed.
                    for (int i = 0; i < employees.length(); i++) {

                        JSONObject element = employees.getJSONObject(i);
                        Iterator<String> keys = element.keys();

                        while (keys.hasNext()) {
                            try {

                                // keys.next() is the first statement inside the try, so the
                                // iterator always advances even when later parsing throws, and the
                                // while loop cannot spin on the same key.
                                String key = keys.next();
                                long slot_id = Long.parseLong(key);
                                Stamp stamp = new Stamp(slot_id, false);
                                JSONArray employeesJson = element.getJSONArray(key);

                                for (int j = 0; j < employeesJson.length(); j++) {

                                    JSONObject jsonUser = employeesJson.getJSONObject(j);
                                    // Each employee is processed in three ways: its assignment
                                    // pair is collected, a model User session is registered for
                                    // the slot, and its "history" array becomes DailyRecords that
                                    // are added to the cache once per user.
                                    Pair<User, Job> pair = Job.fromUserJson(stamp.getId(), jsonUser);
                                    jobsSync.add(pair);

                                    com.jalvifen.simpletime.model.User otherUser = com.jalvifen.simpletime.model.User.fromJson(jsonUser);
                                    cache.registerUserSession(stamp, otherUser);
                                    JSONArray categoriesJson = jsonUser.getJSONArray("history");
                                    ArrayList<DailyRecord> records = new ArrayList<>();

                                    for (int k = 0; k < categoriesJson.length(); k++)
                                        records.add(DailyRecord.fromJson(stamp, otherUser.getId(), categoriesJson.getJSONObject(k)));

                                    cache.addCategories(records);
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }

                    // invitations
                    JSONArray invitations = new JSONArray(data.getString("employeesInvitations"));

                    // Has the same slot-keyed shape as employees. Null pairs are skipped, the rest
                    // are marked NEW, and any exception is swallowed without logging.
                    for (int i = 0; i < invitations.length(); i++) {

                        JSONObject element = invitations.getJSONObject(i);
                        Iterator<String> keys = element.keys();

                        while (keys.hasNext()) {

                            try {

                                String key = keys.next();
                                long slot_id = Long.parseLong(key);
                                Stamp stamp = new Stamp(slot_id, false);
                                JSONArray invitationJson  = element.getJSONArray(key);

                                for (int j = 0; j < invitationJson.length(); j++) {

                                    JSONObject jsonUser = invitationJson.getJSONObject(j);
                                    Pair<User, Job> pair = Job.fromUserJson(stamp.getId(), jsonUser);

                                    if (pair != null) {

                                        pair.second.setStatus(Company.CompanyStatus.NEW);
                                        jobsSync.add(pair);
                                    }
                                }

                            } catch (Exception e) {}
                        }
                    }

                    // not-active
                    JSONArray notActive = new JSONArray(data.getString("notActiveEmployees"));

                    // Has the same shape again. Parsed pairs are marked FIRED, so these users stay
                    // in the assignment list with that status.
                    for (int i = 0; i < notActive.length(); i++) {

                        JSONObject element = notActive.getJSONObject(i);
                        Iterator<String> keys = element.keys();

                        while (keys.hasNext()) {
                            try {

                                String key = keys.next();
                                long slot_id = Long.parseLong(key);
                                Stamp stamp = new Stamp(slot_id, false);
                                JSONArray invitationJson  = element.getJSONArray(key);

                                for (int j = 0; j < invitationJson.length(); j++) {

                                    JSONObject jsonUser = invitationJson.getJSONObject(j);
                                    Pair<User, Job> pair = Job.fromUserJson(stamp.getId(), jsonUser);

                                    if (pair != null) {

                                        pair.second.setStatus(Company.CompanyStatus.FIRED);
                                        jobsSync.add(pair);
                                    }
                                }

                            } catch (Exception e) {}
                        }
                    }

                    // All pairs are stored in a single call, in this order: this account's jobs,
                    // then employees, then invitations, then not-active users.
                    cache.setAssignments(jobsSync);

                    // handle open tracks
                    JSONObject openTracks = data.getJSONObject("openTracks");
                    // openTracks maps a slot id to an array of single-key objects, each keyed by a
                    // track id. No inner try guards this section, so any bad key or missing field
                    // here fails the whole login.
                    Iterator<String> keys = openTracks.keys();

                    while (keys.hasNext()) {

                        String key = keys.next();
                        long slId = Long.parseLong(key);
                        Stamp stamp = new Stamp(slId, false);
                        String timeZone = cache.findGroup(stamp).getTimeZone();
                        JSONArray tracks = openTracks.getJSONArray(key);

                        for (int j = 0; j < tracks.length(); j++) {

                            JSONObject track = tracks.getJSONObject(j);
                            Iterator<String> trackKeys = track.keys();

                            // only the first key is read
                            if (trackKeys.hasNext()) {

                                String trackKey = trackKeys.next();
                                // The track id taken from the key is narrowed to int for the
                                // CompositeId. Shifts that parseShift rejects are skipped, and
                                // accepted ones are marked original and added to the cache.
                                long trackId = Long.parseLong(trackKey);
                                JSONObject openTrack = track.getJSONObject(trackKey);
                                Shift indicator = parseShift(timeZone, openTrack);

                                if (indicator != null) {

                                    indicator.setOriginal(true);
                                    indicator.setRelation(new CompositeId((int)trackId, stamp));
                                    cache.addNote(indicator);
                                }
                            }
                        }
                    }

                    // handle last tracks
                    JSONObject lastTracks = data.getJSONObject("lastTracks");
                    // lastTracks maps a slot id to one object holding an isOriginal flag and a
                    // lastShift. Unlike open tracks, the relation uses this account's id instead
                    // of a track id, and the shift is stored through setSlotNote for that slot.
                    keys = lastTracks.keys();

                    while (keys.hasNext()) {

                        String key = keys.next();
                        long slId = Long.parseLong(key);
                        Stamp stamp = new Stamp(slId, false);
                        String timeZone = cache.findGroup(stamp).getTimeZone();
                        JSONObject lastTrack = lastTracks.getJSONObject(key);
                        boolean isOriginal = lastTrack.getBoolean("isOriginal");
                        JSONObject openTrack = lastTrack.getJSONObject("lastShift");
                        Shift indicator = parseShift(timeZone, openTrack);

                        if (indicator != null) {

                            indicator.setOriginal(isOriginal);
                            indicator.setRelation(new CompositeId((int)userId, stamp));
                            cache.setSlotNote(stamp, indicator);
                        }
                    }

                    // Reached only when every section parsed. error is cleared, so no "error" key
                    // is written below.
                    result.putBoolean("login",  true);
                    error = null;

                } catch (Exception e) {

                    // Any parse or cache exception ends the login here with the exception's
                    // message. Anything written to the cache before the failure stays.
                    result.putBoolean("login",  false);
                    result.putString("error", e.getMessage());
                    return result;
                }
            }
        }

        // error is non-null only in the three early branches: a null reply, a non-OK status, or
        // missing data.
        if (error != null)
            result.putString("error", error);

        return result;
    }

    /**
     * Shows the pattern most token-based methods share: an empty token returns TOKEN_NOT_VALID
     * without a request, and the reply is collapsed through toApiResult.
     */
    public ApiResponse addRecord(long user_id, long slot_id, float amount, String vendor, int year, int month, int day) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, user_id, slot_id, amount, vendor, year, month, day);
        return toApiResult(api_result);
    }

    /**
     * Same as addRecord but also sends record_id, through the ApiService overload that takes the
     * extra long.
     */
    public ApiResponse addRecordWithParent(long user_id, long slot_id, long record_id, float amount, String vendor, int year, int month, int day) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, user_id, slot_id, record_id, amount, vendor, year, month, day);
        return toApiResult(api_result);
    }

    /**
     * Unlike toApiResult, this method reports every non-OK status as NO_CONTENT. Callers therefore
     * cannot tell a FAILED reply from FUTURE_TIME or from a missing reply.
     */
    public ApiResponse saveEntry(long trackId, long uid, String pid, int p_active_minutes, int p_total_minutes, int offset_minutes, float total_expenses, String daytype, boolean off_paid, boolean vacation) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, trackId, uid, pid, p_active_minutes, p_total_minutes, offset_minutes, total_expenses, daytype, off_paid, vacation);

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    /**
     * Uses toApiResult, so non-OK statuses keep their mapped error types, unlike saveEntry.
     */
    public ApiResponse saveEntryById(long id, String pid, int p_active_minutes, int p_total_minutes, int offset_minutes, float total_expenses, String daytype, boolean off_paid, boolean vacation) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, id, pid, p_active_minutes, p_total_minutes, offset_minutes, total_expenses, daytype, off_paid, vacation);
        return toApiResult(api_result);
    }

    /**
     * Sends the caller's JSON batch for one slot as given and collapses the reply through
     * toApiResult.
     */
    public ApiResponse saveBatch(long slot_id, JSONArray batch) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, slot_id, batch);
        return toApiResult(api_result);
    }

    /**
     * Sends the shifts for the stamp's slot. VALIDATION, FUTURE_TIME and OVERLAP are mapped here
     * because toErrorType would report the first and last as SERVER. The switch has no default, so
     * OK and every other status continue to the generic checks below.
     */
    public ApiResponse saveShifts(Stamp stamp, ArrayList<Shift> shifts) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, stamp.getId(), shifts);

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        switch (api_result.getStatus()) {

            case VALIDATION:
                return new ApiResponse(ApiResponse.ErrorType.VALIDATION);

            case FUTURE_TIME:
                return new ApiResponse(ApiResponse.ErrorType.FUTURE_TIME);

            case OVERLAP:
                return new ApiResponse(ApiResponse.ErrorType.OVERLAP);
        }

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    public ApiResponse postWithToken(ArrayList<KeyValue> extraParams) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        // The token entry is appended to the caller's own list. Passing the same list to a second
        // call adds a second token entry. Every send* method below does the same.
        extraParams.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.syncEntries(extraParams);
        return toApiResult(api_result);
    }

    /**
     * Returns null when the token is empty, the reply is null, not OK or without data, or when
     * name or lastName is missing.
     */
    public PersonName getPersonName(long id, String sig) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return null;

        ApiResult api_result = mApiService.fetch(token, id, sig);

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return null;

        JSONObject data = api_result.getData();

        if (data == null)
            return null;

        try {

            return new PersonName(data.getString("name"), data.getString("lastName"));

        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Has no empty-token check. The reply is an object keyed by user id, and each value must
     * contain all four arrays. The result is all or nothing: a missing array, a shift that fails
     * to parse or a bad key returns null, and everything collected so far is discarded.
     */
    public Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>> getTrackBundle(Stamp stamp, String timeZone, ArrayList<Long> ids, int month, int weekOfMonth) {

        String token = TokenManager.getInstance().getToken();
        ApiResult api_result = mApiService.fetch(token, stamp.getId(), ids, month, weekOfMonth);

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return null;

        JSONObject data = api_result.getData();

        if (data == null)
            return null;

        try {

            Iterator<String> keys = data.keys();
            ArrayList<Shift> notes = new ArrayList<>();
            ArrayList<ShiftEntry> entries = new ArrayList<>();
            ArrayList<Expense> expenses = new ArrayList<>();

            while (keys.hasNext()) {

                try {

                    String key = keys.next();
                    long userId = Long.parseLong(key);
                    JSONObject track = data.getJSONObject(key);
                    JSONArray originalTracksJson = track.getJSONArray("originalTracks");
                    JSONArray editTracksJson = track.getJSONArray("editTracks");
                    JSONArray daysInfoJson = track.getJSONArray("dayInfoList");
                    JSONArray adjustmentsJson = track.getJSONArray("adjustmentsRequests");
                    // Every item built for this key shares this relation. For example, key "12"
                    // gives CompositeId(12, stamp), with the user id narrowed to int.
                    CompositeId compositeId = new CompositeId((int)userId, stamp);

                    // original tracks
                    for (int j = 0; j < originalTracksJson.length(); j++) {

                        JSONObject originalTrackJson = originalTracksJson.getJSONObject(j);
                        Shift note = parseShift(timeZone, originalTrackJson);

                        // A single unparsable original track makes the whole bundle null, not just
                        // this user's part.
                        if (note == null)
                            return null;

                        // Original tracks are marked original, while edit tracks below keep
                        // parseShift's default. Both kinds are marked non-local and added to the
                        // same notes list.
                        note.setOriginal(true);
                        note.setLocal(false);
                        note.setRelation(compositeId);
                        notes.add(note);
                    }

                    // edit tracks
                    for (int j = 0; j < editTracksJson.length(); j++) {

                        JSONObject editTrackJson = editTracksJson.getJSONObject(j);
                        Shift indicator = parseShift(timeZone, editTrackJson);

                        if (indicator == null)
                            return null;

                        indicator.setLocal(false);
                        indicator.setRelation(compositeId);
                        notes.add(indicator);
                    }

                    // entries
                    for (int j = 0; j < daysInfoJson.length(); j++) {

                        JSONObject dayInfo = daysInfoJson.getJSONObject(j);
                        // Day dates use the pattern yyyy-MM-dd with no timezone, unlike shifts,
                        // which use the timeZone argument. The bonus comes as a string and is
                        // parsed as a float.
                        DateValue recordDate = new DateValue(dayInfo.getString("date"), "yyyy-MM-dd");
                        float bonus = Float.parseFloat(dayInfo.getString("bonus"));
                        String note = dayInfo.getString("note");

                        ShiftEntry shiftEntry = new ShiftEntry(compositeId, recordDate);
                        shiftEntry.setAmount(bonus);
                        shiftEntry.setComment(note);
                        entries.add(shiftEntry);
                    }

                    // expenses
                    for (int j = 0; j < adjustmentsJson.length(); j++)
                        expenses.add(Expense.fromJson(adjustmentsJson.getJSONObject(j)));

                } catch (Exception e) {

                    return null;
                }
            }

            return new Triple<>(notes, entries, expenses);

        } catch (Exception e) {}

        return null;
    }

    /**
     * Sends the map's values as a JSON array and maps each returned shift back to a user through
     * its id. The map's keys must therefore be track ids. For example, {42 → (42, 7, true)} yields
     * shift 42 with relation CompositeId(7, stamp). Any unparsable shift, or any id missing from
     * the map, makes the result null.
     */
    public ArrayList<Shift> checkShiftsExist(Stamp stamp, String timezone, HashMap<Long, Triple<Long, Integer, Boolean>> tracks) {

        JSONArray jsonArray = new JSONArray();

        for (Map.Entry<Long, Triple<Long, Integer, Boolean>> set : tracks.entrySet()) {

            Triple<Long, Integer, Boolean> victim = set.getValue();
            JSONObject jsonObject = new JSONObject();

            try {

                // Each triple supplies id, userID and isOriginal in that order. The map key itself
                // is not sent.
                jsonObject.put("id", victim.first);
                jsonObject.put("userID", victim.second);
                jsonObject.put("isOriginal", victim.third);
                jsonArray.put(jsonObject);

            } catch (Exception e) {

                // A failed put only logs. That element is left out of the array and the loop
                // continues with the rest.
                CommonUtils.logError("checkShiftsExist error " + e.getMessage());
            }
        }

        // The array is sent serialized as a string through a save overload, with no empty-token
        // check.
        ApiResult result = mApiService.save(TokenManager.getInstance().getToken(), stamp.getId(), jsonArray.toString());

        if (result == null || result.getStatus() != ApiResult.ResultStatus.OK)
            return null;

        JSONObject data = result.getData();

        if (data == null)
            return null;

        try {

            ArrayList<Shift> shifts = new ArrayList<>();

            if (data.has("originalTracks")) {

                JSONArray tracksJson = data.getJSONArray("originalTracks");

                for (int i = 0; i < tracksJson.length(); i++) {

                    Shift indicator = parseShift(timezone, tracksJson.getJSONObject(i));

                    if (indicator == null)
                        return null;

                    // Matching uses the shift id from the reply. The isOriginal value sent earlier
                    // is not read back: originality comes from which reply array held the shift.
                    Triple<Long, Integer, Boolean> match = tracks.get(indicator.getId());

                    if (match == null)
                        return null;

                    CompositeId compositeId = new CompositeId(match.second, stamp);
                    indicator.setOriginal(true);
                    indicator.setLocal(false);
                    indicator.setRelation(compositeId);
                    shifts.add(indicator);
                }
            }

            if (data.has("editTracks")) {

                JSONArray tracksJson = data.getJSONArray("editTracks");

                for (int i = 0; i < tracksJson.length(); i++) {

                    Shift indicator = parseShift(timezone, tracksJson.getJSONObject(i));

                    if (indicator == null)
                        return null;

                    Triple<Long, Integer, Boolean> match = tracks.get(indicator.getId());

                    if (match == null)
                        return null;

                    CompositeId compositeId = new CompositeId(match.second, stamp);
                    indicator.setLocal(false);
                    indicator.setRelation(compositeId);
                    shifts.add(indicator);
                }
            }

            return shifts;

        } catch (Exception e) {}

        return null;
    }

    /**
     * Returns true only when the token is non-empty and the reply is OK. The reply's data is
     * ignored.
     */
    public boolean checkPair(long uid, long manager_id) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return false;

        ApiResult api_result = mApiService.delete(token, uid, manager_id);
        return api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK;
    }

    /**
     * Returns true only for an OK reply. An empty token, a null reply or any other status gives
     * false.
     */
    public boolean verifyRange(long slot_id, long group_id, long start, long end, boolean owner) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return false;

        ApiResult api_result = mApiService.fetch(token, slot_id, group_id, start, end, owner);
        return api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK;
    }

    /**
     * Same as verifyRange, with the accepted flag passed to the longer overload.
     */
    public boolean verifyRangeWithFlag(long slot_id, long group_id, long start, long end, boolean owner, boolean accepted) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return false;

        ApiResult api_result = mApiService.fetch(token, slot_id, group_id, start, end, owner, accepted);
        return api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK;
    }

    /**
     * Has no empty-token check. Needs both an OK status and non-null data, so an OK reply without
     * data gives false.
     */
    public boolean verifyName(long slot_id, long manager_id, String name) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), slot_id, manager_id, name);
        return (api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK) && api_result.getData() != null;
    }

    /**
     * Same test as verifyName, with user_id added to the request.
     */
    public boolean verifyNameWithId(long slot_id, long manager_id, String name, long user_id) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), slot_id, manager_id, name, user_id);
        return (api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK) && api_result.getData() != null;
    }

    /**
     * Checks the status only. Data is not required, and no empty-token check is made.
     */
    public boolean verifyFlag(long slot_id, boolean branch) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), slot_id, branch);
        return api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK;
    }

    /**
     * The cached slot group is marked CLOSED only after an OK reply. If that cache update throws,
     * the method returns false even though the server call succeeded.
     */
    public boolean closeTrack(Stamp stamp) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), stamp.getId());

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return false;

        try {

            AppCache.getInstance().getSlotGroup(stamp).setStatus(Company.CompanyStatus.CLOSED);

        } catch (Exception e) {

            return false;
        }

        return true;
    }

    /**
     * Needs an OK status and non-null data, with the slot taken from the stamp.
     */
    public boolean verifyShift(Stamp stamp, long group_id, long shift_id, boolean branch) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), stamp.getId(), group_id, shift_id, branch);
        return (api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK) && api_result.getData() != null;
    }

    /**
     * Sends the code through a save overload and reports only whether the status was OK.
     */
    public boolean verifyCode(String code) {

        ApiResult api_result = mApiService.save(TokenManager.getInstance().getToken(), code);
        return api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK;
    }

    /**
     * Collapses the reply through toApiResult after the usual empty-token check.
     */
    public ApiResponse removeRecord(long id, long user_id) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.save(token, id, user_id);
        return toApiResult(api_result);
    }

    /**
     * On success returns an ApiResponse built from ErrorType.NONE, so the reply data is not passed
     * on. Any non-OK status becomes NO_CONTENT.
     */
    public ApiResponse updateRecord(long id, long user_id, float amount, String vendor, int year, int month, int day) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.save(token, id, user_id, amount, vendor, year, month, day);

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(ApiResponse.ErrorType.NONE);
    }

    /**
     * Needs no token. A non-OK status is mapped through toErrorType, and success wraps an empty
     * JSONObject, so the caller never sees the reply's data.
     */
    public ApiResponse authenticate(String mail, String password) {

        ApiResult api_result = mApiService.delete(mail, password);

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        return new ApiResponse(new JSONObject());
    }

    /**
     * Appends the token to the caller's list and sends it through restoreEntries.
     */
    public ApiResponse sendUpdate(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.restoreEntries(params);
        return toApiResult(api_result);
    }

    /**
     * The "notifications" field is read as a string and parsed into an array. An empty array gives
     * an empty list, while a single entry that ShiftRequest.fromJson rejects makes the whole
     * result null.
     */
    public ArrayList<ShiftRequest> getNotifications(Stamp stamp) {

        ApiResult api_result = mApiService.save(TokenManager.getInstance().getToken(), stamp.getId());

        if (api_result == null || api_result.getStatus() != ApiResult.ResultStatus.OK)
            return null;

        JSONObject data = api_result.getData();

        if (data == null)
            return null;

        try {

            ArrayList<ShiftRequest> result = new ArrayList<>();
            JSONArray notifications = new JSONArray(data.getString("notifications"));

            for (int i = 0; i < notifications.length(); i++) {

                ShiftRequest request = ShiftRequest.fromJson(notifications.getJSONObject(i));

                if (request == null)
                    return null;

                result.add(request);
            }

            return result;

        } catch (Exception e) {}

        return null;
    }

    /**
     * Does inline the same three checks toApiResult makes: null gives NO_CONTENT, non-OK is
     * mapped, and missing data gives NO_CONTENT.
     */
    public ApiResponse sendRequest(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.fetch(params);

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    /**
     * Needs an OK status and non-null data. No empty-token check is made.
     */
    public boolean hasEntry(long originalTrackID, long userID) {

        ApiResult api_result = mApiService.fetch(TokenManager.getInstance().getToken(), originalTrackID, userID);
        return (api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK) && api_result.getData() != null;
    }

    /**
     * Token-appending request sent through remove, then collapsed with toApiResult.
     */
    public ApiResponse sendRemove(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.remove(params);
        return toApiResult(api_result);
    }

    /**
     * Uses the three-argument remove overload and, like hasEntry, needs OK plus non-null data.
     */
    public boolean hasAccess(long id, long otherId) {

        ApiResult api_result = mApiService.remove(TokenManager.getInstance().getToken(), id, otherId);
        return (api_result != null && api_result.getStatus() == ApiResult.ResultStatus.OK) && api_result.getData() != null;
    }

    /**
     * Token-appending request sent through revokeEntries.
     */
    public ApiResponse sendCreate(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.revokeEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through confirmEntries.
     */
    public ApiResponse sendFetch(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.confirmEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through archiveEntries.
     */
    public ApiResponse sendQuery(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.archiveEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through rejectEntries.
     */
    public ApiResponse sendSave(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.rejectEntries(params);
        return toApiResult(api_result);
    }

    /**
     * The token is passed as an argument here rather than appended to a list, so the caller's ids
     * list is not changed.
     */
    public ApiResponse fetchByIds(ArrayList<Long> ids) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        ApiResult api_result = mApiService.fetch(token, ids);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through cancelEntries.
     */
    public ApiResponse sendSubmit(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.cancelEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through exportEntries.
     */
    public ApiResponse sendApprove(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.exportEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through the list overload of save.
     */
    public ApiResponse sendCancel(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.save(params);
        return toApiResult(api_result);
    }

    /**
     * Token-appending request sent through importEntries.
     */
    public ApiResponse sendReject(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.importEntries(params);
        return toApiResult(api_result);
    }

    /**
     * Sends through publishEntries and repeats toApiResult's three checks inline, with the same
     * outcomes.
     */
    public ApiResponse sendNotify(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.publishEntries(params);

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    /**
     * Sends through approveEntries, with the same inline checks as sendNotify.
     */
    public ApiResponse sendTransfer(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.approveEntries(params);

        if (api_result == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        if (api_result.getStatus() != ApiResult.ResultStatus.OK)
            return new ApiResponse(toErrorType(api_result.getStatus()));

        JSONObject data = api_result.getData();

        if (data == null)
            return new ApiResponse(ApiResponse.ErrorType.NO_CONTENT);

        return new ApiResponse(data);
    }

    /**
     * Token-appending request sent through the list overload of delete, then collapsed with
     * toApiResult.
     */
    public ApiResponse sendPing(ArrayList<KeyValue> params) {

        String token = TokenManager.getInstance().getToken();

        if (token.isEmpty())
            return new ApiResponse(ApiResponse.ErrorType.TOKEN_NOT_VALID);

        params.add(new KeyValue("token", token));
        ApiResult api_result = mApiService.delete(params);
        return toApiResult(api_result);
    }
}
