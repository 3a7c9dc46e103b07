package com.jalvifen.simpletime.utils;

import android.content.Context;
import android.os.Build;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Sextuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

/**
 * Wage, tiered-commission and currency-formatting helpers.
 */
public class PayCalculator {

    /**
     * Applies a tiered rule to each expense in the list.
     *
     * <p>A tiered rule is a ladder of {@code (ceiling, value)} pairs. The expense quantities
     * accumulate across the list; a quantity that crosses a tier boundary is split, one part
     * billed at the current tier's value and the rest at the next tier's value. The last tier
     * is treated as open-ended when its ceiling lies below the previous one.</p>
     *
     * @param rule       The active PayRule. For {@code PERCENTAGE} rules every amount is divided by 100.
     * @param procedures Mutated in place: each row receives its amount through {@link Expense#setTotal(float)}.
     * @return The total across all procedures.
     */
    public static float applyTierRates(PayRule rule, ArrayList<Expense> procedures) {
        // The expense quantities accumulate across the whole list, so the tier position carries
        // over from one row to the next. Example with tiers [(10, 5), (20, 3)] and rows of 4 and
        // 8: the first row bills 4×5 = 20; the second bills 6×5 + 2×3 = 36; the total is 56.
        boolean isPercentage = rule.type == PayRule.PayType.PERCENTAGE;
        ArrayList<Pair2<Integer, Float>> ranges = rule.getRanges();
        // Index into ranges of the tier now being billed. It is never reset between rows.
        int currentRangeCount = 0;
        float income = 0F;
        // Cumulative quantity consumed so far across all rows; startRange is the lower bound of
        // the current tier.
        int startItem = 0;
        int startRange = 0;

        for (Expense item : procedures) {
            float rate = item.rate;
            float wage = 0;
            // Each row is consumed slice by slice until its quantity is used up. An empty ranges
            // list throws on the first get.
            while (rate != 0) {
                boolean jumpRange;
                int range = ranges.get(currentRangeCount).first;
                // A last ceiling below the previous one, or one the running position has already
                // reached, marks the top tier as open-ended, so it absorbs any remaining quantity.
                if ((currentRangeCount == ranges.size() - 1) && (range < startRange || startItem >= range)) {
                    range = Integer.MAX_VALUE;
                }
                float countInRange = range - startRange;
                if (rate <= countInRange) {
                    // The row fits inside the tier only if it does not pass the ceiling from the
                    // running position. Otherwise only the part up to the ceiling is billed here,
                    // and the rest falls through to the next iteration.
                    if (startItem + rate <= range) {
                        jumpRange = startItem + rate >= range;
                        countInRange = rate;
                    } else {
                        countInRange = range - startItem;
                        jumpRange = true;
                    }
                } else {
                    countInRange = range - startItem;
                    jumpRange = true;
                }

                wage += countInRange * ranges.get(currentRangeCount).second;
                // Once on the last tier the index stays there, so every further quantity is billed
                // at the last tier's value.
                if ((jumpRange) && (currentRangeCount < ranges.size() - 1)) {
                    currentRangeCount++;
                    startRange = ranges.get(currentRangeCount - 1).first;
                }
                rate -= countInRange;
                startItem += countInRange;

            }
            // The division happens after all slices are summed, so the tier values act as
            // percentages of the quantity.
            if (isPercentage) {
                wage = wage / 100F;
            }
            item.setTotal(wage);
            income += wage;
        }
        return income;
    }

    /**
     * Total wage for a duration (in seconds) at the given rate. When overtime is enabled for a
     * non-fixed salary the amount is split into the overtime tiers and summed.
     */
    public static float calculateWage(Job employee, float rate, long duration, boolean isWeekend) {
        if (duration == 0)
            return 0;
        // Seconds to hours, e.g. 5400 s gives 1.5 h.
        float hours = duration / 3600F;
        // A FIX salary is never split into overtime tiers, even with overtime enabled.
        boolean isSplitWage = employee.isOvertimeEnabled()
                && (employee.getSalaryType() != Settings2.RateType.FIX);

        float hoursWorkedWage;

        if (isSplitWage) {
            // The arguments are positional and must follow the parameter order of
            // splitHoursByRate. Here isArchived() selects whether the weekend values may apply.
            Sextuple<Float, Float, Float, Float, Float, Float> split = splitHoursByRate(duration, rate, employee.isOvertimeEnabled(), employee.getBaseHours(), employee.getOvertime(), employee.getRate1(), employee.getRate2(), employee.isArchived(), employee.getMultiplier2(), employee.getMultiplier1(), employee.getMultiplier3(), employee.getMultiplier4(), employee.getMultiplier5(), isWeekend);
            // Only the three money amounts are summed; the three returned rates are ignored.
            hoursWorkedWage = split.first + split.second + split.third;
        } else {
            hoursWorkedWage = hours * rate;
        }
        return hoursWorkedWage;
    }

