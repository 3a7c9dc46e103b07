/*
 * Represents one timed work entry with a start, an optional end, a review status, and flags for
 * deleted, original and local copies. Shifts are read from JSON in two layouts. fromJson reads the
 * layout toJson writes, with an explicit timezone and a status ordinal, while fromJsonWithFormat
 * takes the zone and date format from the caller and a status word. Ordering uses the start,
 * overlaps compares two intervals, and getDurationSeconds turns the bounds into elapsed seconds.
 * Every reader returns null rather than throwing when the input cannot be parsed.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.model.DateValue;

import java.util.Calendar;

import org.json.JSONObject;

public class Shift implements Comparable<Shift> {

    private long id;
    /**
     * Id of the entry this one was copied from: -1 from fromJson when absent, the shift's own id
     * from fromJsonWithFormat.
     */
    private long originalId;
    private DateValue start;
    /**
     * Null while a shift is open; overlaps, getDurationSeconds, toJson and toString all treat null
     * as no end.
     */
    private DateValue end;
    private ShiftStatus status;
    private CompositeId relation;
    private boolean deleted;
    private boolean original;
    private boolean local;

    /**
     * The local flag stays false and the relation null until their setters run.
     */
    public Shift(long id, long originalId, DateValue start, DateValue end, ShiftStatus status) {
        this.id = id;
        this.originalId = originalId;
        this.start = start;
        this.end = end;
        this.original = false;
        this.deleted = false;
        this.status = status;
    }

    public static Shift fromJsonString(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static Shift fromJsonWithZone(String json, String zoneId, String format) {
        try {
            return fromJsonWithFormat(new JSONObject(json), zoneId, format);
        } catch (Exception e) {
            return null;
        }
    }

    public static Shift fromJson(JSONObject json) {
        try {
            int id = json.getInt("id");
            int originalId = -1;
            if (json.has("originalTrackID")) {
                originalId = json.getInt("originalTrackID");
            }
            String zoneId = json.getString("timezone");
            DateValue time = new DateValue(zoneId, json.getString("start"), "yyyy-MM-dd HH:mm:ss");
            DateValue end = null;
            // Any failure reading the end, including a missing key, leaves the shift open with a
            // null end.
            try {
                end = new DateValue(zoneId, json.getString("end"), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
            }

            // Status is stored as a position in ShiftStatus, matching what toJson writes with
            // ordinal().
            ShiftStatus status = ShiftStatus.values()[json.getInt("status")];

            Shift shift = new Shift(id, originalId, time, end, status);
            if (json.has("isDeleted")) {
                shift.setDeleted(json.getBoolean("isDeleted"));
            }
            if (json.has("isOriginal")) {
                shift.setOriginal(json.getBoolean("isOriginal"));
            }
            if (json.has("isLocal")) {
                shift.setLocal(json.getBoolean("isLocal"));
            }
            if (json.has("relation")) {
                shift.setRelation(CompositeId.parse(json.getString("relation")));
            }
            return shift;
        } catch (Exception e) {
            return null;
        }
    }

    public static Shift fromJsonWithFormat(JSONObject json, String zoneId, String format) {
        try {
            long id = json.getInt("id");
            DateValue start = new DateValue(zoneId, json.getString("start"), format);
            DateValue end = null;
            try {
                end = new DateValue(zoneId, json.getString("end"), format);
            } catch (Exception e) { }
            long originalId = id;
            if (json.has("originalTrackID")) {
                originalId = json.getInt("originalTrackID");
            }
            // deleted is an int flag in this layout; only the value 1 marks the shift deleted.
            int deleted = 0;
            if (json.has("deleted")) {
                deleted = json.getInt("deleted");
            }
            Shift shift = new Shift(id, originalId, start, end, parseStatus(json.getString("status")));
            shift.setDeleted(deleted == 1);
            return shift;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the status words of the second JSON layout; any other word falls back to approved.
     */
    public static ShiftStatus parseStatus(String value) {
        if (value.equals("approved"))
            return ShiftStatus.approved;

        if (value.equals("waiting"))
            return ShiftStatus.waiting;

        if (value.equals("reject"))
            return ShiftStatus.reject;

        if (value.equals("delete_waiting"))
            return ShiftStatus.delete_waiting;

        if (value.equals("approved_in_progress"))
            return ShiftStatus.approved_in_progress;

        return ShiftStatus.approved;
    }

    @Override
    public int compareTo(Shift shift) {
        // Compares the underlying start values; end and status play no part.
        return this.start.getInternal().compareTo(shift.getStart().getInternal());
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRelation(CompositeId relation) {
        this.relation = relation;
    }

    public void setStatus(ShiftStatus status) {
        this.status = status;
    }

    public void setEnd(DateValue end) {
        this.end = end;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setOriginalId(long originalId) {
        this.originalId = originalId;
    }

    public void setStart(DateValue start) {
        this.start = start;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    // Deleted shifts and shifts without both bounds never match
    public boolean overlaps(Shift shift) {
        if (end == null || shift.getStart() == null || shift.getEnd() == null || shift.isDeleted()) {
            return false;
        }
        // Overlap means this shift starts no later than the other and ends after its start, or
        // starts strictly inside it. With this 09:00–12:00 and the other 11:00–14:00 the first
        // test holds. With this 09:00–11:00 and the other 11:00–13:00 neither test holds, so
        // shifts that only touch do not overlap.
        if ((!start.isAfter(shift.start) && end.isAfter(shift.start)) || (start.isAfter(shift.start) && start.isBefore(shift.end))) {
            return true;
        }
        return false;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    /**
     * Writes the layout fromJson reads: the zone comes from start, the end key is left out for
     * open shifts, and the status goes out as its ordinal. A JSON error returns null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("originalTrackID", originalId);
            json.put("timezone", start.getZoneId());
            json.put("start", start.format("yyyy-MM-dd HH:mm:ss"));
            if (end != null) {
                json.put("end", end.format("yyyy-MM-dd HH:mm:ss"));
            }
            json.put("isDeleted", deleted);
            json.put("isOriginal", isOriginal());
            json.put("status", status.ordinal());
            json.put("isLocal", isLocal());
            if (relation != null) {
                json.put("relation", relation.toString());
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    public DateValue getEnd() {
        return end;
    }

    public long getId() {
        return id;
    }

    public long getOriginalId() {
        return originalId;
    }

    public CompositeId getRelation() {
        return relation;
    }

    public DateValue getStart() {
        return start;
    }

    public ShiftStatus getStatus() {
        return status;
    }

    /**
     * Loads both bounds into the same Calendar, subtracting 1 from the month because Calendar
     * months start at zero. Reusing one instance keeps the milliseconds field, which set does not
     * touch, equal in both readings, so it cancels out. From 09:00:00 to 17:30:00 on one day the
     * result is 30600 seconds; an open shift gives 0.
     */
    public long getDurationSeconds() {
        if (end == null) {
            return 0L;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(start.getYear(), start.getMonth() - 1, start.getDay(), start.getHour(), start.getMinute(), start.getSecond());
        long startMilli = cal.getTime().getTime();

        cal.set(end.getYear(), end.getMonth() - 1, end.getDay(), end.getHour(), end.getMinute(), end.getSecond());
        long endMilli = cal.getTime().getTime();

        return (endMilli - startMilli) / 1000L;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isOriginal() {
        return original;
    }

    @Override
    public String toString() {
        String endTime = end == null ? "" : end.format("yyyy-MM-dd HH:mm:ss");
        return String.format("%s - %s", start.format("yyyy-MM-dd HH:mm:ss"), endTime);
    }

    public enum ShiftStatus {
        /**
         * toJson writes ordinal() and fromJson indexes values(), so declaration order is part of
         * the stored format; code carries the same numbers.
         */
        approved(0), waiting(1), reject(2), delete_waiting(3), approved_in_progress(4);

        ShiftStatus(int code) {
            this.code = code;
        }

        private int code;

        public int getCode() {
            return code;
        }
    }

}
