/*
 * Maps Settings2.PeriodType to its getCode() int and back by indexing values() with the stored
 * int; an int outside values() throws ArrayIndexOutOfBoundsException.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.Settings2;

/**
 * Type converter: Settings2.PeriodType <-> integer
 */

public class AdjustmentStatusConverter {
    public int toOrdinal(Settings2.PeriodType periodType) {
        return periodType.getCode();
    }

    public Settings2.PeriodType fromOrdinal(int ordinal) {
        return Settings2.PeriodType.values()[ordinal];
    }
}
