package com.jalvifen.simpletime.utils;

import static org.junit.Assert.assertEquals;

import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Sextuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class PayCalculatorTest {
    private static final long HOUR = 3600;

    /**
     * 20/h; overtime after 480 min at 1.25x, after 600 min at 1.5x. Weekend values (used when the
     * job's weekend-overtime flag is on): wage 2x, first band after 240 min at 1.5x, second band
     * after 360 min at 2x of the regular wage.
     */
    private static Job job(Settings2.RateType salaryType, boolean overtime) {
        return new Job(1, 2, 0, new DateValue(), Job.Permission.NONE, 20f, salaryType, Settings2.PeriodType.MONTH, 1, "USD",
                0, 0, "", null, 0, Job.PaymentType.NONE, "", overtime, 480f, 600f, 1.25f, 1.5f, false, true,
                240f, 2f, 360f, 1.5f, 2f);
    }

    @Test
    public void basePayThenTheTwoOvertimeBands() {
        Job hourly = job(Settings2.RateType.HOURLY, true);
        // Up to the base hours: hours x wage.
        assertEquals(120f, PayCalculator.calculateWageForDuration(hourly, 6 * HOUR, false), 0.001f);
        // 9 h: 8 h x 20 + 1 h x 25.
        assertEquals(185f, PayCalculator.calculateWageForDuration(hourly, 9 * HOUR, false), 0.001f);
        // 11 h: 8 h x 20 + 2 h x 25 + 1 h x 30, and the bands come back one by one.
        assertEquals(240f, PayCalculator.calculateWage(hourly, 20f, 11 * HOUR, false), 0.001f);
        assertEquals(240f, PayCalculator.calculateWageForDuration(hourly, 11 * HOUR, false), 0.001f);
        assertEquals(50f, PayCalculator.computeDayBreakdown(hourly, (int) (11 * HOUR)).second, 0.001f);
        assertEquals(30f, PayCalculator.computeDayBreakdown(hourly, (int) (11 * HOUR)).third, 0.001f);
        // Without overtime, or on a fixed salary, every hour is paid at the wage.
        assertEquals(220f, PayCalculator.calculateWageForDuration(job(Settings2.RateType.HOURLY, false), 11 * HOUR, false), 0.001f);
        assertEquals(220f, PayCalculator.calculateWageForDuration(job(Settings2.RateType.FIX, true), 11 * HOUR, false), 0.001f);
    }

    @Test
    public void weekendHoursUseTheWeekendBands() {
        Job hourly = job(Settings2.RateType.HOURLY, true);
        // 7 h on a weekend: 4 h x 40 + 2 h x 30 + 1 h x 40.
        assertEquals(260f, PayCalculator.calculateWageForDuration(hourly, 7 * HOUR, true), 0.001f);
        assertEquals(260f, PayCalculator.calculateWage(hourly, 20f, 7 * HOUR, true), 0.001f);
        // The same 7 h on a weekday stay within the base hours.
        assertEquals(140f, PayCalculator.calculateWageForDuration(hourly, 7 * HOUR, false), 0.001f);
    }

    /**
     * As the Dashboard pays a day: the rate from the history, then the breakdown. PayEdit stores a
     * new rate of 12 from 12 Dec as the job's wage and the old rate, 30, under 12 Dec.
     */
    @Test
    public void aDayBeforeANewRateIsPaidTheOldRate() {
        Job job = job(Settings2.RateType.HOURLY, false);
        job.setHourlyWage(12f);
        ArrayList<DailyRecord> history = new ArrayList<>(List.of(new DailyRecord(1, 1, true, -2, new DateValue(2026, 12, 12), 30f)));
        // 3 h x 12 + 2 h x 30
        assertEquals(96f, dashboardPay(job, history, new DateValue(2026, 12, 17), 3 * HOUR)
                + dashboardPay(job, history, new DateValue(2026, 12, 7), 2 * HOUR), 0.001f);
    }

    private static float dashboardPay(Job job, ArrayList<DailyRecord> history, DateValue day, long seconds) {
        Settings2 settings = settings();
        settings.setBaseRate(PayCalculator.findApplicableRate(job, history, day));
        Sextuple<Float, Float, Float, Float, Float, Float> split = PayCalculator.computeBreakdown(settings, (int) seconds, false, false, false);
        return split.first + split.second + split.third;
    }

    /** Overtime after 2 h at 150 %, the second band not set: 3 h at 30 is 2 x 30 + 1 x 45. */
    @Test
    public void overtimeWithOnlyTheFirstBand() {
        Settings2 settings = settings();
        settings.setBaseRate(30f);
        settings.setFixedRate(120f);
        settings.setFirstOvertimeMultiplier(1.5f);
        Sextuple<Float, Float, Float, Float, Float, Float> split = PayCalculator.computeBreakdown(settings, (int) (3 * HOUR), true, false, false);
        assertEquals(105f, split.first + split.second + split.third, 0.001f);
    }

    /** Tiers: 5 each up to 10, then 3 each. Rows of 4 and 15: 4 x 5, then 6 x 5 + 9 x 3. */
    @Test
    public void aRowCrossingATierIsBilledFromTheRunningCount() {
        PayRule rule = new PayRule(1, 1, true, "units", PayRule.PayType.PER_UNIT, PayRule.PayPlan.BRACKET,
                PayRule.PayPeriod.DAILY, true, 0f, true, "[{\"range\":10,\"value\":5},{\"range\":20,\"value\":3}]");
        ArrayList<Expense> rows = new ArrayList<>(List.of(units(4), units(15)));
        assertEquals(77f, PayCalculator.applyTierRates(rule, rows), 0.001f);
        assertEquals(57f, rows.get(1).getTotal(), 0.001f);
    }

    private static Expense units(float count) {
        return new Expense(0, 1, true, -2, new DateValue(), new DateValue(), 1, count, "", Expense.ExpenseStatus.APPROVED);
    }

    /** Settings2 takes its currency from the locale, which on a phone has a country. */
    private static Settings2 settings() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            return new Settings2();
        } finally {
            Locale.setDefault(locale);
        }
    }
}
