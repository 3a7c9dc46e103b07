/*
 * Writes Settings2 records to the SQLite job_setting table through Room, using three entity
 * adapters built once in the constructor. A row is identified by two columns together: j_id, taken
 * from getCompanyId, and local, taken from isEnabled and stored as 1 or 0. Delete and update both
 * match on that pair. Each public method runs its adapter inside a transaction that commits only
 * if the statement completes, and there are no read methods here.
 */
package com.jalvifen.simpletime.dal.dao;

import com.jalvifen.simpletime.dal.converter.AdjustmentModeConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentStatusConverter;
import com.jalvifen.simpletime.dal.model.Settings2;

public final class JobSettingDaoImpl implements JobSettingDao {
  private final androidx.room.RoomDatabase database;

  private final androidx.room.EntityInsertionAdapter<Settings2> insertionAdapter;

  private final androidx.room.EntityDeletionOrUpdateAdapter<Settings2> deletionAdapter;

  private final androidx.room.EntityDeletionOrUpdateAdapter<Settings2> updateAdapter;

  /**
   * Both converters are shared by the insert and update adapters, turning the rate and period
   * types into the integers stored in salary_type and period_type.
   */
  private final AdjustmentModeConverter salaryTypeConverter = new AdjustmentModeConverter();

  private final AdjustmentStatusConverter periodTypeConverter = new AdjustmentStatusConverter();

  public JobSettingDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new androidx.room.EntityInsertionAdapter<Settings2>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites an existing row that conflicts with the inserted one instead of
        // failing.
        return "INSERT OR REPLACE INTO `job_setting` (`j_id`,`local`,`color`,`shift`,`hourly_wages`,`base_salary`,`currency`,`salary_type`,`period_type`,`start_period`,`percentage_rate1`,`percentage_rate2`,`overtime2`,`weekend_base_hours_percentage`,`weekend_percentage_rate1`,`weekend_percentage_rate2`,`weekend_base_hours`,`weekend_overtime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Settings2 value) {
        stmt.bindLong(1, value.getCompanyId());
        final int _tmp;
        // SQLite has no boolean type, so isEnabled is stored as 1 for true and 0 for false; delete
        // and update encode it the same way so their WHERE clauses match rows written here.
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // Each index must match the column's position in the INSERT list: index 13 is overtime2
        // and receives getMinRate, so reordering either side stores values in different columns
        // without any error.
        stmt.bindLong(3, value.getColor());
        stmt.bindLong(4, value.getStartDay());
        stmt.bindDouble(5, value.getBaseRate());
        stmt.bindDouble(6, value.getFixedRate());
        // Currency is the only nullable value here and becomes SQL NULL when absent.
        if (value.getCurrency() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrency());
        }
        stmt.bindLong(8, salaryTypeConverter.toOrdinal(value.getRateType()));
        stmt.bindLong(9, periodTypeConverter.toOrdinal(value.getPeriodType()));
        stmt.bindLong(10, value.getPeriodLength());
        stmt.bindDouble(11, value.getFirstOvertimeMultiplier());
        stmt.bindDouble(12, value.getSecondOvertimeMultiplier());
        stmt.bindDouble(13, value.getMinRate());
        stmt.bindDouble(14, value.getThirdOvertimeMultiplier());
        stmt.bindDouble(15, value.getFourthOvertimeMultiplier());
        stmt.bindDouble(16, value.getFifthOvertimeMultiplier());
        stmt.bindDouble(17, value.getMaxRate());
        stmt.bindDouble(18, value.getRoundingStep());
      }
    };
    this.deletionAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Settings2>(database) {
      @Override
      public String createQuery() {
        // Both key columns must match, so a Settings2 with companyId 7 and enabled true deletes
        // only the row with j_id 7 and local 1.
        return "DELETE FROM `job_setting` WHERE `j_id` = ? AND `local` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Settings2 value) {
        stmt.bindLong(1, value.getCompanyId());
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
      }
    };
    this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Settings2>(database) {
      @Override
      public String createQuery() {
        // OR ABORT turns a constraint violation into an exception, which skips
        // setTransactionSuccessful and rolls the update back.
        return "UPDATE OR ABORT `job_setting` SET `j_id` = ?,`local` = ?,`color` = ?,`shift` = ?,`hourly_wages` = ?,`base_salary` = ?,`currency` = ?,`salary_type` = ?,`period_type` = ?,`start_period` = ?,`percentage_rate1` = ?,`percentage_rate2` = ?,`overtime2` = ?,`weekend_base_hours_percentage` = ?,`weekend_percentage_rate1` = ?,`weekend_percentage_rate2` = ?,`weekend_base_hours` = ?,`weekend_overtime` = ? WHERE `j_id` = ? AND `local` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Settings2 value) {
        stmt.bindLong(1, value.getCompanyId());
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getColor());
        stmt.bindLong(4, value.getStartDay());
        stmt.bindDouble(5, value.getBaseRate());
        stmt.bindDouble(6, value.getFixedRate());
        if (value.getCurrency() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrency());
        }
        stmt.bindLong(8, salaryTypeConverter.toOrdinal(value.getRateType()));
        stmt.bindLong(9, periodTypeConverter.toOrdinal(value.getPeriodType()));
        stmt.bindLong(10, value.getPeriodLength());
        stmt.bindDouble(11, value.getFirstOvertimeMultiplier());
        stmt.bindDouble(12, value.getSecondOvertimeMultiplier());
        stmt.bindDouble(13, value.getMinRate());
        stmt.bindDouble(14, value.getThirdOvertimeMultiplier());
        stmt.bindDouble(15, value.getFourthOvertimeMultiplier());
        stmt.bindDouble(16, value.getFifthOvertimeMultiplier());
        stmt.bindDouble(17, value.getMaxRate());
        stmt.bindDouble(18, value.getRoundingStep());
        // Indexes 19 and 20 repeat the key for the WHERE clause from the same object as the SET
        // values, so an update cannot change j_id or local. Flipping isEnabled before updating
        // targets the other row, the one with local 0 instead of local 1.
        stmt.bindLong(19, value.getCompanyId());
        final int _tmp_3;
        _tmp_3 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
      }
    };
}

  @Override
  public void insertJobSettings(Settings2... jobSettings) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Every setting is written in one transaction, so a failure partway through leaves none of
      // them stored.
      this.insertionAdapter.insert(jobSettings);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteJobSetting(Settings2 jobSetting) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // A Settings2 with no matching row deletes nothing and raises no error.
      this.deletionAdapter.handle(jobSetting);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateJobSetting(Settings2 jobSetting) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.updateAdapter.handle(jobSetting);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
