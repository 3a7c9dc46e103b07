/*
 * Implements AdjustmentDao on a Room database for PayRule rows in the adjustment table. Writes go
 * through adapters built once in the constructor, which bind fields in column order and turn the
 * PayType, PayPlan and PayPeriod enums into ints through the three converter fields; reads find
 * columns by name and turn those ints back into enums with the same converters. Both queries
 * return LiveData whose callable re-runs when the adjustment table changes, and each write runs
 * inside its own transaction. The is_local column is written from isArchived() and read back as
 * the third PayRule constructor argument.
 */
package com.jalvifen.simpletime.dal.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.simpletime.dal.converter.AdjustmentPeriodConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentPlanConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentTypeConverter;
import com.jalvifen.simpletime.dal.model.PayRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each write asserts no suspending transaction is open, begins a transaction, marks it successful
 * only when the statement returns normally and ends it in finally, so a thrown exception rolls the
 * write back.
 */
public final class AdjustmentDaoImpl implements AdjustmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PayRule> __insertionAdapterOfPayRule;

  private final EntityDeletionOrUpdateAdapter<PayRule> __deletionAdapterOfPayRule;

  /**
   * Matches on id, job and is_local and rewrites all eleven columns, including those three keys.
   */
  private final EntityDeletionOrUpdateAdapter<PayRule> __updateAdapterOfPayRule;

  /**
   * Shared statement for deleteByJob, borrowed with acquire() and handed back with release().
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByJob;

  /**
   * One instance of each converter is shared by the insert and update adapters and both queries.
   */
  private final AdjustmentTypeConverter __adjustmentTypeConverter = new AdjustmentTypeConverter();

  private final AdjustmentPlanConverter __adjustmentPlanConverter = new AdjustmentPlanConverter();

  private final AdjustmentPeriodConverter __adjustmentPeriodConverter = new AdjustmentPeriodConverter();

  public AdjustmentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE overwrites a row that collides on a unique or primary key instead of
    // failing, so insert also replaces an existing PayRule.
    this.__insertionAdapterOfPayRule = new EntityInsertionAdapter<PayRule>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `adjustment` (`id`,`job`,`is_local`,`name`,`type`,`plan`,`period`,`auto_confirm`,`value`,`active`,`info`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PayRule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        // is_local is filled from isArchived() as 1 or 0; the delete and update adapters use the
        // same source, so their WHERE clauses match rows written here.
        _tmp = value.isArchived() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        final int _tmp_1;
        // Enum columns store whatever getCode() returns, and reads map back through values()[n],
        // so each stored code has to be a valid index into values().
        _tmp_1 = __adjustmentTypeConverter.toOrdinal(value.type);
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = __adjustmentPlanConverter.toOrdinal(value.getPlan());
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = __adjustmentPeriodConverter.toOrdinal(value.getPeriod());
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isAutoConfirm() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
        // value is stored as a SQLite REAL through bindDouble; both queries read it back with
        // getFloat.
        stmt.bindDouble(9, value.value);
        final int _tmp_5;
        _tmp_5 = value.active ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        // info, like name, may be null and is then bound as SQL NULL.
        if (value.info == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.info);
        }
      }
    };
    // Matches only id, job and is_local, so the other fields of the PayRule passed in do not
    // affect which row is removed.
    this.__deletionAdapterOfPayRule = new EntityDeletionOrUpdateAdapter<PayRule>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `adjustment` WHERE `id` = ? AND `job` = ? AND `is_local` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PayRule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        _tmp = value.isArchived() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    // UPDATE OR ABORT: a constraint violation aborts the statement and throws; a PayRule whose id,
    // job and is_local match no row changes nothing and raises no error.
    this.__updateAdapterOfPayRule = new EntityDeletionOrUpdateAdapter<PayRule>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `adjustment` SET `id` = ?,`job` = ?,`is_local` = ?,`name` = ?,`type` = ?,`plan` = ?,`period` = ?,`auto_confirm` = ?,`value` = ?,`active` = ?,`info` = ? WHERE `id` = ? AND `job` = ? AND `is_local` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PayRule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        _tmp = value.isArchived() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        final int _tmp_1;
        _tmp_1 = __adjustmentTypeConverter.toOrdinal(value.type);
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = __adjustmentPlanConverter.toOrdinal(value.getPlan());
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = __adjustmentPeriodConverter.toOrdinal(value.getPeriod());
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isAutoConfirm() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
        stmt.bindDouble(9, value.value);
        final int _tmp_5;
        _tmp_5 = value.active ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        if (value.info == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.info);
        }
        // Positions 12 to 14 repeat the key fields for the WHERE clause, so SET writes the same
        // id, job and is_local back and update() never changes a row's keys.
        stmt.bindLong(12, value.getId());
        stmt.bindLong(13, value.getJobId());
        final int _tmp_6;
        _tmp_6 = value.isArchived() ? 1 : 0;
        stmt.bindLong(14, _tmp_6);
      }
    };
    // Removes every rule of one job with the given is_local value.
    this.__preparedStmtOfDeleteByJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM adjustment WHERE job = ? AND is_local = ?";
        return _query;
      }
    };
  }

  /**
   * Single-row write through the same INSERT OR REPLACE adapter that insertAll uses.
   */
  @Override
  public void insert(final PayRule payRule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPayRule.insert(payRule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final PayRule... payRules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any row throws, setTransactionSuccessful() is not reached for the batch, while
      // endTransaction() still runs.
      __insertionAdapterOfPayRule.insert(payRules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The affected-row count from handle() is discarded, so deleting a PayRule that is not stored
   * passes silently.
   */
  @Override
  public void delete(final PayRule payRule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPayRule.handle(payRule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reports nothing about how many rows changed, and a PayRule that is not stored yet is not
   * inserted by this call.
   */
  @Override
  public void update(final PayRule payRule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPayRule.handle(payRule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByJob(final long jobId, final boolean isLocal) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and handed back through release(_stmt) in finally, even if
    // the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByJob.acquire();
    _stmt.bindLong(1, jobId);
    final int _tmp;
    _tmp = isLocal ? 1 : 0;
    _stmt.bindLong(2, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByJob.release(_stmt);
    }
  }

  /**
   * Filters on both job and is_local, so rules of the same job with the other flag are left out.
   */
  @Override
  public LiveData<List<PayRule>> findByJob(final long jobId, final boolean isLocal) {
    final String _sql = "SELECT * FROM adjustment WHERE job = ? AND is_local = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // Registered on the adjustment table only; writes to it re-run call() with the same bound job
    // and flag while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment"}, false, new Callable<List<PayRule>>() {
      @Override
      public List<PayRule> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name; if the table lacks one, getColumnIndexOrThrow throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPayPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "plan");
          final int _cursorIndexOfPayPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfAutoConfirm = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_confirm");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          // No matching rows gives an empty list rather than null.
          final List<PayRule> _result = new ArrayList<PayRule>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PayRule _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsLocal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsLocal = _tmp != 0;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final PayRule.PayType _tmpType;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfType);
            // A stored type int outside PayType.values() throws ArrayIndexOutOfBoundsException
            // here and fails the whole read.
            _tmpType = __adjustmentTypeConverter.fromOrdinal(_tmp_1);
            final PayRule.PayPlan _tmpPlan;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPayPlan);
            _tmpPlan = __adjustmentPlanConverter.fromOrdinal(_tmp_2);
            final PayRule.PayPeriod _tmpPeriod;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPayPeriod);
            _tmpPeriod = __adjustmentPeriodConverter.fromOrdinal(_tmp_3);
            final boolean _tmpAutoConfirm;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfAutoConfirm);
            _tmpAutoConfirm = _tmp_4 != 0;
            final float _tmpValue;
            // Read with getFloat even though written with bindDouble, so any precision beyond
            // float is dropped.
            _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
            final boolean _tmpActive;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp_5 != 0;
            final String _tmpInfo;
            _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            // Constructor order is id, job, is_local, name, type, plan, period, auto_confirm,
            // value, active, info, the same as the insert column list.
            _item = new PayRule(_tmpId,_tmpJobId,_tmpIsLocal,_tmpName,_tmpType,_tmpPlan,_tmpPeriod,_tmpAutoConfirm,_tmpValue,_tmpActive,_tmpInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * contractId fills the id placeholder, after jobId and the 1 or 0 for isLocal.
   */
  @Override
  public LiveData<PayRule> findById(final long jobId, final boolean isLocal, final long contractId) {
    final String _sql = "SELECT * FROM adjustment WHERE job = ? AND is_local = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, contractId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment"}, false, new Callable<PayRule>() {
      @Override
      public PayRule call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPayPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "plan");
          final int _cursorIndexOfPayPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfAutoConfirm = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_confirm");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final PayRule _result;
          // Only the first row is mapped; with no match the LiveData emits null, for example after
          // delete() removes the rule, so observers have to handle null.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsLocal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsLocal = _tmp != 0;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final PayRule.PayType _tmpType;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfType);
            _tmpType = __adjustmentTypeConverter.fromOrdinal(_tmp_1);
            final PayRule.PayPlan _tmpPlan;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPayPlan);
            _tmpPlan = __adjustmentPlanConverter.fromOrdinal(_tmp_2);
            final PayRule.PayPeriod _tmpPeriod;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPayPeriod);
            _tmpPeriod = __adjustmentPeriodConverter.fromOrdinal(_tmp_3);
            final boolean _tmpAutoConfirm;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfAutoConfirm);
            _tmpAutoConfirm = _tmp_4 != 0;
            final float _tmpValue;
            _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
            final boolean _tmpActive;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp_5 != 0;
            final String _tmpInfo;
            _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            _result = new PayRule(_tmpId,_tmpJobId,_tmpIsLocal,_tmpName,_tmpType,_tmpPlan,_tmpPeriod,_tmpAutoConfirm,_tmpValue,_tmpActive,_tmpInfo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same _statement is bound once and reused by every re-run of call(), so release() waits until
      // the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
