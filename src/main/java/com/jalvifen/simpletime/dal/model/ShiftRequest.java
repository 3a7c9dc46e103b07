/*
 * Represents a user's request to edit or delete a shift on a job, or the confirmation or rejection
 * of such a request. It links the edited and old shift ids with a time and a RequestType. fromJson
 * reads every field as text and converts it, maps the type name through parseType, and returns
 * null on any failure. Requests sort by time through compareTo.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.model.DateValue;

import org.json.JSONObject;

public class ShiftRequest implements Comparable<ShiftRequest> {
    /**
     * Codes follow declaration order, but fromJson maps the type by its text name rather than by
     * code.
     */
    public enum RequestType { NONE(0), REQUEST_EDIT_SHIFT(1), CONFIRM_EDIT_SHIFT(2), REJECT_EDIT_SHIFT(3),
        REQUEST_DELETE_SHIFT(4), CONFIRM_DELETE_SHIFT(5), REJECT_DELETE_SHIFT(6);
        private int code;
        RequestType(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private long id;
    private long userId;
    private long jobId;
    private long editShift;
    private long oldShift;
    private boolean original;
    private DateValue time;
    private ShiftRequest.RequestType type;

    public ShiftRequest(long id, long userId, long jobId, long editShift, long fromShift, boolean original, DateValue time, RequestType type) {
        this.id = id;
        this.userId = userId;
        this.jobId = jobId;
        this.editShift = editShift;
        this.oldShift = fromShift;
        this.original = original;
        this.time = time;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public long getJobId() {
        return jobId;
    }

    public long getEditShift() {
        return editShift;
    }

    public long getOldShift() {
        return oldShift;
    }

    public boolean isOriginal() {
        return original;
    }

    public DateValue getTime() {
        return time;
    }

    public ShiftRequest.RequestType getType() {
        return type;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    /**
     * True only for the two open request types, REQUEST_EDIT_SHIFT and REQUEST_DELETE_SHIFT.
     */
    public boolean isEditRequest(){
        return type == RequestType.REQUEST_EDIT_SHIFT || type == RequestType.REQUEST_DELETE_SHIFT;
    }

    /**
     * True for all three delete types, whether requested, confirmed or rejected.
     */
    public boolean isDeleteRequest(){
        return type == RequestType.REQUEST_DELETE_SHIFT || type == RequestType.CONFIRM_DELETE_SHIFT || type == RequestType.REJECT_DELETE_SHIFT;
    }

    @Override
    public String toString() {
        // Produces text such as (5) REQUEST_EDIT_SHIFT; a null type throws NullPointerException.
        return String.format("(%s) %s", id, type.name());
    }

    public static ShiftRequest fromJson(JSONObject jsonObject) {
        try {
            // Each id field must be text of digits, because Long.parseLong throws on anything else
            // and the method then returns null.
            long id = Long.parseLong(jsonObject.getString("id"));
            long userId = Long.parseLong(jsonObject.getString("userID"));
            long jobId = Long.parseLong(jsonObject.getString("jobID"));
            long editShift = Long.parseLong(jsonObject.getString("edit_shift"));
            long oldShift = Long.parseLong(jsonObject.getString("old_shift"));
            // Boolean.parseBoolean never throws; any text other than true, ignoring case, gives
            // false.
            boolean original = Boolean.parseBoolean(jsonObject.getString("original"));
            // time is parsed in DateValue's default time zone with the pattern yyyy-MM-dd
            // HH:mm:ss.
            DateValue time = new DateValue(DateValue.getDefaultTimeZone().getID(),jsonObject.getString("time"),"yyyy-MM-dd HH:mm:ss");
            ShiftRequest.RequestType type = parseType(jsonObject.getString("type"));
            return new ShiftRequest(id, userId, jobId, editShift, oldShift, original, time, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unknown text maps to NONE instead of failing, so an unexpected type still yields a request.
     */
    private static RequestType parseType(String raw) {
        switch (raw){
            case "REQUEST_EDIT": return RequestType.REQUEST_EDIT_SHIFT;
            case "CONFIRM_EDIT": return RequestType.CONFIRM_EDIT_SHIFT;
            case "REJECT_EDIT": return RequestType.REJECT_EDIT_SHIFT;
            case "REQUEST_DELETE": return RequestType.REQUEST_DELETE_SHIFT;
            case "CONFIRM_DELETE": return RequestType.CONFIRM_DELETE_SHIFT;
            case "REJECT_DELETE": return RequestType.REJECT_DELETE_SHIFT;
            default: return RequestType.NONE;
        }
    }

    @Override
    public int compareTo(ShiftRequest o) {
        // Compares the values returned by getInternal, so both requests need a non-null time.
        return this.time.getInternal().compareTo(o.getTime().getInternal());
    }
}
