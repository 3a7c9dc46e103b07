/*
 * Declares Job operations: reads that return LiveData of one Job or a list, keyed by int or long
 * ids, and void insert, batch insert, delete and update.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Job;

import java.util.List;

public interface WageDao {
    LiveData<List<Job>> getListByJob(int jobId);

    LiveData<List<Job>> getByUser(int selectedUserId);

    LiveData<Job> getByUserAndId(int selectedUserId, int id);

    LiveData<Job> getByIdPair(long selectedUserId, long id);

    void insert(Job wage);

    void insertAll(List<Job> wages);

    void delete(Job wage);

    void update(Job wage);
}
