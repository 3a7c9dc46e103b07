/*
 * Declares Expense storage, with most operations taking a job id and an isLocal flag. The queries
 * return LiveData and narrow rows by type id, a status int, a date range passed as two Strings, or
 * a list of expense ids. The paged variants add limit and offset parameters. getAll takes no
 * filter. Writes cover single and varargs inserts, update, single and list deletes, and a job-wide
 * delete taking the job id and flag.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Expense;

import java.util.ArrayList;
import java.util.List;

public interface TimeEntryDao {
    LiveData<List<Expense>> getAll();

    LiveData<List<Expense>> findByJob(long jobId, boolean isLocal);

    LiveData<List<Expense>> findByJobPage(long jobId, boolean isLocal, int limit, int offset);

    LiveData<List<Expense>> findByJobAndTypePage(long jobId, boolean isLocal, int typeId, int limit, int offset);

    LiveData<List<Expense>> findByJobAndFilterPage(long jobId, boolean isLocal, int typeId, int status, int limit, int offset);

    LiveData<List<Expense>> findByJobAndTypeInRange(long jobId, boolean isLocal, int typeId, String dateFrom, String dateUntil);

    LiveData<Expense> findById(long jobId, boolean isLocal, long expenseId);

    LiveData<List<Expense>> findByJobInRange(long jobId, boolean isLocal, String dateFrom, String dateUntil);

    LiveData<List<Expense>> findByJobAndIds(long jobId, boolean isLocal, ArrayList<Integer> expenseIds);

    LiveData<List<Expense>> findByIdsPage(long jobId, boolean isLocal, ArrayList<Integer> expenseIds, int limit, int offset, int typeId);

    LiveData<List<Expense>> findByIdsInRange(long jobId, boolean isLocal, ArrayList<Integer> expenseIds, String dateFrom, String dateUntil);

    void deleteByJob(long jobId, boolean isLocal);

    void delete(Expense expense);

    void deleteAll(List<Expense> expense);

    void insertAll(Expense... expenses);

    void insert(Expense expense);

    void update(Expense expense);
}
