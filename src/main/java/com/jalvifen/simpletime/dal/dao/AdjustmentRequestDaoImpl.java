/*
 * Stores and reads Expense objects as rows of the adjustment_request table through Room on
 * Android. Each of the six write methods opens its own transaction and hands the object to a
 * prepared helper built once in the constructor, which binds fields to statement slots. Each read
 * method binds its arguments into a pooled RoomSQLiteQuery up front and returns LiveData whose
 * Callable re-runs that query whenever the table changes, decoding every row with the same
 * column-by-column mapping. The two converters are shared by writing and reading, so the text in
 * the date columns and the integer in status are exactly what they produce and parse. All queries
 * except getAll filter on job and is_local.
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
import com.jalvifen.simpletime.dal.converter.EntryKindConverter;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Expense.ExpenseStatus;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds no per-call state: the database handle, the two converters and the four statement helpers
 * are created in the constructor and reused by every call, so one instance can serve all DAO
 * methods.
 */
public final class AdjustmentRequestDaoImpl implements TimeEntryDao {
  /**
   * The same instance formats DateValue into text for the created and date columns on every insert
   * and update, and parses that text back on every read. The date-based SQL filters further down
   * apply SQLite's datetime() to whatever text it writes.
   */
  private final DateTimeConverter timeConverter;

  /**
   * Maps ExpenseStatus to the integer kept in the status column and back again. findByJobAndIds
   * compares that column with the raw integers 0 and 3, so changing this mapping changes which
   * rows that query returns.
   */
  private final EntryKindConverter statusConverter;

  /**
   * Database every helper and query runs against; each write method opens and closes its
   * transaction on this handle.
   */
  private final RoomDatabase __db;

  /**
   * Insert helper for single objects and arrays; it reuses one compiled INSERT OR REPLACE
   * statement across calls.
   */
  private final EntityInsertionAdapter<Expense> __insertionAdapterOfExpense;

  /**
   * Delete helper that finds a row by its id, job and is_local values; it is shared by delete and
   * deleteAll.
   */
  private final EntityDeletionOrUpdateAdapter<Expense> __deletionAdapterOfExpense;

  /**
   * Update helper that finds the row the same way the delete helper does and rewrites all ten
   * columns.
   */
  private final EntityDeletionOrUpdateAdapter<Expense> __updateAdapterOfExpense;

