/*
 * Stores ShiftRequest objects in the `notification` table and reads them back through Room, behind
 * the PayrollDao interface. Each write opens its own transaction on the calling thread and runs
 * through a prebuilt adapter or a shared statement. Each read binds its arguments up front and
 * returns LiveData. Room's invalidation tracker reruns that query when a watched table changes and
 * maps every row back into a ShiftRequest. The time and type fields go through the two converter
 * fields: format and toInt on the way in, parse and fromInt on the way out. getPayrollTotal also
 * counts rows of `adjustment_request`.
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
import com.jalvifen.simpletime.dal.RequestTypeConverter;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class NotificationDaoImpl implements PayrollDao {
  private final RoomDatabase __db;

  /**
   * Writes a whole ShiftRequest for insertPayroll and insertPayrolls; its query text sets the rule
   * for duplicate ids.
   */
  private final EntityInsertionAdapter<ShiftRequest> __insertionAdapterOfShiftRequest;

  /**
   * Used by deletePayroll; the row is chosen by id alone.
   */
  private final EntityDeletionOrUpdateAdapter<ShiftRequest> __deletionAdapterOfShiftRequest;

  /**
   * Rewrites every column of the row whose id matches the object's id.
   */
  private final EntityDeletionOrUpdateAdapter<ShiftRequest> __updateAdapterOfShiftRequest;

  /**
   * Job-wide DELETE used by deletePayrolls. Acquire and release around each call let calls reuse
   * one compiled statement while it is not already in use.
   */
  private final SharedSQLiteStatement clearByJobStatement;

  public NotificationDaoImpl(RoomDatabase db) {
    this.__db = db;
    // INSERT OR REPLACE means an insert whose id already exists removes the old row and writes the
    // new one, so inserting acts as an upsert instead of failing on the duplicate.
    this.__insertionAdapterOfShiftRequest = new EntityInsertionAdapter<ShiftRequest>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `notification` (`id`,`user`,`job`,`edit_shift`,`old_shift`,`original`,`created`,`type`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShiftRequest value) {
        // Bind positions 1 to 8 follow the column list in createQuery. Any column change must
        // update both in the same order, or values land in the wrong columns.
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getUserId());
        statement.bindLong(3, value.getJobId());
        statement.bindLong(4, value.getEditShift());
        statement.bindLong(5, value.getOldShift());
        // SQLite has no boolean type, so the flag is written as 1 or 0; the read side turns any
        // nonzero value back into true.
        final int _tmp = value.isOriginal() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final String _tmp_1 = __timeConverter.format(value.getTime());
        // A null from the converter gets an explicit NULL at position 7, since bindString rejects
        // null.
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        // The enum is stored as the integer from toInt. Callers of getPayrollByMonth and
        // getLatestPayroll must pass that same integer for their type argument to match.
        statement.bindLong(8, __typeConverter.toInt(value.getType()));
      }
    };
    // Only the id of the passed object is bound, so a ShiftRequest with stale or default values in
    // its other fields still deletes the stored row with that id.
    this.__deletionAdapterOfShiftRequest = new EntityDeletionOrUpdateAdapter<ShiftRequest>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `notification` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShiftRequest value) {
        statement.bindLong(1, value.getId());
      }
    };
    // OR ABORT: if the new values break a table constraint, the statement throws and its changes
    // are undone.
    this.__updateAdapterOfShiftRequest = new EntityDeletionOrUpdateAdapter<ShiftRequest>(db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `notification` SET `id` = ?,`user` = ?,`job` = ?,`edit_shift` = ?,`old_shift` = ?,`original` = ?,`created` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShiftRequest value) {
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getUserId());
        statement.bindLong(3, value.getJobId());
        statement.bindLong(4, value.getEditShift());
        statement.bindLong(5, value.getOldShift());
        final int _tmp = value.isOriginal() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final String _tmp_1 = __timeConverter.format(value.getTime());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        statement.bindLong(8, __typeConverter.toInt(value.getType()));
        // Position 9 fills the WHERE clause with the same id as position 1, so the row keeps its
        // id. If no row has that id, nothing changes and no error is raised.
        statement.bindLong(9, value.getId());
      }
    };
    // Removes every notification of one job; the single placeholder is bound on each call in
    // deletePayrolls.
    this.clearByJobStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notification WHERE job = ?";
        return _query;
      }
    };
  }

  /**
   * Java runs field initializers before the constructor body, wherever they sit in the file. The
   * adapters read these fields only inside bind, so both converters exist before any write.
   */
  private final DateTimeConverter __timeConverter = new DateTimeConverter();

  private final RequestTypeConverter __typeConverter = new RequestTypeConverter();

  @Override
  public void insertPayroll(ShiftRequest type) {
    // setTransactionSuccessful() is reached only when the write returns normally, while
    // endTransaction() runs from finally either way.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShiftRequest.insert(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertPayrolls(ShiftRequest... types) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShiftRequest.insert(types);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePayroll(ShiftRequest type) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShiftRequest.handle(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePayrolls(long jobId) {
    __db.assertNotSuspendingTransaction();
    // The job id is bound before beginTransaction(). Release sits in finally, so the statement is handed back
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = clearByJobStatement.acquire();
    _stmt.bindLong(1, jobId);
    __db.beginTransaction();
    try {
      // The deleted-row count is ignored; a job with no notifications deletes nothing and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      clearByJobStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ShiftRequest>> getPayrollsByYear(int jobId) {
    final String _sql = "SELECT * FROM notification WHERE job = ?";
    // The pooled query object is bound once here and reused by every rerun of call(); finalize()
    // hands it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    // The table list decides which writes trigger a rerun: any change to `notification`, including
    // one made through this DAO, reloads the list while the LiveData is observed. The false
    // argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notification"}, false, new Callable<List<ShiftRequest>>() {
      @Override
      public List<ShiftRequest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run; a missing column throws here instead
          // of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfEditShift = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_shift");
          final int _cursorIndexOfOldShift = CursorUtil.getColumnIndexOrThrow(_cursor, "old_shift");
          final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          // Sized from the row count. With no matching rows the loop never runs, and an empty
          // list, not null, is emitted.
          final List<ShiftRequest> _result = new ArrayList<ShiftRequest>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftRequest _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final long _tmpEditShift;
            _tmpEditShift = _cursor.getLong(_cursorIndexOfEditShift);
            final long _tmpOldShift;
            _tmpOldShift = _cursor.getLong(_cursorIndexOfOldShift);
            final boolean _tmpOriginal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOriginal);
            _tmpOriginal = _tmp != 0;
            final DateValue _tmpTime;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfTime);
            // The stored text goes through parse, the reverse of the format call in the adapters.
            _tmpTime = __timeConverter.parse(_tmp_1);
            final ShiftRequest.RequestType _tmpType;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfType);
            // fromInt turns the stored integer back into the enum, the reverse of toInt on the
            // write side.
            _tmpType = __typeConverter.fromInt(_tmp_2);
            _item = new ShiftRequest(_tmpId,_tmpUserId,_tmpJobId,_tmpEditShift,_tmpOldShift,_tmpOriginal,_tmpTime,_tmpType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or a converter throws.
          _cursor.close();
        }
      }

      // Runs only once the Callable is garbage collected, which requires the LiveData holding it
      // to be unreachable. It returns the bound query to Room's pool; every rerun before that
      // reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ShiftRequest> getPayrollById(long id) {
    final String _sql = "SELECT * FROM notification WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"notification"}, false, new Callable<ShiftRequest>() {
      @Override
      public ShiftRequest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfEditShift = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_shift");
          final int _cursorIndexOfOldShift = CursorUtil.getColumnIndexOrThrow(_cursor, "old_shift");
          final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final ShiftRequest _result;
          // Only the first row is read, and no match yields null rather than an exception.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final long _tmpEditShift;
            _tmpEditShift = _cursor.getLong(_cursorIndexOfEditShift);
            final long _tmpOldShift;
            _tmpOldShift = _cursor.getLong(_cursorIndexOfOldShift);
            final boolean _tmpOriginal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOriginal);
            _tmpOriginal = _tmp != 0;
            final DateValue _tmpTime;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfTime);
            _tmpTime = __timeConverter.parse(_tmp_1);
            final ShiftRequest.RequestType _tmpType;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfType);
            _tmpType = __typeConverter.fromInt(_tmp_2);
            _result = new ShiftRequest(_tmpId,_tmpUserId,_tmpJobId,_tmpEditShift,_tmpOldShift,_tmpOriginal,_tmpTime,_tmpType);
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

  @Override
  public LiveData<ShiftRequest> getPayrollByMonth(long shift, int type) {
    final String _sql = "SELECT * FROM notification WHERE old_shift = ? AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shift);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    return __db.getInvalidationTracker().createLiveData(new String[]{"notification"}, false, new Callable<ShiftRequest>() {
      @Override
      public ShiftRequest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfEditShift = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_shift");
          final int _cursorIndexOfOldShift = CursorUtil.getColumnIndexOrThrow(_cursor, "old_shift");
          final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final ShiftRequest _result;
          // When several rows share old_shift and type, only the first is mapped. With no ORDER
          // BY, SQLite decides which row comes first.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final long _tmpEditShift;
            _tmpEditShift = _cursor.getLong(_cursorIndexOfEditShift);
            final long _tmpOldShift;
            _tmpOldShift = _cursor.getLong(_cursorIndexOfOldShift);
            final boolean _tmpOriginal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOriginal);
            _tmpOriginal = _tmp != 0;
            final DateValue _tmpTime;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfTime);
            _tmpTime = __timeConverter.parse(_tmp_1);
            final ShiftRequest.RequestType _tmpType;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfType);
            _tmpType = __typeConverter.fromInt(_tmp_2);
            _result = new ShiftRequest(_tmpId,_tmpUserId,_tmpJobId,_tmpEditShift,_tmpOldShift,_tmpOriginal,_tmpTime,_tmpType);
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

  @Override
  public LiveData<ShiftRequest> getLatestPayroll(long shift, int type) {
    // As in getPayrollByMonth, only the first matching row is returned, and null when none
    // match.
    final String _sql = "SELECT * FROM notification WHERE edit_shift = ? AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shift);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    return __db.getInvalidationTracker().createLiveData(new String[]{"notification"}, false, new Callable<ShiftRequest>() {
      @Override
      public ShiftRequest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfEditShift = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_shift");
          final int _cursorIndexOfOldShift = CursorUtil.getColumnIndexOrThrow(_cursor, "old_shift");
          final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final ShiftRequest _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final long _tmpEditShift;
            _tmpEditShift = _cursor.getLong(_cursorIndexOfEditShift);
            final long _tmpOldShift;
            _tmpOldShift = _cursor.getLong(_cursorIndexOfOldShift);
            final boolean _tmpOriginal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOriginal);
            _tmpOriginal = _tmp != 0;
            final DateValue _tmpTime;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfTime);
            _tmpTime = __timeConverter.parse(_tmp_1);
            final ShiftRequest.RequestType _tmpType;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfType);
            _tmpType = __typeConverter.fromInt(_tmp_2);
            _result = new ShiftRequest(_tmpId,_tmpUserId,_tmpJobId,_tmpEditShift,_tmpOldShift,_tmpOriginal,_tmpTime,_tmpType);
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

  // Counts matching notifications plus open non-local adjustment requests of the job.
  @Override
  public LiveData<Integer> getPayrollTotal(long jobId, ArrayList<Integer> filter) {
    // The SQL is built on each call because the IN list needs one placeholder per filter entry.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT (SELECT COUNT(id) FROM notification WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND type IN (");
    // filter must not be null; calling size() on null throws NullPointerException.
    final int _inputSize = filter.size();
    // For a filter of [1, 4, 5] this appends ?,?,? and gives type IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")) + (SELECT COUNT(id) FROM adjustment_request WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_local = 0 AND status IN (0,3))");
    final String _sql = _stringBuilder.toString();
    // One placeholder for each jobId plus one per filter entry. With three entries that makes 5:
    // jobId at 1, the entries at 2 to 4, and jobId again at 5.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    for (Integer _item : filter) {
      // A null entry is bound as SQL NULL, which no type value equals, so it adds nothing to the
      // count.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Set directly rather than taken from the loop, which already ends on this value; the second
    // jobId fills the adjustment_request subquery.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, jobId);
    // Both tables are watched, so a write to either notification or adjustment_request recomputes
    // the total.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notification","adjustment_request"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The outer SELECT has no FROM and yields one row, and COUNT is never NULL, so the
          // non-null branch carries the sum. For example, 3 matching notifications and 2 open
          // adjustment requests emit 5.
          if(_cursor.moveToFirst()) {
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
