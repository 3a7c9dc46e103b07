/*
 * Declares a Shift data-access contract. Its void methods insert a single shift or a list, update,
 * delete, or delete by a String key. The other methods return LiveData holding one Shift, a list
 * of Shifts or an Integer, so callers observe results instead of receiving them directly.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Shift;

import java.util.ArrayList;
import java.util.List;

public interface ShiftDao3 {
    void insert(Shift shift);

    void insertAll(List<Shift> shifts);

    LiveData<List<Shift>> getAllSorted();

    LiveData<Integer> getMaxId();

    LiveData<Shift> getByName(String name);

    LiveData<List<Shift>> getByNameRange(String name, String start, String end);

    LiveData<List<Shift>> getPage(String name, int page, int itemsOnPage);

    LiveData<List<Shift>> getPageFiltered(String name, int page, int itemsOnPage, int status, boolean isEarned);

    LiveData<Shift> getByIdAndLocal(String name, long id, boolean isOriginal);

    LiveData<List<Shift>> getByFields(String name, String message, String selectedUserId);

    LiveData<List<Shift>> findShifts(String first, String second, String third);

    LiveData<List<Shift>> getByIds(ArrayList<String> shift_ids);

    LiveData<List<Shift>> getByIdsAndFields(ArrayList<String> _ids, String name, String selectedUserId);

    /**
     * The only query that takes a List<Long> of ids; getByIds and getByIdsAndFields take String
     * ids in an ArrayList.
     */
    LiveData<List<Shift>> getByFlagsAndIds(boolean isLocal, List<Long> ids, boolean isOriginal);

    LiveData<List<Shift>> getAll();

    LiveData<List<Shift>> getShifts();

    LiveData<List<Shift>> getLatestByKey(String date);

    LiveData<Shift> getByKey(String date);

    void update(Shift shift);

    void delete(Shift shift);

    void deleteByKey(String date);
}
