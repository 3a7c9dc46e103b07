/*
 * Declares the operations against the remote API, all returning ApiResult: many fetch overloads,
 * plus save, delete and remove variants and a set of entry-state actions. Each typed overload is
 * picked only by its full parameter list, and several share leading types, so argument count and
 * order decide which call runs. Every action after remove takes only a list of KeyValue pairs.
 */
package com.jalvifen.simpletime.api;

import com.jalvifen.simpletime.dal.model.Shift;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Defines the interface for communicating with the remote API.
 *
 */

public interface ApiService {

    ApiResult fetch(String as, String event);

    /**
     * List-based variants take their parameters as KeyValue pairs instead of typed arguments.
     */
    ApiResult fetch(ArrayList<KeyValue> parms);

    ApiResult fetch(String as, long tenantId, boolean archived);

    /**
     * Shares its leading String and long parameters with the begin/end overloads below; int
     * arguments widen to long, so a wrong argument count silently selects a different overload.
     */
    ApiResult fetch(String as, long tenantId, long userId, long earliest, boolean archived);

    ApiResult fetch(String as, ArrayList<Long> ids);

    ApiResult fetch(String as, long tenantId, ArrayList<Shift> defaultShifts);

    ApiResult fetch(String as, long tenantId, JSONArray entries);

    /**
     * Differs from the date overload further down only by lacking userId after tenantId.
     */
    ApiResult fetch(String as, long tenantId, String date, int type, int status,
                    int division, float cutoffHours, String zone, boolean scheduled, boolean archived);

    /**
     * Same parameters as the hours-and-zone overload below, with an extra long target after
     * userId.
     */
    ApiResult fetch(String as, long tenantId, long userId, long target, float hours, String zone,
                    int division, int flags, int type);

    /**
     * Adds from and count to the plain ids list, giving a window over the ids.
     */
    ApiResult fetch(String as, long tenantId, ArrayList<Long> ids, int from, int count);

    ApiResult fetch(String as, long tenantId, long userId, String date, int type, int status,
                    int division, float cutoffHours, String zone, boolean scheduled, boolean archived);

    ApiResult fetch(String as, long tenantId, long userId, String zone, long since);

    ApiResult fetch(String as, long tenantId, String tag);

    ApiResult fetch(String as, long tenantId, long userId, String types);

    ApiResult fetch(String as, long tenantId);

    ApiResult fetch(String as, long tenantId, long userId);

    ApiResult fetch(String as, long tenantId, long userId, float hours, String zone,
                    int division, int flags, int type);

    ApiResult fetch(String as, long tenantId, long userId, long begin, long end, boolean archived);

    /**
     * Same as the previous overload plus a trailing scheduled flag.
     */
    ApiResult fetch(String as, long tenantId, long userId, long begin, long end, boolean archived, boolean scheduled);

    ApiResult save(ArrayList<KeyValue> params);

    ApiResult save(String as, String event);

    ApiResult save(String as, long tenantId, long userId);

    ApiResult save(String as, long tenantId);

    ApiResult save(String as, long tenantId, String shifts);

    /**
     * Mirrors the hours-and-zone fetch, but its sixth argument is named base instead of division.
     */
    ApiResult save(String as, long tenantId, long userId, float hours, String zone, int base, int flags, int type);

    ApiResult delete(ArrayList<KeyValue> params);

    ApiResult delete(String as, String shiftId);

    ApiResult delete(String as, long tenantId, long categoryId);

    ApiResult remove(ArrayList<KeyValue> params);

    ApiResult remove(String as, long tenantId, long userId);

    ApiResult approveEntries(ArrayList<KeyValue> params);

    ApiResult rejectEntries(ArrayList<KeyValue> params);

    ApiResult cancelEntries(ArrayList<KeyValue> params);

    ApiResult confirmEntries(ArrayList<KeyValue> params);

    ApiResult archiveEntries(ArrayList<KeyValue> params);

    ApiResult restoreEntries(ArrayList<KeyValue> params);

    ApiResult publishEntries(ArrayList<KeyValue> params);

    ApiResult revokeEntries(ArrayList<KeyValue> params);

    ApiResult exportEntries(ArrayList<KeyValue> params);

    ApiResult importEntries(ArrayList<KeyValue> params);

    ApiResult syncEntries(ArrayList<KeyValue> params);
}
