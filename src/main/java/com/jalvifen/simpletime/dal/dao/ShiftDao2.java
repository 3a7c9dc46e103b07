/*
 * Declares data access for DailyRecord rows. It offers LiveData reads of all rows, by job, by job
 * and a local flag, and filtered forms taking an include-originals switch, a shift id and an id
 * list. It also has a row count, inserts, update, delete and a per-shift local-flag setter.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.DailyRecord;

import java.util.ArrayList;
import java.util.List;

public interface ShiftDao2 {
    LiveData<List<DailyRecord>> getByJob(long jobId);

    LiveData<List<DailyRecord>> getFiltered(long jobId, boolean includeOriginals, long shiftId);

    LiveData<List<DailyRecord>> getFilteredByIds(long jobId, boolean includeOriginals, long shiftId, ArrayList<Long> current);

    LiveData<Integer> countAll();

    void setLocal(long shiftId, boolean newValue);

    LiveData<List<DailyRecord>> getByJobAndFlag(long jobId, boolean local);

    void insert(DailyRecord shift);

    void update(DailyRecord shift);

    void insertAll(DailyRecord... shifts);

    void insertList(ArrayList<DailyRecord> shifts);

    LiveData<List<DailyRecord>> getAll();

    void delete(DailyRecord shift);
}