    /**
     * Total wage for a duration (in seconds) using the job's own hourly wage and overtime settings.
     */
    public static float calculateWageForDuration(Job employee, long duration, boolean isWeekend) {
        if (duration == 0)
            return 0;
        float hours = duration / 3600F;
        boolean isSplitWage = employee.isOvertimeEnabled()
                && (employee.getSalaryType() != Settings2.RateType.FIX);

        // Weekend values are used only when the wage is split and the job is archived.
        boolean isSplitWageForWeekend = isSplitWage && employee.isArchived();

        float hoursWorkedWage = 0;
        if (employee.isOvertimeEnabled()) {

            // For a FIX salary both flags passed here are false, so the split reduces to hours ×
            // hourly wage.
            Sextuple<Float, Float, Float, Float, Float, Float> split = splitHoursByRate(duration, employee.getHourlyWage(), isSplitWage, employee.getBaseHours(), employee.getOvertime(), employee.getRate1(), employee.getRate2(), isSplitWageForWeekend, employee.getMultiplier2(), employee.getMultiplier1(), employee.getMultiplier3(), employee.getMultiplier4(), employee.getMultiplier5(), isWeekend);
            hoursWorkedWage = split.first + split.second + split.third;
        } else {
            hoursWorkedWage = hours * employee.getHourlyWage();
        }
        return hoursWorkedWage;
    }

    /**
     * Finds the applicable hourly rate for a specific date by checking the rates history.
     * The history is sorted and the rate of the first entry for which {@code forDate.isBefore}
     * its date holds is returned.
     *
     * @param stamp       Job whose hourly wage is returned when no entry applies.
     * @param rates       Historical rates for this job; sorted in place.
     * @param forDate     The date to find the rate for.
     * @return The rate applicable for that date.
     */
    public static float findApplicableRate(Job stamp, ArrayList<DailyRecord> rates, DateValue forDate) {
        float rate = stamp.getHourlyWage();
        if (rates != null && !rates.isEmpty()) {
            // Sorting mutates the caller's list. Which entry wins depends on DailyRecord's own
            // ordering.
            Collections.sort(rates);
            for (DailyRecord r : rates) {
                if (forDate.isBefore(r.getDate())) {
                    return r.getHourlyWage();
                }
            }
        }
        // This is the fallback when the history is null or empty, or when no entry's date lies
        // after forDate.
        return rate;
    }


