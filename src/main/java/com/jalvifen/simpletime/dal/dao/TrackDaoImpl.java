/*
 * Stores Shift objects as rows of the SQLite table track through Room and reads them back. The
 * write methods use statement wrappers built in the constructor: three entity adapters and one
 * shared delete. Each write runs inside its own transaction. Each read borrows a pooled query,
 * binds its arguments by position, and gives a Callable to Room's invalidation tracker, which
 * returns LiveData that re-runs the query when track changes. Every Shift read maps columns the
 * same way: id, original_track, start, end and status go to the constructor, then deleted,
 * original, relation and is_local are set. The three converter fields are shared by all adapters
 * and queries.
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

import com.jalvifen.simpletime.dal.CompositeIdConverter;
import com.jalvifen.simpletime.dal.DateTimeConverter;
import com.jalvifen.simpletime.dal.ShiftStatusConverter;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ShiftDao3 directly against RoomDatabase. Every read method binds its arguments when
 * it is called, not when the LiveData is observed. Calling a method again with other arguments
 * gives a separate LiveData with its own pooled statement; it does not change an earlier one.
 */
public final class TrackDaoImpl implements ShiftDao3 {
    /**
     * Turns the DateValue start and end into stored text on write and back on read. When format
     * returns null the column is bound as SQL NULL, and a NULL column reaches parse as a null
     * String from getString.
     */
    private final DateTimeConverter dateConverter = new DateTimeConverter();

    /**
     * Converts the relation value to the text stored in the relation column and back. Every key
     * parameter below is compared with this stored text, so a caller's key only matches if it
     * equals the converter's text form of the relation.
     */
    private final CompositeIdConverter relationConverter = new CompositeIdConverter();

    /**
     * Maps ShiftStatus to the integer stored in status and back. The literal list IN (1,3) in
     * getByIds and getLatestByKey tests those raw integers, so renumbering in this converter
     * changes which rows those two queries return.
     */
    private final ShiftStatusConverter statusConverter = new ShiftStatusConverter();

    /**
     * The one database that all statements, transactions and invalidation tracking go through; it
     * is set once in the constructor.
     */
    private final RoomDatabase __db;

    /**
     * Writes a whole Shift with INSERT OR REPLACE; insert and insertAll both use it.
     */
    private final EntityInsertionAdapter<Shift> __insertionAdapterOfShift;

    /**
     * Deletes one row chosen by the id, original and is_local of the Shift passed in; delete uses
     * it.
     */
    private final EntityDeletionOrUpdateAdapter<Shift> __deletionAdapterOfShift;

    /**
     * Rewrites every column of one row chosen by id, original and is_local; update uses it.
     */
    private final EntityDeletionOrUpdateAdapter<Shift> __updateAdapterOfShift;

