/*
 * Implements AbsentDayDao on a Room database for the absent_day table, whose columns are id, job,
 * isLocal, name, duration and color. The constructor builds the insert and delete adapters and the
 * shared statements once, and each write binds its values in column order. Reads rebuild AbsentDay
 * objects from cursor columns looked up by name. findByJob returns LiveData whose query re-runs
 * when Room's invalidation tracker reports a change to absent_day while it is observed.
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

import com.jalvifen.simpletime.dal.model.AbsentDay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the absent_day table. Each write calls assertNotSuspendingTransaction() and
 * beginTransaction() first, reaches setTransactionSuccessful() only when the statement returns
 * normally, and calls endTransaction() in finally.
 */
public final class AbsentDayDaoImpl implements AbsentDayDao {
  /**
   * Database behind every statement, transaction and the invalidation tracker used in this class.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AbsentDay> __insertionAdapterOfAbsentDay;

  private final EntityDeletionOrUpdateAdapter<AbsentDay> __deletionAdapterOfAbsentDay;

  /**
   * Compiled once and shared; each use pairs acquire() with release() in finally so the next
   * caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDetails;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByJob;

  public AbsentDayDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE: a row that collides with an existing one on a unique or primary key is
    // replaced rather than rejected, so insertAll also overwrites stored rows.
    this.__insertionAdapterOfAbsentDay = new EntityInsertionAdapter<AbsentDay>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `absent_day` (`id`,`job`,`isLocal`,`name`,`duration`,`color`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AbsentDay value) {
        // Bind positions follow the column list: isLocal goes in as 1 or 0, and a null name is
        // bound as SQL NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        _tmp = value.isLocal() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        stmt.bindLong(5, value.getDuration());
        stmt.bindLong(6, value.getColor());
      }
    };
    // Removes only a row equal on id, job, isLocal and name; with a null name the test name = NULL
    // is never true in SQLite, so such an object removes no row.
    this.__deletionAdapterOfAbsentDay = new EntityDeletionOrUpdateAdapter<AbsentDay>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `absent_day` WHERE `id` = ? AND `job` = ? AND `isLocal` = ? AND `name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AbsentDay value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        _tmp = value.isLocal() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<AbsentDay>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `absent_day` SET `id` = ?,`job` = ?,`isLocal` = ?,`name` = ?,`duration` = ?,`color` = ? WHERE `id` = ? AND `job` = ? AND `isLocal` = ? AND `name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AbsentDay value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp;
        _tmp = value.isLocal() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        stmt.bindLong(5, value.getDuration());
        stmt.bindLong(6, value.getColor());
        stmt.bindLong(7, value.getId());
        stmt.bindLong(8, value.getJobId());
        final int _tmp_1;
        _tmp_1 = value.isLocal() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
      }
    };
    this.__preparedStmtOfUpdateDetails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE absent_day SET name = ?, duration = ?, color = ? WHERE job = ? AND isLocal = ? AND id = ?";
        return _query;
      }
    };
    // Removes every row of one job with the given isLocal flag; matching no row is not an error.
    this.__preparedStmtOfDeleteByJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM absent_day WHERE job = ? AND isLocal = ?";
        return _query;
      }
    };
  }

  /**
   * All contracts are written in one transaction, so if any insert throws,
   * setTransactionSuccessful() is skipped and none of them stay written.
   */
  @Override
  public void insertAll(final AbsentDay... contracts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAbsentDay.insert(contracts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The row count returned by handle() is dropped, so deleting an AbsentDay that is not stored
   * returns just like a real delete.
   */
  @Override
  public void delete(final AbsentDay ad) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAbsentDay.handle(ad);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDetails(final long id, final long jobId, final boolean isLocal, final String name,
      final int type, final int min) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and handed back through release(_stmt) in finally, also when
    // the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDetails.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    // Parameter type is written to the duration column and min to color: updateDetails(5, 2, true,
    // "Sick", 8, 3) sets name "Sick", duration 8 and color 3 on the row with job 2, isLocal 1 and
    // id 5.
    _stmt.bindLong(2, type);
    _stmt.bindLong(3, min);
    _stmt.bindLong(4, jobId);
    // isLocal is bound as 1 or 0, the same encoding the insert adapter writes, so the WHERE clause
    // matches stored rows.
    final int _tmp;
    _tmp = isLocal ? 1 : 0;
    _stmt.bindLong(5, _tmp);
    _stmt.bindLong(6, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDetails.release(_stmt);
    }
  }

  @Override
  public void deleteByJob(final long jobId, final boolean isLocal) {
    __db.assertNotSuspendingTransaction();
    // Borrowed shared statement; release(_stmt) in finally returns it whether or not the delete
    // throws.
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
   * Filters on job only, so rows with isLocal 0 and 1 for that job both come back, unlike
   * updateDetails and deleteByJob, which also match isLocal.
   */
  @Override
  public LiveData<List<AbsentDay>> findByJob(final long jobId) {
    final String _sql = "SELECT * FROM absent_day WHERE job = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    // The table list names absent_day, so the tracker re-runs call() with the same bound job id
    // after writes to that table while the LiveData is observed; false keeps the query outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"absent_day"}, false, new Callable<List<AbsentDay>>() {
      @Override
      public List<AbsentDay> call() {
        // Opens the cursor without copying it and with no cancellation signal; the finally block
        // closes it on success and on a thrown exception.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter; a column
          // missing from the table makes getColumnIndexOrThrow throw IllegalArgumentException.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocal");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          // Presized to the row count; no matching rows yields an empty list, not null.
          final List<AbsentDay> _result = new ArrayList<AbsentDay>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AbsentDay _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsLocal;
            final int _tmp;
            // isLocal is read back as an int, and any nonzero value counts as true.
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
            _tmpIsLocal = _tmp != 0;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            _item = new AbsentDay(_tmpId,_tmpJobId,_tmpIsLocal,_tmpName,_tmpDuration,_tmpColor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same _statement serves every re-run of call(), so release() waits until the callable itself
      // is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