    /**
     * Splits a duration into a base amount and two overtime tiers.
     *
     * @param duration           Duration in seconds.
     * @param hourlyWage         Hourly wage rate.
     * @param overtimeEnabled    Whether overtime is active.
     * @param baseHours          Minutes after which the first overtime tier starts.
     * @param thresholdMinutes   Minutes after which the second overtime tier starts.
     * @param overrideOTRate1    Multiplier of the hourly wage for the first tier.
     * @param overrideOTRate2    Multiplier of the hourly wage for the second tier.
     * @param useWeekendOverride Whether the weekend-specific values are in effect.
     * @param overrideBaseHours  Weekend multiplier of the hourly wage.
     * @param overrideOvertime   Weekend minutes after which the first tier starts.
     * @param overrideRate1      Weekend minutes after which the second tier starts.
     * @param overrideRate2      Weekend multiplier of the hourly wage for the first tier.
     * @param overrideRate3      Weekend multiplier of the hourly wage for the second tier.
     * @param isWeekend          When true and {@code useWeekendOverride} is set, the weekend
     *                           values replace the regular ones and overtime is forced on.
     * @return (base amount, first tier amount, second tier amount, effective hourly wage,
     *         first tier hourly rate, second tier hourly rate). When a set second threshold does
     *         not exceed the first, only the base amount is filled.
     */
    public static Sextuple<Float, Float, Float, Float, Float, Float> splitHoursByRate(
            long duration,
            float hourlyWage,
            boolean overtimeEnabled,
            float baseHours,
            float thresholdMinutes,
            float overrideOTRate1,
            float overrideOTRate2,
            boolean useWeekendOverride,
            float overrideBaseHours,
            float overrideOvertime,
            float overrideRate1,
            float overrideRate2,
            float overrideRate3,
            boolean isWeekend) {

        if (duration == 0)
            return new Sextuple<>(0F, 0F, 0F, 0F, 0F, 0F);

        // This check uses the regular thresholds even when the weekend values would apply. With no
        // room for a tier, the whole duration is billed at the base wage and the rates come back
        // as zero.
        if (thresholdMinutes != 0 && thresholdMinutes <= baseHours)
            return new Sextuple<>(duration / 3600F * hourlyWage, 0F, 0F, 0F, 0F, 0F);

        // Thresholds are converted from minutes to hours; band rates are hourly amounts.
        float baseLimit = baseHours / 60F;
        float bandUpper = thresholdMinutes / 60F;
        float rateBand0 = overrideOTRate1 * hourlyWage;
        float rateBand1 = overrideOTRate2 * hourlyWage;
        // The tier rates are taken from the unscaled wage before it is multiplied below.
        // Reordering these lines would compound the weekend multiplier into the tier rates.
        if (isWeekend && useWeekendOverride) {
            overtimeEnabled = true;
            rateBand0 = overrideRate2 * hourlyWage;
            rateBand1 = overrideRate3 * hourlyWage;

            hourlyWage = hourlyWage * overrideBaseHours;
            baseLimit = overrideOvertime / 60F;
            bandUpper = overrideRate1 / 60F;
        }


        // Worked example: 39600 s (11 h), wage 20, thresholds 480 and 600 min (8 h and 10 h),
        // multipliers 1.25 and 1.5. Base is 8×20 = 160, the first tier is 2×25 = 50, and the
        // second tier is 1×30 = 30.
        float hoursWorked = duration / 3600F;
        float hoursWage;
        float OTWage1 = 0;
        float OTWage2 = 0;

        // Overtime applies only past the base hours and when a first tier rate is set
        if (overtimeEnabled && baseLimit != 0 && !(hoursWorked <= baseLimit) && rateBand0 != 0) {
            hoursWage = baseLimit * hourlyWage;
            float overtimeHours = (duration - baseLimit * 3600F) / 3600F;
            if (rateBand0 != 0) {
                // A zero upper bound (no second threshold set) puts all overtime into the first
                // tier.
                if (bandUpper != 0) {
                    float thresholdHours = bandUpper - baseLimit;
                    // With no second-tier rate, all overtime stays in the first tier, however long
                    // it runs.
                    if (!(overtimeHours <= thresholdHours) && rateBand1 != 0) {
                        OTWage2 = OTWage2 + (overtimeHours - thresholdHours) * rateBand1;
                        OTWage1 = OTWage1 + thresholdHours * rateBand0;
                    } else {
                        OTWage1 = OTWage1 + overtimeHours * rateBand0;
                    }
                } else {
                    OTWage1 = OTWage1 + overtimeHours * rateBand0;
                }
            } else {
                hoursWage = hoursWage + overtimeHours * hourlyWage;
            }
        } else {
            hoursWage = hoursWorked * hourlyWage;
        }

        return new Sextuple<>(hoursWage, OTWage1, OTWage2, hourlyWage, rateBand0, rateBand1);

    }

