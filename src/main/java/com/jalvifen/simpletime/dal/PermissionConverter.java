/*
 * Room converter for Permission: toInt stores getCode, and fromInt returns the constant at that
 * declaration index, throwing for out-of-range ints.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.dal.model.Job;

public class PermissionConverter {
    @TypeConverter
    public int toInt(Job.Permission value) {
        return value.getCode();
    }

    @TypeConverter
    public Job.Permission fromInt(int value) {
        return Job.Permission.values()[value];
    }
}
