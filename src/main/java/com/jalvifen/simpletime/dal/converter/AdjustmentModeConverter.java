/*
 * Maps Settings2.RateType to the int from its getCode() and back by indexing values() with the
 * stored int; an int outside values() throws ArrayIndexOutOfBoundsException.
 */
package com.jalvifen.simpletime.dal.converter;

import com.jalvifen.simpletime.dal.model.Settings2;

/**
 * Type converter: Settings2.RateType <-> integer
 */

public class AdjustmentModeConverter {
    public int toOrdinal(Settings2.RateType rateType) {
        return rateType.getCode();
    }

    public Settings2.RateType fromOrdinal(int ordinal) {
        return Settings2.RateType.values()[ordinal];
    }
}
