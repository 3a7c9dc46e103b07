/*
 * Room converter for CompanyStatus: toInt stores getCode, and fromInt returns the constant at that
 * declaration index, throwing for out-of-range ints.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.dal.model.Company;

public class CompanyStatusConverter {
    @TypeConverter
    public int toInt(Company.CompanyStatus value) {
        return value.getCode();
    }

    @TypeConverter
    public Company.CompanyStatus fromInt(int value) {
        return Company.CompanyStatus.values()[value];
    }
}
