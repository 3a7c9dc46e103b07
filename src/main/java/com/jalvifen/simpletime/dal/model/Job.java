/*
 * Holds one user's settings for a job: pay rate and rate type, pay period, currency, permission,
 * payment details, overtime rates, lock date and working days. Instances come from the short
 * constructor with defaults, from the full constructor, or from two JSON readers. fromUserJson
 * also builds the User the job belongs to, and fromJson reads a stored job string. Both readers
 * return null when any required key is missing or malformed, so callers must check the result.
 * Note, comment, settings and workingDaysJson are set only by their initializers or setters, never
 * by a constructor.
 */
package com.jalvifen.simpletime.dal.model;

import android.util.Pair;

import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.PersonName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job implements Indexed {

    /**
     * fromUserJson receives the job id and user id as long and casts both to int before they reach
     * this field.
     */
    private int jobId;
    private int userId;
    private DateValue created;
    private Permission permission;
    private float hourlyWage = 0;
    private Settings2.RateType salaryType;
    private Settings2.PeriodType periodType;
    /**
     * Starting point of the pay period, 1 in the short constructor; its unit follows periodType,
     * which this class never interprets.
     */
    private long startPeriod;
    private String currency;
    private int group;
    private int role;
    private String note = "";
    private String comment = "";
    /**
     * Starts as an empty PersonName and is replaced only through setSettings; toString prints it
     * after the user id.
     */
    private PersonName settings = new PersonName();
    private String description;
    /**
     * Null means no lock date; both JSON readers leave it null when the value is absent or cannot
     * be parsed.
     */
    private DateValue lockDate;
    private int dayDuration;
    private PaymentType paymentType;
    private String paymentAccountId;
    private Company.CompanyStatus status;
    private boolean overtimeEnabled;
    private float baseHours = 0;
    private float overtime;
    /**
     * These rate defaults last only when the short constructor builds the job; the full
     * constructor overwrites them.
     */
    private float rate1 = 1.25f;
    private float rate2 = 1.5f;
    private boolean monitorScreen;
    private int color;

    // Archive mode
    private boolean archived;

    /**
     * Initializer defaults kept by the short constructor; the JSON readers pass 1, 0, 0, 1 and 1
     * instead, and setters change them one at a time.
     */
    private float multiplier1 = 1.5f;
    private float multiplier2 = 0;
    private float multiplier3;
    private float multiplier4 = 1.75f;
    private float multiplier5 = 2;

    /**
     * JSON array text read by parseWorkingDays; the default empty array yields an empty list.
     */
    private String workingDaysJson = "[]";

    /**
     * Builds a job with defaults: no permission, zero wage, hourly rate, a monthly period starting
     * at 1, USD, open status and no lock date, with overtime and archive off. Color and overtime
     * stay 0, and base hours, rates and multipliers keep their field initializers.
     */
    public Job(int jobId, int userId) {
        this.jobId = jobId;
        this.userId = userId;
        this.created = new DateValue();
        this.permission = Permission.NONE;
        this.hourlyWage = 0;
        this.salaryType = Settings2.RateType.HOURLY;
        this.periodType = Settings2.PeriodType.MONTH;
        this.startPeriod = 1;
        this.currency = "USD";
        this.group = 0;
        this.role = 0;
        this.description = "";
        this.lockDate = null;
        this.dayDuration = 0;
        this.paymentType = PaymentType.NONE;
        this.paymentAccountId = "";
        this.status = Company.CompanyStatus.OPEN;
        this.overtimeEnabled = false;
        this.archived = false;
    }

    /**
     * Stores every argument as given. Status always starts OPEN because there is no parameter for
     * it, and fromJson sets the real status afterwards through setStatus.
     */
    public Job(int jobId, int userId, int color, DateValue created, Permission permission, float hourlyWage, Settings2.RateType salaryType, Settings2.PeriodType periodType, long startPeriod, String currency, int group, int role, String description, DateValue lockDate, int dayDuration, PaymentType paymentType, String paymentAccountId, boolean overtimeEnabled, float baseHours, float overtime, float rate1, float rate2, boolean monitorScreen, boolean archived, float multiplier1, float multiplier2, float multiplier3, float multiplier4, float multiplier5) {
        this.jobId = jobId;
        this.userId = userId;
        this.color = color;
        this.created = created;
        this.permission = permission;
        this.hourlyWage = hourlyWage;
        this.salaryType = salaryType;
        this.periodType = periodType;
        this.startPeriod = startPeriod;
        this.currency = currency;
        this.group = group;
        this.role = role;
        this.description = description;
        this.lockDate = lockDate;
        this.dayDuration = dayDuration;
        this.paymentType = paymentType;
        this.paymentAccountId = paymentAccountId;
        this.status = Company.CompanyStatus.OPEN;
        this.overtimeEnabled = overtimeEnabled;
        this.baseHours = baseHours;
        this.overtime = overtime;
        this.rate1 = rate1;
        this.rate2 = rate2;
        this.monitorScreen = monitorScreen;
        this.archived = archived;
        this.multiplier1 = multiplier1;
        this.multiplier2 = multiplier2;
        this.multiplier3 = multiplier3;
        this.multiplier4 = multiplier4;
        this.multiplier5 = multiplier5;

    }

    /**
     * Reads one entry of a user list. The JSON's id becomes both the User id and the job's user
     * id, while jobId comes from the caller. Returns the User and the job as a pair, or null if a
     * required key is missing or a value fails to parse.
     */
    public static Pair<User, Job> fromUserJson(long jobId, JSONObject json) {
        try {
            long id = json.getLong("id");
            String firstName = json.getString("name");
            int color = json.getInt("color");
            String lastName = json.getString("lastName");
            DateValue created = new DateValue(json.getString("created"), "yyyy-MM-dd HH:mm:ss");
            float hourlyWage = Float.parseFloat(json.getString("hourly_wage"));
            // The enum fields arrive as numeric strings and pick a constant by position; for
            // example salary_type "1" gives RateType.values()[1]. A number past the last constant
            // throws, and the catch turns that into null.
            Settings2.RateType salaryType = Settings2.RateType.values()[Integer.parseInt(json.getString("salary_type"))];
            Settings2.PeriodType periodType = Settings2.PeriodType.values()[Integer.parseInt(json.getString("period_type"))];
            Permission permission = Permission.values()[Integer.parseInt(json.getString("permission"))];
            long startPeriod = json.getLong("start_period");
            String currency = json.getString("currency");
            int group = json.getInt("group");
            int role = json.getInt("role");
            String description = json.getString("description");
            // Unlike the three enum fields above, payment_type is read as a JSON int.
            PaymentType paymentType = PaymentType.values()[json.getInt("payment_type")];
            String paymentAccountId = json.getString("payment_account_id");
            int dayDuration = json.getInt("dayDuration");
            DateValue lockDate = null;
            // The lock date is optional. The literal string "null" skips parsing, and a missing
            // key or bad format is only logged, so lockDate stays null and the rest of the record
            // still loads.
            try {
                if (!json.getString("lock_date").equals("null")) {
                    lockDate = new DateValue(json.getString("lock_date"), "yyyy-MM-dd HH:mm:ss");
                }
            } catch (Exception e) {
                CommonUtils.logError("failed to parse lock date");
            }
            boolean overtimeEnabled = json.getBoolean("enable_overtime");
            // Base hours and overtime are read as ints and then widened to float.
            float baseHours = json.getInt("base_hours");
            float overtime = (float) json.getInt("overtime");
            float rate1 = Float.parseFloat(json.getString("percentage_rate1"));
            float rate2 = Float.parseFloat(json.getString("percentage_rate2"));
            boolean monitorScreen = json.getBoolean("monitor_screen");

            // The long id is narrowed to int, so a value beyond the int range would wrap.
            int userId = (int) id;
            // Archive is always off here, and the multipliers are set to 1, 0, 0, 1 and 1 rather
            // than the field defaults.
            Job job = new Job((int) jobId, userId, color, created, permission, hourlyWage, salaryType, periodType, startPeriod, currency, group, role, description, lockDate, dayDuration, paymentType, paymentAccountId, overtimeEnabled, baseHours, overtime, rate1, rate2, monitorScreen, false, 1f, 0, 0, 1, 1);
            return new Pair<>(new User(userId, firstName, lastName, ""), job);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a job stored as a JSON string and reads both ids from the object itself. Enum fields
     * here are plain JSON ints, not numeric strings as in fromUserJson, and status is a constant
     * name read with valueOf. Any missing key, bad number or unknown name returns null.
     */
    public static Job fromJson(String value) {
        try {
            JSONObject json = new JSONObject(value);
            int jobId = json.getInt("job_id");
            int userId = json.getInt("user_id");
            int color = json.getInt("color");
            DateValue created = new DateValue(json.getString("created"), "yyyy-MM-dd HH:mm:ss");
            float hourlyWage = Float.parseFloat(json.getString("hourly_wage"));
            Settings2.RateType salaryType = Settings2.RateType.values()[json.getInt("salary_type")];
            Settings2.PeriodType periodType = Settings2.PeriodType.values()[json.getInt("period_type")];
            Permission permission = Permission.values()[json.getInt("permission")];
            long startPeriod = json.getLong("start_period");
            String currency = json.getString("currency");
            int group = json.getInt("group");
            int role = json.getInt("role");
            String description = json.getString("description");
            DateValue lockDate = null;
            // lockDate is optional under this camel-case key; when it is absent or cannot be
            // parsed, the stack trace is printed and the value stays null.
            try {
                lockDate = new DateValue(json.getString("lockDate"), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PaymentType paymentType = PaymentType.values()[json.getInt("payment_type")];
            String paymentAccountId = json.getString("payment_account_id");
            // valueOf throws on a name that is not a CompanyStatus constant, and that also ends in
            // null.
            Company.CompanyStatus status = Company.CompanyStatus.valueOf(json.getString("status"));
            int dayDuration = json.getInt("dayDuration");
            boolean overtimeEnabled = json.getBoolean("enable_overtime");
            float baseHours = json.getInt("base_hours");
            float overtime = (float) json.getInt("overtime");
            float rate1 = Float.parseFloat(json.getString("percentage_rate1"));
            float rate2 = Float.parseFloat(json.getString("percentage_rate2"));
            boolean monitorScreen = json.getBoolean("monitor_screen");

            Job job = new Job(jobId, userId, color, created, permission, hourlyWage, salaryType, periodType, startPeriod, currency, group, role, description, lockDate, dayDuration, paymentType, paymentAccountId, overtimeEnabled, baseHours, overtime, rate1, rate2, monitorScreen, false, 1f, 0, 0, 1, 1);
            // Needed because the full constructor always sets OPEN.
            job.setStatus(status);
            return job;
        } catch (Exception e) {
            return null;
        }
    }

    public float getBaseHours() {
        return baseHours;
    }

    public void setBaseHours(float baseHours) {
        this.baseHours = baseHours;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public DateValue getCreated() {
        return created;
    }

    public void setStartPeriod(long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public void setStatus(Company.CompanyStatus status) {
        this.status = status;
    }

    public void setPeriodType(Settings2.PeriodType periodType) {
        this.periodType = periodType;
    }

    public void setSalaryType(Settings2.RateType salaryType) {
        this.salaryType = salaryType;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public void setSettings(PersonName settings) {
        this.settings = settings;
    }

    public void setLockDate(DateValue lockDate) {
        this.lockDate = lockDate;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMonitorScreen(boolean monitorScreen) {
        this.monitorScreen = monitorScreen;
    }

    public void setHourlyWage(float hourlyWage) {
        this.hourlyWage = hourlyWage;
    }

    public void setDayDuration(int dayDuration) {
        this.dayDuration = dayDuration;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOvertimeEnabled(boolean overtimeEnabled) {
        this.overtimeEnabled = overtimeEnabled;
    }

    public void setOvertime(float overtime) {
        this.overtime = overtime;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    @Override
    public int getIndex() {
        return 9;
    }

    public void setRate1(float rate1) {
        this.rate1 = rate1;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setPaymentAccountId(String paymentAccountId) {
        this.paymentAccountId = paymentAccountId;
    }

    public void setRate2(float rate2) {
        this.rate2 = rate2;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    public String getCurrency() {
        return currency;
    }

    public void setMultiplier2(float multiplier2) {
        this.multiplier2 = multiplier2;
    }

    public void setWorkingDaysJson(String workingDaysJson) {
        this.workingDaysJson = workingDaysJson;
    }

    public int getDayDuration() {
        return dayDuration;
    }

    public void setMultiplier1(float multiplier1) {
        this.multiplier1 = multiplier1;
    }

    public String getDescription() {
        return description;
    }

    public void setMultiplier3(float multiplier3) {
        this.multiplier3 = multiplier3;
    }

    public int getGroup() {
        return group;
    }

    public void setMultiplier4(float multiplier4) {
        this.multiplier4 = multiplier4;
    }

    public String getNote() {
        return note;
    }

    public void setMultiplier5(float multiplier5) {
        this.multiplier5 = multiplier5;
    }

    public float getHourlyWage() {
        return hourlyWage;
    }

    public int getJobId() {
        return jobId;
    }

    public DateValue getLockDate() {
        return lockDate;
    }

    public PersonName getSettings() {
        return settings;
    }

    public float getOvertime() {
        return overtime;
    }

    public String getPaymentAccountId() {
        return paymentAccountId;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public float getRate1() {
        return rate1;
    }

    public float getRate2() {
        return rate2;
    }

    public Settings2.PeriodType getPeriodType() {
        return periodType;
    }

    public Permission getPermission() {
        return permission;
    }

    public int getRole() {
        return role;
    }

    public String getComment() {
        return comment;
    }

    public Settings2.RateType getSalaryType() {
        return salaryType;
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public Company.CompanyStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints the user id and the settings, not the job id.
        return String.format("%s %s", userId, settings.toString());
    }

    public int getUserId() {
        return userId;
    }

    public float getMultiplier2() {
        return multiplier2;
    }

    public float getMultiplier1() {
        return multiplier1;
    }

    public String getWorkingDaysJson() {
        return workingDaysJson;
    }

    /**
     * Reads each array element as a string and parses it as an int, so ["1","5"] gives [1, 5]. On
     * bad JSON or a non-numeric element the exception is printed, and the list keeps only the
     * elements parsed before it. The result is never null.
     */
    public ArrayList<Integer> parseWorkingDays() {
        ArrayList<Integer> result = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(workingDaysJson);
            for (int i = 0; i < json.length(); i++) {
                result.add(Integer.parseInt(json.getString(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public float getMultiplier3() {
        return multiplier3;
    }

    public float getMultiplier4() {
        return multiplier4;
    }

    public float getMultiplier5() {
        return multiplier5;
    }

    public boolean isMonitorScreen() {
        return monitorScreen;
    }

    public boolean isOvertimeEnabled() {
        return overtimeEnabled;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * The JSON readers pick a constant by its position in values(), not by code, so adding or
     * reordering constants changes what stored numbers mean.
     */
    public enum Permission {
        NONE(0), FULL_CONTROL(1);

        Permission(int code) {
            this.code = code;
        }

        private int code;

        public int getCode() {
            return code;
        }
    }

    /**
     * Also chosen by position from payment_type, so 0 is NONE, 1 PAYPAL and 2 PAYONEER.
     */
    public enum PaymentType {
        NONE, PAYPAL, PAYONEER
    }
}
