/*
 * Writes PayRule.PayType as its getCode() value and reads a stored int back as the values() entry
 * at that index; out-of-range ints throw.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.PayRule;

/**
 * Room type converter: PayRule.PayType <-> SQLite integer
 */

public class AdjustmentTypeConverter {
    public int toOrdinal(PayRule.PayType type) {
        return type.getCode();
    }

    public PayRule.PayType fromOrdinal(int ordinal) {
        return PayRule.PayType.values()[ordinal];
    }
}
