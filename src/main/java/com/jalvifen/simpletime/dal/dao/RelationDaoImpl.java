/*
 * Stores and loads Job records in a SQLite table named relation through Room, with each row found
 * by its userID and jobID pair. The constructor builds three statement adapters that hold the
 * insert, delete and update SQL and copy Job fields onto numbered placeholders. The write methods
 * each run one adapter call inside a transaction. The read methods return LiveData backed by a
 * Callable, which the invalidation tracker reruns whenever the relation table changes; each run
 * maps cursor columns back into Job objects. The six converter fields are shared by the write
 * binders and the read mappers, so each enum or date goes out and comes back through the same
 * converter.
 */
package com.jalvifen.simpletime.dal.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.simpletime.dal.CompanyStatusConverter;
import com.jalvifen.simpletime.dal.DateTimeConverter;
import com.jalvifen.simpletime.dal.PaymentTypeConverter;
import com.jalvifen.simpletime.dal.PermissionConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentModeConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentStatusConverter;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements WageDao against the relation table. All fields are final and set during construction,
 * so one instance can serve any number of reads and writes; the adapters and converters are reused
 * on every call rather than created per call.
 */
public final class RelationDaoImpl implements WageDao {
    /**
     * Supplies transactions for the write methods, the invalidation tracker that drives the
     * LiveData reads, and the connection that DBUtil.query runs each read against.
     */
    private final RoomDatabase database;

    /**
     * Holds the INSERT OR REPLACE statement and its binder; insert and insertAll both go through
     * it, so a change to its column list affects both.
     */
    private final EntityInsertionAdapter<Job> insertionAdapter;

    /**
     * Turns both date columns, created and lock_date, into strings on write and back into
     * DateValue on read. A null string from format is stored as SQL NULL, and whatever the column
     * holds, null included, is handed to parse on read.
     */
    private final DateTimeConverter dateConverter = new DateTimeConverter();

    /**
     * Maps Job.Permission to the integer stored in the permission column (placeholder 4) and back
     * through fromInt when rows are read.
     */
    private final PermissionConverter permissionConverter = new PermissionConverter();

    /**
     * Converts the status value for column 5 on write. On read its result is applied through
     * setStatus after the Job is built, because the Job constructor call here takes no status
     * argument.
     */
    private final CompanyStatusConverter statusConverter = new CompanyStatusConverter();

    /**
     * Converts Settings2.RateType to and from the integer kept in salary_type; the write side uses
     * toOrdinal and the read side fromOrdinal, so both must agree on the numbering.
     */
    private final AdjustmentModeConverter salaryTypeConverter = new AdjustmentModeConverter();

    /**
     * Converts Settings2.PeriodType to and from the integer in period_type, using the same
     * toOrdinal and fromOrdinal pairing as the salary type converter.
     */
    private final AdjustmentStatusConverter periodTypeConverter = new AdjustmentStatusConverter();

    /**
     * Converts Job.PaymentType to and from the integer in payment_type, placeholder 23 on write
     * and the payment_type column on read.
     */
    private final PaymentTypeConverter paymentTypeConverter = new PaymentTypeConverter();

    /**
     * Holds the DELETE statement; only the two key values of the Job passed in are read, so every
     * other field is ignored when deleting.
     */
    private final EntityDeletionOrUpdateAdapter<Job> deletionAdapter;

    /**
     * Holds the UPDATE statement; it rewrites every column of the row whose key matches the Job's
     * userId and jobId.
     */
    private final EntityDeletionOrUpdateAdapter<Job> updateAdapter;

