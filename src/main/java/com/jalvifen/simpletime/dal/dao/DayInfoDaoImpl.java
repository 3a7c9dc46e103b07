/*
 * Implements DayInfoDao against the day_info table by binding arguments to SQL strings by hand and
 * mapping each result row into a ShiftEntry. Every read returns LiveData from the database's
 * invalidation tracker, so its Callable runs again whenever day_info is written while observed.
 * Its RoomSQLiteQuery, bound once when the method is called, is reused until the Callable is
 * finalized. Writes run inside a transaction and go through an insertion adapter, a deletion
 * adapter or a shared delete statement, all built in the constructor. The two converter fields
 * turn DateValue and CompositeId into the text stored in the date and relation columns and back,
 * and the same instances serve every read and write.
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

import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.CompositeIdConverter;
import com.jalvifen.simpletime.dal.DateTimeConverter;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DayInfoDaoImpl implements DayInfoDao {
  // Owns all statements. Each write begins and ends its transaction here, and each read registers
  // with its invalidation tracker.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShiftEntry> __insertionAdapterOfShiftEntry;

  // Turns DateValue into the date column's text and back. The insert, delete and row-mapping code
  // all use this one instance, so the text written matches what is later parsed and matched.
  private final DateTimeConverter dateConverter = new DateTimeConverter();

  // Turns CompositeId into the relation column's text and back. The delete statement matches rows
  // on this text, so it must format the same way it did at insert time.
  private final CompositeIdConverter relationConverter = new CompositeIdConverter();

  private final EntityDeletionOrUpdateAdapter<ShiftEntry> __deletionAdapterOfShiftEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByRelation;

  // Builds the write statements once. Each adapter takes its SQL from createQuery and reuses the
  // compiled statement on later calls.
  public DayInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShiftEntry = new EntityInsertionAdapter<ShiftEntry>(__db) {
      @Override
      public String createQuery() {
        // Binds by position: 1 date, 2 bonus from amount, 3 note from comment, 4 relation from
        // shift, 5 absent_day from units. OR REPLACE makes a conflicting existing row be
        // overwritten rather than aborting the batch.
        return "INSERT OR REPLACE INTO `day_info` (`date`,`bonus`,`note`,`relation`,`absent_day`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShiftEntry value) {
        final String _tmp;
        _tmp = dateConverter.format(value.getDate());
        // A date that formats to null is stored as SQL NULL. This needs its own branch because
        // bindString does not accept null.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // amount is written as a double into bonus and read back with getFloat, so it round-trips
        // through a REAL column.
        stmt.bindDouble(2, value.getAmount());
        if (value.getComment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getComment());
        }
        final String _tmp_1;
        _tmp_1 = relationConverter.format(value.getShift());
        // A shift that formats to null stores NULL in relation. Such a row can't be matched later
        // by deleteByRelation, since = NULL is never true.
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // units is stored as an integer in absent_day.
        stmt.bindLong(5, value.getUnits());
      }
    };
    this.__deletionAdapterOfShiftEntry = new EntityDeletionOrUpdateAdapter<ShiftEntry>(__db) {
      @Override
      public String createQuery() {
        // Matches one row by its formatted date and relation text. If either formats to null, NULL
        // is bound, = NULL never holds and nothing is deleted.
        return "DELETE FROM `day_info` WHERE `date` = ? AND `relation` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShiftEntry value) {
        final String _tmp;
        _tmp = dateConverter.format(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = relationConverter.format(value.getShift());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<ShiftEntry>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `day_info` SET `date` = ?,`bonus` = ?,`note` = ?,`relation` = ?,`absent_day` = ? WHERE `date` = ? AND `relation` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShiftEntry value) {
        final String _tmp;
        _tmp = dateConverter.format(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        stmt.bindDouble(2, value.getAmount());
        if (value.getComment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getComment());
        }
        final String _tmp_1;
        _tmp_1 = relationConverter.format(value.getShift());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getUnits());
        final String _tmp_2;
        _tmp_2 = dateConverter.format(value.getDate());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = relationConverter.format(value.getShift());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
      }
    };
    // Compiled statement shared by deleteByRelation calls. Each acquire must be followed by a
    // release so the next caller can reuse it.
    this.__preparedStmtOfDeleteByRelation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM day_info WHERE relation = ?";
        return _query;
      }
    };
  }

  // Returns every row whose relation text starts with -2, across all dates. Like the other reads,
  // it yields an empty list when nothing matches.
  @Override
  public LiveData<List<ShiftEntry>> getAbsentDays() {
    final String _sql = "SELECT * FROM day_info WHERE relation LIKE '-2%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs the query outside a transaction. The tracker calls call() again on each
    // write to day_info while the LiveData is active, reusing the same statement.
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        // Each evaluation opens a fresh cursor. The finally block closes it even when a column
        // lookup or converter throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each evaluation. getColumnIndexOrThrow fails
          // at once if a column such as absent_day is missing from the result.
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          // The list is sized from the row count so it never has to grow during the loop.
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            // The constructor takes the parsed shift and date. The bonus, note and absent_day
            // values are applied afterwards through setters.
            _item = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item.setUnits(_tmpUnits);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query object only when the Callable is garbage-collected. Until then,
      // every re-run binds nothing new and reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ShiftEntry>> getDaysInMonth(String shiftId, int year, int month) {
    // strftime yields zero-padded text such as '03', and CAST AS int turns it into 3, so month
    // compares as 1 to 12. A date that datetime() cannot parse gives NULL and the row is left out.
    final String _sql = "SELECT * FROM day_info WHERE relation = ? AND CAST(strftime('%Y', datetime(date)) AS int) = ? AND CAST(strftime('%m', datetime(date)) AS int) = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null shiftId binds NULL. relation = NULL is never true, so the LiveData then emits an
    // empty list.
    if (shiftId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shiftId);
    }
    // Arguments are 1-based and follow placeholder order: 1 relation, 2 year, 3 month.
    _argIndex = 2;
    _statement.bindLong(_argIndex, year);
    _argIndex = 3;
    _statement.bindLong(_argIndex, month);
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            _item = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item.setUnits(_tmpUnits);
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

  // Uses the same split as getDaysInMonth plus '%d'. For example, day 7 matches a stored day of
  // '07' after the cast.
  @Override
  public LiveData<ShiftEntry> getDayByRelation(String shiftId, int year, int month, int day) {
    final String _sql = "SELECT * FROM day_info WHERE relation = ? AND CAST(strftime('%Y', datetime(date)) AS int) = ? AND CAST(strftime('%m', datetime(date)) AS int) = ? AND CAST(strftime('%d', datetime(date)) AS int) = ?";
    // Four placeholders, bound as 1 relation, 2 year, 3 month and 4 day.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (shiftId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shiftId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, year);
    _argIndex = 3;
    _statement.bindLong(_argIndex, month);
    _argIndex = 4;
    _statement.bindLong(_argIndex, day);
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<ShiftEntry>() {
      @Override
      public ShiftEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final ShiftEntry _result;
          // Only the first matching row is mapped, so any further rows on the same day are
          // ignored. When no row matches, the LiveData emits null.
          if(_cursor.moveToFirst()) {
            final ShiftEntry _tmp_1;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_2);
            _tmp_1 = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _tmp_1.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _tmp_1.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _tmp_1.setUnits(_tmpUnits);
            _result = _tmp_1;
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
  public LiveData<List<ShiftEntry>> getDaysInRange(String relation, String from, String to) {
    // Half-open range compared as text against datetime(date), which has the form YYYY-MM-DD
    // HH:MM:SS. Bare YYYY-MM-DD bounds sort before midnight of that day because they are a prefix.
    // So from includes its whole day and to excludes its whole day.
    final String _sql = "SELECT * FROM day_info WHERE relation = ? AND datetime(date) >= ? AND datetime(date) < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (relation == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, relation);
    }
    _argIndex = 2;
    // A null from or to binds NULL. Any comparison with NULL is not true, so the list comes back
    // empty.
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 3;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            _item = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item.setUnits(_tmpUnits);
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

  // Builds its SQL on each call because the number of IN placeholders depends on the list size.
  // Values are bound right away, so later changes to the list do not reach the LiveData's query.
  @Override
  public LiveData<List<ShiftEntry>> getDaysInRelationsInRange(ArrayList<String> relations, String from,
      String to) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM day_info WHERE relation IN (");
    // relations must not be null, since its size is read before anything is bound.
    final int _inputSize = relations.size();
    // With an empty list this appends no placeholders, producing IN (), which SQLite treats as
    // matching nothing, so the result is empty.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND datetime(date) >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND datetime(date) < ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // For three relations: placeholders 1 to 3 hold the relations, 4 holds from and 5 holds to,
    // giving 5 arguments.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the relations to indexes 1 through n in list order. A null element binds NULL, which
    // matches no row.
    for (String _item : relations) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // After the loop the index is already 1 + n. Setting it again places from right after the last
    // relation, index 4 when n is 3.
    _argIndex = 1 + _inputSize;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    // to takes the last slot, 1 + n + 1, which equals _argCount.
    _argIndex = 1 + _inputSize + 1;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item_1;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            _item_1 = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item_1.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item_1.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item_1.setUnits(_tmpUnits);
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
  public void deleteDay(ShiftEntry shiftEntry) {
    // Fails fast if this thread is inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If handle throws, setTransactionSuccessful is skipped and endTransaction rolls the delete
    // back.
    try {
      __deletionAdapterOfShiftEntry.handle(shiftEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByRelation(String relationId) {
    __db.assertNotSuspendingTransaction();
    // Binds before the transaction starts, because the statement comes from the shared slot rather
    // than being built per call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRelation.acquire();
    int _argIndex = 1;
    if (relationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, relationId);
    }
    __db.beginTransaction();
    try {
      // Removes every row with exactly this relation text, in one transaction. A null relationId
      // binds NULL and deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release happens in finally, after the transaction ends, so the shared statement returns to
      // its slot even when the delete throws.
      __preparedStmtOfDeleteByRelation.release(_stmt);
    }
  }

  @Override
  public void insertDays(ArrayList<ShiftEntry> shifts) {
    // Inserts the whole list in one transaction. A failure on any row skips the commit and rolls
    // back the batch, and an empty list commits with no change.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShiftEntry.insert(shifts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDays(ShiftEntry... days) {
    // Same transaction handling as the list overload, applied to the varargs array.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShiftEntry.insert(days);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<ShiftEntry>> getBonusDaysByRelation(String relation) {
    // bonus > 0 leaves out rows whose amount is zero, negative or NULL.
    final String _sql = "SELECT * FROM day_info WHERE relation = ? AND bonus > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null relation binds NULL, so the list comes back empty.
    int _argIndex = 1;
    if (relation == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, relation);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item_1;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            _item_1 = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item_1.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item_1.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item_1.setUnits(_tmpUnits);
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
  public LiveData<List<ShiftEntry>> getDaysLikeRelationInRange(String relation, String from,
      String to) {
    // relation is bound as a LIKE pattern. In SQLite, % matches any run of characters and _
    // matches one character, and by default the match ignores ASCII case. A pattern such as '-2%'
    // selects every relation starting with -2.
    final String _sql = "SELECT * FROM day_info WHERE relation LIKE ? AND datetime(date) >= ? AND datetime(date) < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Binds relation, then from and to, at indexes 1, 2 and 3. The range is half-open as in
    // getDaysInRange.
    int _argIndex = 1;
    if (relation == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, relation);
    }
    _argIndex = 2;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 3;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"day_info"}, false, new Callable<List<ShiftEntry>>() {
      @Override
      public List<ShiftEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfShift = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "absent_day");
          final List<ShiftEntry> _result = new ArrayList<ShiftEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ShiftEntry _item;
            final DateValue _tmpDate;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDate);
            _tmpDate = dateConverter.parse(_tmp);
            final CompositeId _tmpShift;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfShift);
            _tmpShift = relationConverter.parse(_tmp_1);
            _item = new ShiftEntry(_tmpShift,_tmpDate);
            final float _tmpAmount;
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item.setComment(_tmpComment);
            final long _tmpUnits;
            _tmpUnits = _cursor.getLong(_cursorIndexOfUnits);
            _item.setUnits(_tmpUnits);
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
}
