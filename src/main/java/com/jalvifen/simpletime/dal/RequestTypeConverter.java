/*
 * Room converter for RequestType: toInt stores getCode, and fromInt returns the constant at that
 * declaration index, throwing for out-of-range ints.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.dal.model.ShiftRequest;

public class RequestTypeConverter {
    @TypeConverter
    public int toInt(ShiftRequest.RequestType value) {
        return value.getCode();
    }

    @TypeConverter
    public ShiftRequest.RequestType fromInt(int value) {
        return ShiftRequest.RequestType.values()[value];
    }
}