    /**
     * Deletes all rows of one relation; deleteByKey acquires, binds and releases it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteRelation;

    /**
     * Only builds the statement wrappers. Room compiles each SQL string the first time its
     * statement is acquired, and then reuses the compiled statement while no other caller holds
     * it.
     */
    public TrackDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShift = new EntityInsertionAdapter<Shift>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite remove any existing row that conflicts on a primary key
                // or unique constraint before inserting. Writing a Shift whose key is already
                // stored therefore overwrites that row and does not fail. The nine placeholders
                // follow the order of the column list.
                return "INSERT OR REPLACE INTO `track` (`id`,`original_track`,`start`,`end`,`deleted`,`original`,`relation`,`is_local`,`status`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Shift value) {
                // Positions 1 to 9 must follow the column order in createQuery. id and original id
                // are bound as plain longs, with no null case.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getOriginalId());
                final String _tmp;
                // A null result from format is bound as SQL NULL; end below gets the same
                // treatment.
                _tmp = dateConverter.format(value.getStart());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                final String _tmp_1;
                // A NULL end is what getByKey and getAllSorted select on. getByName skips such
                // rows.
                _tmp_1 = dateConverter.format(value.getEnd());
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, _tmp_1);
                }
                final int _tmp_2;
                // Booleans are stored as 1 or 0. Reads turn any nonzero value back into true.
                _tmp_2 = value.isDeleted() ? 1 : 0;
                statement.bindLong(5, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isOriginal() ? 1 : 0;
                statement.bindLong(6, _tmp_3);
                final String _tmp_4;
                // A NULL relation never satisfies relation = ? or relation LIKE ?, so such a row
                // is invisible to every key-based query. getAll, getAllSorted, getMaxId and
                // getByFlagsAndIds can still return it.
                _tmp_4 = relationConverter.format(value.getRelation());
                if (_tmp_4 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp_4);
                }
                final int _tmp_5;
                _tmp_5 = value.isLocal() ? 1 : 0;
                statement.bindLong(8, _tmp_5);
                // The status integer stored here is what getByIds and getLatestByKey test with IN
                // (1,3).
                statement.bindLong(9, statusConverter.toInt(value.getStatus()));
            }
        };
        this.__deletionAdapterOfShift = new EntityDeletionOrUpdateAdapter<Shift>(__db) {
            @Override
            public String createQuery() {
                // Only id, original and is_local are compared. The other fields of the Shift are
                // ignored, so a Shift that differs from the stored row only in dates or status
                // still deletes it.
                return "DELETE FROM `track` WHERE `id` = ? AND `original` = ? AND `is_local` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Shift value) {
                // The three bindings fill the WHERE clause in order: 1 is id, 2 is original and 3
                // is is_local.
                statement.bindLong(1, value.getId());
                final int _tmp;
                _tmp = value.isOriginal() ? 1 : 0;
                statement.bindLong(2, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isLocal() ? 1 : 0;
                statement.bindLong(3, _tmp_1);
            }
        };
        this.__updateAdapterOfShift = new EntityDeletionOrUpdateAdapter<Shift>(__db) {
            @Override
            public String createQuery() {
                // SET writes all nine columns, and WHERE picks the row by id, original and
                // is_local. Both sides are bound from the same Shift, so the key columns are
                // rewritten with the values they already have. This update cannot move a row to a
                // new id, original or is_local; that takes a delete followed by an insert. OR
                // ABORT backs out this one statement if a constraint fails and throws, so the
                // enclosing transaction is not marked successful.
                return "UPDATE OR ABORT `track` SET `id` = ?,`original_track` = ?,`start` = ?,`end` = ?,`deleted` = ?,`original` = ?,`relation` = ?,`is_local` = ?,`status` = ? WHERE `id` = ? AND `original` = ? AND `is_local` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Shift value) {
                // Positions 1 to 9 repeat the insert binding. Positions 10 to 12 fill the WHERE
                // clause.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getOriginalId());
                final String _tmp;
                _tmp = dateConverter.format(value.getStart());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = dateConverter.format(value.getEnd());
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, _tmp_1);
                }
                final int _tmp_2;
                _tmp_2 = value.isDeleted() ? 1 : 0;
                statement.bindLong(5, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isOriginal() ? 1 : 0;
                statement.bindLong(6, _tmp_3);
                final String _tmp_4;
                _tmp_4 = relationConverter.format(value.getRelation());
                if (_tmp_4 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp_4);
                }
                final int _tmp_5;
                _tmp_5 = value.isLocal() ? 1 : 0;
                statement.bindLong(8, _tmp_5);
                statement.bindLong(9, statusConverter.toInt(value.getStatus()));
                // The WHERE values come from the same object as the SET values. If no stored row
                // has this key, zero rows change and no error is raised.
                statement.bindLong(10, value.getId());
                final int _tmp_6;
                _tmp_6 = value.isOriginal() ? 1 : 0;
                statement.bindLong(11, _tmp_6);
                final int _tmp_7;
                _tmp_7 = value.isLocal() ? 1 : 0;
                statement.bindLong(12, _tmp_7);
            }
        };
        this.__preparedStmtOfDeleteRelation = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row whose relation text equals the bound key, whatever its id,
                // original or is_local.
                final String _query = "DELETE FROM track WHERE relation = ?";
                return _query;
            }
        };
        // Created but never kept; no method runs this statement.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM track WHERE relation = ? AND id = ? AND original = ?";
                return _query;
            }
        };
    }

    @Override
    public LiveData<Integer> getMaxId() {
        // max() over zero rows still returns one row, holding NULL. When no row has is_local = 1,
        // the LiveData therefore emits null, not 0, and callers must handle that null before doing
        // arithmetic on it. Rows with is_local = 0 never affect the result.
        final String _sql = "SELECT max(id) FROM track WHERE is_local=1";
        // acquire takes a statement from Room's pool with room for the given number of bound
        // arguments, here none. It goes back to the pool only in finalize below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // createLiveData re-runs the Callable on Room's query executor whenever a write through
        // this database invalidates the track table while the LiveData has active observers. The
        // false argument means the query is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // DBUtil.query runs the pooled statement. false asks it not to copy the cursor
                // into memory, and null passes no cancellation signal.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    Integer _result;
                    // The else branch covers a cursor with no row at all. With this aggregate
                    // query one row always comes back, so the isNull test is the one that decides.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even when reading a column throws.
                    _cursor.close();
                }
            }

            // Hands the pooled statement back when the Callable is garbage-collected, so the bound
            // arguments live as long as the LiveData that holds this Callable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Shift> getByKey(String pKey) {
        // Selects rows of one relation whose end is NULL. Only the first row the cursor yields is
        // mapped. The SQL has no ORDER BY, so if several open rows share the key, which one is
        // returned is not fixed and the others are dropped.
        final String _sql = "SELECT * FROM track WHERE relation = ? AND `end` IS NULL ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null key binds NULL, and relation = NULL is never true in SQL, so in that case the
        // LiveData emits null.
        if (pKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pKey);
        }
        // Only the table name track is watched. A change to any row of track, even one of another
        // relation, re-runs this query and emits again.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<Shift>() {
            @Override
            public Shift call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once per run, before any row is read.
                    // getColumnIndexOrThrow throws if the result lacks a column, so renaming a
                    // table column must be matched in every query below.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final Shift _result;
                    // moveToFirst is false for an empty result. That sends control to the null
                    // branch, so no Shift is built.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        // The five constructor arguments are read first: id, original id, start,
                        // end and status. deleted, original, relation and is_local are then
                        // applied to the new Shift through setters.
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        // When start is NULL in the row, getString returns null and parse receives
                        // null.
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _result = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        // != 0 maps a stored 1 to true and 0 to false. Any other nonzero value
                        // also reads as true.
                        _result.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _result.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _result.setRelation(relationConverter.parse(_tmp_3));
                        _result.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                    } else {
                        // When no open row exists for the key, the LiveData emits null rather than
                        // an empty Shift.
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
    public LiveData<List<Shift>> getPage(String key, int year, int month) {
        // relation is tested with LIKE here, so % and _ in key act as wildcards, and SQLite
        // matches ASCII letters regardless of case. strftime('%m') returns a two-digit string such
        // as '03', and the CAST turns it into 3 so it can equal the bound month. Months are
        // therefore 1 to 12, not 0 to 11. datetime(start) is NULL for text SQLite can't read as a
        // date, and such rows never match.
        final String _sql = "SELECT * FROM track WHERE relation LIKE ? AND CAST(strftime('%Y', datetime(start)) AS int) = ? AND CAST(strftime('%m', datetime(start)) AS int) = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        _argIndex = 2;
        // year and month are bound as integers to compare with the integers the CASTs produce.
        // Binding them as text such as '03' would never match.
        _statement.bindLong(_argIndex, year);
        _argIndex = 3;
        _statement.bindLong(_argIndex, month);
        // The Callable keeps the statement bound above, so every re-run after a change to track
        // uses the same key, year and month.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // The list is sized from getCount before reading. An empty result gives an
                    // empty list, never null.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    // moveToNext starts before the first row, so the loop visits each row exactly
                    // once, in the order the cursor returns them.
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        // Each row becomes its own new Shift; nothing is cached or shared between
                        // runs of the query.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the three-argument statement to Room's pool once this LiveData's
                // Callable is collected.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Shift>> getPageFiltered(String pKey, int year,
                                                 int month, int day, boolean isRunning) {
        // The first group keeps rows that start on the given day. The second group is switched by
        // the fifth argument: 1 = ? is true only when isRunning is true, and then rows whose end
        // falls on that same day are kept too. For example, isRunning false binds 0, 1 = 0 is
        // false, and only the start-day test counts. A NULL end fails the second group because
        // datetime(NULL) is NULL. DISTINCT drops rows equal in every column.
        final String _sql = "SELECT DISTINCT * FROM track WHERE relation = ? AND ((CAST(strftime('%Y', datetime(start)) AS int) = ? AND CAST(strftime('%m', datetime(start)) AS int) = ? AND CAST(strftime('%d', datetime(start)) AS int) = ?) OR (1 = ? AND CAST(strftime('%Y', datetime(`end`)) AS int) = ? AND CAST(strftime('%m', datetime(`end`)) AS int) = ? AND CAST(strftime('%d', datetime(`end`)) AS int) = ?))";
        // There are eight slots: the key, then year, month and day for the start test, then the
        // flag, then year, month and day again for the end test.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
        int _argIndex = 1;
        if (pKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pKey);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, year);
        _argIndex = 3;
        _statement.bindLong(_argIndex, month);
        _argIndex = 4;
        _statement.bindLong(_argIndex, day);
        _argIndex = 5;
        final int _tmp;
        // The flag must sit at index 5, between the two date triples, to line up with 1 = ? in the
        // SQL.
        _tmp = isRunning ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 6;
        // Indexes 6 to 8 repeat the values at 2 to 4, so both halves of the OR compare against one
        // calendar day.
        _statement.bindLong(_argIndex, year);
        _argIndex = 7;
        _statement.bindLong(_argIndex, month);
        _argIndex = 8;
        _statement.bindLong(_argIndex, day);
        // Re-runs on any change to track. A row whose start or end moves onto or off the chosen
        // day appears or disappears on the next emission.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Rows matching both the start-day and end-day tests come back once, because a
                    // WHERE clause with OR yields each row at most once.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item);
                    }
                    // The list may be empty but is never null, unlike the single-row lookups,
                    // which emit null.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Gives the eight-slot statement back to the pool when this Callable is collected.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Shift> getByIdAndLocal(String pKey, long pId, boolean isOriginal) {
        // Looks up one row by relation text, id and the original flag. is_local is not part of the
        // filter.
        final String _sql = "SELECT * FROM track WHERE relation = ? AND id=? AND original = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (pKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pKey);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, pId);
        _argIndex = 3;
        final int _tmp;
        _tmp = isOriginal ? 1 : 0;
        // isOriginal is compared with the `original` column, not `is_local`. Callers must pass the
        // value they expect in `original`.
        _statement.bindLong(_argIndex, _tmp);
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<Shift>() {
            @Override
            public Shift call() throws Exception {
                // Runs the three-argument lookup on Room's query executor each time track is
                // invalidated.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final Shift _result;
                    // Only the first matching row is mapped. If rows for both is_local values
                    // share this relation, id and original flag, which one comes first is not
                    // fixed by the SQL.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp_1);
                        final DateValue _tmpEnd;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_2);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_3);
                        _result = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _result.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _result.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfRelation);
                        _result.setRelation(relationConverter.parse(_tmp_4));
                        _result.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                    } else {
                        // No matching row makes the LiveData emit null.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the statement, with its bound key, id and flag, to the pool once the
                // Callable is collected.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Shift>> getByFields(String key, String fromDate,
                                             String toDate) {
        // The range is half-open: fromDate is included and toDate is excluded. datetime() returns
        // text laid out as YYYY-MM-DD HH:MM:SS, and the bounds are bound as strings, so the
        // comparison is by text and the bounds must use the same layout to compare in time order.
        // A bound holding only the date part sorts before every time on that day, being their
        // prefix: as toDate it leaves out that whole day, and as fromDate it takes all of it in.
        final String _sql = "SELECT * FROM track WHERE relation = ? AND datetime(start) >= ? AND datetime(start) < ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        _argIndex = 2;
        // A null bound binds NULL, and any comparison with NULL is not true, so a null fromDate or
        // toDate gives an empty list.
        if (fromDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fromDate);
        }
        _argIndex = 3;
        if (toDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, toDate);
        }
        // Rows flagged deleted are not filtered out here. Whether to show them is up to the
        // caller.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Allocates the list at the result's row count, so the loop below never grows
                    // it.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the three-slot range statement to the pool with the LiveData's Callable.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Shift>> getByIds(ArrayList<String> pKeys) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // deleted = 0 leaves out rows flagged deleted. status IN (1,3) compares the raw integers
        // written by statusConverter.
        _stringBuilder.append(" FROM track WHERE deleted = 0 AND relation IN (");
        // pKeys must not be null, since size() is called before any check. The size fixes both the
        // number of placeholders and the number of bound arguments.
        final int _inputSize1 = pKeys.size();
        // appendPlaceholders writes n question marks separated by commas, so 3 keys give ?,?,?. An
        // empty list writes nothing, and SQLite reads IN () as matching no row, so the result is
        // an empty list.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize1);
        _stringBuilder.append(") AND status IN (1,3)");
        final String _sql = _stringBuilder.toString();
        // The count must equal the number of ? in _sql; here that is just the keys, with no other
        // parameters.
        final int _argCount2 = 0 + _inputSize1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount2);
        int _argIndex1 = 1;
        // Keys bind in list order from index 1. A null element binds NULL, which never equals a
        // relation, so it adds no rows. A duplicate key only repeats a value inside IN and does
        // not duplicate rows.
        for (String _item: pKeys) {
            if (_item == null) {
                _statement.bindNull(_argIndex1);
            } else {
                _statement.bindString(_argIndex1, _item);
            }
            _argIndex1++;
        }
        // The statement keeps the keys bound at call time. Changing the ArrayList afterwards does
        // not change what this LiveData queries.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Each run maps the rows into a new ArrayList, so earlier emissions are not
                    // modified by later ones.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item_1;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item_1 = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item_1.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item_1.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item_1.setRelation(relationConverter.parse(_tmp_3));
                        _item_1.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the variable-size statement; the pool keys statements by capacity, so
                // this one fits later queries with the same argument count.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Shift>> getByIdsAndFields(ArrayList<String> pKeys,
                                                   String fromDate, String toDate) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // Unlike getByIds, this query does not filter on deleted or status. It returns every row
        // of the listed relations whose start falls in the half-open range.
        _stringBuilder.append(" FROM track WHERE relation IN (");
        final int _inputSize1 = pKeys.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize1);
        _stringBuilder.append(") AND datetime(start) >= ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND datetime(start) < ");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        // The argument count is n keys plus the two date bounds.
        final int _argCount2 = 0 + _inputSize1 + 2;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount2);
        int _argIndex1 = 1;
        for (String _item: pKeys) {
            if (_item == null) {
                _statement.bindNull(_argIndex1);
            } else {
                _statement.bindString(_argIndex1, _item);
            }
            _argIndex1++;
        }
        // The date bounds follow the keys. With 2 keys, the keys take indexes 1 and 2, fromDate
        // takes 3 and toDate takes 4, for 4 arguments in all.
        int _argIndex2 = 1 + _inputSize1;
        if (fromDate == null) {
            _statement.bindNull(_argIndex2);
        } else {
            _statement.bindString(_argIndex2, fromDate);
        }
        _argIndex2 = 2 + _inputSize1;
        if (toDate == null) {
            _statement.bindNull(_argIndex2);
        } else {
            _statement.bindString(_argIndex2, toDate);
        }
        // Invalidation is by table, not by key, so a write to any relation re-runs this query.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item_1;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item_1 = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item_1.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item_1.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item_1.setRelation(relationConverter.parse(_tmp_3));
                        _item_1.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Hands the statement back to the pool when the Callable is collected, as in the
                // other reads.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Shift>> getByFlagsAndIds(boolean isLocal,
                                                  List<Long> pIds, boolean isOriginal) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // is_local is the first placeholder, so its binding at index 1 comes before the id list.
        _stringBuilder.append(" FROM track WHERE is_local = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND id IN (");
        final int _inputSize1 = pIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize1);
        _stringBuilder.append(") AND original = ");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        // Two flags plus n ids. For example, 3 ids take indexes 2, 3 and 4, isOriginal takes 5,
        // for 5 arguments in all. pIds must not be null, since size() was already called on it.
        final int _argCount2 = 2 + _inputSize1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount2);
        int _argIndex1 = 1;
        final int _tmp;
        _tmp = isLocal ? 1 : 0;
        _statement.bindLong(_argIndex1, _tmp);
        _argIndex1 = 2;
        // Each Long is unboxed into bindLong after the null test. A null element binds NULL
        // instead and matches no id.
        for (Long _item: pIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex1);
            } else {
                _statement.bindLong(_argIndex1, _item);
            }
            _argIndex1++;
        }
        // The last slot is computed from the list size. The loop counter already equals 2 + n at
        // this point, so both give the same index.
        _argIndex1 = 2 + _inputSize1;
        final int _tmp_1;
        _tmp_1 = isOriginal ? 1 : 0;
        _statement.bindLong(_argIndex1, _tmp_1);
        // This query does not filter on relation, so ids from any relation that also match both
        // flags are returned.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // An empty id list produces IN (), which matches nothing, so the emitted list
                    // is empty.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item_1;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp_2);
                        final DateValue _tmpEnd;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_3);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_4);
                        _item_1 = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item_1.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item_1.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfRelation);
                        _item_1.setRelation(relationConverter.parse(_tmp_5));
                        _item_1.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the statement to Room's pool once this Callable is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public void delete(Shift shift) {
        // Room throws here if this blocking call is made inside a suspending transaction.
        // beginTransaction then refuses the main thread unless the database was built to allow
        // main-thread queries.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds id, original and is_local from the Shift and runs the DELETE. Its row
            // count is dropped, so deleting a row that does not exist is silent.
            __deletionAdapterOfShift.handle(shift);
            // Marking success before endTransaction makes the delete commit. If handle throws,
            // this line is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction always runs, so no transaction is left open after an exception.
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<Shift> shifts) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All rows go in through one transaction and one reused compiled statement. If any
            // insert throws, none of the list is kept. Conflicts on a key do not throw because of
            // OR REPLACE, so a later element with the same key as an earlier one replaces it. An
            // empty list commits an empty transaction.
            __insertionAdapterOfShift.insert(shifts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Shift>> getAll() {
        // Every row of the table is returned, including rows flagged deleted and rows of every
        // relation, with no ORDER BY.
        final String _sql = "SELECT * FROM track";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Any write to track re-runs this full-table read and emits the whole list again.
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Each run reads the whole table into memory at once, so the list grows with
                    // the row count.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the argument-free statement back to the pool when the Callable is
                // collected.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Shift> getByName(String pName) {
        // For each row a, the subquery finds the greatest end among all rows of a's relation;
        // max() skips NULL ends. The outer query keeps the row of the given relation whose end
        // equals that maximum. The comparison is on stored text, not datetime(), so it follows
        // time order only if stored end text sorts that way. If every end of the relation is NULL,
        // max() is NULL, the equality fails and the LiveData emits null. Rows flagged deleted take
        // part.
        final String _sql = "SELECT * FROM track as a WHERE relation = ? AND `end` IS NOT NULL AND `end` = (SELECT max(`end`)FROM track as b WHERE a.relation = b.relation)";
        // One slot, for the relation text. The subquery is tied to it through a.relation, not
        // through a second parameter.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pName);
        }
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<Shift>() {
            @Override
            public Shift call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final Shift _result;
                    // If two rows share the latest end, only the first one the cursor yields is
                    // mapped.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp_1);
                        final DateValue _tmpEnd;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_2);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_3);
                        _result = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _result.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _result.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfRelation);
                        _result.setRelation(relationConverter.parse(_tmp_4));
                        _result.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                    } else {
                        // A null name, an unknown relation or a relation with no finished row all
                        // lead here and emit null.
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
    public LiveData<List<Shift>> getByNameRange(String pKey, String fromDate,
                                                String toDate) {
        // Keeps rows of the relation that either start inside [fromDate, toDate) or started at or
        // before fromDate and end after it. A row already running at fromDate is thus included.
        // For example, a row starting an hour before fromDate and ending an hour after it fails
        // the first group and passes the second. A NULL end can match only through the first
        // group, since datetime(NULL) is NULL. A row passing both groups still comes back once.
        final String _sql = "SELECT * FROM track WHERE relation = ? AND ((datetime(start) >= ? AND datetime(start) < ?) OR (datetime(start) <= ? AND datetime(`end`) > ?))";
        // There are five slots for three values: fromDate fills indexes 2, 4 and 5, and toDate
        // fills only 3.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        int _argIndex = 1;
        if (pKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pKey);
        }
        _argIndex = 2;
        if (fromDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fromDate);
        }
        _argIndex = 3;
        if (toDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, toDate);
        }
        // Index 4 is the start <= ? bound and index 5 is the end > ? bound of the second group.
        // Both must be fromDate so that the second group keeps rows already running at fromDate.
        _argIndex = 4;
        if (fromDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fromDate);
        }
        _argIndex = 5;
        if (fromDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fromDate);
        }
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                // Text comparisons of datetime() output against the bound strings decide
                // membership, so the bounds need the YYYY-MM-DD HH:MM:SS layout, as in
                // getByFields.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Gives the five-slot statement back to the pool with its Callable.
                _statement.release();
            }
        });
    }

    @Override
    public void update(Shift trackRecord) {
        // As in delete: blocking, refused inside a suspending transaction, and run in its own
        // transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the UPDATE for this one Shift. An unmatched key changes nothing and the
            // row count is discarded, so update never creates a row; a new row needs insert.
            __updateAdapterOfShift.handle(trackRecord);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Shift>> getAllSorted() {
        // Selects open rows across all relations: end IS NULL with no key filter. The SQL has no
        // ORDER BY, so the list comes in whatever order SQLite returns.
        final String _sql = "SELECT * FROM track WHERE `end` IS NULL ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // The result is empty, not null, when no row has a NULL end.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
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
    public LiveData<List<Shift>> findShifts(String key, String fromDate,
                                                   String toDate) {
        // Works like getByFields, with two differences: relation is tested with LIKE, so a key
        // containing % matches several relations, and rows flagged deleted are skipped. The range
        // is half-open on the datetime(start) text, as in getByFields.
        final String _sql = "SELECT * FROM track WHERE deleted = 0 AND relation LIKE ? AND datetime(start) >= ? AND datetime(start) < ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null key binds NULL, and relation LIKE NULL is never true, so the list is empty.
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        _argIndex = 2;
        if (fromDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fromDate);
        }
        _argIndex = 3;
        if (toDate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, toDate);
        }
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Rows for every relation the pattern matches come back in one list; they are
                    // not grouped by relation.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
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
    public void insert(Shift trackRecord) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The single-row insert reuses the same OR REPLACE statement as insertAll, so an
            // existing row with this key is overwritten.
            __insertionAdapterOfShift.insert(trackRecord);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByKey(String pKey) {
        // The statement is bound before the transaction starts. release in finally hands it back
        // for the next call even when the delete throws.
        __db.assertNotSuspendingTransaction();
        // acquire returns the shared compiled statement when no other caller holds it, and
        // otherwise a fresh one, so concurrent calls never share bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRelation.acquire();
        int _argIndex = 1;
        if (pKey == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, pKey);
        }
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows deleted, which is not used here. A
            // key with no rows, or a null key, deletes nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release must follow endTransaction and happen exactly once per acquire. Skipping it
            // would leave the shared statement marked as in use.
            __preparedStmtOfDeleteRelation.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Shift>> getShifts() {
        // LIKE '-2%' keeps rows whose relation text begins with the two characters -2. The - is
        // literal and % matches any rest, so -2 followed by anything, such as -25, also matches.
        // Rows flagged deleted are included.
        final String _sql = "SELECT * FROM track WHERE relation LIKE '-2%'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // An empty result gives an empty list; rows of every matching relation come in
                    // one list.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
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
    public LiveData<List<Shift>> getLatestByKey(String pKey) {
        // Returns every non-deleted row of one relation whose status integer is 1 or 3, as a list.
        // The query neither picks a single row nor orders the rows.
        final String _sql = "SELECT * FROM track WHERE deleted = 0 AND relation = ? AND status IN (1,3)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pKey);
        }
        return __db.getInvalidationTracker().createLiveData(new String[]{"track"}, false, new Callable<List<Shift>>() {
            @Override
            public List<Shift> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOriginalId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_track");
                    final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "original");
                    final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
                    final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    // Each emission holds all such rows at the time of the run; a write to track
                    // that changes deleted or status adds or removes rows on the next run.
                    final List<Shift> _result = new ArrayList<Shift>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Shift _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpOriginalId;
                        _tmpOriginalId = _cursor.getLong(_cursorIndexOfOriginalId);
                        final DateValue _tmpStart;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfStart);
                        _tmpStart = dateConverter.parse(_tmp);
                        final DateValue _tmpEnd;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfEnd);
                        _tmpEnd = dateConverter.parse(_tmp_1);
                        final Shift.ShiftStatus _tmpStatus;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
                        _tmpStatus = statusConverter.fromInt(_tmp_2);
                        _item = new Shift(_tmpId,_tmpOriginalId,_tmpStart,_tmpEnd,_tmpStatus);
                        _item.setDeleted(_cursor.getInt(_cursorIndexOfDeleted) != 0);
                        _item.setOriginal(_cursor.getInt(_cursorIndexOfOriginal) != 0);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
                        _item.setRelation(relationConverter.parse(_tmp_3));
                        _item.setLocal(_cursor.getInt(_cursorIndexOfIsLocal) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the one-slot statement back to Room's pool once the Callable is
                // collected.
                _statement.release();
            }
        });
    }
}
