/*
 * Maps salary_history rows to DailyRecord objects for Room. Writes go through insert, update and
 * delete adapters built once in the constructor, and each write runs inside its own database
 * transaction. Reads return LiveData whose Callable re-runs the SELECT through the invalidation
 * tracker whenever salary_history changes. The adapters, the shared delete statement and the
 * DateTimeConverter sit in final fields and are shared across calls. Each query binds its
 * arguments into a RoomSQLiteQuery up front and keeps that statement for the LiveData's lifetime,
 * mapping every cursor row to a DailyRecord the same way.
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
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.simpletime.dal.DateTimeConverter;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SalaryDaoImpl implements ShiftDao2 {
  private final RoomDatabase database;
  private final EntityInsertionAdapter<DailyRecord> insertionAdapter;
  /**
   * Turns a DateValue into the String stored in the date column and back again. It is used by the
   * insert and update binders and by every row mapper, so changing its format changes how stored
   * dates are parsed.
   */
  private final DateTimeConverter dateConverter = new DateTimeConverter();
  private final EntityDeletionOrUpdateAdapter<DailyRecord> deletionAdapter;
  private final EntityDeletionOrUpdateAdapter<DailyRecord> updateAdapter;
  
  /**
   * Reusable DELETE statement for setLocal. SharedSQLiteStatement hands out its compiled statement
   * to one user at a time, so every acquire must be paired with a release.
   */
  private final SharedSQLiteStatement deleteByJobAndLocalStatement;
  
  public SalaryDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<DailyRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert that conflicts on a primary key or unique constraint
        // overwrite the existing row instead of failing. Re-inserting a record with the same key
        // therefore leaves one row holding the newer values.
        return "INSERT OR REPLACE INTO `salary_history` (`id`,`job`,`is_local`,`user_id`,`date`,`hourly_wages`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailyRecord value) {
        // Placeholders are numbered from 1 and follow the column list in createQuery. Reordering
        // either the columns or these bind calls shifts values into different columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUserId());
        int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the read mappers turn any
        // nonzero value back into true.
        _tmp = (value.isPaid()) ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getJobId());
        final String _tmp_1;
        // When the converter returns null, SQL NULL is bound instead, since bindString rejects a
        // null value.
        _tmp_1 = dateConverter.format(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Bound as a double but read back with getFloat, so a stored wage returns at float
        // precision.
        stmt.bindDouble(6, value.getHourlyWage());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DailyRecord>(__db) {
      @Override
      public String createQuery() {
        // Matches on both id and is_local, so a record removes only the row that has its own id
        // and the same flag value.
        return "DELETE FROM `salary_history` WHERE `id` = ? AND `is_local` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailyRecord value) {
        stmt.bindLong(1, value.getId());
        int _tmp;
        _tmp = (value.isPaid()) ? 1 : 0;
        stmt.bindLong(2, _tmp);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<DailyRecord>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement and undoes its change if a constraint is violated.
        // Placeholders 7 and 8 take the record's own id and flag, so the target row is found by
        // the values the record already carries.
        return "UPDATE OR ABORT `salary_history` SET `id` = ?,`job` = ?,`is_local` = ?,`user_id` = ?,`date` = ?,`hourly_wages` = ? WHERE `id` = ? AND `is_local` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailyRecord value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUserId());
        int _tmp;
        _tmp = (value.isPaid()) ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getJobId());
        final String _tmp_1;
        _tmp_1 = dateConverter.format(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        stmt.bindDouble(6, value.getHourlyWage());
        stmt.bindLong(7, value.getId());
        int _tmp_2;
        _tmp_2 = (value.isPaid()) ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
      }
    };
    this.deleteByJobAndLocalStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row for one job that has a given is_local value; used only by setLocal.
        final String _query = "DELETE FROM salary_history WHERE job = ? AND is_local = ?"; 
        return _query;
      }
    };
    // Created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM salary_history WHERE job = ? AND id = ?"; 
        return _query;
      }
    };
  }

  @Override
  public void insert(DailyRecord shift) {
    // Room's check that throws if this blocking write is called while a suspending transaction is
    // open.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(shift);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(DailyRecord shift) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle runs the UPDATE once for the record and returns the count of changed rows, which is
      // discarded here. A record that matches no row changes nothing and raises no error.
      updateAdapter.handle(shift);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertList(final ArrayList<DailyRecord> days) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    // database.setTransactionSuccessful() is reached only when the adapter call returns normally, and database.endTransaction() runs
    // in finally either way. Keep this order in every write method.
    try {
      // Every element goes through the same compiled statement inside the one transaction, so the
      // list is written as a whole or not at all.
      insertionAdapter.insert(days);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(final DailyRecord... shifts) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Example: given five records where inserting the third throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the first two as well, so none of the five are
      // stored.
      insertionAdapter.insert(shifts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(DailyRecord shift) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Deletes by the id and flag pair bound in deletionAdapter; a pair that matches no row
      // deletes nothing and raises no error.
      deletionAdapter.handle(shift);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<List<DailyRecord>> getAll() {
    final String _sql = "SELECT * FROM salary_history";
    // The statement comes from Room's pool and is released in the Callable's finalize rather than
    // after one run, because the LiveData re-executes it on every change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches salary_history, so any write to that table makes call() run again and
    // deliver a fresh list. The false argument means the query is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<List<DailyRecord>>() {
      @Override
      public List<DailyRecord> call() throws Exception {
        // Each run opens a new cursor and closes it in finally, even when mapping a row throws.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column positions are resolved by name once per run, before the loop;
          // getColumnIndexOrThrow fails fast if any of these columns is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJob = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
          // Presized to the row count, so an empty table yields an empty list, not null.
          final List<DailyRecord> _result = new ArrayList<DailyRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DailyRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJob;
            _tmpJob = _cursor.getLong(_cursorIndexOfJob);
            final boolean _tmpIsPaid;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsPaid = _tmp != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDate;
            // A NULL date column comes back from getString as null, and whatever parse returns for
            // it becomes the record's date.
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final DateValue _tmpDate_1;
            _tmpDate_1 = dateConverter.parse(_tmpDate);
            final float _tmpHourlyWage;
            _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
            // Constructor arguments follow the column order id, job, is_local, user_id, date,
            // hourly_wages.
            _item = new DailyRecord(_tmpId,_tmpJob,_tmpIsPaid,_tmpUserId,_tmpDate_1,_tmpHourlyWage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement returns to Room's pool only once the LiveData and its Callable are
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<DailyRecord>> getFiltered(long jobId, boolean getLocal,
      long selectedUserId) {
    // Returns only rows that match all three values. The flag is bound as 1 or 0 to match how the
    // writes store it.
    final String _sql = "SELECT * FROM salary_history WHERE job = ? AND is_local = ? AND user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Arguments are bound once here, so every re-run of the LiveData uses these same values; a
    // different filter needs a new call.
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = getLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, selectedUserId);
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<List<DailyRecord>>() {
      @Override
      public List<DailyRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJob = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
          final List<DailyRecord> _result = new ArrayList<DailyRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DailyRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJob;
            _tmpJob = _cursor.getLong(_cursorIndexOfJob);
            final boolean _tmpIsPaid;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsPaid = _tmp != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final DateValue _tmpDate_1;
            _tmpDate_1 = dateConverter.parse(_tmpDate);
            final float _tmpHourlyWage;
            _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
            _item = new DailyRecord(_tmpId,_tmpJob,_tmpIsPaid,_tmpUserId,_tmpDate_1,_tmpHourlyWage);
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

  @Override
  public LiveData<List<DailyRecord>> getFilteredByIds(long jobId, boolean getLocal,
      long selectedUserId, ArrayList<Long> months) {
    // The SQL is built at call time because the IN list needs one placeholder for each entry in
    // months.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM salary_history WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_local = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = months.size();
    // Example: if months has size 2, this appends ?,? and the query ends in AND id IN (?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Three fixed filters plus one argument per list entry, so a list of 2 gives 5 arguments. The
    // list values start at index 4, after jobId, the flag and selectedUserId.
    final int _argCount = 3 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = getLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, selectedUserId);
    _argIndex = 4;
    for (Long _item : months) {
      // A null entry binds SQL NULL, which never equals any id in an IN test, so that entry
      // matches nothing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<List<DailyRecord>>() {
      @Override
      public List<DailyRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJob = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
          final List<DailyRecord> _result = new ArrayList<DailyRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DailyRecord _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJob;
            _tmpJob = _cursor.getLong(_cursorIndexOfJob);
            final boolean _tmpIsPaid;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsPaid = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final DateValue _tmpDate_1;
            _tmpDate_1 = dateConverter.parse(_tmpDate);
            final float _tmpHourlyWage;
            _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
            _item_1 = new DailyRecord(_tmpId,_tmpJob,_tmpIsPaid,_tmpUserId,_tmpDate_1,_tmpHourlyWage);
            _result.add(_item_1);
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

  @Override
  public LiveData<List<DailyRecord>> getByJob(long jobId) {
    // Binds the method's one argument to the user_id placeholder and returns every matching row,
    // mapped as in getAll.
    final String _sql = "SELECT * FROM salary_history WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<List<DailyRecord>>() {
      @Override
      public List<DailyRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJob = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
          final List<DailyRecord> _result = new ArrayList<DailyRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DailyRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJob;
            _tmpJob = _cursor.getLong(_cursorIndexOfJob);
            final boolean _tmpIsPaid;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsPaid = _tmp != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final DateValue _tmpDate_1;
            _tmpDate_1 = dateConverter.parse(_tmpDate);
            final float _tmpHourlyWage;
            _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
            _item = new DailyRecord(_tmpId,_tmpJob,_tmpIsPaid,_tmpUserId,_tmpDate_1,_tmpHourlyWage);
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

  @Override
  public LiveData<List<DailyRecord>> getByJobAndFlag(long jobId, boolean isDraft) {
    // Same query shape as getFiltered, without the user_id filter.
    final String _sql = "SELECT * FROM salary_history WHERE job = ? AND is_local = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = isDraft ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<List<DailyRecord>>() {
      @Override
      public List<DailyRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJob = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
          final List<DailyRecord> _result = new ArrayList<DailyRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DailyRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJob;
            _tmpJob = _cursor.getLong(_cursorIndexOfJob);
            final boolean _tmpIsPaid;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsPaid = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final DateValue _tmpDate_1;
            _tmpDate_1 = dateConverter.parse(_tmpDate);
            final float _tmpHourlyWage;
            _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
            _item = new DailyRecord(_tmpId,_tmpJob,_tmpIsPaid,_tmpUserId,_tmpDate_1,_tmpHourlyWage);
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

  @Override
  public void setLocal(long jobId, boolean isDraft) {
    // Removes every salary_history row whose job and is_local equal the arguments, all within one
    // transaction.
    database.assertNotSuspendingTransaction();
    // The statement is bound before the try and returned in finally after database.endTransaction(), so it goes
    // back even when the delete throws.
    final SupportSQLiteStatement _stmt = deleteByJobAndLocalStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp;
    _tmp = isDraft ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    database.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows, which is dropped here; matching no
      // rows is not an error.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByJobAndLocalStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<Integer> countAll() {
    // Yields the largest id among rows with is_local = 1, read as an Integer.
    final String _sql = "SELECT max(id) FROM salary_history WHERE is_local = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"salary_history"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          // MAX returns one row even when nothing matches, so the isNull branch is what yields
          // null when there are no local rows. The else branch covers a cursor with no rows at
          // all.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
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
}
