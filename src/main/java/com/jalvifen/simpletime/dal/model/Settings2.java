/*
 * Holds one company's pay and display settings: color, currency, rate type and rates, rounding
 * step, pay period type, start day and length, five overtime multipliers and an enabled flag. Only
 * rate type, period type, period length, the multipliers, color and currency get starting values.
 * The rates, rounding step, start day and companyId stay 0, and enabled stays false, until their
 * setters run.
 */
package com.jalvifen.simpletime.dal.model;

import android.graphics.Color;

import java.util.Currency;
import java.util.Locale;

public class Settings2 {
    private long companyId;
    /**
     * Opaque green, packed as an ARGB int by android.graphics.Color.
     */
    private int color = Color.argb(255, 0, 255, 0);
    private String currency;
    /**
     * Like PeriodType, each constant carries an int code equal to its declaration position.
     */
    public enum RateType { HOURLY(0), FIX(1);
        private int code;
        RateType(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private RateType rateType;
    private float baseRate;
    private float fixedRate;
    private float minRate;
    private float maxRate;
    private float roundingStep;
    public enum PeriodType { MONTH(0), WEEK(1), TWO_WEEK(2);
        private int code;
        PeriodType(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private PeriodType periodType;
    private int startDay;
    private float firstOvertimeMultiplier;
    private float secondOvertimeMultiplier;
    private float thirdOvertimeMultiplier;
    private float fourthOvertimeMultiplier;
    private float fifthOvertimeMultiplier;
    private long periodLength;
    private boolean enabled;

    /**
     * Overtime tiers default to 1.25, 1.5, 1.5, 1.75 and 2.0, rising or equal from the first tier
     * to the fifth.
     */
    public Settings2() {
        rateType = RateType.HOURLY;
        periodType = PeriodType.MONTH;
        periodLength = 1L;
        firstOvertimeMultiplier = 1.25f;
        secondOvertimeMultiplier = 1.5f;
        thirdOvertimeMultiplier = 1.5f;
        fourthOvertimeMultiplier = 1.75f;
        fifthOvertimeMultiplier = 2.0f;
        // Reads the default Locale when the object is built, so a later locale change does not
        // alter an existing instance.
        currency = defaultCurrencyCode();
    }

    /**
     * The default locale's currency. Currency.getInstance throws IllegalArgumentException when the
     * locale has no supported country, such as a language-only locale; the ISO "no currency" code
     * is used then.
     */
    public static String defaultCurrencyCode() {
        try {
            // For example, a default locale of en_US gives USD.
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "XXX";
        }
    }

    public void setCompanyId(long companyId){
        this.companyId = companyId;
    }

    public void setRateType(RateType rateType) {
        this.rateType = rateType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public void setFirstOvertimeMultiplier(float firstOvertimeMultiplier) {
        this.firstOvertimeMultiplier = firstOvertimeMultiplier;
    }

    public void setSecondOvertimeMultiplier(float secondOvertimeMultiplier) {
        this.secondOvertimeMultiplier = secondOvertimeMultiplier;
    }

    public void setThirdOvertimeMultiplier(float thirdOvertimeMultiplier) {
        this.thirdOvertimeMultiplier = thirdOvertimeMultiplier;
    }

    public void setFourthOvertimeMultiplier(float fourthOvertimeMultiplier) {
        this.fourthOvertimeMultiplier = fourthOvertimeMultiplier;
    }

    public void setFifthOvertimeMultiplier(float fifthOvertimeMultiplier) {
        this.fifthOvertimeMultiplier = fifthOvertimeMultiplier;
    }

    public void setPeriodLength(long periodLength) {
        this.periodLength = periodLength;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Expects a packed ARGB int, as produced by Color.argb.
     */
    public void setColor(int color){
        this.color = color;
    }

    public void setFixedRate(float fixedRate) {
        this.fixedRate = fixedRate;
    }

    public void setBaseRate(float baseRate) {
        this.baseRate = baseRate;
    }

    public void setMinRate(float minRate) {
        this.minRate = minRate;
    }

    public void setMaxRate(float maxRate) {
        this.maxRate = maxRate;
    }

    public void setRoundingStep(float roundingStep) {
        this.roundingStep = roundingStep;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getFixedRate() {
        return fixedRate;
    }

    public float getBaseRate() {
        return baseRate;
    }

    public float getMinRate() {
        return minRate;
    }

    public float getMaxRate() {
        return maxRate;
    }

    public float getRoundingStep() {
        return roundingStep;
    }

    public float getFirstOvertimeMultiplier() {
        return firstOvertimeMultiplier;
    }

    public float getSecondOvertimeMultiplier() {
        return secondOvertimeMultiplier;
    }

    public float getThirdOvertimeMultiplier() {
        return thirdOvertimeMultiplier;
    }

    public float getFourthOvertimeMultiplier() {
        return fourthOvertimeMultiplier;
    }

    public float getFifthOvertimeMultiplier() {
        return fifthOvertimeMultiplier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getStartDay() {
        return startDay;
    }

    public long getPeriodLength() {
        return periodLength;
    }

    public long getCompanyId() {
        return companyId;
    }

    public RateType getRateType() {
        return rateType;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public String getCurrency() {
        return currency;
    }

    public int getColor() {
        return color;
    }
}
