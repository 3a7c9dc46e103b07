/*
 * Stores Expense.ExpenseStatus by ordinal() and restores it from values() at that index, so
 * reordering or inserting constants changes what stored ints mean.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.Expense;

/**
 * Type converter: Expense.ExpenseStatus <-> integer (ordinal)
 */

public class EntryKindConverter {
    public int toOrdinal(Expense.ExpenseStatus status) {
        return status.ordinal();
    }

    public Expense.ExpenseStatus fromOrdinal(int ordinal) {
        return Expense.ExpenseStatus.values()[ordinal];
    }
}