    /**
     * Splits a worked duration into base and overtime amounts using a {@link Settings2} snapshot.
     *
     * @param settings          the settings snapshot.
     * @param durationSeconds   the worked duration in seconds.
     * @param overtimeEnabled   whether overtime is enabled.
     * @param isWeekend         passed as the weekend flag of {@link #splitHoursByRate}.
     * @param isWeekendOvertime whether the weekend-specific values may be used.
     * @return the same shape as {@link #splitHoursByRate}.
     */
    public static Sextuple<Float, Float, Float, Float, Float, Float> computeBreakdown(Settings2 settings, int durationSeconds, boolean overtimeEnabled, boolean isWeekend, boolean isWeekendOvertime) {
        if (durationSeconds == 0) return new Sextuple<>(0F, 0F, 0F, 0F, 0F, 0F);

        boolean isSplitWage = overtimeEnabled
                && settings.getRateType() != Settings2.RateType.FIX;


        // The positional getters pair with the parameters in the same way copyEmployeeSettings
        // fills them: FixedRate with base hours, MinRate with the overtime threshold, and the
        // first and second multipliers with the tier rates.
        return splitHoursByRate(durationSeconds, settings.getBaseRate(), isSplitWage, settings.getFixedRate(), settings.getMinRate(), settings.getFirstOvertimeMultiplier(), settings.getSecondOvertimeMultiplier(), isWeekendOvertime, settings.getThirdOvertimeMultiplier(), settings.getMaxRate(), settings.getRoundingStep(), settings.getFourthOvertimeMultiplier(), settings.getFifthOvertimeMultiplier(), isWeekend);
    }

    /**
     * Same as {@link #computeBreakdown} but takes a {@link Job}. Returns zeros for a fixed salary.
     */
    public static Sextuple<Float, Float, Float, Float, Float, Float> computeDayBreakdown(Job stamp, int durationSeconds) {

        if (durationSeconds == 0 || (stamp.getSalaryType() == Settings2.RateType.FIX)) {
            return new Sextuple<>(0F, 0F, 0F, 0F, 0F, 0F);
        }
        boolean isSplitWage = stamp.isOvertimeEnabled()
                && (stamp.getSalaryType() != Settings2.RateType.FIX);
        boolean isSplitWageForWeekend = isSplitWage && stamp.isArchived();
        // The weekend flag is always false here, so the weekend values never apply to this
        // breakdown.
        return splitHoursByRate(durationSeconds, stamp.getHourlyWage(), stamp.isOvertimeEnabled(), stamp.getBaseHours(), stamp.getOvertime(), stamp.getRate1(), stamp.getRate2(), isSplitWageForWeekend, stamp.getMultiplier2(), stamp.getMultiplier1(), stamp.getMultiplier3(), stamp.getMultiplier4(), stamp.getMultiplier5(), false);
    }

    public static String formatCurrency(Context context, String currencyCode, float income, boolean isRTL) {
        // Always the compact form.
        return formatCurrencyCompact(context, currencyCode, income, isRTL, true);
    }

    public static String formatCurrencyCompact(Context context, String currencyCode, float income, boolean isRTL, boolean compact) {
        // Currency.getInstance throws for a null or unrecognised ISO 4217 code.
        Currency currency = Currency.getInstance(currencyCode);
        String currencySymbol = currency.getSymbol();
        String formattedIncome;

        // Below Android N the compact flag and the context strings are not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Locale formatLocale = isRTL && Locale.getDefault().getLanguage().equals("iw")
                    ? Locale.getDefault()
                    : new Locale("en");

            // For the "iw" language the symbol follows the amount, without grouping. Otherwise the
            // symbol leads and thousands are grouped.
            if (isRTL && formatLocale.getLanguage().equals("iw")) {
                formattedIncome = String.format(formatLocale, "%.2f %s", income, currencySymbol);
            } else {
                formattedIncome = String.format(formatLocale, "%2$s %1$,.2f", income, currencySymbol);
            }
        } else {
            if (compact) {
                // Large amounts are scaled for display: 250000 shows as 250 with the k string, and
                // 1500000 shows as 1.5 with the m string.
                if (income >= 100000) {
                    boolean million = income >= 1000000;
                    formattedIncome = context.getString(
                            million ? R.string.income_m_title : R.string.income_k_title,
                            million ? income / 1000000 : income / 1000,
                            currencySymbol
                    );
                } else {
                    formattedIncome = context.getString(R.string.income_title, income, currencySymbol);
                }
            } else {
                formattedIncome = context.getString(R.string.income_title, income, currencySymbol);
            }
        }
        return formattedIncome;
    }

}
