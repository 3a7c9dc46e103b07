/*
 * Declares AbsentDay storage: a LiveData list per job id, a field update and bulk delete keyed by
 * job and isLocal, plus single delete and varargs insert.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.AbsentDay;

import java.util.List;

public interface AbsentDayDao {
    LiveData<List<AbsentDay>> findByJob(long jobId);

    void updateDetails(long id, long jobId, boolean isLocal, String name, int type,
                       int min);

    void deleteByJob(long jobId, boolean isLocal);

    void delete(AbsentDay ad);

    void insertAll(AbsentDay... contracts);
}
