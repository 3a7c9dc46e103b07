/*
 * Declares data access for Role records: single and bulk inserts, update, delete, deletion by job,
 * and LiveData reads.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Role;

import java.util.List;

public interface RoleDao {
    void insert(Role potato);

    void insertAll(Role... potatoes);

    LiveData<Role> getByJobAndId(long jobId, long id);

    LiveData<List<Role>> getByJob(long jobId);

    void delete(Role potato);

    void update(Role potato);

    void deleteByJob(long jobId);
}