    /**
     * The field initializers for the converters run before this body, so every converter exists by
     * the time any adapter's bind method uses one. The adapters are only built here; none of their
     * SQL runs until a write method is called.
     */
    public RelationDaoImpl(final RoomDatabase _database) {
        this.database = _database;
        // The insertion binder fills placeholders 1 to 31 in the exact order of the column list
        // returned by createQuery; adding or moving a column means changing both together, and the
        // update binder as well.
        this.insertionAdapter = new EntityInsertionAdapter<Job>(_database) {
            @Override
            public String createQuery() {
                // In SQLite, OR REPLACE makes a clash with a unique or primary key delete the old
                // row and then insert this one, so insert works as an overwrite for an existing
                // key instead of failing.
                return "INSERT OR REPLACE INTO `relation` (`userID`,`jobID`,`created`,`permission`,`status`,`hourly_wages`,`salary_type`,`period_type`,`start_period`,`currency`,`group`,`role`,`description`,`lock_date`,`day_duration`,`payment_account_id`,`color`,`enable_overtime`,`base_hours`,`overtime`,`percentage_rate1`,`percentage_rate2`,`payment_type`,`enable_monitor`,`enable_weekend_overtime`,`weekend_base_hours_percentage`,`weekend_base_hours`,`weekend_overtime`,`weekend_percentage_rate1`,`weekend_percentage_rate2`,`weekend_days`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Every field of the Job is written on every insert; there is no partial insert, so a
            // default left on the Job replaces whatever the row held before.
            @Override
            public void bind(SupportSQLiteStatement stmt, Job value) {
                // Positions 1 and 2 are the key columns userID and jobID; they are bound as longs
                // from the Job's ids.
                stmt.bindLong(1, value.getUserId());
                stmt.bindLong(2, value.getJobId());
                // A null date must go through bindNull rather than bindString, because the Android
                // statement binding rejects a null string argument with an exception.
                final String _tmp = dateConverter.format(value.getCreated());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                // Permission and status are stored as integers produced by their converters, not
                // as names, so the numbering the converters use is what ends up on disk.
                stmt.bindLong(4, permissionConverter.toInt(value.getPermission()));
                stmt.bindLong(5, statusConverter.toInt(value.getStatus()));
                // The float wage is widened to double for bindDouble; for example 12.5f is stored
                // as 12.5 and read back by getFloat as 12.5f, while a value not exact in float
                // keeps only float precision.
                stmt.bindDouble(6, (double) value.getHourlyWage());
                // Salary and period types go into columns 7 and 8 as the integers their converters
                // return.
                stmt.bindLong(7, salaryTypeConverter.toOrdinal(value.getSalaryType()));
                stmt.bindLong(8, periodTypeConverter.toOrdinal(value.getPeriodType()));
                // start_period is bound as a long, matching the getLong used to read it back, so
                // no narrowing happens on this column.
                stmt.bindLong(9, value.getStartPeriod());
                // The same null check as the dates applies to every nullable string: currency,
                // description, payment_account_id and weekend_days are each written as SQL NULL
                // when the getter returns null.
                if (value.getCurrency() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getCurrency());
                }
                // group and role are plain integers with no converter; whatever int the Job holds
                // is stored unchanged.
                stmt.bindLong(11, value.getGroup());
                stmt.bindLong(12, value.getRole());
                if (value.getDescription() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDescription());
                }
                // lock_date uses the same date converter and the same null rule as created at
                // position 3.
                final String _tmp_1 = dateConverter.format(value.getLockDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_1);
                }
                // day_duration is stored as a plain integer from getDayDuration.
                stmt.bindLong(15, value.getDayDuration());
                // The payment account id is a string column, so a null id becomes SQL NULL instead
                // of an empty string.
                if (value.getPaymentAccountId() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getPaymentAccountId());
                }
                // The color int goes to column 17 unchanged; a negative int color is stored as a
                // negative integer, since bindLong widens it with its sign kept.
                stmt.bindLong(17, value.getColor());
                // SQLite has no boolean type, so flags are stored as 1 or 0; the read mappers
                // treat any nonzero value as true.
                final int _tmp_2 = value.isOvertimeEnabled() ? 1 : 0;
                stmt.bindLong(18, _tmp_2);
                // Positions 19 to 22 take base_hours, overtime and the two percentage rates, each
                // widened from float to double.
                stmt.bindDouble(19, (double) value.getBaseHours());
                stmt.bindDouble(20, (double) value.getOvertime());
                stmt.bindDouble(21, (double) value.getRate1());
                stmt.bindDouble(22, (double) value.getRate2());
                // Payment type goes to column 23 as the integer from its converter.
                stmt.bindLong(23, paymentTypeConverter.toInt(value.getPaymentType()));
                // The monitor flag goes to enable_monitor as 1 or 0.
                final int _tmp_3 = value.isMonitorScreen() ? 1 : 0;
                stmt.bindLong(24, _tmp_3);
                final int _tmp_4 = value.isArchived() ? 1 : 0;
                stmt.bindLong(25, _tmp_4);
                // Positions 26 to 30 take five float values, widened to double, in the order of
                // the columns from weekend_base_hours_percentage through weekend_percentage_rate2.
                stmt.bindDouble(26, (double) value.getMultiplier1());
                stmt.bindDouble(27, (double) value.getMultiplier2());
                stmt.bindDouble(28, (double) value.getMultiplier3());
                stmt.bindDouble(29, (double) value.getMultiplier4());
                stmt.bindDouble(30, (double) value.getMultiplier5());
                // The working-days value is stored as a string in the weekend_days column; the
                // read side hands that string back through setWorkingDaysJson without parsing it.
                if (value.getWorkingDaysJson() == null) {
                    stmt.bindNull(31);
                } else {
                    stmt.bindString(31, value.getWorkingDaysJson());
                }
            }
        };
        // The delete binder needs only the key pair; a Job whose key has no row deletes nothing
        // and raises no error.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Job>(_database) {
            @Override
            public String createQuery() {
                // Both key columns must match, so a row with the same jobID but another userID is
                // left in place.
                return "DELETE FROM `relation` WHERE `userID` = ? AND `jobID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Job value) {
                // The binding order follows the WHERE clause: userID is placeholder 1 and jobID is
                // placeholder 2.
                stmt.bindLong(1, value.getUserId());
                stmt.bindLong(2, value.getJobId());
            }
        };
        // The update binder repeats the insertion binder for placeholders 1 to 31 and then binds
        // the key again for the WHERE clause at 32 and 33.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Job>(_database) {
            @Override
            public String createQuery() {
                // With OR ABORT, a constraint violation undoes only this statement and raises an
                // error; that error leaves update before setTransactionSuccessful, so the
                // surrounding transaction is rolled back. The SET list follows the same column
                // order as the insert, which is what lets both binders share one numbering.
                return "UPDATE OR ABORT `relation` SET `userID` = ?,`jobID` = ?,`created` = ?,`permission` = ?,`status` = ?,`hourly_wages` = ?,`salary_type` = ?,`period_type` = ?,`start_period` = ?,`currency` = ?,`group` = ?,`role` = ?,`description` = ?,`lock_date` = ?,`day_duration` = ?,`payment_account_id` = ?,`color` = ?,`enable_overtime` = ?,`base_hours` = ?,`overtime` = ?,`percentage_rate1` = ?,`percentage_rate2` = ?,`payment_type` = ?,`enable_monitor` = ?,`enable_weekend_overtime` = ?,`weekend_base_hours_percentage` = ?,`weekend_base_hours` = ?,`weekend_overtime` = ?,`weekend_percentage_rate1` = ?,`weekend_percentage_rate2` = ?,`weekend_days` = ? WHERE `userID` = ? AND `jobID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Job value) {
                // Because the key is bound both in SET and in WHERE from the same Job, an update
                // can never move a row to a new key; for a Job with userId 3 and jobId 7 it sets
                // userID = 3, jobID = 7 where userID = 3 and jobID = 7.
                stmt.bindLong(1, value.getUserId());
                stmt.bindLong(2, value.getJobId());
                final String _tmp = dateConverter.format(value.getCreated());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                stmt.bindLong(4, permissionConverter.toInt(value.getPermission()));
                stmt.bindLong(5, statusConverter.toInt(value.getStatus()));
                stmt.bindDouble(6, (double) value.getHourlyWage());
                stmt.bindLong(7, salaryTypeConverter.toOrdinal(value.getSalaryType()));
                stmt.bindLong(8, periodTypeConverter.toOrdinal(value.getPeriodType()));
                // start_period is bound as a long here too, so insert and update store it in the
                // same form.
                stmt.bindLong(9, value.getStartPeriod());
                if (value.getCurrency() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getCurrency());
                }
                stmt.bindLong(11, value.getGroup());
                stmt.bindLong(12, value.getRole());
                if (value.getDescription() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDescription());
                }
                // lock_date follows the same format-or-null rule as in the insertion binder; keep
                // both binders in step when changing a column.
                final String _tmp_1 = dateConverter.format(value.getLockDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_1);
                }
                stmt.bindLong(15, value.getDayDuration());
                if (value.getPaymentAccountId() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getPaymentAccountId());
                }
                stmt.bindLong(17, value.getColor());
                final int _tmp_2 = value.isOvertimeEnabled() ? 1 : 0;
                stmt.bindLong(18, _tmp_2);
                stmt.bindDouble(19, (double) value.getBaseHours());
                stmt.bindDouble(20, (double) value.getOvertime());
                stmt.bindDouble(21, (double) value.getRate1());
                stmt.bindDouble(22, (double) value.getRate2());
                // Payment type uses the same converter and position as on insert.
                stmt.bindLong(23, paymentTypeConverter.toInt(value.getPaymentType()));
                final int _tmp_3 = value.isMonitorScreen() ? 1 : 0;
                stmt.bindLong(24, _tmp_3);
                final int _tmp_4 = value.isArchived() ? 1 : 0;
                stmt.bindLong(25, _tmp_4);
                stmt.bindDouble(26, (double) value.getMultiplier1());
                stmt.bindDouble(27, (double) value.getMultiplier2());
                stmt.bindDouble(28, (double) value.getMultiplier3());
                stmt.bindDouble(29, (double) value.getMultiplier4());
                // Position 30 ends the same five-value float run as the insert binder, in the same
                // column order.
                stmt.bindDouble(30, (double) value.getMultiplier5());
                if (value.getWorkingDaysJson() == null) {
                    stmt.bindNull(31);
                } else {
                    stmt.bindString(31, value.getWorkingDaysJson());
                }
                // Key of the row to update (WHERE clause)
                stmt.bindLong(32, value.getUserId());
                // Placeholder 33 is jobID in the WHERE clause; together with userID at 32 it
                // selects at most the rows holding exactly this key.
                stmt.bindLong(33, value.getJobId());
            }
        };
    }

    /**
     * Returns every row whose userID matches. Nothing is read when this is called: the query runs
     * each time the LiveData is observed and again after each change to the relation table, and a
     * user with no rows yields an empty list, not null.
     */
    @Override
    public LiveData<List<Job>> getByUser(int userID) {
      final String _sql = "SELECT * FROM relation WHERE userID = ?";
      // Takes a pooled statement sized for one argument; it is kept for as long as the Callable
      // lives, because every rerun binds the same argument again.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      // Arguments are numbered from 1, so the single userID goes to the first placeholder.
      int _argIndex = 1;
      _statement.bindLong(_argIndex, userID);
      // The table array tells the tracker which tables to watch; a write to any other table does
      // not rerun this query. The false flag runs the Callable without wrapping it in a
      // transaction.
      return database.getInvalidationTracker().createLiveData(new String[]{"relation"}, false, new Callable<List<Job>>() {
            @Override
            public List<Job> call() {
                // The false argument tells DBUtil not to copy the cursor into memory first, and
                // null means the query cannot be cancelled.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are found by name on each run, so the order of SELECT *
                    // does not matter; a column missing from the table makes getColumnIndexOrThrow
                    // throw IllegalArgumentException and the whole run fails.
                    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                    final int _cursorIndexOfJobID = CursorUtil.getColumnIndexOrThrow(_cursor, "jobID");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfStartPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
                    final int _cursorIndexOfDayDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "day_duration");
                    final int _cursorIndexOfPaymentAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_account_id");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_overtime");
                    final int _cursorIndexOfBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "base_hours");
                    final int _cursorIndexOfOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime");
                    final int _cursorIndexOfRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_type");
                    final int _cursorIndexOfMonitorScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfWeekendOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_weekend_overtime");
                    final int _cursorIndexOfWeekendBaseHoursPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfWeekendBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfWeekendOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    final int _cursorIndexOfWeekendRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfWeekendRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    // The weekend_days index is read here but used only after the Job is built,
                    // through setWorkingDaysJson.
                    final int _cursorIndexOfWeekendDays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_days");
                    // The list is sized to the cursor's row count, so for 4 matching rows the
                    // ArrayList starts with room for 4 and does not grow while filling.
                    final List<Job> _result = new ArrayList<Job>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext both advances and
                    // tests; with zero rows the loop body never runs.
                    while (_cursor.moveToNext()) {
                        final Job _item;
                        final int _tmpUserID;
                        _tmpUserID = _cursor.getInt(_cursorIndexOfUserID);
                        final int _tmpJobId;
                        _tmpJobId = _cursor.getInt(_cursorIndexOfJobID);
                        final DateValue _tmpCreated;
                        final String _tmp;
                        // A NULL created column reaches parse as null; what comes back then is up
                        // to the date converter.
                        _tmp = _cursor.getString(_cursorIndexOfCreated);
                        _tmpCreated = dateConverter.parse(_tmp);
                        final Job.Permission _tmpPermission;
                        final int _tmp_1;
                        // The permission integer is read first and converted second, so an integer
                        // the converter does not recognize is handled, or rejected, inside
                        // fromInt.
                        _tmp_1 = _cursor.getInt(_cursorIndexOfPermission);
                        _tmpPermission = permissionConverter.fromInt(_tmp_1);
                        final float _tmpHourlyWage;
                        // getFloat narrows the stored double back to float, reversing the widening
                        // done at bind time.
                        _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
                        final Settings2.RateType _tmpSalaryType;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfSalaryType);
                        _tmpSalaryType = salaryTypeConverter.fromOrdinal(_tmp_2);
                        final Settings2.PeriodType _tmpPeriodType;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPeriodType);
                        _tmpPeriodType = periodTypeConverter.fromOrdinal(_tmp_3);
                        final long _tmpStartPeriod;
                        // start_period is read with getLong so values beyond the int range survive
                        // the round trip.
                        _tmpStartPeriod = _cursor.getLong(_cursorIndexOfStartPeriod);
                        final String _tmpCurrency;
                        // getString returns null for a NULL column, so currency, description and
                        // payment account id come back null exactly when they were written as
                        // null.
                        _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                        final int _tmpGroup;
                        _tmpGroup = _cursor.getInt(_cursorIndexOfGroup);
                        final int _tmpRole;
                        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        final DateValue _tmpLockDate;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfLockDate);
                        _tmpLockDate = dateConverter.parse(_tmp_4);
                        final int _tmpDayDuration;
                        _tmpDayDuration = _cursor.getInt(_cursorIndexOfDayDuration);
                        final String _tmpPaymentAccountId;
                        _tmpPaymentAccountId = _cursor.getString(_cursorIndexOfPaymentAccountId);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpEnableOvertime;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfOvertimeEnabled);
                        // Any nonzero value counts as true, so a stored 1 or 2 gives true and only
                        // 0 gives false.
                        _tmpEnableOvertime = _tmp_5 != 0;
                        final float _tmpBaseHours;
                        _tmpBaseHours = _cursor.getFloat(_cursorIndexOfBaseHours);
                        final float _tmpOvertime;
                        _tmpOvertime = _cursor.getFloat(_cursorIndexOfOvertime);
                        final float _tmpRate1;
                        _tmpRate1 = _cursor.getFloat(_cursorIndexOfRate1);
                        final float _tmpRate2;
                        _tmpRate2 = _cursor.getFloat(_cursorIndexOfRate2);
                        final Job.PaymentType _tmpPaymentType;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfPaymentType);
                        // Payment type is restored from its stored integer through the same
                        // converter that wrote it.
                        _tmpPaymentType = paymentTypeConverter.fromInt(_tmp_6);
                        final boolean _tmpMonitorScreen;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfMonitorScreen);
                        // enable_monitor is decoded with the same nonzero test as enable_overtime.
                        _tmpMonitorScreen = _tmp_7 != 0;
                        final boolean _tmpWeekendOvertimeEnabled;
                        final int _tmp_8;
                        _tmp_8 = _cursor.getInt(_cursorIndexOfWeekendOvertimeEnabled);
                        // enable_weekend_overtime uses the same nonzero test before it goes to the
                        // constructor.
                        _tmpWeekendOvertimeEnabled = _tmp_8 != 0;
                        final float _tmpWeekendBaseHoursPercent;
                        // The five weekend floats are read in column order and passed to the
                        // constructor in that same order after the weekend overtime flag.
                        _tmpWeekendBaseHoursPercent = _cursor.getFloat(_cursorIndexOfWeekendBaseHoursPercent);
                        final float _tmpWeekendBaseHours;
                        _tmpWeekendBaseHours = _cursor.getFloat(_cursorIndexOfWeekendBaseHours);
                        final float _tmpWeekendOvertime;
                        _tmpWeekendOvertime = _cursor.getFloat(_cursorIndexOfWeekendOvertime);
                        final float _tmpWeekendRate1;
                        _tmpWeekendRate1 = _cursor.getFloat(_cursorIndexOfWeekendRate1);
                        final float _tmpWeekendRate2;
                        _tmpWeekendRate2 = _cursor.getFloat(_cursorIndexOfWeekendRate2);
                        // The constructor takes jobId before userId and color third, unlike the
                        // column order; since both ids are ints, swapping the first two arguments
                        // would compile and silently swap keys.
                        _item = new Job(_tmpJobId,_tmpUserID,_tmpColor,_tmpCreated,_tmpPermission,_tmpHourlyWage,_tmpSalaryType,_tmpPeriodType,_tmpStartPeriod,_tmpCurrency,_tmpGroup,_tmpRole,_tmpDescription,_tmpLockDate,_tmpDayDuration,_tmpPaymentType,_tmpPaymentAccountId,_tmpEnableOvertime,_tmpBaseHours,_tmpOvertime,_tmpRate1,_tmpRate2,_tmpMonitorScreen,_tmpWeekendOvertimeEnabled,_tmpWeekendBaseHoursPercent,_tmpWeekendBaseHours,_tmpWeekendOvertime,_tmpWeekendRate1,_tmpWeekendRate2);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        // Status and the weekend_days string are applied after construction
                        // because the constructor takes neither; both setters run before the item
                        // is added to the list.
                        _item.setStatus(statusConverter.fromInt(_tmpStatus));
                        _item.setWorkingDaysJson(_cursor.getString(_cursorIndexOfWeekendDays));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally releases the cursor even when a converter or a missing
                    // column throws partway through the rows.
                    _cursor.close();
                }
            }

            // The pooled statement is returned only when the Callable is garbage collected, since
            // the LiveData may rerun the same bound statement any number of times before then.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns the single row for this job and user. The first parameter binds to jobID and the
     * second to userID, so getByUserAndId(7, 3) queries jobID = 7 AND userID = 3; with no match
     * the LiveData carries null.
     */
    @Override
    public LiveData<Job> getByUserAndId(int jid, int uid) {
      final String _sql = "SELECT * FROM relation WHERE jobID = ? AND userID = ?";
      // The statement is sized for two arguments, matching the two placeholders in the SQL.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, jid);
      // The index is set explicitly to 2 so that uid lands on the userID placeholder.
      _argIndex = 2;
      _statement.bindLong(_argIndex, uid);
      // As with the list query, any change to the relation table reruns the lookup and pushes the
      // new Job, or null once the row is deleted.
      return database.getInvalidationTracker().createLiveData(new String[]{"relation"}, false, new Callable<Job>() {
            @Override
            public Job call() {
                // The query runs on the thread that invokes the Callable, which is the tracker's
                // executor, not the caller of getByUserAndId.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                    final int _cursorIndexOfJobID = CursorUtil.getColumnIndexOrThrow(_cursor, "jobID");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfStartPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
                    final int _cursorIndexOfDayDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "day_duration");
                    final int _cursorIndexOfPaymentAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_account_id");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_overtime");
                    final int _cursorIndexOfBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "base_hours");
                    final int _cursorIndexOfOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime");
                    final int _cursorIndexOfRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_type");
                    final int _cursorIndexOfMonitorScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfWeekendOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_weekend_overtime");
                    final int _cursorIndexOfWeekendBaseHoursPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfWeekendBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfWeekendOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    final int _cursorIndexOfWeekendRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfWeekendRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfWeekendDays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_days");
                    final Job _result;
                    // Only the first row is mapped; if more than one row matched, the others would
                    // be ignored.
                    if(_cursor.moveToFirst()) {
                        final int _tmpUserID;
                        _tmpUserID = _cursor.getInt(_cursorIndexOfUserID);
                        final int _tmpJobId;
                        _tmpJobId = _cursor.getInt(_cursorIndexOfJobID);
                        final DateValue _tmpCreated;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreated);
                        // created is parsed per row exactly as in the list mapper, so a change to
                        // the date format has to keep the converter able to read rows written
                        // earlier.
                        _tmpCreated = dateConverter.parse(_tmp);
                        final Job.Permission _tmpPermission;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfPermission);
                        _tmpPermission = permissionConverter.fromInt(_tmp_1);
                        final float _tmpHourlyWage;
                        _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
                        final Settings2.RateType _tmpSalaryType;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfSalaryType);
                        _tmpSalaryType = salaryTypeConverter.fromOrdinal(_tmp_2);
                        final Settings2.PeriodType _tmpPeriodType;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPeriodType);
                        _tmpPeriodType = periodTypeConverter.fromOrdinal(_tmp_3);
                        final long _tmpStartPeriod;
                        // start_period comes back as a long, matching how it was bound.
                        _tmpStartPeriod = _cursor.getLong(_cursorIndexOfStartPeriod);
                        final String _tmpCurrency;
                        _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                        final int _tmpGroup;
                        _tmpGroup = _cursor.getInt(_cursorIndexOfGroup);
                        final int _tmpRole;
                        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        final DateValue _tmpLockDate;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfLockDate);
                        _tmpLockDate = dateConverter.parse(_tmp_4);
                        final int _tmpDayDuration;
                        _tmpDayDuration = _cursor.getInt(_cursorIndexOfDayDuration);
                        final String _tmpPaymentAccountId;
                        _tmpPaymentAccountId = _cursor.getString(_cursorIndexOfPaymentAccountId);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpEnableOvertime;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfOvertimeEnabled);
                        // A stored 0 gives false and any other integer gives true.
                        _tmpEnableOvertime = _tmp_5 != 0;
                        final float _tmpBaseHours;
                        _tmpBaseHours = _cursor.getFloat(_cursorIndexOfBaseHours);
                        final float _tmpOvertime;
                        _tmpOvertime = _cursor.getFloat(_cursorIndexOfOvertime);
                        final float _tmpRate1;
                        _tmpRate1 = _cursor.getFloat(_cursorIndexOfRate1);
                        final float _tmpRate2;
                        _tmpRate2 = _cursor.getFloat(_cursorIndexOfRate2);
                        final Job.PaymentType _tmpPaymentType;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfPaymentType);
                        _tmpPaymentType = paymentTypeConverter.fromInt(_tmp_6);
                        final boolean _tmpMonitorScreen;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfMonitorScreen);
                        _tmpMonitorScreen = _tmp_7 != 0;
                        final boolean _tmpWeekendOvertimeEnabled;
                        final int _tmp_8;
                        _tmp_8 = _cursor.getInt(_cursorIndexOfWeekendOvertimeEnabled);
                        _tmpWeekendOvertimeEnabled = _tmp_8 != 0;
                        final float _tmpWeekendBaseHoursPercent;
                        _tmpWeekendBaseHoursPercent = _cursor.getFloat(_cursorIndexOfWeekendBaseHoursPercent);
                        final float _tmpWeekendBaseHours;
                        _tmpWeekendBaseHours = _cursor.getFloat(_cursorIndexOfWeekendBaseHours);
                        final float _tmpWeekendOvertime;
                        _tmpWeekendOvertime = _cursor.getFloat(_cursorIndexOfWeekendOvertime);
                        final float _tmpWeekendRate1;
                        _tmpWeekendRate1 = _cursor.getFloat(_cursorIndexOfWeekendRate1);
                        final float _tmpWeekendRate2;
                        _tmpWeekendRate2 = _cursor.getFloat(_cursorIndexOfWeekendRate2);
                        // Same argument order as in the list mapper: jobId, userId, color, then
                        // the remaining values in the order listed; the two mappers must change
                        // together.
                        _result = new Job(_tmpJobId,_tmpUserID,_tmpColor,_tmpCreated,_tmpPermission,_tmpHourlyWage,_tmpSalaryType,_tmpPeriodType,_tmpStartPeriod,_tmpCurrency,_tmpGroup,_tmpRole,_tmpDescription,_tmpLockDate,_tmpDayDuration,_tmpPaymentType,_tmpPaymentAccountId,_tmpEnableOvertime,_tmpBaseHours,_tmpOvertime,_tmpRate1,_tmpRate2,_tmpMonitorScreen,_tmpWeekendOvertimeEnabled,_tmpWeekendBaseHoursPercent,_tmpWeekendBaseHours,_tmpWeekendOvertime,_tmpWeekendRate1,_tmpWeekendRate2);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        // Status is set after construction, as in the list mapper.
                        _result.setStatus(statusConverter.fromInt(_tmpStatus));
                        _result.setWorkingDaysJson(_cursor.getString(_cursorIndexOfWeekendDays));
                    } else {
                        // An empty cursor yields null rather than an exception, so observers must
                        // handle a missing job.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed whether a Job, null or an exception comes out of the
                    // mapping.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the two-argument statement back to Room's pool once the Callable is
                // collected.
                _statement.release();
            }
        });
    }

    /**
     * Same query as getByUserAndId but with long parameters, bound with bindLong so no value is
     * narrowed on the way in; jID goes to jobID and uID to userID.
     */
    @Override
    public LiveData<Job> getByIdPair(long jID, long uID) {
      final String _sql = "SELECT * FROM relation WHERE jobID = ? AND userID = ?";
      // A fresh pooled statement is taken for each call, so two LiveData objects for the same pair
      // do not share one.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, jID);
      _argIndex = 2;
      _statement.bindLong(_argIndex, uID);
      // Observers are notified again after any write to relation, even one that leaves this row
      // unchanged, because the tracker watches the whole table.
      return database.getInvalidationTracker().createLiveData(new String[]{"relation"}, false, new Callable<Job>() {
            @Override
            public Job call() {
                // Each rerun opens a new cursor on the same bound statement; the arguments stay as
                // they were bound at call time.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                    final int _cursorIndexOfJobID = CursorUtil.getColumnIndexOrThrow(_cursor, "jobID");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfStartPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
                    final int _cursorIndexOfDayDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "day_duration");
                    final int _cursorIndexOfPaymentAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_account_id");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_overtime");
                    final int _cursorIndexOfBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "base_hours");
                    final int _cursorIndexOfOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime");
                    final int _cursorIndexOfRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_type");
                    final int _cursorIndexOfMonitorScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfWeekendOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_weekend_overtime");
                    final int _cursorIndexOfWeekendBaseHoursPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfWeekendBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfWeekendOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    final int _cursorIndexOfWeekendRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfWeekendRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    // All 31 column indexes are resolved before any row is read, so a schema
                    // missing one of them fails before any Job is built.
                    final int _cursorIndexOfWeekendDays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_days");
                    final Job _result;
                    // With no matching row the result is null; a key pair matching several rows
                    // yields only the first.
                    if(_cursor.moveToFirst()) {
                        final int _tmpUserID;
                        _tmpUserID = _cursor.getInt(_cursorIndexOfUserID);
                        final int _tmpJobId;
                        _tmpJobId = _cursor.getInt(_cursorIndexOfJobID);
                        final DateValue _tmpCreated;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreated);
                        // As in the other mappers, a NULL created value is passed to parse
                        // unchanged.
                        _tmpCreated = dateConverter.parse(_tmp);
                        final Job.Permission _tmpPermission;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfPermission);
                        _tmpPermission = permissionConverter.fromInt(_tmp_1);
                        final float _tmpHourlyWage;
                        _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
                        final Settings2.RateType _tmpSalaryType;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfSalaryType);
                        _tmpSalaryType = salaryTypeConverter.fromOrdinal(_tmp_2);
                        final Settings2.PeriodType _tmpPeriodType;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPeriodType);
                        _tmpPeriodType = periodTypeConverter.fromOrdinal(_tmp_3);
                        final long _tmpStartPeriod;
                        _tmpStartPeriod = _cursor.getLong(_cursorIndexOfStartPeriod);
                        final String _tmpCurrency;
                        _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                        final int _tmpGroup;
                        _tmpGroup = _cursor.getInt(_cursorIndexOfGroup);
                        final int _tmpRole;
                        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        final DateValue _tmpLockDate;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfLockDate);
                        // lock_date takes the same parse path as created.
                        _tmpLockDate = dateConverter.parse(_tmp_4);
                        final int _tmpDayDuration;
                        _tmpDayDuration = _cursor.getInt(_cursorIndexOfDayDuration);
                        final String _tmpPaymentAccountId;
                        _tmpPaymentAccountId = _cursor.getString(_cursorIndexOfPaymentAccountId);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpEnableOvertime;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfOvertimeEnabled);
                        // Decoded with the same nonzero rule as the other flags.
                        _tmpEnableOvertime = _tmp_5 != 0;
                        final float _tmpBaseHours;
                        _tmpBaseHours = _cursor.getFloat(_cursorIndexOfBaseHours);
                        final float _tmpOvertime;
                        _tmpOvertime = _cursor.getFloat(_cursorIndexOfOvertime);
                        final float _tmpRate1;
                        _tmpRate1 = _cursor.getFloat(_cursorIndexOfRate1);
                        final float _tmpRate2;
                        _tmpRate2 = _cursor.getFloat(_cursorIndexOfRate2);
                        final Job.PaymentType _tmpPaymentType;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfPaymentType);
                        _tmpPaymentType = paymentTypeConverter.fromInt(_tmp_6);
                        final boolean _tmpMonitorScreen;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfMonitorScreen);
                        _tmpMonitorScreen = _tmp_7 != 0;
                        final boolean _tmpWeekendOvertimeEnabled;
                        final int _tmp_8;
                        _tmp_8 = _cursor.getInt(_cursorIndexOfWeekendOvertimeEnabled);
                        _tmpWeekendOvertimeEnabled = _tmp_8 != 0;
                        final float _tmpWeekendBaseHoursPercent;
                        _tmpWeekendBaseHoursPercent = _cursor.getFloat(_cursorIndexOfWeekendBaseHoursPercent);
                        final float _tmpWeekendBaseHours;
                        _tmpWeekendBaseHours = _cursor.getFloat(_cursorIndexOfWeekendBaseHours);
                        final float _tmpWeekendOvertime;
                        _tmpWeekendOvertime = _cursor.getFloat(_cursorIndexOfWeekendOvertime);
                        final float _tmpWeekendRate1;
                        _tmpWeekendRate1 = _cursor.getFloat(_cursorIndexOfWeekendRate1);
                        final float _tmpWeekendRate2;
                        _tmpWeekendRate2 = _cursor.getFloat(_cursorIndexOfWeekendRate2);
                        // The constructor argument order is the same as in the other three
                        // mappers; the ids are read from the cursor, not taken from jID and uID.
                        _result = new Job(_tmpJobId,_tmpUserID,_tmpColor,_tmpCreated,_tmpPermission,_tmpHourlyWage,_tmpSalaryType,_tmpPeriodType,_tmpStartPeriod,_tmpCurrency,_tmpGroup,_tmpRole,_tmpDescription,_tmpLockDate,_tmpDayDuration,_tmpPaymentType,_tmpPaymentAccountId,_tmpEnableOvertime,_tmpBaseHours,_tmpOvertime,_tmpRate1,_tmpRate2,_tmpMonitorScreen,_tmpWeekendOvertimeEnabled,_tmpWeekendBaseHoursPercent,_tmpWeekendBaseHours,_tmpWeekendOvertime,_tmpWeekendRate1,_tmpWeekendRate2);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        // Status and weekend_days are applied last, after construction.
                        _result.setStatus(statusConverter.fromInt(_tmpStatus));
                        _result.setWorkingDaysJson(_cursor.getString(_cursorIndexOfWeekendDays));
                    } else {
                        // Null here reaches observers as a null value on the LiveData.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The finally block closes the cursor on every path out of the mapping.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releasing here returns the statement to Room's pool for reuse by later queries.
                _statement.release();
            }
        });
    }

    /**
     * Deletes the row whose key matches the Job. The transaction commits only if handle returns
     * normally; an exception skips setTransactionSuccessful and endTransaction then rolls back.
     */
    @Override
    public void delete(Job job) {
        // Throws if the caller is already inside a suspending Room transaction, where this
        // blocking transaction must not be opened.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds only the two key values and runs the DELETE once.
            deletionAdapter.handle(job);
            database.setTransactionSuccessful();
        } finally {
            // endTransaction in finally closes the transaction on every path, committing only if
            // it was marked successful.
            database.endTransaction();
        }
    }

    /**
     * Inserts every Job in one transaction, so either all rows are written or, if any insert
     * throws, none are kept. An empty list runs no statements and commits an empty transaction.
     */
    @Override
    public void insertAll(List<Job> users) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Each element runs the INSERT OR REPLACE in list order; if two elements share a key,
            // the later one is what remains, and a Job replaces any row already stored under its
            // key.
            insertionAdapter.insert(users);
            database.setTransactionSuccessful();
        } finally {
            // Ends the transaction, committing every inserted row at once or rolling back all of
            // them.
            database.endTransaction();
        }
    }

    /**
     * Returns every user's row for one job, the counterpart of getByUser keyed on jobID instead of
     * userID; an unknown job yields an empty list.
     */
    @Override
    public LiveData<List<Job>> getListByJob(int jobID) {
        final String _sql = "SELECT * FROM relation WHERE jobID = ?";
        // One argument, bound to the single jobID placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, jobID);
        // Watches only the relation table, so the list is rebuilt after any insert, update or
        // delete there.
        return database.getInvalidationTracker().createLiveData(new String[]{"relation"}, false, new Callable<List<Job>>() {
            @Override
            public List<Job> call() {
                // Runs the SELECT on the tracker's executor each time the table is invalidated.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name, as in getByUser; a missing column
                    // throws before rows are read.
                    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                    final int _cursorIndexOfJobID = CursorUtil.getColumnIndexOrThrow(_cursor, "jobID");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfHourlyWage = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfStartPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
                    final int _cursorIndexOfDayDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "day_duration");
                    final int _cursorIndexOfPaymentAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_account_id");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_overtime");
                    final int _cursorIndexOfBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "base_hours");
                    final int _cursorIndexOfOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime");
                    final int _cursorIndexOfRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_type");
                    final int _cursorIndexOfMonitorScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfWeekendOvertimeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_weekend_overtime");
                    final int _cursorIndexOfWeekendBaseHoursPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfWeekendBaseHours = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfWeekendOvertime = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    final int _cursorIndexOfWeekendRate1 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfWeekendRate2 = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfWeekendDays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_days");
                    // Presized to the row count; for a job with no rows the list is created empty
                    // and returned as is.
                    final List<Job> _result = new ArrayList<Job>(_cursor.getCount());
                    // Each pass maps one row into a new Job; the loop ends when moveToNext finds
                    // no further row.
                    while (_cursor.moveToNext()) {
                        final Job _item;
                        final int _tmpUserID;
                        _tmpUserID = _cursor.getInt(_cursorIndexOfUserID);
                        final int _tmpJobId;
                        _tmpJobId = _cursor.getInt(_cursorIndexOfJobID);
                        final DateValue _tmpCreated;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreated);
                        // Dates are parsed per row through the shared date converter.
                        _tmpCreated = dateConverter.parse(_tmp);
                        final Job.Permission _tmpPermission;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfPermission);
                        _tmpPermission = permissionConverter.fromInt(_tmp_1);
                        final float _tmpHourlyWage;
                        _tmpHourlyWage = _cursor.getFloat(_cursorIndexOfHourlyWage);
                        final Settings2.RateType _tmpSalaryType;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfSalaryType);
                        // Salary type is restored with fromOrdinal, the inverse of the toOrdinal
                        // used in the binders.
                        _tmpSalaryType = salaryTypeConverter.fromOrdinal(_tmp_2);
                        final Settings2.PeriodType _tmpPeriodType;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPeriodType);
                        _tmpPeriodType = periodTypeConverter.fromOrdinal(_tmp_3);
                        final long _tmpStartPeriod;
                        _tmpStartPeriod = _cursor.getLong(_cursorIndexOfStartPeriod);
                        final String _tmpCurrency;
                        _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                        final int _tmpGroup;
                        _tmpGroup = _cursor.getInt(_cursorIndexOfGroup);
                        final int _tmpRole;
                        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        final DateValue _tmpLockDate;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfLockDate);
                        _tmpLockDate = dateConverter.parse(_tmp_4);
                        final int _tmpDayDuration;
                        _tmpDayDuration = _cursor.getInt(_cursorIndexOfDayDuration);
                        final String _tmpPaymentAccountId;
                        _tmpPaymentAccountId = _cursor.getString(_cursorIndexOfPaymentAccountId);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        final boolean _tmpEnableOvertime;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfOvertimeEnabled);
                        // Same nonzero-is-true rule as in the other mappers.
                        _tmpEnableOvertime = _tmp_5 != 0;
                        final float _tmpBaseHours;
                        _tmpBaseHours = _cursor.getFloat(_cursorIndexOfBaseHours);
                        final float _tmpOvertime;
                        _tmpOvertime = _cursor.getFloat(_cursorIndexOfOvertime);
                        final float _tmpRate1;
                        _tmpRate1 = _cursor.getFloat(_cursorIndexOfRate1);
                        final float _tmpRate2;
                        _tmpRate2 = _cursor.getFloat(_cursorIndexOfRate2);
                        final Job.PaymentType _tmpPaymentType;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfPaymentType);
                        _tmpPaymentType = paymentTypeConverter.fromInt(_tmp_6);
                        final boolean _tmpMonitorScreen;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfMonitorScreen);
                        _tmpMonitorScreen = _tmp_7 != 0;
                        final boolean _tmpWeekendOvertimeEnabled;
                        final int _tmp_8;
                        _tmp_8 = _cursor.getInt(_cursorIndexOfWeekendOvertimeEnabled);
                        _tmpWeekendOvertimeEnabled = _tmp_8 != 0;
                        final float _tmpWeekendBaseHoursPercent;
                        _tmpWeekendBaseHoursPercent = _cursor.getFloat(_cursorIndexOfWeekendBaseHoursPercent);
                        final float _tmpWeekendBaseHours;
                        _tmpWeekendBaseHours = _cursor.getFloat(_cursorIndexOfWeekendBaseHours);
                        final float _tmpWeekendOvertime;
                        _tmpWeekendOvertime = _cursor.getFloat(_cursorIndexOfWeekendOvertime);
                        final float _tmpWeekendRate1;
                        _tmpWeekendRate1 = _cursor.getFloat(_cursorIndexOfWeekendRate1);
                        final float _tmpWeekendRate2;
                        _tmpWeekendRate2 = _cursor.getFloat(_cursorIndexOfWeekendRate2);
                        // Constructor arguments follow the shared order, jobId first and userId
                        // second.
                        _item = new Job(_tmpJobId,_tmpUserID,_tmpColor,_tmpCreated,_tmpPermission,_tmpHourlyWage,_tmpSalaryType,_tmpPeriodType,_tmpStartPeriod,_tmpCurrency,_tmpGroup,_tmpRole,_tmpDescription,_tmpLockDate,_tmpDayDuration,_tmpPaymentType,_tmpPaymentAccountId,_tmpEnableOvertime,_tmpBaseHours,_tmpOvertime,_tmpRate1,_tmpRate2,_tmpMonitorScreen,_tmpWeekendOvertimeEnabled,_tmpWeekendBaseHoursPercent,_tmpWeekendBaseHours,_tmpWeekendOvertime,_tmpWeekendRate1,_tmpWeekendRate2);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        // Status and weekend_days are applied through setters before the item is
                        // added.
                        _item.setStatus(statusConverter.fromInt(_tmpStatus));
                        _item.setWorkingDaysJson(_cursor.getString(_cursorIndexOfWeekendDays));
                        // Items keep the cursor's row order, which this SQL leaves unspecified
                        // because it has no ORDER BY.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally ensures no cursor is left open between reruns.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the pooled one-argument statement once the Callable is collected.
                _statement.release();
            }
        });
    }

    /**
     * Inserts a single Job in its own transaction through the same OR REPLACE statement as
     * insertAll, so an existing row with the same key is overwritten.
     */
    @Override
    public void insert(Job job) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // A failure here skips setTransactionSuccessful, and the finally block then rolls the
            // insert back.
            insertionAdapter.insert(job);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rewrites every column of the stored row with this Job's values. A Job whose key has no row
     * changes nothing and raises no error; use insert when the row may not exist yet.
     */
    @Override
    public void update(Job job) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds all 33 placeholders and runs the UPDATE once; a constraint error aborts
            // it and rolls back the transaction.
            updateAdapter.handle(job);
            database.setTransactionSuccessful();
        } finally {
            // Commits the update only if handle returned normally; otherwise the transaction is
            // rolled back here.
            database.endTransaction();
        }
    }
}
