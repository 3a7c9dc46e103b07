/*
 * Declares PayRule storage keyed by job and an isLocal flag: LiveData queries for a job's rules or
 * one rule by id, plus insert, batch insert, update and deletes.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.PayRule;

import java.util.List;

public interface AdjustmentDao {
    LiveData<List<PayRule>> findByJob(long jobId, boolean isLocal);

    LiveData<PayRule> findById(long jobId, boolean isLocal, long contractId);

    void deleteByJob(long jobId, boolean isLocal);

    void delete(PayRule payRule);

    void update(PayRule payRule);

    void insert(PayRule payRule);

    void insertAll(PayRule... payRules);
}
