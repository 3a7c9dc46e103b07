/*
 * Room converter that stores PaymentType by ordinal in both directions, so reordering the enum
 * constants changes what stored rows mean.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.dal.model.Job;

public class PaymentTypeConverter {
    @TypeConverter
    public int toInt(Job.PaymentType value) {
        return value.ordinal();
    }

    @TypeConverter
    public Job.PaymentType fromInt(int value) {
        return Job.PaymentType.values()[value];
    }
}
