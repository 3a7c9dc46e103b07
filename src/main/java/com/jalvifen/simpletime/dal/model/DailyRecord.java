/*
 * Represents one dated work day for a job: who it belongs to, its hourly wage and a paid flag.
 * Records are built directly or from JSON by fromJson, sort by date through compareTo, and
 * isSameAs compares their content.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;

import org.json.JSONObject;

public class DailyRecord implements Comparable<DailyRecord> {

    private DateValue date;
    private float hourlyWage;
    private long id;
    private long jobId;
    private boolean paid;
    private long userId;

    public DailyRecord(long id, long userId, boolean paid, long jobId, DateValue date, float hourlyWage) {
        this.id = id;
        this.userId = userId;
        this.paid = paid;
        this.jobId = jobId;
        this.date = date;
        this.hourlyWage = hourlyWage;
    }

    /**
     * Takes id, date and wage from the JSON, but takes the user id and the paid flag from the
     * stamp, whose isLocal value becomes paid. The date must be yyyy-MM-dd and the wage a numeric
     * string such as "12.5"; a missing key or an unparseable value makes the catch return null.
     */
    public static DailyRecord fromJson(Stamp stamp, long jobId, JSONObject json) {
        try {
            long id = json.getLong("id");
            DateValue date = new DateValue(json.getString("date"), "yyyy-MM-dd");
            float hourlyWage = Float.parseFloat(json.getString("hourly_wage"));
            return new DailyRecord(id, stamp.getId(), stamp.isLocal(), jobId, date, hourlyWage);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int compareTo(DailyRecord dailyRecord) {
        return this.date.compareTo(dailyRecord.date);
    }

    public void setHourlyWage(float hourlyWage) {
        this.hourlyWage = hourlyWage;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setDate(DateValue date) {
        this.date = date;
    }

    /**
     * Compares content field by field, leaving out the paid flag, and gives false for a null
     * argument instead of throwing. Wages are compared with ==, so they must be exactly the same
     * float.
     */
    public boolean isSameAs(DailyRecord dailyRecord) {
        if (dailyRecord == null) {
            return false;
        }
        return this.id == dailyRecord.id && jobId == dailyRecord.jobId && this.userId == dailyRecord.userId && this.date.isEqualTo(dailyRecord.date) && this.hourlyWage == dailyRecord.hourlyWage;
    }

    public DateValue getDate() {
        return date;
    }

    public float getHourlyWage() {
        return hourlyWage;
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

    public boolean isPaid() {
        return paid;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s %s, %s", id, userId, paid, hourlyWage, date.format("dd-MM-yyyy"));
    }
}
