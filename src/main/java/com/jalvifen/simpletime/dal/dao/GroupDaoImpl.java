/*
 * Reads and writes rows of the SQLite `group` table through Room, mapping the id, job, name and
 * manager_id columns to and from a Group. The constructor builds three entity adapters and one
 * shared delete statement, all bound to the given database. Each write method wraps one of them in
 * a transaction that commits only if the statement finishes without throwing. The two read methods
 * instead return LiveData that Room re-queries whenever the `group` table is reported changed, so
 * observers see fresh rows after any of the writes here.
 */
package com.jalvifen.simpletime.dal.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GroupDaoImpl implements EventDao {
  /**
   * Shared by every adapter and query, and also supplies the invalidation tracker that drives the
   * LiveData reads.
   */
  private final androidx.room.RoomDatabase database;

  private final androidx.room.EntityInsertionAdapter<com.jalvifen.simpletime.dal.model.Group> insertionAdapter;

  private final androidx.room.EntityDeletionOrUpdateAdapter<com.jalvifen.simpletime.dal.model.Group> deletionAdapter;

  private final androidx.room.EntityDeletionOrUpdateAdapter<com.jalvifen.simpletime.dal.model.Group> updateAdapter;

  /**
   * Compiled once and reused between calls, so deleteEvent(long) must acquire it before use and
   * release it back afterwards.
   */
  private final androidx.room.SharedSQLiteStatement deleteByJobStatement;

  public GroupDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new androidx.room.EntityInsertionAdapter<com.jalvifen.simpletime.dal.model.Group>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a Group that conflicts with an existing row overwrite that row instead
        // of failing, so insertEvent and insertEvents also act as upserts.
        return "INSERT OR REPLACE INTO `group` (`id`,`job`,`name`,`manager_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, com.jalvifen.simpletime.dal.model.Group value) {
        // Parameter indexes follow the column order in createQuery; name is the only nullable
        // field and is bound as SQL NULL when absent.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getManagerId());
      }
    };
    this.deletionAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<com.jalvifen.simpletime.dal.model.Group>(database) {
      @Override
      public String createQuery() {
        // Matches on id alone, so only the id of the passed Group matters; a Group with no
        // matching row deletes nothing and raises no error.
        return "DELETE FROM `group` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, com.jalvifen.simpletime.dal.model.Group value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<com.jalvifen.simpletime.dal.model.Group>(database) {
      @Override
      public String createQuery() {
        // OR ABORT turns a constraint violation into an exception, which skips
        // setTransactionSuccessful so endTransaction rolls the update back.
        return "UPDATE OR ABORT `group` SET `id` = ?,`job` = ?,`name` = ?,`manager_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, com.jalvifen.simpletime.dal.model.Group value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getJobId());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getManagerId());
        // The fifth parameter repeats the id for the WHERE clause, so an update never moves a row
        // to a new id: a Group with id 5 rewrites only the row whose id is already 5.
        stmt.bindLong(5, value.getId());
      }
    };
    this.deleteByJobStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM `group` WHERE job = ?";
        return query;
      }
    };
}

  @Override
  public void insertEvents(Group... groups) {
    // Throws if the caller is inside a suspending Room transaction.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // All groups go in one transaction, so if any insert throws, endTransaction rolls back the
      // ones already written.
      this.insertionAdapter.insert(groups);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteEvent(Group group) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.deletionAdapter.handle(group);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateEvent(Group group) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.updateAdapter.handle(group);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteEvent(long jobId) {
    this.database.assertNotSuspendingTransaction();
    // The argument is bound before the transaction opens, and release sits in finally after
    // endTransaction so the shared statement is handed back even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement stmt = this.deleteByJobStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, jobId);
    this.database.beginTransaction();
    try {
      // Removes every group of the job in one statement; zero matching rows is not an error.
      stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteByJobStatement.release(stmt);
    }
  }

  @Override
  public LiveData<Group> getEvent(long jobId, long id) {
    final String _sql = "SELECT * FROM `group` WHERE job = ? AND id = ?";
    // The query object comes from Room's pool and stays bound for the LiveData's lifetime, because
    // each invalidation re-runs call with the same arguments.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    // Watching only `group` means changes to other tables do not re-run the query; false runs the
    // callable outside a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"group"}, false, new Callable<Group>() {
      @Override
      protected void finalize() {
        // Returns the pooled query only when the callable is garbage collected, since the LiveData
        // may call it again at any time before that.
        _statement.release();
      }

      @Override
      public Group call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          // getColumnIndexOrThrow fails with an exception if the result lacks a column, rather
          // than reading from a wrong index.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfManagerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
          final Group _result;
          // Only the first row is read; when no row matches both job and id, the LiveData emits
          // null.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpManagerId;
            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
            _result = new Group(_tmpId,_tmpJobId,_tmpName,_tmpManagerId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or read throws.
          _cursor.close();
        }
      }
    });
  }

  @Override
  public LiveData<List<Group>> getEventsFor(long jobId) {
    final String _sql = "SELECT * FROM `group` WHERE job = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    return this.database.getInvalidationTracker().createLiveData(new String[]{"group"}, false, new Callable<List<Group>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Group> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfManagerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
          // Presized to the row count; a job with no groups yields an empty list, never null.
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Group _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpManagerId;
            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
            _item = new Group(_tmpId,_tmpJobId,_tmpName,_tmpManagerId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public void insertEvent(Group group) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertionAdapter.insert(group);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
