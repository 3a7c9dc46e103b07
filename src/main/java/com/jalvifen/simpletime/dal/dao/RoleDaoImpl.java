/*
 * Implements RoleDao with Room over the `role` table, turning Role objects into rows of id, job
 * and name and back. Each write runs in its own transaction on the calling thread, through a
 * prebuilt adapter or the shared job-wide delete statement. Reads return LiveData whose query
 * reruns when `role` changes. The job column stores the value of a Role's getCompanyId(), and
 * reads pass that column back as the second constructor argument.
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

import com.jalvifen.simpletime.dal.model.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RoleDaoImpl implements RoleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Role> __insertionAdapterOfRole;

  private final EntityDeletionOrUpdateAdapter<Role> __deletionAdapterOfRole;

  private final EntityDeletionOrUpdateAdapter<Role> __updateAdapterOfRole;

  /**
   * Reusable job-wide DELETE for deleteByJob, acquired and released around each call.
   */
  private final SharedSQLiteStatement deleteByJobStatement;

  public RoleDaoImpl(RoomDatabase db) {
    this.__db = db;
    // INSERT OR REPLACE turns an insert with an existing id into a replacement of that row instead
    // of a constraint failure.
    this.__insertionAdapterOfRole = new EntityInsertionAdapter<Role>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `role` (`id`,`job`,`name`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Role value) {
        statement.bindLong(1, value.getId());
        // The job column takes its value from getCompanyId().
        statement.bindLong(2, value.getCompanyId());
        // A null name is written as NULL explicitly, since bindString rejects null.
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
      }
    };
    // Matches by id alone; the job and name of the passed Role play no part.
    this.__deletionAdapterOfRole = new EntityDeletionOrUpdateAdapter<Role>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `role` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Role value) {
        statement.bindLong(1, value.getId());
      }
    };
    // OR ABORT makes a constraint conflict throw. In update() that skips setTransactionSuccessful,
    // so the change is rolled back.
    this.__updateAdapterOfRole = new EntityDeletionOrUpdateAdapter<Role>(db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `role` SET `id` = ?,`job` = ?,`name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Role value) {
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getCompanyId());
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        // Position 4 is the WHERE id and holds the same value as position 1, so the row keeps its
        // id. With no match, nothing changes and no error is raised.
        statement.bindLong(4, value.getId());
      }
    };
    this.deleteByJobStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM role WHERE job = ?";
        return _query;
      }
    };
    // Built but never kept.
    new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM role WHERE job = ? AND id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Role potato) {
    // setTransactionSuccessful() is reached only if the write returns normally, while
    // endTransaction() always runs from finally. The
    // same holds for every write below.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRole.insert(potato);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(Role... potatoes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRole.insert(potatoes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Role potato) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRole.handle(potato);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Role potato) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRole.handle(potato);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByJob(long jobId) {
    __db.assertNotSuspendingTransaction();
    // The job is bound before beginTransaction(). Release in finally returns the statement even if the delete
    // throws.
    final SupportSQLiteStatement _stmt = deleteByJobStatement.acquire();
    _stmt.bindLong(1, jobId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteByJobStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<Role> getByJobAndId(long jobId, long id) {
    final String _sql = "SELECT * FROM role WHERE job = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    // Watching `role` reruns the query after any write to that table while the LiveData is
    // observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"role"}, false, new Callable<Role>() {
      @Override
      public Role call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final Role _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result = new Role(_tmpId,_tmpJobId,_tmpName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the bound query to Room's pool once the Callable is collected; every rerun before
      // that reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Role>> getByJob(long jobId) {
    final String _sql = "SELECT * FROM role WHERE job = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"role"}, false, new Callable<List<Role>>() {
      @Override
      public List<Role> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final List<Role> _result = new ArrayList<Role>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Role _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpJobId;
            _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item = new Role(_tmpId,_tmpJobId,_tmpName);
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
