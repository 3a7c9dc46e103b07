/*
 * Declares the write operations on Settings2 rows: batch insert, single delete and single update.
 */
package com.jalvifen.simpletime.dal.dao;

import com.jalvifen.simpletime.dal.model.Settings2;

public interface JobSettingDao {
    void insertJobSettings(Settings2... jobSettings);

    void deleteJobSetting(Settings2 jobSetting);

    void updateJobSetting(Settings2 jobSetting);
}
