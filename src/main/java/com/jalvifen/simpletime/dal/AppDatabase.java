/*
 * Keeps one Room database for the app, stored as simple-time-db, and upgrades older schemas
 * through nine migrations that Room applies in version order up to 10. Most steps add columns with
 * ALTER TABLE. The 7→8 and 9→10 steps instead rebuild tables: they create a replacement, copy rows
 * into it, drop the old table and rename the replacement. Two steps share currencyDefault, which
 * turns the locale read at class load into a currency DEFAULT clause. getInstance builds the
 * database lazily under the class lock, and the abstract getters expose the DAOs of the built
 * instance.
 */
package com.jalvifen.simpletime.dal;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.jalvifen.simpletime.dal.dao.AbsentDayDao;
import com.jalvifen.simpletime.dal.dao.AdjustmentDao;
import com.jalvifen.simpletime.dal.dao.DayInfoDao;
import com.jalvifen.simpletime.dal.dao.EventDao;
import com.jalvifen.simpletime.dal.dao.JobSettingDao;
import com.jalvifen.simpletime.dal.dao.PayrollDao;
import com.jalvifen.simpletime.dal.dao.RoleDao;
import com.jalvifen.simpletime.dal.dao.ShiftDao;
import com.jalvifen.simpletime.dal.dao.ShiftDao2;
import com.jalvifen.simpletime.dal.dao.ShiftDao3;
import com.jalvifen.simpletime.dal.dao.TimeEntryDao;
import com.jalvifen.simpletime.dal.dao.UserDao;
import com.jalvifen.simpletime.dal.dao.WageDao;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.Currency;
import java.util.Locale;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * Cached database. It stays null until a getInstance call builds it, and it is touched only
     * inside the synchronized getInstance.
     */
    private static AppDatabase instance;
    /**
     * Read once when the class initializes, so a later change to the default locale does not
     * change the currency default used by migrations in the same process.
     */
    private static Locale locale = Locale.getDefault();

    /**
     * Returns the clause appended to a currency column definition. For Locale.US it gives a
     * leading space followed by DEFAULT 'USD', so the statement becomes currency TEXT DEFAULT
     * 'USD' and rows already in the table read USD. An empty result adds the column with no
     * default, leaving those rows NULL.
     */
    private static String currencyDefault() {
        try {
            return String.format(" DEFAULT '%s'", Currency.getInstance(locale).getCurrencyCode());
        } catch (Exception e) {
            // No country (IllegalArgumentException) or no currency for it (null): no default.
            return "";
        }
    }

    /**
     * Adds pay fields to job_setting. SQLite accepts NOT NULL on an added column only when it has
     * a non-null default, which is why both numeric columns carry DEFAULT 0 while currency stays
     * nullable.
     */
    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Errors are logged instead of rethrown, so migrate returns normally either way. All
            // the migrations below follow this pattern, except 7→8, which rethrows after logging.
            try {
                // The statements run in order and the first one to throw skips the rest; for
                // example, if hourly_wages already exists, base_salary and currency are not added
                // either.
                database.execSQL("ALTER TABLE job_setting ADD COLUMN hourly_wages REAL DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN base_salary REAL DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN currency TEXT" + currencyDefault());
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_1_2 Exception " + e.getMessage());
            }
        }
    };

    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // salary_type has no default, so existing rows read NULL; start_period is NOT NULL
                // and so needs its default of 1.
                database.execSQL("ALTER TABLE job_setting ADD COLUMN salary_type INTEGER");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN start_period INTEGER DEFAULT 1 NOT NULL");
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_2_3 Exception " + e.getMessage());
            }
        }
    };

    /**
     * Adds second-tier overtime settings to job_setting; all three columns are NOT NULL with
     * defaults so that rows already present satisfy the constraint.
     */
    private static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                database.execSQL("ALTER TABLE job_setting ADD COLUMN overtime2 REAL DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN percentage_rate1 REAL DEFAULT 1.25 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN percentage_rate2 REAL DEFAULT 1.5 NOT NULL");
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_3_4 Exception " + e.getMessage());
            }
        }
    };

    private static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // The key (date, relation) allows one day_info row per date for each relation
                // value, and IF NOT EXISTS lets the step pass when the table already exists.
                database.execSQL("CREATE TABLE IF NOT EXISTS day_info (date TEXT NOT NULL, bonus REAL NOT NULL, note TEXT, relation TEXT NOT NULL, PRIMARY KEY(date, relation))");
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_4_5 Exception " + e.getMessage());
            }
        }
    };

    private static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // absent_day is keyed by (id, name, relation), so the same id may recur under
                // another name or relation.
                database.execSQL("CREATE TABLE IF NOT EXISTS absent_day (id INTEGER NOT NULL," +
                        "name TEXT NOT NULL, duration INTEGER NOT NULL, color INTEGER NOT NULL, " +
                        "relation TEXT NOT NULL, PRIMARY KEY(id, name, relation))");
                database.execSQL("ALTER TABLE day_info ADD COLUMN absent_day INTEGER DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN weekend_base_hours_percentage REAL DEFAULT 1.5 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN weekend_percentage_rate1 REAL DEFAULT 1.75 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN weekend_percentage_rate2 REAL DEFAULT 2 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN weekend_base_hours REAL DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE job_setting ADD COLUMN weekend_overtime REAL DEFAULT 0 NOT NULL");
                database.execSQL("CREATE TABLE IF NOT EXISTS notification (id INTEGER NOT NULL," +
                        "user INTEGER NOT NULL, job INTEGER NOT NULL, info TEXT NOT NULL, " +
                        "created TEXT NOT NULL, type INTEGER NOT NULL, PRIMARY KEY(id))");
                // relation gets its own copy of the wage columns with the same defaults as in
                // job_setting, except salary_type, which defaults to 0 here instead of NULL.
                database.execSQL("ALTER TABLE relation ADD COLUMN hourly_wages REAL DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE relation ADD COLUMN salary_type INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE relation ADD COLUMN start_period INTEGER DEFAULT 1 NOT NULL");
                database.execSQL("ALTER TABLE relation ADD COLUMN currency TEXT" + currencyDefault());
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_5_6 Exception " + e.getMessage());
            }
        }
    };

    private static final Migration migration6To7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // An added NOT NULL column needs a default, so every relation row present at this
                // step receives the same fixed created timestamp.
                database.execSQL("ALTER TABLE relation ADD COLUMN created TEXT NOT NULL DEFAULT '2020-11-01 00:00:00'");
                database.execSQL("ALTER TABLE relation ADD COLUMN status INTEGER DEFAULT 0 NOT NULL");
                database.execSQL("ALTER TABLE relation ADD COLUMN role TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE relation ADD COLUMN description TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE relation ADD COLUMN lock_date TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE relation ADD COLUMN day_duration INTEGER DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_6_7 Exception " + e.getMessage());
            }
        }
    };

    /**
     * Rebuilds job_setting, relation, notification and absent_day because SQLite's ALTER TABLE
     * cannot change a column's type or a table's key, then adds role and group tables. The rethrow
     * in the catch makes the call that opens the database fail with the error instead of
     * continuing past it.
     */
    private static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // The key becomes (j_id, local). shift is not listed in the copy below, so it gets
                // its default of 0 on every copied row.
                database.execSQL("CREATE TABLE new_job_setting (j_id INTEGER NOT NULL, local INTEGER NOT NULL, color INTEGER NOT NULL, shift INTEGER DEFAULT 0 NOT NULL," +
                        " hourly_wages REAL NOT NULL, base_salary REAL NOT NULL, currency TEXT, salary_type INTEGER, period_type INTEGER, start_period INTEGER NOT NULL," +
                        " percentage_rate1 REAL NOT NULL, percentage_rate2 REAL NOT NULL, overtime2 REAL NOT NULL, weekend_base_hours_percentage REAL NOT NULL, weekend_percentage_rate1 REAL NOT NULL," +
                        " weekend_percentage_rate2 REAL NOT NULL, weekend_base_hours REAL NOT NULL, weekend_overtime REAL NOT NULL, PRIMARY KEY(j_id, local))");
                // Old salary_type values move into period_type; the new salary_type column is not
                // listed, so it is NULL for every copied row.
                database.execSQL("INSERT INTO new_job_setting (j_id, local, color, hourly_wages, base_salary, currency, period_type, start_period, percentage_rate1," +
                        " percentage_rate2, overtime2, weekend_base_hours_percentage, weekend_percentage_rate1, weekend_percentage_rate2, weekend_base_hours, weekend_overtime) SELECT" +
                        " j_id, local, color, hourly_wages, base_salary, currency, salary_type, start_period, percentage_rate1, percentage_rate2, overtime2, weekend_base_hours_percentage," +
                        " weekend_percentage_rate1, weekend_percentage_rate2, weekend_base_hours, weekend_overtime FROM job_setting");
                // The old table has to be dropped before the rename, since job_setting must be a
                // free name for the copy to take it.
                database.execSQL("DROP TABLE job_setting");
                database.execSQL("ALTER TABLE new_job_setting RENAME TO job_setting");

                // role changes from TEXT to INTEGER here, and group is quoted with backticks
                // because GROUP is an SQL keyword.
                database.execSQL("CREATE TABLE new_relation (userID INTEGER NOT NULL, jobID INTEGER NOT NULL, created TEXT," +
                        "permission INTEGER, status INTEGER, hourly_wages REAL NOT NULL, salary_type INTEGER, period_type INTEGER," +
                        " start_period INTEGER NOT NULL, currency TEXT, `group` INTEGER NOT NULL, role INTEGER NOT NULL, description TEXT," +
                        " lock_date TEXT , day_duration INTEGER NOT NULL, payment_account_id TEXT, color INTEGER NOT NULL," +
                        " PRIMARY KEY(userID, jobID))");
                // Copied rows get group, role and color set to 0 and take old salary_type in
                // period_type; the unlisted columns salary_type, permission, description,
                // lock_date and payment_account_id are NULL.
                database.execSQL("INSERT INTO new_relation (userID, jobID, created, status, hourly_wages, period_type, start_period, currency, `group`, role, day_duration, color) " +
                        "SELECT userID, jobID, created, status, hourly_wages, salary_type, start_period, currency, 0, 0, day_duration, 0 FROM relation");
                database.execSQL("DROP TABLE relation");
                database.execSQL("ALTER TABLE new_relation RENAME TO relation");

                // notification is dropped and recreated with new columns, so its rows are not
                // carried over. Without IF EXISTS the drop throws if the table is absent, which
                // aborts this whole step.
                database.execSQL("DROP TABLE notification");
                database.execSQL("CREATE TABLE notification (id INTEGER NOT NULL," +
                        "user INTEGER NOT NULL, job INTEGER NOT NULL, edit_shift INTEGER NOT NULL, old_shift INTEGER NOT NULL, " +
                        "original INTEGER NOT NULL, created TEXT NOT NULL, type INTEGER NOT NULL, PRIMARY KEY(id))");

                //change absent shift saving ID from relation to job
                database.execSQL("CREATE TABLE new_absent_day (id INTEGER NOT NULL," +
                        "job INTEGER NOT NULL, isLocal INTEGER NOT NULL, name TEXT NOT NULL, duration INTEGER NOT NULL, color INTEGER NOT NULL," +
                        " PRIMARY KEY(id, job, isLocal, name))");
                // job is the number after the '-' that follows the user id in relation (a leading
                // '-' is the user id's sign), for example '4-17&true' and '-2-17&true' give 17.
                // Every copied row is marked isLocal = 1.
                database.execSQL("INSERT INTO new_absent_day (id, job, isLocal, name, duration, color) " +
                        "SELECT id, CAST(substr(relation, INSTR(substr(relation, 2), '-')+2) AS INTEGER) as job, 1 as isLocal, name, duration, color FROM absent_day");

                database.execSQL("DROP TABLE absent_day");
                database.execSQL("ALTER TABLE new_absent_day RENAME TO absent_day");

                //add group and roles
                database.execSQL("CREATE TABLE IF NOT EXISTS role (id INTEGER NOT NULL, job INTEGER NOT NULL, name TEXT NOT NULL, PRIMARY KEY(id))");
                // The unique indexes reject a second role or group with the same name in one job;
                // CREATE UNIQUE INDEX has no IF NOT EXISTS here, so it throws if the index is
                // already there.
                database.execSQL("CREATE UNIQUE INDEX role_index ON role (job, name)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `group` (id INTEGER NOT NULL, job INTEGER NOT NULL, name TEXT NOT NULL, manager_id INTEGER DEFAULT 0 NOT NULL, PRIMARY KEY(id))");
                database.execSQL("CREATE UNIQUE INDEX group_index ON `group` (job, name)");
            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_7_8 Exception " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Adds adjustment and adjustment_request, both keyed by (id, job, is_local), so an id can
     * repeat across jobs and between local and non-local rows.
     */
    private static final Migration migration8To9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {

                database.execSQL("CREATE TABLE IF NOT EXISTS adjustment (id INTEGER NOT NULL, job INTEGER NOT NULL, " +
                        "is_local INTEGER NOT NULL, name TEXT NOT NULL, type INTEGER NOT NULL, `plan` INTEGER NOT NULL, " +
                        "period INTEGER NOT NULL, auto_confirm INTEGER NOT NULL, value REAL NOT NULL, " +
                        "active INTEGER NOT NULL, info TEXT NOT NULL, PRIMARY KEY(id, job, is_local))");

                database.execSQL("CREATE TABLE IF NOT EXISTS adjustment_request (id INTEGER NOT NULL, job INTEGER NOT NULL, " +
                        "is_local INTEGER NOT NULL, user_id INTEGER NOT NULL, created TEXT NOT NULL, date TEXT NOT NULL, " +
                        "type INTEGER NOT NULL, amount REAL NOT NULL, note TEXT DEFAULT '' NOT NULL, status INTEGER NOT NULL, PRIMARY KEY(id, job, is_local))");

                // The quoted default '0' is stored as the integer 0 through the column's INTEGER
                // affinity.
                database.execSQL("ALTER TABLE relation ADD COLUMN payment_type INTEGER DEFAULT '0' NOT NULL");

            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_8_9 Exception " + e.getMessage());
            }
        }
    };
    /**
     * Adds enable_monitor to job and a salary_history table, then rebuilds relation with overtime
     * and weekend settings.
     */
    private static final Migration migration9To10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {

                database.execSQL("ALTER TABLE job ADD COLUMN enable_monitor INTEGER DEFAULT 0 NOT NULL");

                // salary_history is keyed by (id, is_local) without job, unlike adjustment, and
                // its date may be NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS salary_history (id INTEGER NOT NULL," +
                        "job INTEGER NOT NULL, is_local INTEGER NOT NULL, user_id INTEGER NOT NULL, date TEXT, hourly_wages REAL NOT NULL, PRIMARY KEY(id, is_local))");

                // Rebuilt rather than altered so the new overtime and weekend columns can be NOT
                // NULL without defaults. The name new_relation is free again because 7→8 renamed
                // that table to relation.
                database.execSQL("CREATE TABLE new_relation (userID INTEGER NOT NULL, jobID INTEGER NOT NULL, created TEXT," +
                        "permission INTEGER, status INTEGER, hourly_wages REAL NOT NULL, salary_type INTEGER, period_type INTEGER, " +
                        "start_period INTEGER NOT NULL, currency TEXT, `group` INTEGER NOT NULL, role INTEGER NOT NULL, description TEXT, " +
                        "lock_date TEXT , day_duration INTEGER NOT NULL, payment_account_id TEXT, color INTEGER NOT NULL, payment_type INTEGER NOT NULL," +
                        " enable_overtime INTEGER NOT NULL,base_hours REAL NOT NULL,overtime REAL NOT NULL,percentage_rate1 REAL NOT NULL," +
                        "percentage_rate2 REAL NOT NULL,enable_monitor INTEGER NOT NULL,enable_weekend_overtime INTEGER NOT NULL," +
                        "weekend_base_hours_percentage REAL NOT NULL,weekend_base_hours REAL NOT NULL,weekend_overtime REAL NOT NULL," +
                        "weekend_percentage_rate1 REAL NOT NULL,weekend_percentage_rate2 REAL NOT NULL,weekend_days TEXT," +
                        "PRIMARY KEY(userID, jobID))");
                // The twelve overtime, monitor and weekend columns get a literal 0 on every
                // existing row. weekend_days is not listed and stays NULL, and the other columns
                // are copied by name.
                database.execSQL("INSERT INTO new_relation (userID, jobID, hourly_wages, salary_type, period_type, start_period, currency, `group`, " +
                        "role, description, lock_date, day_duration, payment_account_id, color, payment_type, enable_overtime, base_hours, "+
                        "overtime, percentage_rate1, percentage_rate2, enable_monitor, enable_weekend_overtime, " +
                        "weekend_base_hours_percentage, weekend_base_hours, weekend_overtime, weekend_percentage_rate1, weekend_percentage_rate2, created, permission, status) SELECT" +
                        " userID, jobID, hourly_wages, salary_type, period_type, start_period, currency, `group`, " +
                        "role, description, lock_date, day_duration, payment_account_id, color, payment_type, 0, 0, 0, 0, 0," +
                        " 0, 0, 0, 0, 0, 0, 0, created, permission, status FROM relation");
                database.execSQL("DROP TABLE relation");
                database.execSQL("ALTER TABLE new_relation RENAME TO relation");

            } catch (Exception e) {
                CommonUtils.logError("MIGRATION_9_10 Exception " + e.getMessage());
            }
        }
    };

    /**
     * Builds the database on the first call and returns the cached one afterwards; synchronized so
     * two threads racing on the first call cannot build two instances. Passing the application
     * context keeps the singleton from holding on to a shorter-lived context such as an Activity.
     * If building throws, the error is logged and null is returned, and the next call tries again.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            try {
                RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context.getApplicationContext(),
                        AppDatabase.class, "simple-time-db");
                // Room chains these by version when the database is first opened, not in build.
                // For example, a file at version 6 runs 6→7, 7→8, 8→9 and 9→10 in turn.
                builder.addMigrations(migration1To2);
                builder.addMigrations(migration2To3);
                builder.addMigrations(migration3To4);
                builder.addMigrations(migration4To5);
                builder.addMigrations(migration5To6);
                builder.addMigrations(migration6To7);
                builder.addMigrations(migration7To8);
                builder.addMigrations(migration8To9);
                builder.addMigrations(migration9To10);
                instance = builder.build();
            } catch (Exception e) {
                CommonUtils.logError("AppDatabase Exception " + e.getMessage());
            }
        }
        return instance;
    }

    /**
     * Room supplies the implementations of these abstract getters. Callers reach them through the
     * instance returned by getInstance, so they must handle its null case.
     */
    public abstract JobSettingDao companySettingsDao();

    public abstract TimeEntryDao expenseDao();

    public abstract EventDao groupDao();

    public abstract ShiftDao companyDao();

    public abstract ShiftDao2 dailyRecordDao();

    public abstract ShiftDao3 shiftDao();

    public abstract UserDao userDao();

    public abstract PayrollDao payrollDao();

    public abstract AdjustmentDao payRuleDao();

    public abstract AbsentDayDao absentDayDao();

    public abstract DayInfoDao shiftEntryDao();

    public abstract RoleDao roleDao();

    public abstract WageDao jobDao();
}
