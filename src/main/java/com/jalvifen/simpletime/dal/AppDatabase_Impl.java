/*
 * Backs the app's Room database with a SQLite schema of thirteen tables and hands out one
 * data-access object per getter. createOpenHelper installs a RoomOpenHelper delegate that builds
 * the tables for a new file, drops them for a destructive migration, compares each live table with
 * its expected shape after a migration, and on open passes the connection to the invalidation
 * tracker and then to registered callbacks. createInvalidationTracker watches the same thirteen
 * tables so observers learn of writes to them, and clearAllTables empties them all in one
 * transaction. Each getter builds its DAO once, passing this database, and caches it in a volatile
 * field under double-checked locking. The table list appears in five places (create, drop,
 * validate, track, clear), and those places must change together.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.jalvifen.simpletime.dal.dao.AbsentDayDao;
import com.jalvifen.simpletime.dal.dao.AbsentDayDaoImpl;
import com.jalvifen.simpletime.dal.dao.AdjustmentDao;
import com.jalvifen.simpletime.dal.dao.AdjustmentDaoImpl;
import com.jalvifen.simpletime.dal.dao.AdjustmentRequestDaoImpl;
import com.jalvifen.simpletime.dal.dao.DayInfoDao;
import com.jalvifen.simpletime.dal.dao.DayInfoDaoImpl;
import com.jalvifen.simpletime.dal.dao.EventDao;
import com.jalvifen.simpletime.dal.dao.GroupDaoImpl;
import com.jalvifen.simpletime.dal.dao.JobDao;
import com.jalvifen.simpletime.dal.dao.ShiftDao;
import com.jalvifen.simpletime.dal.dao.JobSettingDao;
import com.jalvifen.simpletime.dal.dao.JobSettingDaoImpl;
import com.jalvifen.simpletime.dal.dao.NotificationDaoImpl;
import com.jalvifen.simpletime.dal.dao.PayrollDao;
import com.jalvifen.simpletime.dal.dao.RelationDaoImpl;
import com.jalvifen.simpletime.dal.dao.RoleDao;
import com.jalvifen.simpletime.dal.dao.RoleDaoImpl;
import com.jalvifen.simpletime.dal.dao.SalaryDaoImpl;
import com.jalvifen.simpletime.dal.dao.ShiftDao2;
import com.jalvifen.simpletime.dal.dao.ShiftDao3;
import com.jalvifen.simpletime.dal.dao.TimeEntryDao;
import com.jalvifen.simpletime.dal.dao.TrackDaoImpl;
import com.jalvifen.simpletime.dal.dao.UserDao;
import com.jalvifen.simpletime.dal.dao.UserDaoImpl;
import com.jalvifen.simpletime.dal.dao.WageDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclass of AppDatabase that supplies the open helper, the invalidation tracker, the bulk clear
 * and thirteen DAO getters. Its cached fields start null, and each getter sets its field at most
 * once.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each field caches the object returned by one getter and is volatile for the double-checked
   * locking there. This one is filled by companyDao.
   */
  private volatile ShiftDao dayInfoDao;

  /**
   * Filled by shiftEntryDao.
   */
  private volatile DayInfoDao jobDao;

  /**
   * Filled by absentDayDao.
   */
  private volatile AbsentDayDao trackDao;

  /**
   * Filled by payRuleDao.
   */
  private volatile AdjustmentDao jobSettingDao;

  /**
   * Filled by expenseDao.
   */
  private volatile TimeEntryDao userDao;

  /**
   * Filled by roleDao with a RoleDaoImpl. Like the other cached fields, it stays null until that
   * getter is first called.
   */
  private volatile RoleDao roleDao;

  /**
   * Filled by groupDao.
   */
  private volatile EventDao relationDao;

  /**
   * Filled by dailyRecordDao.
   */
  private volatile ShiftDao2 groupDao;

  /**
   * Filled by payrollDao.
   */
  private volatile PayrollDao notificationDao;

  /**
   * Filled by companySettingsDao.
   */
  private volatile JobSettingDao absentDayDao;

  /**
   * Filled by userDao.
   */
  private volatile UserDao adjustmentRequestDao;

  /**
   * Filled by shiftDao.
   */
  private volatile ShiftDao3 adjustmentDao;

  /**
   * Filled by jobDao.
   */
  private volatile WageDao salaryHistoryDao;

  /**
   * Builds the helper but opens nothing. The delegate's methods run later, when the helper first
   * hands out a connection. The two strings after the delegate are identity hashes that
   * RoomOpenHelper checks against the row in room_master_table, so the first must stay equal to
   * the hash written by createAllTables.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 10 passed to the delegate is the schema version. A stored version that differs sends
    // Room down the migration path set in the DatabaseConfiguration, and a schema change needs
    // this number and both hashes updated together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      // Runs for a brand-new file, and again right after dropAllTables during a destructive
      // migration. IF NOT EXISTS keeps a repeat run from failing on tables that already exist.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // job's key is the pair (id, is_local), so rows (5, 0) and (5, 1) are distinct keys and
        // can both exist, while a second (5, 0) is rejected.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `job` (`id` INTEGER NOT NULL, `status` INTEGER, `name` TEXT, `timezone` TEXT, `is_local` INTEGER NOT NULL, `created` TEXT, `owner` INTEGER NOT NULL, `manager_id` INTEGER NOT NULL, `manager_name` TEXT, `manager_last` TEXT, `enable_monitor` INTEGER NOT NULL, PRIMARY KEY(`id`, `is_local`))");
        // The backticks let SQL keywords such as end serve as column names. track's three-part key
        // (id, original, is_local) lets one id repeat as long as original or is_local differs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER NOT NULL, `original_track` INTEGER NOT NULL, `start` TEXT, `end` TEXT, `deleted` INTEGER NOT NULL, `original` INTEGER NOT NULL, `relation` TEXT, `is_local` INTEGER NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`id`, `original`, `is_local`))");
        // job_setting names its key columns j_id and local rather than id and is_local, so queries
        // on this table must use these spellings.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `job_setting` (`j_id` INTEGER NOT NULL, `local` INTEGER NOT NULL, `color` INTEGER NOT NULL, `shift` INTEGER NOT NULL, `hourly_wages` REAL NOT NULL, `base_salary` REAL NOT NULL, `currency` TEXT, `salary_type` INTEGER, `period_type` INTEGER, `start_period` INTEGER NOT NULL, `percentage_rate1` REAL NOT NULL, `percentage_rate2` REAL NOT NULL, `overtime2` REAL NOT NULL, `weekend_base_hours_percentage` REAL NOT NULL, `weekend_percentage_rate1` REAL NOT NULL, `weekend_percentage_rate2` REAL NOT NULL, `weekend_base_hours` REAL NOT NULL, `weekend_overtime` REAL NOT NULL, PRIMARY KEY(`j_id`, `local`))");
        // user is keyed by id alone, with no locality column, so each id maps to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER NOT NULL, `name` TEXT, `last` TEXT, `mail` TEXT, PRIMARY KEY(`id`))");
        // relation is keyed by (userID, jobID), so a user has at most one row per job. Its group
        // column needs backticks because group is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `relation` (`userID` INTEGER NOT NULL, `jobID` INTEGER NOT NULL, `created` TEXT, `permission` INTEGER, `status` INTEGER, `hourly_wages` REAL NOT NULL, `salary_type` INTEGER, `period_type` INTEGER, `start_period` INTEGER NOT NULL, `currency` TEXT, `group` INTEGER NOT NULL, `role` INTEGER NOT NULL, `description` TEXT, `lock_date` TEXT, `day_duration` INTEGER NOT NULL, `payment_account_id` TEXT, `color` INTEGER NOT NULL, `enable_overtime` INTEGER NOT NULL, `base_hours` REAL NOT NULL, `overtime` REAL NOT NULL, `percentage_rate1` REAL NOT NULL, `percentage_rate2` REAL NOT NULL, `payment_type` INTEGER NOT NULL, `enable_monitor` INTEGER NOT NULL, `enable_weekend_overtime` INTEGER NOT NULL, `weekend_base_hours_percentage` REAL NOT NULL, `weekend_base_hours` REAL NOT NULL, `weekend_overtime` REAL NOT NULL, `weekend_percentage_rate1` REAL NOT NULL, `weekend_percentage_rate2` REAL NOT NULL, `weekend_days` TEXT, PRIMARY KEY(`userID`, `jobID`))");
        // day_info's key is (date, relation), both TEXT NOT NULL, so each relation string holds
        // one row per date string.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `day_info` (`date` TEXT NOT NULL, `bonus` REAL NOT NULL, `note` TEXT, `relation` TEXT NOT NULL, `absent_day` INTEGER NOT NULL, PRIMARY KEY(`date`, `relation`))");
        // name is the fourth part of absent_day's key, so rows with the same id, job and isLocal
        // are told apart only by name. This table spells the flag isLocal, not is_local.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `absent_day` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `isLocal` INTEGER NOT NULL, `name` TEXT NOT NULL, `duration` INTEGER NOT NULL, `color` INTEGER NOT NULL, PRIMARY KEY(`id`, `job`, `isLocal`, `name`))");
        // notification is keyed by id alone, and all of its columns are NOT NULL with no default,
        // so an insert must supply created and every other value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER NOT NULL, `user` INTEGER NOT NULL, `job` INTEGER NOT NULL, `edit_shift` INTEGER NOT NULL, `old_shift` INTEGER NOT NULL, `original` INTEGER NOT NULL, `created` TEXT NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `role` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The unique index rejects a second role with the same job and name, even when its id
        // differs.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `role_index` ON `role` (`job`, `name`)");
        // The table name group is a keyword, so every statement touching this table must quote it
        // as the code here does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `name` TEXT NOT NULL, `manager_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Same rule as role_index: a group name is unique within one job.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `group_index` ON `group` (`job`, `name`)");
        // adjustment is keyed by (id, job, is_local), so one id can be reused across jobs and
        // across locality.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `adjustment` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `is_local` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `plan` INTEGER NOT NULL, `period` INTEGER NOT NULL, `auto_confirm` INTEGER NOT NULL, `value` REAL NOT NULL, `active` INTEGER NOT NULL, `info` TEXT NOT NULL, PRIMARY KEY(`id`, `job`, `is_local`))");
        // note carries the schema's only DEFAULT, so an insert that leaves note out still
        // satisfies its NOT NULL rule.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `adjustment_request` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `is_local` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `created` TEXT NOT NULL, `date` TEXT NOT NULL, `type` INTEGER NOT NULL, `amount` REAL NOT NULL, `note` TEXT NOT NULL DEFAULT '', `status` INTEGER NOT NULL, PRIMARY KEY(`id`, `job`, `is_local`))");
        // salary_history's key is (id, is_local) without job, so an id cannot repeat across jobs
        // within the same is_local value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `salary_history` (`id` INTEGER NOT NULL, `job` INTEGER NOT NULL, `is_local` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `date` TEXT, `hourly_wages` REAL NOT NULL, PRIMARY KEY(`id`, `is_local`))");
        // Holds the identity hash that RoomOpenHelper reads on open to confirm the file matches
        // this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row instead of failing when createAllTables runs
        // again after a destructive migration.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd629c9904ab11d58da44abdc56421017')");
      }

      // Called for a destructive migration. It drops every entity table, and SQLite drops
      // role_index and group_index along with their tables. room_master_table is left alone, and
      // createAllTables later replaces its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `job`");
        _db.execSQL("DROP TABLE IF EXISTS `track`");
        _db.execSQL("DROP TABLE IF EXISTS `job_setting`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `relation`");
        _db.execSQL("DROP TABLE IF EXISTS `day_info`");
        _db.execSQL("DROP TABLE IF EXISTS `absent_day`");
        _db.execSQL("DROP TABLE IF EXISTS `notification`");
        _db.execSQL("DROP TABLE IF EXISTS `role`");
        _db.execSQL("DROP TABLE IF EXISTS `group`");
        _db.execSQL("DROP TABLE IF EXISTS `adjustment`");
        _db.execSQL("DROP TABLE IF EXISTS `adjustment_request`");
        _db.execSQL("DROP TABLE IF EXISTS `salary_history`");
        // mCallbacks holds the callbacks registered on the database builder and may be null when
        // none were added. The callbacks are told only after the drops, so they see the emptied
        // schema.
        if (mCallbacks != null) {
          // Iterates in registration order over a size read once before the loop.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file and passes the fresh connection to each
      // callback's onCreate.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the tracker set up on it before any callback runs, so a
        // callback's onOpen sees a fully initialised database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text-search sync triggers so the migration statements run without them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Reads each live table with TableInfo.read and compares it to the shape the entities
      // expect, in creation order. It returns at the first mismatch, so the remaining tables are
      // not checked in that pass. RoomOpenHelper relies on the result to accept or reject a
      // migrated schema.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity of 11 equals job's column count. Each validation block sizes its map the
        // same way.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(11);
        // The Column arguments are name, type affinity, not-null flag, primary-key position (0 for
        // none, or 1 and up for the order within the key), default value, and origin. Here id is 1
        // and is_local is 2, mirroring PRIMARY KEY(id, is_local).
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("created", new TableInfo.Column("created", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("owner", new TableInfo.Column("owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("manager_id", new TableInfo.Column("manager_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("manager_name", new TableInfo.Column("manager_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("manager_last", new TableInfo.Column("manager_last", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("enable_monitor", new TableInfo.Column("enable_monitor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the expected job table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJob = new TableInfo("job", _columns, _foreignKeys, _indices);
        final TableInfo _existingJob = TableInfo.read(_db, "job");
        // equals compares the table name, columns, foreign keys and indices. The failure message
        // names the entity class and prints both shapes so the difference can be read off
        // directly.
        if (! _infoJob.equals(_existingJob)) {
          return new RoomOpenHelper.ValidationResult(false, "job(com.jalvifen.simpletime.dal.entities.JobEntity).\n"
                  + " Expected:\n" + _infoJob + "\n"
                  + " Found:\n" + _existingJob);
        }
        final HashMap<String, TableInfo.Column> _columns1 = new HashMap<String, TableInfo.Column>(9);
        _columns1.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("original_track", new TableInfo.Column("original_track", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("start", new TableInfo.Column("start", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("end", new TableInfo.Column("end", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // original takes position 2 and is_local position 3, the same order as track's PRIMARY KEY
        // clause.
        _columns1.put("original", new TableInfo.Column("original", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("relation", new TableInfo.Column("relation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columns1.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys1 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices1 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrack = new TableInfo("track", _columns1, _foreignKeys1, _indices1);
        final TableInfo _existingTrack = TableInfo.read(_db, "track");
        if (! _infoTrack.equals(_existingTrack)) {
          return new RoomOpenHelper.ValidationResult(false, "track(com.jalvifen.simpletime.dal.entities.TrackEntity).\n"
                  + " Expected:\n" + _infoTrack + "\n"
                  + " Found:\n" + _existingTrack);
        }
        final HashMap<String, TableInfo.Column> _columns2 = new HashMap<String, TableInfo.Column>(18);
        // j_id and local hold key positions 1 and 2, so they are the only key columns despite the
        // different spelling from other tables.
        _columns2.put("j_id", new TableInfo.Column("j_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("local", new TableInfo.Column("local", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("shift", new TableInfo.Column("shift", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("hourly_wages", new TableInfo.Column("hourly_wages", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("base_salary", new TableInfo.Column("base_salary", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("currency", new TableInfo.Column("currency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("salary_type", new TableInfo.Column("salary_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("period_type", new TableInfo.Column("period_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("start_period", new TableInfo.Column("start_period", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("percentage_rate1", new TableInfo.Column("percentage_rate1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("percentage_rate2", new TableInfo.Column("percentage_rate2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("overtime2", new TableInfo.Column("overtime2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("weekend_base_hours_percentage", new TableInfo.Column("weekend_base_hours_percentage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("weekend_percentage_rate1", new TableInfo.Column("weekend_percentage_rate1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("weekend_percentage_rate2", new TableInfo.Column("weekend_percentage_rate2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("weekend_base_hours", new TableInfo.Column("weekend_base_hours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns2.put("weekend_overtime", new TableInfo.Column("weekend_overtime", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys2 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices2 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJobSetting = new TableInfo("job_setting", _columns2, _foreignKeys2, _indices2);
        final TableInfo _existingJobSetting = TableInfo.read(_db, "job_setting");
        if (! _infoJobSetting.equals(_existingJobSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "job_setting(com.jalvifen.simpletime.dal.entities.JobSettingEntity).\n"
                  + " Expected:\n" + _infoJobSetting + "\n"
                  + " Found:\n" + _existingJobSetting);
        }
        // Of user's four columns, only id is not null, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columns3 = new HashMap<String, TableInfo.Column>(4);
        _columns3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns3.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns3.put("last", new TableInfo.Column("last", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns3.put("mail", new TableInfo.Column("mail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys3 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices3 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columns3, _foreignKeys3, _indices3);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.jalvifen.simpletime.dal.entities.UserEntity).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // relation's expected shape has 31 columns, with userID at key position 1 and jobID at
        // position 2.
        final HashMap<String, TableInfo.Column> _columns4 = new HashMap<String, TableInfo.Column>(31);
        _columns4.put("userID", new TableInfo.Column("userID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("jobID", new TableInfo.Column("jobID", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("created", new TableInfo.Column("created", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("permission", new TableInfo.Column("permission", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("hourly_wages", new TableInfo.Column("hourly_wages", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("salary_type", new TableInfo.Column("salary_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("period_type", new TableInfo.Column("period_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("start_period", new TableInfo.Column("start_period", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("currency", new TableInfo.Column("currency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The map key is the plain name group. Quoting is needed only in SQL text, not in this
        // description.
        _columns4.put("group", new TableInfo.Column("group", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("role", new TableInfo.Column("role", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("lock_date", new TableInfo.Column("lock_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("day_duration", new TableInfo.Column("day_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("payment_account_id", new TableInfo.Column("payment_account_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("enable_overtime", new TableInfo.Column("enable_overtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("base_hours", new TableInfo.Column("base_hours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("overtime", new TableInfo.Column("overtime", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("percentage_rate1", new TableInfo.Column("percentage_rate1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("percentage_rate2", new TableInfo.Column("percentage_rate2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("payment_type", new TableInfo.Column("payment_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("enable_monitor", new TableInfo.Column("enable_monitor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("enable_weekend_overtime", new TableInfo.Column("enable_weekend_overtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_base_hours_percentage", new TableInfo.Column("weekend_base_hours_percentage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_base_hours", new TableInfo.Column("weekend_base_hours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_overtime", new TableInfo.Column("weekend_overtime", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_percentage_rate1", new TableInfo.Column("weekend_percentage_rate1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_percentage_rate2", new TableInfo.Column("weekend_percentage_rate2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns4.put("weekend_days", new TableInfo.Column("weekend_days", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys4 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices4 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRelation = new TableInfo("relation", _columns4, _foreignKeys4, _indices4);
        final TableInfo _existingRelation = TableInfo.read(_db, "relation");
        if (! _infoRelation.equals(_existingRelation)) {
          return new RoomOpenHelper.ValidationResult(false, "relation(com.jalvifen.simpletime.dal.entities.UserRelationEntity).\n"
                  + " Expected:\n" + _infoRelation + "\n"
                  + " Found:\n" + _existingRelation);
        }
        final HashMap<String, TableInfo.Column> _columns5 = new HashMap<String, TableInfo.Column>(5);
        // date and relation are the two key columns, both required not null.
        _columns5.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns5.put("bonus", new TableInfo.Column("bonus", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns5.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns5.put("relation", new TableInfo.Column("relation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns5.put("absent_day", new TableInfo.Column("absent_day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys5 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices5 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDayInfo = new TableInfo("day_info", _columns5, _foreignKeys5, _indices5);
        final TableInfo _existingDayInfo = TableInfo.read(_db, "day_info");
        if (! _infoDayInfo.equals(_existingDayInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "day_info(com.jalvifen.simpletime.dal.entities.DayInfoEntity).\n"
                  + " Expected:\n" + _infoDayInfo + "\n"
                  + " Found:\n" + _existingDayInfo);
        }
        final HashMap<String, TableInfo.Column> _columns6 = new HashMap<String, TableInfo.Column>(6);
        _columns6.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns6.put("job", new TableInfo.Column("job", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // Column names are matched exactly, so this entry must stay spelled isLocal for the
        // comparison to succeed.
        _columns6.put("isLocal", new TableInfo.Column("isLocal", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        // name is fourth in absent_day's key, so its position is 4 even though it is a TEXT
        // column.
        _columns6.put("name", new TableInfo.Column("name", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columns6.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns6.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys6 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices6 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAbsentDay = new TableInfo("absent_day", _columns6, _foreignKeys6, _indices6);
        final TableInfo _existingAbsentDay = TableInfo.read(_db, "absent_day");
        if (! _infoAbsentDay.equals(_existingAbsentDay)) {
          return new RoomOpenHelper.ValidationResult(false, "absent_day(com.jalvifen.simpletime.dal.entities.AbsentDayEntity).\n"
                  + " Expected:\n" + _infoAbsentDay + "\n"
                  + " Found:\n" + _existingAbsentDay);
        }
        final HashMap<String, TableInfo.Column> _columns7 = new HashMap<String, TableInfo.Column>(8);
        _columns7.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("job", new TableInfo.Column("job", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("edit_shift", new TableInfo.Column("edit_shift", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("old_shift", new TableInfo.Column("old_shift", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("original", new TableInfo.Column("original", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("created", new TableInfo.Column("created", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns7.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys7 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices7 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotification = new TableInfo("notification", _columns7, _foreignKeys7, _indices7);
        final TableInfo _existingNotification = TableInfo.read(_db, "notification");
        if (! _infoNotification.equals(_existingNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "notification(com.jalvifen.simpletime.dal.entities.NotificationEntity).\n"
                  + " Expected:\n" + _infoNotification + "\n"
                  + " Found:\n" + _existingNotification);
        }
        final HashMap<String, TableInfo.Column> _columns8 = new HashMap<String, TableInfo.Column>(3);
        _columns8.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns8.put("job", new TableInfo.Column("job", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns8.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys8 = new HashSet<TableInfo.ForeignKey>(0);
        // role expects exactly one index, sized to match.
        final HashSet<TableInfo.Index> _indices8 = new HashSet<TableInfo.Index>(1);
        // The expected unique index lists its columns in the order job, name, the same order as
        // the CREATE UNIQUE INDEX statement.
        _indices8.add(new TableInfo.Index("role_index", true, Arrays.asList("job","name")));
        final TableInfo _infoRole = new TableInfo("role", _columns8, _foreignKeys8, _indices8);
        final TableInfo _existingRole = TableInfo.read(_db, "role");
        if (! _infoRole.equals(_existingRole)) {
          return new RoomOpenHelper.ValidationResult(false, "role(com.jalvifen.simpletime.dal.entities.RoleEntity).\n"
                  + " Expected:\n" + _infoRole + "\n"
                  + " Found:\n" + _existingRole);
        }
        final HashMap<String, TableInfo.Column> _columns9 = new HashMap<String, TableInfo.Column>(4);
        _columns9.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns9.put("job", new TableInfo.Column("job", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns9.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns9.put("manager_id", new TableInfo.Column("manager_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys9 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices9 = new HashSet<TableInfo.Index>(1);
        // Same expectation as role_index, for the group table.
        _indices9.add(new TableInfo.Index("group_index", true, Arrays.asList("job","name")));
        final TableInfo _infoGroup = new TableInfo("group", _columns9, _foreignKeys9, _indices9);
        final TableInfo _existingGroup = TableInfo.read(_db, "group");
        if (! _infoGroup.equals(_existingGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "group(com.jalvifen.simpletime.dal.entities.GroupEntity).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        final HashMap<String, TableInfo.Column> _columns10 = new HashMap<String, TableInfo.Column>(11);
        _columns10.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // adjustment's key runs id, job, is_local at positions 1 to 3, matching its PRIMARY KEY
        // clause.
        _columns10.put("job", new TableInfo.Column("job", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("plan", new TableInfo.Column("plan", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("period", new TableInfo.Column("period", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("auto_confirm", new TableInfo.Column("auto_confirm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("value", new TableInfo.Column("value", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns10.put("info", new TableInfo.Column("info", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys10 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices10 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdjustment = new TableInfo("adjustment", _columns10, _foreignKeys10, _indices10);
        final TableInfo _existingAdjustment = TableInfo.read(_db, "adjustment");
        if (! _infoAdjustment.equals(_existingAdjustment)) {
          return new RoomOpenHelper.ValidationResult(false, "adjustment(com.jalvifen.simpletime.dal.entities.AdjustmentEntity).\n"
                  + " Expected:\n" + _infoAdjustment + "\n"
                  + " Found:\n" + _existingAdjustment);
        }
        final HashMap<String, TableInfo.Column> _columns11 = new HashMap<String, TableInfo.Column>(10);
        _columns11.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // adjustment_request shares adjustment's three-part key layout.
        _columns11.put("job", new TableInfo.Column("job", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("created", new TableInfo.Column("created", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default "''" mirrors the DEFAULT '' clause in createAllTables, and the two
        // must agree.
        _columns11.put("note", new TableInfo.Column("note", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columns11.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys11 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices11 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdjustmentRequest = new TableInfo("adjustment_request", _columns11, _foreignKeys11, _indices11);
        final TableInfo _existingAdjustmentRequest = TableInfo.read(_db, "adjustment_request");
        if (! _infoAdjustmentRequest.equals(_existingAdjustmentRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "adjustment_request(com.jalvifen.simpletime.dal.entities.AdjustmentRequestEntity).\n"
                  + " Expected:\n" + _infoAdjustmentRequest + "\n"
                  + " Found:\n" + _existingAdjustmentRequest);
        }
        final HashMap<String, TableInfo.Column> _columns12 = new HashMap<String, TableInfo.Column>(6);
        _columns12.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 0 puts job outside salary_history's key, and is_local follows id at position 2.
        _columns12.put("job", new TableInfo.Column("job", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns12.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns12.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns12.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns12.put("hourly_wages", new TableInfo.Column("hourly_wages", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys12 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices12 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSalaryHistory = new TableInfo("salary_history", _columns12, _foreignKeys12, _indices12);
        final TableInfo _existingSalaryHistory = TableInfo.read(_db, "salary_history");
        if (! _infoSalaryHistory.equals(_existingSalaryHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "salary_history(com.jalvifen.simpletime.dal.entities.SalaryHistoryEntity).\n"
                  + " Expected:\n" + _infoSalaryHistory + "\n"
                  + " Found:\n" + _existingSalaryHistory);
        }
        // Reached only when all thirteen tables matched their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d629c9904ab11d58da44abdc56421017", "4a279874b87486adf6ca2312b5d83f6c");
    // Wraps RoomOpenHelper as the callback of a plain SQLite helper configuration that uses the
    // file name from the database configuration.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory carried in the configuration chooses the concrete SQLite open-helper
    // implementation, and this method returns whatever it builds.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text-search shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table the tracker watches. A table left off this list would not notify observers when
    // it is written.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "job","track","job_setting","user","relation","day_info","absent_day","notification","role","group","adjustment","adjustment_request","salary_history");
  }

  /**
   * Removes every row from all thirteen tables but keeps the schema, the indices and the
   * room_master_table row.
   */
  @Override
  public void clearAllTables() {
    // Must be called off the main thread, because the deletes, the checkpoint and the VACUUM can
    // take long.
    super.assertNotMainThread();
    // Getting the writable database may open the file first, running the delegate's create or open
    // steps.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure partway leaves every table as it was.
      // endTransaction rolls back whenever setTransactionSuccessful was not reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `job`");
      _db.execSQL("DELETE FROM `track`");
      _db.execSQL("DELETE FROM `job_setting`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `relation`");
      _db.execSQL("DELETE FROM `day_info`");
      _db.execSQL("DELETE FROM `absent_day`");
      _db.execSQL("DELETE FROM `notification`");
      _db.execSQL("DELETE FROM `role`");
      _db.execSQL("DELETE FROM `group`");
      _db.execSQL("DELETE FROM `adjustment`");
      _db.execSQL("DELETE FROM `adjustment_request`");
      _db.execSQL("DELETE FROM `salary_history`");
      // Marks the transaction for commit only after all thirteen deletes have succeeded.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is closed even when a DELETE throws, and the exception
      // still propagates afterwards.
      super.endTransaction();
      // A full write-ahead-log checkpoint moves the logged changes into the main file. The
      // returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still has an
      // outer transaction open around this call.
      if (!_db.inTransaction()) {
        // Rebuilds the file to give back the space freed by the deletes, which DELETE alone does
        // not shrink.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The unlocked read is the fast path once the field is set. On first use, the synchronized block
   * builds a single DayInfoDaoImpl even if threads race. The volatile field makes the stored
   * reference visible to threads that never take the lock.
   */
  @Override
  public DayInfoDao shiftEntryDao() {
    if (jobDao != null) {
      return jobDao;
    } else {
      // The lock is this database object, shared by all thirteen getters, so first calls to
      // different getters wait on one another briefly.
      synchronized(this) {
        // Re-checked under the lock because another thread may have filled the field between the
        // unlocked read and entering the block.
        if(jobDao == null) {
          jobDao = new DayInfoDaoImpl(this);
        }
        return jobDao;
      }
    }
  }

  /**
   * Same pattern as shiftEntryDao. The object stored in dayInfoDao is a JobDao built with this
   * database and returned as a ShiftDao.
   */
  @Override
  public ShiftDao companyDao() {
    if (dayInfoDao != null) {
      return dayInfoDao;
    } else {
      synchronized(this) {
        if(dayInfoDao == null) {
          dayInfoDao = new JobDao(this);
        }
        return dayInfoDao;
      }
    }
  }

  /**
   * Builds an AbsentDayDaoImpl on first call, caches it in trackDao, and returns that same object
   * on every later call.
   */
  @Override
  public AbsentDayDao absentDayDao() {
    if (trackDao != null) {
      return trackDao;
    } else {
      synchronized(this) {
        if(trackDao == null) {
          trackDao = new AbsentDayDaoImpl(this);
        }
        return trackDao;
      }
    }
  }

  /**
   * Builds an AdjustmentDaoImpl once, stores it in jobSettingDao, and returns it as an
   * AdjustmentDao.
   */
  @Override
  public AdjustmentDao payRuleDao() {
    if (jobSettingDao != null) {
      return jobSettingDao;
    } else {
      synchronized(this) {
        if(jobSettingDao == null) {
          jobSettingDao = new AdjustmentDaoImpl(this);
        }
        return jobSettingDao;
      }
    }
  }

  /**
   * Builds an AdjustmentRequestDaoImpl once, stores it in userDao, and returns it as a
   * TimeEntryDao.
   */
  @Override
  public TimeEntryDao expenseDao() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new AdjustmentRequestDaoImpl(this);
        }
        return userDao;
      }
    }
  }

  /**
   * Builds a RoleDaoImpl once into the field of the same name. The re-check inside the lock keeps
   * concurrent first calls from creating two.
   */
  @Override
  public RoleDao roleDao() {
    if (roleDao != null) {
      return roleDao;
    } else {
      synchronized(this) {
        if(roleDao == null) {
          roleDao = new RoleDaoImpl(this);
        }
        return roleDao;
      }
    }
  }

  /**
   * Builds a GroupDaoImpl once, stores it in relationDao, and returns it as an EventDao.
   */
  @Override
  public EventDao groupDao() {
    if (relationDao != null) {
      return relationDao;
    } else {
      synchronized(this) {
        if(relationDao == null) {
          relationDao = new GroupDaoImpl(this);
        }
        return relationDao;
      }
    }
  }

  /**
   * Builds a SalaryDaoImpl once, stores it in groupDao, and returns it as a ShiftDao2.
   */
  @Override
  public ShiftDao2 dailyRecordDao() {
    if (groupDao != null) {
      return groupDao;
    } else {
      synchronized(this) {
        if(groupDao == null) {
          groupDao = new SalaryDaoImpl(this);
        }
        return groupDao;
      }
    }
  }

  /**
   * Builds a NotificationDaoImpl once, stores it in notificationDao, and returns it as a
   * PayrollDao.
   */
  @Override
  public PayrollDao payrollDao() {
    if (notificationDao != null) {
      return notificationDao;
    } else {
      synchronized(this) {
        if(notificationDao == null) {
          notificationDao = new NotificationDaoImpl(this);
        }
        return notificationDao;
      }
    }
  }

  /**
   * Builds a JobSettingDaoImpl once, stores it in absentDayDao, and returns it as a JobSettingDao.
   */
  @Override
  public JobSettingDao companySettingsDao() {
    if (absentDayDao != null) {
      return absentDayDao;
    } else {
      synchronized(this) {
        if(absentDayDao == null) {
          absentDayDao = new JobSettingDaoImpl(this);
        }
        return absentDayDao;
      }
    }
  }

  /**
   * Builds a UserDaoImpl once, stores it in adjustmentRequestDao, and returns it as a UserDao.
   */
  @Override
  public UserDao userDao() {
    if (adjustmentRequestDao != null) {
      return adjustmentRequestDao;
    } else {
      synchronized(this) {
        if(adjustmentRequestDao == null) {
          adjustmentRequestDao = new UserDaoImpl(this);
        }
        return adjustmentRequestDao;
      }
    }
  }

  /**
   * Builds a TrackDaoImpl once, stores it in adjustmentDao, and returns it as a ShiftDao3.
   */
  @Override
  public ShiftDao3 shiftDao() {
    if (adjustmentDao != null) {
      return adjustmentDao;
    } else {
      synchronized(this) {
        if(adjustmentDao == null) {
          adjustmentDao = new TrackDaoImpl(this);
        }
        return adjustmentDao;
      }
    }
  }

  /**
   * Builds a RelationDaoImpl once, stores it in salaryHistoryDao, and returns it as a WageDao.
   * Like every getter, it passes this database to the constructor.
   */
  @Override
  public WageDao jobDao() {
    if (salaryHistoryDao != null) {
      return salaryHistoryDao;
    } else {
      synchronized(this) {
        if(salaryHistoryDao == null) {
          salaryHistoryDao = new RelationDaoImpl(this);
        }
        return salaryHistoryDao;
      }
    }
  }
}
