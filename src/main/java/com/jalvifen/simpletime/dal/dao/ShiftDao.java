/*
 * Declares LiveData reads of Bundle2 records, singly, as lists or as an Integer count. It pairs
 * them with a LiveData list of Company records and plain insert, update and delete calls for
 * Company.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;

import java.util.List;

public interface ShiftDao {
    LiveData<List<Bundle2>> getShiftsByJob(long jobId);

    LiveData<Bundle2> getShiftByJobAndId(long jobId, boolean showTotalAfterCloseMode);

    LiveData<List<Bundle2>> getAllShifts();

    LiveData<List<Bundle2>> getShiftsByYear(int journeySettingsId);

    LiveData<Integer> countShifts();

    LiveData<List<Company>> getHolidays();

    void insertHoliday(Company holiday);

    void update(Company holiday);

    void insertHolidays(Company... holiday);

    void deleteHoliday(Company holiday);
}
