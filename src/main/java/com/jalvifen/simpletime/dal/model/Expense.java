/*
 * Models one expense claim by a user on a job: rate, type, note, dates, status and a flag, plus a
 * title and a total that callers set later. fromJson builds one from a JSONObject and returns null
 * on any parse failure. calculateAmount turns the rate into an amount under a PayRule.PayType, and
 * the is* methods classify the ExpenseStatus.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.model.DateValue;

import org.json.JSONObject;

public class Expense {
    /**
     * fromJson maps the numeric status to these constants by declaration position, so reordering
     * them changes what stored codes mean.
     */
    public enum ExpenseStatus { WAITING, APPROVED, DENIED, DELETE_PENDING, DELETED }
    private long id;
    private long jobId;
    private boolean flagged;
    public long userId;
    private DateValue created;
    private DateValue date;
    public long typeId;
    public float rate;
    public String note;
    private String title;
    public ExpenseStatus status;
    private float total;

    /**
     * The first four assignments set defaults. userId and note are then overwritten from the
     * arguments, which leaves title empty and total zero until their setters run.
     */
    public Expense(long id, long jobId, boolean flagged, long userId, DateValue created, DateValue date, long typeId, float rate, String note, ExpenseStatus status) {
        this.userId = -1L;
        this.note = "";
        title = "";
        total = 0.0f;
        this.id = id;
        this.jobId = jobId;
        this.flagged = flagged;
        this.userId = userId;
        this.created = created;
        this.date = date;
        this.typeId = typeId;
        this.rate = rate;
        this.note = note;
        this.status = status;
    }

    /**
     * Required keys are id, job_id, user_id, created, date, type, amount, note and status. flagged
     * is always false for parsed expenses.
     */
    public static Expense fromJson(JSONObject jsonObject) {
        try {
            long id = jsonObject.getLong("id");
            long job =jsonObject.getLong("job_id");
            long user = jsonObject.getLong("user_id");
            DateValue created = new DateValue(jsonObject.getString("created"),"yyyy-MM-dd HH:mm:ss");
            DateValue date;
            try { date = new DateValue(jsonObject.getString("date"), "yyyy-MM-dd HH:mm:ss"); }
            catch (Exception e){ date = new DateValue(jsonObject.getString("date"), "yyyy-MM-dd"); } // fall back to date-only format
            int typeId = jsonObject.getInt("type");
            float rate = Float.parseFloat(jsonObject.getString("amount"));
            String note = jsonObject.getString("note");
            // A status outside 0..4 throws ArrayIndexOutOfBoundsException, which the catch turns
            // into a null result.
            ExpenseStatus status = ExpenseStatus.values()[jsonObject.getInt("status")];

            return new Expense(id, job, false, user, created, date, typeId, rate, note, status);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Computes a value from rate and qty without storing it in total. PER_UNIT with rate 2.5 and
     * qty 4 gives 10, PERCENTAGE with rate 15 and qty 200 gives 30, CUSTOM returns rate unchanged,
     * and DEDUCTION gives 0.
     */
    public float calculateAmount(PayRule.PayType type, float qty){
        float total = 0;
        switch (type){
            case PER_UNIT: total = (rate * qty); break;
            case PERCENTAGE: total = (rate * qty) / 100; break;
            case CUSTOM: total = rate; break;
            case DEDUCTION: total = 0;
        }
        return total;
    }

    public String getTitle() {
        return title;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatus(ExpenseStatus status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public long getId() {
        return id;
    }

    public float getRate() {
        return rate;
    }

    public long getJobId() {
        return jobId;
    }

    public long getUserId() {
        return userId;
    }

    public long getTypeId() {
        return typeId;
    }

    public DateValue getCreated() {
        return created;
    }

    public DateValue getDate() {
        return date;
    }

    public float getTotal() {
        return total;
    }

    public String getNote() {
        return note;
    }

    public boolean isApproved() {
        return status == ExpenseStatus.APPROVED;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isPending() {
        // Treats both WAITING and DELETE_PENDING as pending.
        return status == ExpenseStatus.DELETE_PENDING || status == ExpenseStatus.WAITING;
    }

    public boolean isPendingDeletion() {
        return status == ExpenseStatus.DELETE_PENDING;
    }

    public boolean isValid() {
        // False only for DELETED and DENIED, so a null status counts as valid.
        return status != ExpenseStatus.DELETED && status != ExpenseStatus.DENIED;
    }

    public ExpenseStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format("%s %s", title, total);
    }
}
