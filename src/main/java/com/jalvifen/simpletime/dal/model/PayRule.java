/*
 * Describes a pay adjustment rule for a job: its type, plan, period, value, flags and an info
 * string that holds bracket ranges as JSON. fromJson builds a rule from a JSONObject, picking each
 * enum by index, and returns null on failure. toJson and parseRanges convert between a list of
 * Pair2 range/value items and that JSON text. getRanges parses the rule's own info on each call.
 */
package com.jalvifen.simpletime.dal.model;

import java.util.ArrayList;

import com.jalvifen.simpletime.model.Pair2;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRule {
    private long id;
    private long jobId;
    private boolean archived;
    public String name;
    /**
     * fromJson picks PayType, PayPlan and PayPeriod with values()[index], so each code must stay
     * equal to its declaration position.
     */
    public enum PayType { PER_UNIT(0), PERCENTAGE(1), DEDUCTION(2), CUSTOM(3);
        private int code;
        PayType(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    public PayType type;
    public enum PayPlan { FLAT(0), BRACKET(1);
        private int code;
        PayPlan(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private PayPlan plan;
    public enum PayPeriod { DAILY(0), PAYROLL(1);
        private int code;
        PayPeriod(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private PayPeriod period;
    private boolean autoConfirm;
    public float value;
    public boolean active;
    public String info;  // JSON array of ranges, parsed in getRanges()

    public PayRule(long id, long jobId, boolean archived, String name,
                   PayType type, PayPlan plan, PayPeriod period, boolean autoConfirm,
                   float value, boolean active, String info) {
        this.id = id;
        this.jobId = jobId;
        this.archived = archived;
        this.name = name;
        this.type = type;
        this.plan = plan;
        this.period = period;
        this.autoConfirm = autoConfirm;
        this.value = value;
        this.active = active;
        this.info = info;
    }

    public long getId() {
        return id;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPeriod(PayPeriod period) {
        this.period = period;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(PayType type) {
        this.type = type;
    }

    public void setPlan(PayPlan plan) {
        this.plan = plan;
    }

    public void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setArchived(boolean arch){
        archived = arch;
    }

    public long getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public PayPeriod getPeriod() {
        return period;
    }

    public PayPlan getPlan() {
        return plan;
    }

    public PayType getType() {
        return type;
    }

    public float getValue() {
        return value;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    public boolean isArchived(){
        return archived;
    }

    public boolean isBracketPlan(){
        return plan == PayPlan.BRACKET;
    }

    public String getInfo() {
        return info;
    }

    public static PayRule fromJson(JSONObject jsonObject){
        try {
            int id = jsonObject.getInt("id");
            int job =jsonObject.getInt("job_id");
            String name = jsonObject.getString("name");
            // An index outside an enum's range throws, and the method then returns null.
            PayRule.PayType type = PayRule.PayType.values()[jsonObject.getInt("type")];
            PayRule.PayPlan plan = PayRule.PayPlan.values()[jsonObject.getInt("plan")];
            PayRule.PayPeriod period = PayRule.PayPeriod.values()[jsonObject.getInt("period")];
            // value arrives as text and is parsed as a float. archived is always false for parsed
            // rules.
            float amount = Float.parseFloat(jsonObject.getString("value"));
            boolean autoConfirm = jsonObject.getBoolean("auto_confirm");
            boolean active = jsonObject.getBoolean("active");
            String info = jsonObject.getString("info");

            return new PayRule(id, job, false, name, type, plan, period, autoConfirm, amount, active, info);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each item as an object with keys range and value, in list order; an empty list gives
     * []. If building fails, an empty string comes back instead of partial JSON.
     */
    public static String toJson(ArrayList<Pair2<Integer,Float>> items){
        JSONArray jsonArray = new JSONArray();
        try {
            for (Pair2<Integer,Float> item: items){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("range", item.first);
                jsonObject.put("value", item.second);
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            return "";
        }
        return jsonArray.toString();
    }

    /**
     * Reads the text that toJson writes back into pairs, taking value as text. Errors are
     * swallowed, so bad input yields the pairs parsed so far or an empty list, never an exception.
     * For example, [{range:10,value:"1.5"},{range:20,value:"2"}] gives (10,1.5) and
     * (MAX_VALUE,2.0).
     */
    public static ArrayList<Pair2<Integer,Float>> parseRanges(String info){
        ArrayList<Pair2<Integer,Float>> ranges = new ArrayList<>();
        try {
            JSONArray rangeArray = new JSONArray(info);
            for (int i=0; i< rangeArray.length(); i++){
                JSONObject range = rangeArray.getJSONObject(i);
                int one = range.getInt("range");
                float two = Float.parseFloat(range.getString("value"));
                ranges.add(new Pair2<>(one,two));
            }
            // the last range is open-ended
            Pair2<Integer, Float> last = ranges.get(ranges.size()-1);
            // Whatever bound was stored is replaced, so quantities above the previous bound fall
            // into this range. An empty array makes ranges.get(-1) throw, and the catch returns
            // the empty list.
            last.first = Integer.MAX_VALUE;
        } catch (Exception e) {
        }
        return ranges;
    }

    /**
     * Parses info afresh on every call, so edits to the returned list do not change the rule.
     */
    public ArrayList<Pair2<Integer,Float>> getRanges(){
        return parseRanges(info);
    }
}
