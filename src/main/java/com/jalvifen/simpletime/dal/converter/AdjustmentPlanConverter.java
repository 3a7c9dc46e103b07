/*
 * Stores PayRule.PayPlan as its getCode() value and turns a stored int back into the values()
 * entry at that index; an out-of-range int throws.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.PayRule;

/**
 * Room type converter: PayRule.PayPlan <-> SQLite integer
 */

public class AdjustmentPlanConverter {
    public int toOrdinal(PayRule.PayPlan plan) {
        return plan.getCode();
    }

    public PayRule.PayPlan fromOrdinal(int ordinal) {
        return PayRule.PayPlan.values()[ordinal];
    }
}
