/*
 * Room converter for ShiftStatus: toInt stores getCode, and fromInt returns the constant at that
 * declaration index, throwing for out-of-range ints.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.dal.model.Shift;

public class ShiftStatusConverter {
    @TypeConverter
    public int toInt(Shift.ShiftStatus value) {
        return value.getCode();
    }

    @TypeConverter
    public Shift.ShiftStatus fromInt(int value) {
        return Shift.ShiftStatus.values()[value];
    }
}
