/*
 * Writes PayRule.PayPeriod as its getCode() value and reads a stored int back as the values()
 * entry at that index, throwing ArrayIndexOutOfBoundsException when out of range.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.PayRule;

/**
 * Room type converter: PayRule.PayPeriod <-> SQLite integer
 */

public class AdjustmentPeriodConverter {
    public int toOrdinal(PayRule.PayPeriod period) {
        return period.getCode();
    }

    public PayRule.PayPeriod fromOrdinal(int ordinal) {
        return PayRule.PayPeriod.values()[ordinal];
    }
}