  /**
   * Reusable statement for deleteByJob; that method binds it, runs it and hands it back with
   * release().
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByJob;

  /**
   * Only builds the helpers; Room compiles each statement when it is first acquired, so no SQL
   * runs while this object is being constructed.
   */
  public AdjustmentRequestDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.timeConverter = new DateTimeConverter();
    this.statusConverter = new EntryKindConverter();
    // Its bind() below fills the ten slots of the insert in column order, one Expense per
    // execution.
    this.__insertionAdapterOfExpense = new EntityInsertionAdapter<Expense>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that conflicts with an existing key replaces it instead of
        // failing. The ten columns here line up with bind slots 1 to 10 in bind(), so adding or
        // reordering a column means changing both together.
        return "INSERT OR REPLACE INTO `adjustment_request` (`id`,`job`,`is_local`,`user_id`,`created`,`date`,`type`,`amount`,`note`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Slot order follows the column list in createQuery(): id, job, is_local, user_id, created,
      // date, type, amount, note, status.
      @Override
      public void bind(SupportSQLiteStatement stmt, Expense value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        // is_local holds a number, so the flag is written as 1 or 0; the read paths turn any
        // non-zero value back into true.
        final int _tmp = value.isFlagged() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.userId);
        // A null result from the converter is stored as SQL NULL rather than as text, so a null
        // value in the created column also comes back as null on read.
        final String _tmp_1 = timeConverter.format(value.getCreated());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Same null handling as created; a NULL date never satisfies the datetime() filters in the
        // page and range queries, so such rows drop out of them.
        final String _tmp_2 = timeConverter.format(value.getDate());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // typeId goes into the column named type; reads take it back from the same column.
        stmt.bindLong(7, value.typeId);
        // rate is written into the amount column as a double, while every read path takes that
        // column back with getFloat.
        stmt.bindDouble(8, value.rate);
        // note may be null and is then stored as SQL NULL; the read paths hand back whatever
        // getString returns.
        if (value.note == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.note);
        }
        // status is stored as the integer the converter yields, which is what the IN (0,3) filter
        // in findByJobAndIds compares against.
        final int _tmp_3 = statusConverter.toOrdinal(value.status);
        stmt.bindLong(10, _tmp_3);
      }
    };
    // Deletes only the row whose id, job and is_local all match; the other fields of the passed
    // object play no part in which row goes.
    this.__deletionAdapterOfExpense = new EntityDeletionOrUpdateAdapter<Expense>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `adjustment_request` WHERE `id` = ? AND `job` = ? AND `is_local` = ?";
      }

      // Only the three identifying values are bound, in the order of the WHERE clause; a flagged
      // object only matches a row with is_local = 1.
      @Override
      public void bind(SupportSQLiteStatement stmt, Expense value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp = value.isFlagged() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    // UPDATE OR ABORT makes a constraint conflict fail the statement and throw, so update() never
    // reaches setTransactionSuccessful() and its transaction is rolled back.
    this.__updateAdapterOfExpense = new EntityDeletionOrUpdateAdapter<Expense>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `adjustment_request` SET `id` = ?,`job` = ?,`is_local` = ?,`user_id` = ?,`created` = ?,`date` = ?,`type` = ?,`amount` = ?,`note` = ?,`status` = ? WHERE `id` = ? AND `job` = ? AND `is_local` = ?";
      }

      // Slots 1 to 10 repeat the insert binding in the same order; slots 11 to 13 fill the WHERE
      // clause.
      @Override
      public void bind(SupportSQLiteStatement stmt, Expense value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        final int _tmp = value.isFlagged() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.userId);
        final String _tmp_1 = timeConverter.format(value.getCreated());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = timeConverter.format(value.getDate());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.typeId);
        stmt.bindDouble(8, value.rate);
        if (value.note == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.note);
        }
        final int _tmp_3 = statusConverter.toOrdinal(value.status);
        stmt.bindLong(10, _tmp_3);
        // The WHERE values come from the same getters as slots 1 to 3, so the identifying columns
        // are rewritten with the values they already hold. If no row matches all three, nothing
        // changes and no error is raised.
        stmt.bindLong(11, value.getId());
        stmt.bindLong(12, value.getJobId());
        final int _tmp_4 = value.isFlagged() ? 1 : 0;
        stmt.bindLong(13, _tmp_4);
      }
    };
    // Has no bind() of its own: deleteByJob binds job and is_local onto the acquired statement
    // before running it.
    this.__preparedStmtOfDeleteByJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM adjustment_request WHERE job = ? AND is_local = ?";
        return _query;
      }
    };
  }

  /**
   * Writes one row; because of INSERT OR REPLACE, a row that conflicts on a key is replaced
   * instead of making the call fail.
   */
  @Override
  public void insert(final Expense expense) {
    // setTransactionSuccessful() is reached only when the write returns normally, while
    // endTransaction() runs on every path through finally. Keep the write between
    // beginTransaction() and setTransactionSuccessful() so that a failure skips the latter.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires its shared statement, binds the object through bind() above, runs the
      // insert and releases the statement.
      __insertionAdapterOfExpense.insert(expense);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All objects in the array are written inside one transaction, so an exception partway leaves
   * none of this call's rows behind. An empty array inserts nothing and the transaction still
   * commits.
   */
  @Override
  public void insertAll(final Expense... list) {
    // Room's guard that throws if a suspending transaction is in progress; it runs before any
    // statement is touched.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfExpense.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes at most the rows that match the object's id, job and is_local; no matching row is not
   * treated as an error.
   */
  @Override
  public void delete(final Expense expense) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns how many rows were removed, but that count is dropped here, so callers
      // cannot tell whether anything was deleted.
      __deletionAdapterOfExpense.handle(expense);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the matching row in place; if the row does not exist, the call does nothing rather
   * than inserting.
   */
  @Override
  public void update(final Expense expense) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A conflict raised by OR ABORT propagates out of here before setTransactionSuccessful(), so
      // the finally block ends the transaction without committing.
      __updateAdapterOfExpense.handle(expense);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each list entry with the same statement inside one transaction, so either every
   * matching row goes or, on an exception, none do. An empty list deletes nothing.
   */
  @Override
  public void deleteAll(final List<Expense> expenseList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfExpense.handleMultiple(expenseList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row with the given job and is_local, whatever its id or user_id, in one
   * statement.
   */
  @Override
  public void deleteByJob(final long jobId, final boolean isLocal) {
    __db.assertNotSuspendingTransaction();
    // The arguments are bound before beginTransaction() is called. The finally block hands the statement back to
    // __preparedStmtOfDeleteByJob whether or not the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByJob.acquire();
    // Slot 1 takes jobId and slot 2 takes is_local as 1 or 0; for jobId 12 and isLocal true the
    // statement runs with 12 and 1.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      // The number of rows deleted is returned by executeUpdateDelete() but not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByJob.release(_stmt);
    }
  }

  /**
   * Filters only on is_local = 1 and user_id = -2, both written into the SQL, so the job column is
   * not considered and the query takes no arguments.
   */
  @Override
  public LiveData<List<Expense>> getAll() {
    final String _sql = "SELECT * FROM adjustment_request WHERE is_local = 1 AND user_id = -2";
    // Zero arguments: the pooled query has no slots to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches adjustment_request and runs the Callable again after any write to that
    // table while it has active observers; false means the Callable runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        // The cursor is not copied into memory first, so it must be closed after reading, which
        // the finally block does even if decoding throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the decoding does not depend on
          // the order SELECT * returns; a missing column makes this throw.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // The row count is used only as the list's starting capacity; each run builds a new
          // list.
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          // Rows come back in whatever order SQLite produces, since the SQL has no ORDER BY.
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFlagged);
            // Any non-zero value in is_local reads as true, matching the 1 written by bind().
            _tmpIsFlagged = _tmp != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCreated);
            // The stored text goes back through the same converter that produced it on write.
            _tmpCreated = timeConverter.parse(_tmp_1);
            final DateValue _tmpDate;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_2);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            // amount was written as a double but is read here as a float.
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
            // The stored integer is turned back into ExpenseStatus by the converter that wrote it.
            _tmpStatus = statusConverter.fromOrdinal(_tmp_3);
            final Expense _item;
            // Constructor arguments follow the column order used by the write binders.
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // With no matching rows, observers receive an empty list rather than null.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is needed for as long as the LiveData may re-run the Callable, so it is
      // released only when the garbage collector finalizes the Callable, not at the end of call().
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every row for one job and is_local value, with no filter on user or date.
   */
  @Override
  public LiveData<List<Expense>> findByJob(final long jobId, final boolean isLocal) {
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ?";
    // Two slots: job first, then is_local.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    // isLocal is bound as 1 or 0, the same encoding bind() writes into is_local, so true only
    // matches rows flagged on write.
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // Same invalidation setup as getAll: any write to adjustment_request makes observers receive a
    // freshly queried list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            // Decoding is identical to getAll; only the SQL and its bound arguments differ.
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // An empty list is emitted when the job has no rows for this is_local value.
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
   * Matches on job, is_local and id together; the LiveData emits null when no such row exists.
   */
  @Override
  public LiveData<Expense> findById(final long jobId, final boolean isLocal, final long id) {
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND id = ?";
    // Three slots, bound below in the order job, is_local, id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // id is the last slot, after job and is_local, to follow the order of the placeholders in the
    // SQL.
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<Expense>() {
      @Override
      public Expense call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final Expense _result;
          // Only the first row is read; if several rows matched, the rest are ignored, and which
          // one comes first is not fixed because there is no ORDER BY.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            // Builds the object from the first row using the same field order as the list queries.
            _result = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
          } else {
            // No row means observers receive null, so they must check for it before using the
            // value.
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

  /**
   * Selects the rows of one job and is_local value whose date falls in a given calendar year and
   * month.
   */
  @Override
  public LiveData<List<Expense>> findByJobPage(final long jobId, final boolean isLocal,
      final int year, final int month) {
    // datetime(date) reads the stored text as a timestamp and strftime pulls out the year or month
    // as text; the CAST turns a month like 07 into 7 so it can equal the bound month 7. If
    // datetime() cannot read the text it gives NULL and the row never matches. Month 0 or 13
    // matches nothing.
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND CAST(strftime('%Y', datetime(date)) AS int) = ? AND CAST(strftime('%m', datetime(date)) AS int) = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // year and month are bound as plain integers in slots 3 and 4, after job and is_local.
    _statement.bindLong(_argIndex, year);
    _argIndex = 4;
    _statement.bindLong(_argIndex, month);
    // The result is re-queried on every table change, not only when rows of this month change.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // An empty list is emitted when no date in the table falls in the month.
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
   * Same as findByJobPage with an extra equality test on user_id, bound as slot 3.
   */
  @Override
  public LiveData<List<Expense>> findByJobAndTypePage(final long jobId, final boolean isLocal,
      final int userId, final int year, final int month) {
    // Five placeholders in the order job, is_local, user_id, year, month; the bind indexes below
    // must keep that order.
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND user_id = ? AND CAST(strftime('%Y', datetime(date)) AS int) = ? AND CAST(strftime('%m', datetime(date)) AS int) = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // The int userId is widened to long for binding; the column is compared with it by equality.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, year);
    _argIndex = 5;
    // month is the last slot; for userId 4, year 2 thousands-free example aside, the slots are
    // job, flag, 4, year, month in that order.
    _statement.bindLong(_argIndex, month);
    // Same invalidation setup as the other reads: any write to adjustment_request re-runs the
    // query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // Returns an empty list when the user has no rows in that month for this job.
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
   * Narrows findByJobAndTypePage to a single day of the month through a sixth comparison.
   */
  @Override
  public LiveData<List<Expense>> findByJobAndFilterPage(final long jobId, final boolean isLocal,
      final int userId, final int year, final int month, final int day) {
    // strftime('%d') yields a two-digit day such as 05, and the CAST makes it 5 so it equals a
    // bound day of 5; a day outside 1 to 31 matches nothing.
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND user_id = ? AND CAST(strftime('%Y', datetime(date)) AS int) = ? AND CAST(strftime('%m', datetime(date)) AS int) = ? AND CAST(strftime('%d', datetime(date)) AS int) = ?";
    // Six slots: job, is_local, user_id, year, month, day.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, year);
    _argIndex = 5;
    _statement.bindLong(_argIndex, month);
    _argIndex = 6;
    // day goes into the last slot, matching the last placeholder of the SQL.
    _statement.bindLong(_argIndex, day);
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // A new list is built and emitted on every re-run, even when its contents are unchanged.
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
   * The SQL is assembled at call time because the IN list needs one placeholder per entry of
   * userId.
   */
  @Override
  public LiveData<List<Expense>> findByJobAndIds(final long jobId, final boolean isLocal,
      final ArrayList<Integer> userId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM adjustment_request WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_local = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND user_id IN (");
    // A null list throws here, before anything is bound; the size fixes both the placeholder count
    // and the argument count.
    final int _inputSize = userId.size();
    // Writes comma-separated placeholders, for example ?,?,? for three ids. With an empty list the
    // SQL reads IN (), which SQLite accepts and which matches nothing, so an empty list is
    // emitted.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Only rows whose status integer is 0 or 3 are returned; these are fixed in the SQL, not
    // bound.
    _stringBuilder.append(") AND status IN (0,3)");
    final String _sql = _stringBuilder.toString();
    // Two fixed slots plus one per id: three ids give 5 slots, with the ids in slots 3 to 5.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // Ids fill slots from 3 upward in list order. A null entry is bound as NULL, which never
    // equals a user_id, so it adds no rows.
    for (Integer _item : userId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The table is watched as a whole, so changes to rows of other users also re-run this query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item_1;
            _item_1 = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item_1);
          }
          // Rows come back for every listed user whose status passes the IN (0,3) filter.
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
   * Combines the user_id list of findByJobAndIds with the year, month and day filters, without the
   * status filter.
   */
  @Override
  public LiveData<List<Expense>> findByIdsPage(final long jobId, final boolean isLocal,
      final ArrayList<Integer> userId, final int year, final int month, final int day) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM adjustment_request WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_local = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND user_id IN (");
    final int _inputSize = userId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The date tests follow the IN list, so their placeholders come after all the user_id
    // placeholders.
    _stringBuilder.append(") AND CAST(strftime('%Y', datetime(date)) AS int) = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND CAST(strftime('%m', datetime(date)) AS int) = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND CAST(strftime('%d', datetime(date)) AS int) = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Five fixed slots plus one per id. With three ids: job 1, is_local 2, ids 3 to 5, year 6,
    // month 7, day 8, giving 8 slots in total.
    final int _argCount = 5 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // Same binding as findByJobAndIds: a null entry binds NULL and matches no row.
    for (Integer _item : userId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // After the loop the index already equals 3 plus the list size; the explicit value keeps year
    // in the first slot after the ids even if the loop changes.
    _argIndex = 3 + _inputSize;
    _statement.bindLong(_argIndex, year);
    _argIndex = 4 + _inputSize;
    _statement.bindLong(_argIndex, month);
    _argIndex = 5 + _inputSize;
    // day lands at 5 plus the list size, the last slot counted in _argCount.
    _statement.bindLong(_argIndex, day);
    // Same re-query setup as the other reads; the pooled query is kept until finalize().
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item_1;
            _item_1 = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item_1);
          }
          // An empty userId list or a day with no rows yields an empty list.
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
   * Returns rows whose date lies in the half-open interval from intervalStart up to but not
   * including intervalEnd.
   */
  @Override
  public LiveData<List<Expense>> findByJobInRange(final long jobId, final boolean isLocal,
      final String intervalStart, final String intervalEnd) {
    // datetime() returns text, so >= and < compare strings; the bounds must use the same
    // year-month-day hour:minute:second layout for string order to match time order. A row exactly
    // at intervalEnd is left out.
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND datetime(date) >= ? AND datetime(date) < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // A null bound is stored as NULL, and any comparison with NULL is never true, so a null start
    // or end makes the query return no rows.
    if (intervalStart == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalStart);
    }
    _argIndex = 4;
    // intervalEnd goes into slot 4 and, like the start, is sent as text.
    if (intervalEnd == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalEnd);
    }
    // The Callable re-runs after any write to adjustment_request while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // Observers get an empty list when nothing falls between the bounds.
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
   * Same as findByJobInRange with an extra equality test on user_id in slot 3, which moves the
   * bounds to slots 4 and 5.
   */
  @Override
  public LiveData<List<Expense>> findByJobAndTypeInRange(final long jobId, final boolean isLocal,
      final int userId, final String intervalStart, final String intervalEnd) {
    // Placeholder order is job, is_local, user_id, start, end; the binding below follows it.
    final String _sql = "SELECT * FROM adjustment_request WHERE job = ? AND is_local = ? AND user_id = ? AND datetime(date) >= ? AND datetime(date) < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // The int userId is widened to long before binding.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    if (intervalStart == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalStart);
    }
    _argIndex = 5;
    // A null end binds NULL and, as with the start, makes every row fail the comparison.
    if (intervalEnd == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalEnd);
    }
    // Same invalidation setup as the other reads; results are rebuilt in full on each change.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item;
            _item = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item);
          }
          // An empty list is emitted when the user has no rows between the bounds.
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
   * Combines the user_id IN list with the half-open interval of findByJobInRange.
   */
  @Override
  public LiveData<List<Expense>> findByIdsInRange(final long jobId, final boolean isLocal,
      final ArrayList<Integer> userId, final String intervalStart, final String intervalEnd) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM adjustment_request WHERE job = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_local = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND user_id IN (");
    final int _inputSize = userId.size();
    // The list size fixes how many placeholders go inside IN (); an empty list gives IN () and an
    // empty result.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND datetime(date) >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND datetime(date) < ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Four fixed slots plus one per id. With two ids: job 1, is_local 2, ids 3 and 4, start 5, end
    // 6, giving 6 slots in total.
    final int _argCount = 4 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    final int _tmp = isLocal ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // Ids are bound in list order from slot 3; a null entry binds NULL and matches no row.
    for (Integer _item : userId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The start bound takes the first slot after the ids; the explicit index keeps it there
    // regardless of the loop's final value.
    _argIndex = 3 + _inputSize;
    if (intervalStart == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalStart);
    }
    // The end bound comes last, at 4 plus the list size, the last slot counted in _argCount.
    _argIndex = 4 + _inputSize;
    if (intervalEnd == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, intervalEnd);
    }
    // The LiveData watches the whole table, so any write to adjustment_request re-runs this query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"adjustment_request"}, false, new Callable<List<Expense>>() {
      @Override
      public List<Expense> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Expense> _result = new ArrayList<Expense>(_cursor.getCount());
          // Each matching row becomes one Expense through the same decoding as every other read.
          while(_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final boolean _tmpIsFlagged;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_1 != 0;
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final DateValue _tmpCreated;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreated);
            _tmpCreated = timeConverter.parse(_tmp_2);
            final DateValue _tmpDate;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = timeConverter.parse(_tmp_3);
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final float _tmpRate;
            _tmpRate = _cursor.getFloat(_cursorIndexOfRate);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final ExpenseStatus _tmpStatus;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
            _tmpStatus = statusConverter.fromOrdinal(_tmp_4);
            final Expense _item_1;
            _item_1 = new Expense(_tmpId,_tmpJobId,_tmpIsFlagged,_tmpUserId,_tmpCreated,_tmpDate,_tmpTypeId,_tmpRate,_tmpNote,_tmpStatus);
            _result.add(_item_1);
          }
          // An empty id list, a null bound or no rows in the interval each lead to an empty list.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the pooled query back only when the Callable is finalized, since the LiveData may
        // run it again until then.
        _statement.release();
      }
    });
  }
}
