/*
 * Maps Company objects to rows of the job table and back, and joins each job row with its
 * job_setting row into Bundle2 pairs, all through one RoomDatabase. Writes run synchronously on
 * the caller's thread, each inside its own transaction, using three statement adapters built once
 * in the constructor. Every read instead returns LiveData whose Callable reruns its query whenever
 * Room's invalidation tracker reports a change to the listed tables. Rows are matched, both by the
 * join and by delete and update, on the pair of id and is_local. Company carries is_local through
 * isArchived and setArchived, and Settings2 carries the setting row's copy through setEnabled. The
 * same converter instances turn status, created, salary_type and period_type between stored values
 * and objects on both the write and the read paths.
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

import com.jalvifen.simpletime.dal.DateTimeConverter;
import com.jalvifen.simpletime.dal.CompanyStatusConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentModeConverter;
import com.jalvifen.simpletime.dal.converter.AdjustmentStatusConverter;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class JobDao implements ShiftDao {
    /**
     * Every adapter, transaction and LiveData query in this class runs against this one database.
     * It is set once in the constructor and never replaced, so all reads observe exactly the
     * writes made through this DAO.
     */
    private final RoomDatabase __db;
    /**
     * Shared by insertHoliday and insertHolidays. It prepares its statement from the createQuery
     * below and calls bind once for each Company it writes.
     */
    private final EntityInsertionAdapter<Company> __insertionAdapterOfCompany;
    /**
     * Used only by deleteHoliday. It reads just getId() and isArchived() from the passed Company,
     * so the other fields of that object have no effect on which row is removed.
     */
    private final EntityDeletionOrUpdateAdapter<Company> __deletionAdapterOfCompany;
    /**
     * Used only by update. It rewrites all eleven job columns of the single row whose id and
     * is_local match the passed Company.
     */
    private final EntityDeletionOrUpdateAdapter<Company> __updateAdapterOfCompany;
    /**
     * Converts Company status to and from the integer stored in the status column: toInt on every
     * write path and fromInt on every read path. This single instance is shared by the adapters
     * and by all the query Callables.
     */
    private final CompanyStatusConverter __permissionEnum_enumConverter = new CompanyStatusConverter();
    /**
     * Converts Company.created to the text stored in the created column with format, and back
     * again with parse. When format returns null, the write adapters bind SQL NULL instead of a
     * string.
     */
    private final DateTimeConverter __dateTimeConverter = new DateTimeConverter();
    /**
     * Used only on the read side in this class: fromOrdinal turns the integer in
     * job_setting.salary_type into the value passed to Settings2.setRateType.
     */
    private final AdjustmentModeConverter __salaryTypeEnum_enumConverter = new AdjustmentModeConverter();
    /**
     * Also used only when reading: fromOrdinal turns the integer in job_setting.period_type into
     * the value passed to Settings2.setPeriodType.
     */
    private final AdjustmentStatusConverter __periodTypeEnum_enumConverter = new AdjustmentStatusConverter();

    /**
     * Builds the insert, delete and update adapters against the given database, and stores that
     * database for the queries. The adapters prepare and cache their own statements from
     * createQuery when they are first used, so no SQL runs during construction.
     */
    public JobDao(RoomDatabase __db) {
        this.__db = __db;
        // Binds one Company into the INSERT returned by createQuery() below. Index n fills the nth column in
        // the listed column order, so a column added, removed or reordered in the SQL needs the
        // same change in the bindings here.
        this.__insertionAdapterOfCompany = new EntityInsertionAdapter<Company>(__db) {
            // Called once for each entity that is inserted. Every nullable String goes through an
            // explicit null check, so a null value is stored with bindNull and never passed to
            // bindString.
            @Override
            public void bind(SupportSQLiteStatement statement, Company entity) {
                // The id is written exactly as the Company holds it. Because the statement is
                // INSERT OR REPLACE, a new row that collides with an existing row on a unique or
                // primary key removes the old row and writes this one in its place.
                statement.bindLong(1, entity.getId());
                // status goes through toInt here, and read paths turn it back with fromInt into
                // setStatus.
                statement.bindLong(2, __permissionEnum_enumConverter.toInt(entity.getStatus()));
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                if (entity.getTimeZone() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getTimeZone());
                }
                // Booleans are stored as 1 or 0. When a row is read back, any non-zero value
                // becomes true again.
                statement.bindLong(5, (entity.isArchived() ? 1 : 0));
                // created is formatted first and the null check is made on the resulting string,
                // so SQL NULL is stored exactly when format yields null. This does not depend on
                // what getCreated() itself returned.
                final String created = __dateTimeConverter.format(entity.getCreated());
                if (created == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, created);
                }
                // owner and manager_id are bound with bindLong straight from their getters. Unlike
                // the String columns, they have no null branch.
                statement.bindLong(7, entity.getOwnerId());
                statement.bindLong(8, entity.getManagerId());
                if (entity.getManagerName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getManagerName());
                }
                if (entity.getManagerLastName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getManagerLastName());
                }
                // This is the last of the eleven placeholders. The number and order of the bind
                // calls must match the column list in createQuery one for one.
                statement.bindLong(11, (entity.isMonitorEnabled() ? 1 : 0));
            }

            // The order of the column list fixes what indexes 1 to 11 in bind above mean. Because
            // of OR REPLACE, insertHoliday acts as an upsert: it overwrites a conflicting job
            // instead of failing.
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `job` (`id`,`status`,`name`,`timezone`,`is_local`,`created`,`owner`,`manager_id`,`manager_name`,`manager_last`,`enable_monitor`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds only the two values the WHERE clause uses: index 1 for id and index 2 for
        // is_local.
        this.__deletionAdapterOfCompany = new EntityDeletionOrUpdateAdapter<Company>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Company entity) {
                statement.bindLong(1, entity.getId());
                // The flag is stored as 1 or 0. Example: a Company with id 12 and isArchived()
                // true deletes the row where id = 12 and is_local = 1, and leaves a row with id 12
                // and is_local = 0 in place.
                statement.bindLong(2, (entity.isArchived() ? 1 : 0));
            }

            @Override
            public String createQuery() {
                // When no row matches, the statement deletes nothing and does not throw.
                return "DELETE FROM `job` WHERE `id` = ? AND `is_local` = ?";
            }
        };
        // Binds thirteen placeholders. The first eleven fill SET in the same column order as the
        // insert, and the last two fill the WHERE key.
        this.__updateAdapterOfCompany = new EntityDeletionOrUpdateAdapter<Company>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Company entity) {
                // SET id takes the same getId() value that is bound again at index 12 for the
                // WHERE clause.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, __permissionEnum_enumConverter.toInt(entity.getStatus()));
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                if (entity.getTimeZone() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getTimeZone());
                }
                statement.bindLong(5, (entity.isArchived() ? 1 : 0));
                final String created = __dateTimeConverter.format(entity.getCreated());
                if (created == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, created);
                }
                statement.bindLong(7, entity.getOwnerId());
                statement.bindLong(8, entity.getManagerId());
                if (entity.getManagerName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getManagerName());
                }
                if (entity.getManagerLastName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getManagerLastName());
                }
                statement.bindLong(11, (entity.isMonitorEnabled() ? 1 : 0));
                // The WHERE key comes from the same entity as the SET values at indexes 1 and 5.
                // So id and is_local are rewritten with the very values they already match, and an
                // update through this adapter can never move a row to a different key.
                statement.bindLong(12, entity.getId());
                statement.bindLong(13, (entity.isArchived() ? 1 : 0));
            }

            @Override
            public String createQuery() {
                // OR ABORT means that a constraint violation stops this statement and undoes its
                // own changes. The exception then propagates into update(), and
                // setTransactionSuccessful is not reached.
                return "UPDATE OR ABORT `job` SET `id` = ?,`status` = ?,`name` = ?,`timezone` = ?,`is_local` = ?,`created` = ?,`owner` = ?,`manager_id` = ?,`manager_name` = ?,`manager_last` = ?,`enable_monitor` = ? WHERE `id` = ? AND `is_local` = ?";
            }
        };
    }

    /**
     * Emits the largest id among jobs with is_local = 1; this is not a row count. Example: if the
     * local jobs have ids 3 and 7, the value is 7. If there are no local jobs, the value is null.
     */
    @Override
    public LiveData<Integer> countShifts() {
        // max() without GROUP BY always returns exactly one row. When no rows match, that row
        // holds NULL in column 0.
        final String _sql = "SELECT max(id) FROM job WHERE is_local = 1";
        // The statement is taken from Room's shared pool with zero arguments. It is kept for the
        // lifetime of the LiveData and handed back only in finalize, because the Callable reruns
        // it on every invalidation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only job is watched, since the query reads no other table. The false argument means each
        // rerun is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job"}, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                // Room runs this on its background executor while the LiveData is active, and
                // again after each change to job. The false argument asks DBUtil not to copy the
                // cursor, and the null argument passes no cancellation signal.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // Given the aggregate, moveToFirst finds the single row. The else branch still
                    // maps a cursor with no rows to null.
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        // isNull is checked before getInt, so an empty match comes out as null and
                        // not as a number.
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
                    // The close sits in finally, so every rerun releases its cursor, even when
                    // reading a column throws.
                    _cursor.close();
                }
            }

            // This runs only when the garbage collector reclaims the Callable, which happens after
            // the LiveData holding it is no longer referenced. Only then does the pooled statement
            // go back to Room.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The year argument is bound to both owner placeholders. The result holds jobs owned by that
     * value with status 0, plus jobs with is_local = 0 owned by anyone else whose status is 0 or
     * 2. Each job is paired with its job_setting row, or with null when it has none.
     */
    @Override
    public LiveData<List<Bundle2>> getShiftsByYear(final int year) {
        // Example with the argument 5: owner 5 with status 0 is kept; is_local 0, owner 9, status
        // 2 is kept; is_local 1, owner 9, status 0 is dropped; is_local 0, owner 5, status 2 is
        // dropped, because the first half needs status 0 and the second half needs a different
        // owner.
        final String _sql = "SELECT * FROM job LEFT JOIN job_setting ON job.id = job_setting.j_id AND job.is_local = job_setting.local WHERE (owner = ? AND status = 0) OR (job.is_local = 0 AND owner != ? AND (status = 0 OR status = 2))";
        // Two placeholders, numbered from 1, and both are filled with the same value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, year);
        _argIndex = 2;
        _statement.bindLong(_argIndex, year);
        // Both joined tables are watched, so a change to job or to job_setting reruns the whole
        // join and emits a new list.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job","job_setting"}, false, new Callable<List<Bundle2>>() {
            @Override
            public List<Bundle2> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once per run, and the lookup throws if
                    // a name is missing from the result. A column renamed in either table
                    // therefore fails here when the query is read. Each of the four joined queries
                    // repeats this list, so a column change must be made in all four.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
                    // The is_local column feeds the flag that Company exposes as setArchived. That
                    // flag is also the second half of the key used by delete, update and
                    // getShiftByJobAndId.
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfManagerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
                    final int _cursorIndexOfManagerName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_name");
                    final int _cursorIndexOfManagerLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_last");
                    final int _cursorIndexOfMonitorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    // From here on the columns come from job_setting. j_id and local are its join
                    // keys, which match job.id and job.is_local.
                    final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "j_id");
                    final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "local");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    // The pairing follows these column names, not the setter names. For example,
                    // shift feeds setStartDay, overtime2 feeds setMinRate, and weekend_overtime
                    // feeds setRoundingStep.
                    final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "shift");
                    final int _cursorIndexOfBaseRate = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfFixedRate = CursorUtil.getColumnIndexOrThrow(_cursor, "base_salary");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfPeriodLength = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfFirstOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfSecondOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfMinRate = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime2");
                    final int _cursorIndexOfThirdOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfFourthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfFifthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfMaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfRoundingStep = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    // getCount gives the initial capacity, so the list holds every row without
                    // growing while it is filled.
                    final List<Bundle2> _result = new ArrayList<Bundle2>(_cursor.getCount());
                    // Produces one Bundle2 per result row, in the order the cursor returns them.
                    // The SQL has no ORDER BY.
                    while (_cursor.moveToNext()) {
                        final Company _tmpCompany;
                        // A Company is built unless all eleven job columns are null. A row where
                        // only some of those columns are null still gets a Company, and those
                        // columns are read without a further null check.
                        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfTimeZone) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfManagerId) && _cursor.isNull(_cursorIndexOfManagerName) && _cursor.isNull(_cursorIndexOfManagerLastName) && _cursor.isNull(_cursorIndexOfMonitorEnabled))) {
                            _tmpCompany = new Company();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _tmpCompany.setId(_tmpId);
                            final int _tmpStatus;
                            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            // fromInt is the inverse of the toInt that the adapters apply when
                            // they write status.
                            _tmpCompany.setStatus(__permissionEnum_enumConverter.fromInt(_tmpStatus));
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _tmpCompany.setName(_tmpName);
                            final String _tmpTimeZone;
                            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                            _tmpCompany.setTimeZone(_tmpTimeZone);
                            final boolean _tmpArchived;
                            // Any non-zero stored value reads as true.
                            _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _tmpCompany.setArchived(_tmpArchived);
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfCreated);
                            // created is read as text, and parse reverses the format that the
                            // write adapters applied.
                            _tmpCompany.setCreated(__dateTimeConverter.parse(_tmp));
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpCompany.setOwnerId(_tmpOwnerId);
                            final long _tmpManagerId;
                            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
                            _tmpCompany.setManagerId(_tmpManagerId);
                            final String _tmpManagerName;
                            _tmpManagerName = _cursor.getString(_cursorIndexOfManagerName);
                            _tmpCompany.setManagerName(_tmpManagerName);
                            final String _tmpManagerLastName;
                            _tmpManagerLastName = _cursor.getString(_cursorIndexOfManagerLastName);
                            _tmpCompany.setManagerLastName(_tmpManagerLastName);
                            final boolean _tmpMonitorEnabled;
                            _tmpMonitorEnabled = _cursor.getInt(_cursorIndexOfMonitorEnabled) != 0;
                            _tmpCompany.setMonitorEnabled(_tmpMonitorEnabled);
                        }  else {
                            // When all eleven job columns are null, the pair's company is set to
                            // null, not to an empty Company.
                            _tmpCompany = null;
                        }
                        // A job without a job_setting row leaves all joined setting columns null
                        final Settings2 _tmpSettings;
                        // Settings2 is built as soon as at least one of the eighteen setting
                        // columns holds a value.
                        if (!(_cursor.isNull(_cursorIndexOfCompanyId) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfStartDay) && _cursor.isNull(_cursorIndexOfBaseRate) && _cursor.isNull(_cursorIndexOfFixedRate) && _cursor.isNull(_cursorIndexOfCurrency) && _cursor.isNull(_cursorIndexOfSalaryType) && _cursor.isNull(_cursorIndexOfPeriodType) && _cursor.isNull(_cursorIndexOfPeriodLength) && _cursor.isNull(_cursorIndexOfFirstOvertimeMultiplier) && _cursor.isNull(_cursorIndexOfSecondOvertimeMultiplier) && _cursor.isNull(_cursorIndexOfMinRate) && _cursor.isNull(_cursorIndexOfThirdOvertimeMultiplier) && _cursor.isNull(_cursorIndexOfFourthOvertimeMultiplier) && _cursor.isNull(_cursorIndexOfFifthOvertimeMultiplier) && _cursor.isNull(_cursorIndexOfMaxRate) && _cursor.isNull(_cursorIndexOfRoundingStep))) {
                            _tmpSettings = new Settings2();
                            final long _tmpCompanyId;
                            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
                            _tmpSettings.setCompanyId(_tmpCompanyId);
                            final boolean _tmpEnabled;
                            // When the join matched, local equals the job's is_local because of
                            // the ON condition, and that value is stored as enabled.
                            _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                            _tmpSettings.setEnabled(_tmpEnabled);
                            final int _tmpColor;
                            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                            _tmpSettings.setColor(_tmpColor);
                            final int _tmpStartDay;
                            _tmpStartDay = _cursor.getInt(_cursorIndexOfStartDay);
                            _tmpSettings.setStartDay(_tmpStartDay);
                            final float _tmpBaseRate;
                            _tmpBaseRate = _cursor.getFloat(_cursorIndexOfBaseRate);
                            _tmpSettings.setBaseRate(_tmpBaseRate);
                            final float _tmpFixedRate;
                            _tmpFixedRate = _cursor.getFloat(_cursorIndexOfFixedRate);
                            _tmpSettings.setFixedRate(_tmpFixedRate);
                            final String _tmpCurrency;
                            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                            _tmpSettings.setCurrency(_tmpCurrency);
                            final int _tmpSalaryType;
                            _tmpSalaryType = _cursor.getInt(_cursorIndexOfSalaryType);
                            // The raw stored integer goes to fromOrdinal. The mapping from number
                            // to value lives in the converter.
                            _tmpSettings.setRateType(__salaryTypeEnum_enumConverter.fromOrdinal(_tmpSalaryType));
                            final int _tmpPeriodType;
                            _tmpPeriodType = _cursor.getInt(_cursorIndexOfPeriodType);
                            _tmpSettings.setPeriodType(__periodTypeEnum_enumConverter.fromOrdinal(_tmpPeriodType));
                            final long _tmpPeriodLength;
                            // start_period is read with getLong, unlike the int and float setting
                            // columns around it.
                            _tmpPeriodLength = _cursor.getLong(_cursorIndexOfPeriodLength);
                            _tmpSettings.setPeriodLength(_tmpPeriodLength);
                            final float _tmpFirstOvertimeMultiplier;
                            _tmpFirstOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFirstOvertimeMultiplier);
                            _tmpSettings.setFirstOvertimeMultiplier(_tmpFirstOvertimeMultiplier);
                            final float _tmpSecondOvertimeMultiplier;
                            _tmpSecondOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfSecondOvertimeMultiplier);
                            _tmpSettings.setSecondOvertimeMultiplier(_tmpSecondOvertimeMultiplier);
                            final float _tmpMinRate;
                            _tmpMinRate = _cursor.getFloat(_cursorIndexOfMinRate);
                            _tmpSettings.setMinRate(_tmpMinRate);
                            final float _tmpThirdOvertimeMultiplier;
                            _tmpThirdOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfThirdOvertimeMultiplier);
                            _tmpSettings.setThirdOvertimeMultiplier(_tmpThirdOvertimeMultiplier);
                            final float _tmpFourthOvertimeMultiplier;
                            _tmpFourthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFourthOvertimeMultiplier);
                            _tmpSettings.setFourthOvertimeMultiplier(_tmpFourthOvertimeMultiplier);
                            final float _tmpFifthOvertimeMultiplier;
                            _tmpFifthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFifthOvertimeMultiplier);
                            _tmpSettings.setFifthOvertimeMultiplier(_tmpFifthOvertimeMultiplier);
                            final float _tmpMaxRate;
                            _tmpMaxRate = _cursor.getFloat(_cursorIndexOfMaxRate);
                            _tmpSettings.setMaxRate(_tmpMaxRate);
                            final float _tmpRoundingStep;
                            _tmpRoundingStep = _cursor.getFloat(_cursorIndexOfRoundingStep);
                            _tmpSettings.setRoundingStep(_tmpRoundingStep);
                        }  else {
                            _tmpSettings = null;
                        }
                        // Every row becomes a Bundle2, even one whose company and settings are
                        // both null.
                        Bundle2 _item;
                        _item = new Bundle2();
                        _item.company = _tmpCompany;
                        _item.settings = _tmpSettings;
                        _result.add(_item);
                    }
                    // When nothing matches, the result is an empty list, never null.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releases the pooled statement the same way as countShifts, tied to the garbage
            // collection of this Callable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The companyId argument is compared with job.owner, not with job.id. The result holds only
     * rows with is_local = 1, each paired with its job_setting row or with null.
     */
    @Override
    public LiveData<List<Bundle2>> getShiftsByJob(final long companyId) {
        // Example with the argument 4: a job with owner 4 and is_local 1 is returned; a job with
        // owner 4 and is_local 0 is not.
        final String _sql = "SELECT * FROM job LEFT JOIN job_setting ON job.id = job_setting.j_id AND job.is_local = job_setting.local WHERE job.owner = ? AND is_local = 1";
        // One placeholder, filled with companyId at index 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, companyId);
        // Watches both tables, so a change to either one reruns the query.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job","job_setting"}, false, new Callable<List<Bundle2>>() {
            @Override
            public List<Bundle2> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // These lookups and the row mapping below match getShiftsByYear one for one.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfManagerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
                    final int _cursorIndexOfManagerName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_name");
                    final int _cursorIndexOfManagerLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_last");
                    final int _cursorIndexOfMonitorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "j_id");
                    final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "local");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "shift");
                    final int _cursorIndexOfBaseRate = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfFixedRate = CursorUtil.getColumnIndexOrThrow(_cursor, "base_salary");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfPeriodLength = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfFirstOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfSecondOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfMinRate = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime2");
                    final int _cursorIndexOfThirdOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfFourthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfFifthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfMaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfRoundingStep = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    // The list is sized from getCount before the loop starts.
                    final List<Bundle2> _result = new ArrayList<Bundle2>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Company _tmpCompany;
                          // company stays null only when every one of the eleven job columns in
                          // the row is null.
                          if (   !(_cursor.isNull(_cursorIndexOfId)
                                && _cursor.isNull(_cursorIndexOfStatus)
                                && _cursor.isNull(_cursorIndexOfName)
                                && _cursor.isNull(_cursorIndexOfTimeZone)
                                && _cursor.isNull(_cursorIndexOfArchived)
                                && _cursor.isNull(_cursorIndexOfCreated)
                                && _cursor.isNull(_cursorIndexOfOwnerId)
                                && _cursor.isNull(_cursorIndexOfManagerId)
                                && _cursor.isNull(_cursorIndexOfManagerName)
                                && _cursor.isNull(_cursorIndexOfManagerLastName)
                                && _cursor.isNull(_cursorIndexOfMonitorEnabled)) ) {
                            _tmpCompany = new Company();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _tmpCompany.setId(_tmpId);
                            final int _tmpStatus;
                            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            // status is decoded through fromInt, the same converter the adapters
                            // use to encode it.
                            _tmpCompany.setStatus(__permissionEnum_enumConverter.fromInt(_tmpStatus));
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _tmpCompany.setName(_tmpName);
                            final String _tmpTimeZone;
                            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                            _tmpCompany.setTimeZone(_tmpTimeZone);
                            final boolean _tmpArchived;
                            _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _tmpCompany.setArchived(_tmpArchived);
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfCreated);
                            // created is decoded with parse, the inverse of format on the write
                            // side.
                            _tmpCompany.setCreated(__dateTimeConverter.parse(_tmp));
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpCompany.setOwnerId(_tmpOwnerId);
                            final long _tmpManagerId;
                            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
                            _tmpCompany.setManagerId(_tmpManagerId);
                            final String _tmpManagerName;
                            _tmpManagerName = _cursor.getString(_cursorIndexOfManagerName);
                            _tmpCompany.setManagerName(_tmpManagerName);
                            final String _tmpManagerLastName;
                            _tmpManagerLastName = _cursor.getString(_cursorIndexOfManagerLastName);
                            _tmpCompany.setManagerLastName(_tmpManagerLastName);
                            final boolean _tmpMonitorEnabled;
                            _tmpMonitorEnabled = _cursor.getInt(_cursorIndexOfMonitorEnabled) != 0;
                            _tmpCompany.setMonitorEnabled(_tmpMonitorEnabled);
                        }  else {
                            _tmpCompany = null;
                        }
                        // A job without a job_setting row leaves all joined setting columns null
                        final Settings2 _tmpSettings;
                        // settings is built as soon as any one of the eighteen setting columns is
                        // non-null. The column-to-setter pairing is the same as in
                        // getShiftsByYear.
                        if (     !(_cursor.isNull(_cursorIndexOfCompanyId)
                                && _cursor.isNull(_cursorIndexOfEnabled)
                                && _cursor.isNull(_cursorIndexOfColor)
                                && _cursor.isNull(_cursorIndexOfStartDay)
                                && _cursor.isNull(_cursorIndexOfBaseRate)
                                && _cursor.isNull(_cursorIndexOfFixedRate)
                                && _cursor.isNull(_cursorIndexOfCurrency)
                                && _cursor.isNull(_cursorIndexOfSalaryType)
                                && _cursor.isNull(_cursorIndexOfPeriodType)
                                && _cursor.isNull(_cursorIndexOfPeriodLength)
                                && _cursor.isNull(_cursorIndexOfFirstOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfSecondOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMinRate)
                                && _cursor.isNull(_cursorIndexOfThirdOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFourthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFifthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMaxRate)
                                && _cursor.isNull(_cursorIndexOfRoundingStep)) ) {
                            _tmpSettings = new Settings2();
                            final long _tmpCompanyId;
                            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
                            _tmpSettings.setCompanyId(_tmpCompanyId);
                            final boolean _tmpEnabled;
                            _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                            _tmpSettings.setEnabled(_tmpEnabled);
                            final int _tmpColor;
                            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                            _tmpSettings.setColor(_tmpColor);
                            final int _tmpStartDay;
                            _tmpStartDay = _cursor.getInt(_cursorIndexOfStartDay);
                            _tmpSettings.setStartDay(_tmpStartDay);
                            final float _tmpBaseRate;
                            _tmpBaseRate = _cursor.getFloat(_cursorIndexOfBaseRate);
                            _tmpSettings.setBaseRate(_tmpBaseRate);
                            final float _tmpFixedRate;
                            _tmpFixedRate = _cursor.getFloat(_cursorIndexOfFixedRate);
                            _tmpSettings.setFixedRate(_tmpFixedRate);
                            final String _tmpCurrency;
                            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                            _tmpSettings.setCurrency(_tmpCurrency);
                            final int _tmpSalaryType;
                            _tmpSalaryType = _cursor.getInt(_cursorIndexOfSalaryType);
                            // salary_type becomes the rate type through fromOrdinal, and
                            // period_type on the next pair of lines goes through the second
                            // converter.
                            _tmpSettings.setRateType(__salaryTypeEnum_enumConverter.fromOrdinal(_tmpSalaryType));
                            final int _tmpPeriodType;
                            _tmpPeriodType = _cursor.getInt(_cursorIndexOfPeriodType);
                            _tmpSettings.setPeriodType(__periodTypeEnum_enumConverter.fromOrdinal(_tmpPeriodType));
                            final long _tmpPeriodLength;
                            _tmpPeriodLength = _cursor.getLong(_cursorIndexOfPeriodLength);
                            _tmpSettings.setPeriodLength(_tmpPeriodLength);
                            final float _tmpFirstOvertimeMultiplier;
                            _tmpFirstOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFirstOvertimeMultiplier);
                            _tmpSettings.setFirstOvertimeMultiplier(_tmpFirstOvertimeMultiplier);
                            final float _tmpSecondOvertimeMultiplier;
                            _tmpSecondOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfSecondOvertimeMultiplier);
                            _tmpSettings.setSecondOvertimeMultiplier(_tmpSecondOvertimeMultiplier);
                            final float _tmpMinRate;
                            _tmpMinRate = _cursor.getFloat(_cursorIndexOfMinRate);
                            _tmpSettings.setMinRate(_tmpMinRate);
                            final float _tmpThirdOvertimeMultiplier;
                            _tmpThirdOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfThirdOvertimeMultiplier);
                            _tmpSettings.setThirdOvertimeMultiplier(_tmpThirdOvertimeMultiplier);
                            final float _tmpFourthOvertimeMultiplier;
                            _tmpFourthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFourthOvertimeMultiplier);
                            _tmpSettings.setFourthOvertimeMultiplier(_tmpFourthOvertimeMultiplier);
                            final float _tmpFifthOvertimeMultiplier;
                            _tmpFifthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFifthOvertimeMultiplier);
                            _tmpSettings.setFifthOvertimeMultiplier(_tmpFifthOvertimeMultiplier);
                            final float _tmpMaxRate;
                            _tmpMaxRate = _cursor.getFloat(_cursorIndexOfMaxRate);
                            _tmpSettings.setMaxRate(_tmpMaxRate);
                            final float _tmpRoundingStep;
                            _tmpRoundingStep = _cursor.getFloat(_cursorIndexOfRoundingStep);
                            _tmpSettings.setRoundingStep(_tmpRoundingStep);
                          } else {
                              _tmpSettings = null;
                          }
                        Bundle2 _item;
                        // A Bundle2 is added for every row, whether or not either of its parts is
                        // null.
                        _item = new Bundle2();
                        _item.company = _tmpCompany;
                        _item.settings = _tmpSettings;
                        _result.add(_item);
                    }
                    // When no local jobs have that owner, the result is an empty list.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement goes back to the pool only when this Callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Looks up one job by id and is_local, the same key that delete and update use, joined with
     * its setting row. Emits null when no job has that key, and otherwise a single Bundle2.
     */
    @Override
    public LiveData<Bundle2> getShiftByJobAndId(final long companyId,
            final boolean isLocal) {
        // Here the first argument is compared with job.id, whereas getShiftsByJob compares a
        // similar argument with job.owner.
        final String _sql = "SELECT * FROM job LEFT JOIN job_setting ON job.id = job_setting.j_id AND job.is_local = job_setting.local WHERE id = ? AND is_local = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, companyId);
        _argIndex = 2;
        // The boolean is bound as 1 or 0, the same encoding the adapters write into is_local. For
        // example, true looks up the rows where is_local = 1.
        final int _tmp = isLocal ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        // Because job_setting is watched as well as job, editing only the job's settings also
        // emits a fresh Bundle2.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job","job_setting"}, false, new Callable<Bundle2>() {
            @Override
            public Bundle2 call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The same name lookups as in the list queries. They run before the row check,
                    // so a missing column throws even when no job matches.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfManagerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
                    final int _cursorIndexOfManagerName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_name");
                    final int _cursorIndexOfManagerLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_last");
                    final int _cursorIndexOfMonitorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "j_id");
                    final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "local");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "shift");
                    final int _cursorIndexOfBaseRate = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfFixedRate = CursorUtil.getColumnIndexOrThrow(_cursor, "base_salary");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfPeriodLength = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfFirstOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfSecondOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfMinRate = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime2");
                    final int _cursorIndexOfThirdOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfFourthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfFifthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfMaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfRoundingStep = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    final Bundle2 _result;
                    // Only the first row is read. If the join returns more than one row for this
                    // key, the remaining rows are not used.
                    if (_cursor.moveToFirst()) {
                        final Company _tmpCompany;
                        // company is null only when all eleven job columns are null.
                        if (  !(_cursor.isNull(_cursorIndexOfId)
                                && _cursor.isNull(_cursorIndexOfStatus)
                                && _cursor.isNull(_cursorIndexOfName)
                                && _cursor.isNull(_cursorIndexOfTimeZone)
                                && _cursor.isNull(_cursorIndexOfArchived)
                                && _cursor.isNull(_cursorIndexOfCreated)
                                && _cursor.isNull(_cursorIndexOfOwnerId)
                                && _cursor.isNull(_cursorIndexOfManagerId)
                                && _cursor.isNull(_cursorIndexOfManagerName)
                                && _cursor.isNull(_cursorIndexOfManagerLastName)
                                && _cursor.isNull(_cursorIndexOfMonitorEnabled))) {
                            _tmpCompany = new Company();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _tmpCompany.setId(_tmpId);
                            final int _tmpStatus;
                            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            _tmpCompany.setStatus(__permissionEnum_enumConverter.fromInt(_tmpStatus));
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _tmpCompany.setName(_tmpName);
                            final String _tmpTimeZone;
                            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                            _tmpCompany.setTimeZone(_tmpTimeZone);
                            final boolean _tmpArchived;
                            _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _tmpCompany.setArchived(_tmpArchived);
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfCreated);
                            // created goes through parse, exactly as in the list queries.
                            _tmpCompany.setCreated(__dateTimeConverter.parse(_tmp));
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpCompany.setOwnerId(_tmpOwnerId);
                            final long _tmpManagerId;
                            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
                            _tmpCompany.setManagerId(_tmpManagerId);
                            final String _tmpManagerName;
                            _tmpManagerName = _cursor.getString(_cursorIndexOfManagerName);
                            _tmpCompany.setManagerName(_tmpManagerName);
                            final String _tmpManagerLastName;
                            _tmpManagerLastName = _cursor.getString(_cursorIndexOfManagerLastName);
                            _tmpCompany.setManagerLastName(_tmpManagerLastName);
                            final boolean _tmpMonitorEnabled;
                            _tmpMonitorEnabled = _cursor.getInt(_cursorIndexOfMonitorEnabled) != 0;
                            _tmpCompany.setMonitorEnabled(_tmpMonitorEnabled);
                        } else {
                            _tmpCompany = null;
                        }
                        // A job without a job_setting row leaves all joined setting columns null
                        final Settings2 _tmpSettings;
                        // settings is built when any one of the eighteen setting columns holds a
                        // value.
                        if (    !(_cursor.isNull(_cursorIndexOfCompanyId)
                                && _cursor.isNull(_cursorIndexOfEnabled)
                                && _cursor.isNull(_cursorIndexOfColor)
                                && _cursor.isNull(_cursorIndexOfStartDay)
                                && _cursor.isNull(_cursorIndexOfBaseRate)
                                && _cursor.isNull(_cursorIndexOfFixedRate)
                                && _cursor.isNull(_cursorIndexOfCurrency)
                                && _cursor.isNull(_cursorIndexOfSalaryType)
                                && _cursor.isNull(_cursorIndexOfPeriodType)
                                && _cursor.isNull(_cursorIndexOfPeriodLength)
                                && _cursor.isNull(_cursorIndexOfFirstOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfSecondOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMinRate)
                                && _cursor.isNull(_cursorIndexOfThirdOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFourthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFifthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMaxRate)
                                && _cursor.isNull(_cursorIndexOfRoundingStep)) ) {
                            _tmpSettings = new Settings2();
                            final long _tmpCompanyId;
                            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
                            _tmpSettings.setCompanyId(_tmpCompanyId);
                            final boolean _tmpEnabled;
                            _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                            _tmpSettings.setEnabled(_tmpEnabled);
                            final int _tmpColor;
                            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                            _tmpSettings.setColor(_tmpColor);
                            final int _tmpStartDay;
                            _tmpStartDay = _cursor.getInt(_cursorIndexOfStartDay);
                            _tmpSettings.setStartDay(_tmpStartDay);
                            final float _tmpBaseRate;
                            _tmpBaseRate = _cursor.getFloat(_cursorIndexOfBaseRate);
                            _tmpSettings.setBaseRate(_tmpBaseRate);
                            final float _tmpFixedRate;
                            _tmpFixedRate = _cursor.getFloat(_cursorIndexOfFixedRate);
                            _tmpSettings.setFixedRate(_tmpFixedRate);
                            final String _tmpCurrency;
                            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                            _tmpSettings.setCurrency(_tmpCurrency);
                            final int _tmpSalaryType;
                            _tmpSalaryType = _cursor.getInt(_cursorIndexOfSalaryType);
                            // Both enum-like setting columns are decoded through fromOrdinal, each
                            // by its own converter instance.
                            _tmpSettings.setRateType(__salaryTypeEnum_enumConverter.fromOrdinal(_tmpSalaryType));
                            final int _tmpPeriodType;
                            _tmpPeriodType = _cursor.getInt(_cursorIndexOfPeriodType);
                            _tmpSettings.setPeriodType(__periodTypeEnum_enumConverter.fromOrdinal(_tmpPeriodType));
                            final long _tmpPeriodLength;
                            _tmpPeriodLength = _cursor.getLong(_cursorIndexOfPeriodLength);
                            _tmpSettings.setPeriodLength(_tmpPeriodLength);
                            final float _tmpFirstOvertimeMultiplier;
                            _tmpFirstOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFirstOvertimeMultiplier);
                            _tmpSettings.setFirstOvertimeMultiplier(_tmpFirstOvertimeMultiplier);
                            final float _tmpSecondOvertimeMultiplier;
                            _tmpSecondOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfSecondOvertimeMultiplier);
                            _tmpSettings.setSecondOvertimeMultiplier(_tmpSecondOvertimeMultiplier);
                            final float _tmpMinRate;
                            _tmpMinRate = _cursor.getFloat(_cursorIndexOfMinRate);
                            _tmpSettings.setMinRate(_tmpMinRate);
                            final float _tmpThirdOvertimeMultiplier;
                            _tmpThirdOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfThirdOvertimeMultiplier);
                            _tmpSettings.setThirdOvertimeMultiplier(_tmpThirdOvertimeMultiplier);
                            final float _tmpFourthOvertimeMultiplier;
                            _tmpFourthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFourthOvertimeMultiplier);
                            _tmpSettings.setFourthOvertimeMultiplier(_tmpFourthOvertimeMultiplier);
                            final float _tmpFifthOvertimeMultiplier;
                            _tmpFifthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFifthOvertimeMultiplier);
                            _tmpSettings.setFifthOvertimeMultiplier(_tmpFifthOvertimeMultiplier);
                            final float _tmpMaxRate;
                            _tmpMaxRate = _cursor.getFloat(_cursorIndexOfMaxRate);
                            _tmpSettings.setMaxRate(_tmpMaxRate);
                            final float _tmpRoundingStep;
                            _tmpRoundingStep = _cursor.getFloat(_cursorIndexOfRoundingStep);
                            _tmpSettings.setRoundingStep(_tmpRoundingStep);
                        } else {
                            _tmpSettings = null;
                        }
                        // A found row always yields a Bundle2, even when both of its parts are
                        // null.
                        _result = new Bundle2();
                        _result.company = _tmpCompany;
                        _result.settings = _tmpSettings;
                    } else {
                        // When no job has that key, observers receive null and not an empty
                        // Bundle2.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement is released at garbage collection, as in every query in this class.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Writes one job in its own transaction through the insert adapter. Because that SQL is INSERT
     * OR REPLACE, a job whose key already exists is replaced rather than rejected.
     */
    @Override
    public void insertHoliday(final Company job) {
        // Room's check runs before any transaction is opened. It throws when this blocking call is
        // made from inside a suspending transaction, so nothing is begun in that case.
        __db.assertNotSuspendingTransaction();
        // The transaction is opened before the try block, so the endTransaction in finally runs
        // only after beginTransaction has succeeded.
        __db.beginTransaction();
        try {
            // The write sits after the two calls before the try and before __db.setTransactionSuccessful(). If the
            // adapter throws, __db.setTransactionSuccessful() is skipped but the call in finally still runs.
            __insertionAdapterOfCompany.insert(job);
            // Marks the transaction for commit. Without this call, endTransaction rolls the insert
            // back.
            __db.setTransactionSuccessful();
        } finally {
            // Commits when the transaction was marked successful and rolls back otherwise, and it
            // runs on both the normal path and the exception path.
            __db.endTransaction();
        }
    }

    /**
     * Rewrites the row with the passed job's id and is_local inside a transaction. When no row has
     * that key, nothing changes and no error is raised.
     */
    @Override
    public void update(final Company job) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows it changed. That count is discarded here, so the
            // caller cannot tell a match from a miss.
            __updateAdapterOfCompany.handle(job);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Inserts every job in a single transaction, so all of them are committed together or none is.
     * An empty argument list runs no statement and commits an empty transaction.
     */
    @Override
    public void insertHolidays(final Company... jobs) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If any job in the array fails, __db.setTransactionSuccessful() is not reached for any of them. The finally
            // call runs either way.
            __insertionAdapterOfCompany.insert(jobs);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Emits every job row as a Company, with no join and no filter, so local and non-local jobs of
     * every owner and status are all included.
     */
    @Override
    public LiveData<List<Company>> getHolidays() {
        // A SELECT * on a single table, so each column name below occurs only once in the result.
        final String _sql = "SELECT * FROM job";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only job is watched, so changes to job_setting do not rerun this query.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job"}, false, new Callable<List<Company>>() {
            @Override
            public List<Company> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfManagerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
                    final int _cursorIndexOfManagerName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_name");
                    final int _cursorIndexOfManagerLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_last");
                    final int _cursorIndexOfMonitorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    // Each row always yields a Company. Unlike the joined queries, this one has no
                    // all-null check, because every column comes from job itself.
                    final List<Company> _result = new ArrayList<Company>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Company _item;
                        _item = new Company();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        // Decoded through the same fromInt as the joined queries.
                        _item.setStatus(__permissionEnum_enumConverter.fromInt(_tmpStatus));
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final String _tmpTimeZone;
                        _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                        _item.setTimeZone(_tmpTimeZone);
                        final boolean _tmpArchived;
                        // Any non-zero value in is_local reads as true for setArchived.
                        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                        _item.setArchived(_tmpArchived);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfCreated);
                        // created is parsed back from its stored text.
                        _item.setCreated(__dateTimeConverter.parse(_tmp));
                        final long _tmpOwnerId;
                        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                        _item.setOwnerId(_tmpOwnerId);
                        final long _tmpManagerId;
                        _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
                        _item.setManagerId(_tmpManagerId);
                        final String _tmpManagerName;
                        _tmpManagerName = _cursor.getString(_cursorIndexOfManagerName);
                        _item.setManagerName(_tmpManagerName);
                        final String _tmpManagerLastName;
                        _tmpManagerLastName = _cursor.getString(_cursorIndexOfManagerLastName);
                        _item.setManagerLastName(_tmpManagerLastName);
                        final boolean _tmpMonitorEnabled;
                        _tmpMonitorEnabled = _cursor.getInt(_cursorIndexOfMonitorEnabled) != 0;
                        _item.setMonitorEnabled(_tmpMonitorEnabled);
                        _result.add(_item);
                    }
                    // An empty job table gives an empty list.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled statement is returned when this Callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Deletes the job row that matches the passed Company's id and is_local, inside its own
     * transaction. This method issues a delete against the job table only.
     */
    @Override
    public void deleteHoliday(final Company company) {
        // The same suspending-transaction check as in the write methods, made before the
        // transaction is opened.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // As in the write methods, __db.setTransactionSuccessful() comes after the adapter call, so it is skipped
            // when the delete throws. The finally call always runs.
            __deletionAdapterOfCompany.handle(company);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Emits every job paired with its setting row, or with null, using the same mapping as
     * getShiftsByYear but with no WHERE clause.
     */
    @Override
    public LiveData<List<Bundle2>> getAllShifts() {
        // The statement has no placeholders, so acquire is called with zero arguments and nothing
        // is bound.
        final String _sql = "SELECT * FROM job LEFT JOIN job_setting ON job.id = job_setting.j_id AND job.is_local = job_setting.local";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches both tables, like the other joined queries.
        return __db.getInvalidationTracker().createLiveData(new String[]{"job","job_setting"}, false, new Callable<List<Bundle2>>() {
            @Override
            public List<Bundle2> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The same name lookups as in the other three joined queries. A missing column
                    // throws on the first run.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfManagerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_id");
                    final int _cursorIndexOfManagerName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_name");
                    final int _cursorIndexOfManagerLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_last");
                    final int _cursorIndexOfMonitorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_monitor");
                    final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "j_id");
                    final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "local");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "shift");
                    final int _cursorIndexOfBaseRate = CursorUtil.getColumnIndexOrThrow(_cursor, "hourly_wages");
                    final int _cursorIndexOfFixedRate = CursorUtil.getColumnIndexOrThrow(_cursor, "base_salary");
                    final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    final int _cursorIndexOfSalaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "salary_type");
                    final int _cursorIndexOfPeriodType = CursorUtil.getColumnIndexOrThrow(_cursor, "period_type");
                    final int _cursorIndexOfPeriodLength = CursorUtil.getColumnIndexOrThrow(_cursor, "start_period");
                    final int _cursorIndexOfFirstOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate1");
                    final int _cursorIndexOfSecondOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_rate2");
                    final int _cursorIndexOfMinRate = CursorUtil.getColumnIndexOrThrow(_cursor, "overtime2");
                    final int _cursorIndexOfThirdOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours_percentage");
                    final int _cursorIndexOfFourthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate1");
                    final int _cursorIndexOfFifthOvertimeMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_percentage_rate2");
                    final int _cursorIndexOfMaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_base_hours");
                    final int _cursorIndexOfRoundingStep = CursorUtil.getColumnIndexOrThrow(_cursor, "weekend_overtime");
                    // The list is sized from getCount before the loop.
                    final List<Bundle2> _result = new ArrayList<Bundle2>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Company _tmpCompany;
                        // company is null only when all eleven job columns are null.
                        if (   !(_cursor.isNull(_cursorIndexOfId)
                                && _cursor.isNull(_cursorIndexOfStatus)
                                && _cursor.isNull(_cursorIndexOfName)
                                && _cursor.isNull(_cursorIndexOfTimeZone)
                                && _cursor.isNull(_cursorIndexOfArchived)
                                && _cursor.isNull(_cursorIndexOfCreated)
                                && _cursor.isNull(_cursorIndexOfOwnerId)
                                && _cursor.isNull(_cursorIndexOfManagerId)
                                && _cursor.isNull(_cursorIndexOfManagerName)
                                && _cursor.isNull(_cursorIndexOfManagerLastName)
                                && _cursor.isNull(_cursorIndexOfMonitorEnabled))) {
                            _tmpCompany = new Company();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _tmpCompany.setId(_tmpId);
                            final int _tmpStatus;
                            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            _tmpCompany.setStatus(__permissionEnum_enumConverter.fromInt(_tmpStatus));
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _tmpCompany.setName(_tmpName);
                            final String _tmpTimeZone;
                            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                            _tmpCompany.setTimeZone(_tmpTimeZone);
                            final boolean _tmpArchived;
                            _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _tmpCompany.setArchived(_tmpArchived);
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfCreated);
                            _tmpCompany.setCreated(__dateTimeConverter.parse(_tmp));
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpCompany.setOwnerId(_tmpOwnerId);
                            final long _tmpManagerId;
                            _tmpManagerId = _cursor.getLong(_cursorIndexOfManagerId);
                            _tmpCompany.setManagerId(_tmpManagerId);
                            final String _tmpManagerName;
                            _tmpManagerName = _cursor.getString(_cursorIndexOfManagerName);
                            _tmpCompany.setManagerName(_tmpManagerName);
                            final String _tmpManagerLastName;
                            _tmpManagerLastName = _cursor.getString(_cursorIndexOfManagerLastName);
                            _tmpCompany.setManagerLastName(_tmpManagerLastName);
                            final boolean _tmpMonitorEnabled;
                            _tmpMonitorEnabled = _cursor.getInt(_cursorIndexOfMonitorEnabled) != 0;
                            _tmpCompany.setMonitorEnabled(_tmpMonitorEnabled);
                        }  else {
                            _tmpCompany = null;
                        }
                        // A job without a job_setting row leaves all joined setting columns null
                        final Settings2 _tmpSettings;
                        // settings is built when any one of the eighteen setting columns is
                        // non-null.
                        if (     !(_cursor.isNull(_cursorIndexOfCompanyId)
                                && _cursor.isNull(_cursorIndexOfEnabled)
                                && _cursor.isNull(_cursorIndexOfColor)
                                && _cursor.isNull(_cursorIndexOfStartDay)
                                && _cursor.isNull(_cursorIndexOfBaseRate)
                                && _cursor.isNull(_cursorIndexOfFixedRate)
                                && _cursor.isNull(_cursorIndexOfCurrency)
                                && _cursor.isNull(_cursorIndexOfSalaryType)
                                && _cursor.isNull(_cursorIndexOfPeriodType)
                                && _cursor.isNull(_cursorIndexOfPeriodLength)
                                && _cursor.isNull(_cursorIndexOfFirstOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfSecondOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMinRate)
                                && _cursor.isNull(_cursorIndexOfThirdOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFourthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfFifthOvertimeMultiplier)
                                && _cursor.isNull(_cursorIndexOfMaxRate)
                                && _cursor.isNull(_cursorIndexOfRoundingStep))) {
                            _tmpSettings = new Settings2();
                            final long _tmpCompanyId;
                            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
                            _tmpSettings.setCompanyId(_tmpCompanyId);
                            final boolean _tmpEnabled;
                            _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                            _tmpSettings.setEnabled(_tmpEnabled);
                            final int _tmpColor;
                            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                            _tmpSettings.setColor(_tmpColor);
                            final int _tmpStartDay;
                            _tmpStartDay = _cursor.getInt(_cursorIndexOfStartDay);
                            _tmpSettings.setStartDay(_tmpStartDay);
                            final float _tmpBaseRate;
                            _tmpBaseRate = _cursor.getFloat(_cursorIndexOfBaseRate);
                            _tmpSettings.setBaseRate(_tmpBaseRate);
                            final float _tmpFixedRate;
                            _tmpFixedRate = _cursor.getFloat(_cursorIndexOfFixedRate);
                            _tmpSettings.setFixedRate(_tmpFixedRate);
                            final String _tmpCurrency;
                            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                            _tmpSettings.setCurrency(_tmpCurrency);
                            final int _tmpSalaryType;
                            _tmpSalaryType = _cursor.getInt(_cursorIndexOfSalaryType);
                            _tmpSettings.setRateType(__salaryTypeEnum_enumConverter.fromOrdinal(_tmpSalaryType));
                            final int _tmpPeriodType;
                            _tmpPeriodType = _cursor.getInt(_cursorIndexOfPeriodType);
                            _tmpSettings.setPeriodType(__periodTypeEnum_enumConverter.fromOrdinal(_tmpPeriodType));
                            final long _tmpPeriodLength;
                            _tmpPeriodLength = _cursor.getLong(_cursorIndexOfPeriodLength);
                            _tmpSettings.setPeriodLength(_tmpPeriodLength);
                            final float _tmpFirstOvertimeMultiplier;
                            _tmpFirstOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFirstOvertimeMultiplier);
                            _tmpSettings.setFirstOvertimeMultiplier(_tmpFirstOvertimeMultiplier);
                            final float _tmpSecondOvertimeMultiplier;
                            _tmpSecondOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfSecondOvertimeMultiplier);
                            _tmpSettings.setSecondOvertimeMultiplier(_tmpSecondOvertimeMultiplier);
                            final float _tmpMinRate;
                            _tmpMinRate = _cursor.getFloat(_cursorIndexOfMinRate);
                            _tmpSettings.setMinRate(_tmpMinRate);
                            final float _tmpThirdOvertimeMultiplier;
                            _tmpThirdOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfThirdOvertimeMultiplier);
                            _tmpSettings.setThirdOvertimeMultiplier(_tmpThirdOvertimeMultiplier);
                            final float _tmpFourthOvertimeMultiplier;
                            _tmpFourthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFourthOvertimeMultiplier);
                            _tmpSettings.setFourthOvertimeMultiplier(_tmpFourthOvertimeMultiplier);
                            final float _tmpFifthOvertimeMultiplier;
                            _tmpFifthOvertimeMultiplier = _cursor.getFloat(_cursorIndexOfFifthOvertimeMultiplier);
                            _tmpSettings.setFifthOvertimeMultiplier(_tmpFifthOvertimeMultiplier);
                            final float _tmpMaxRate;
                            _tmpMaxRate = _cursor.getFloat(_cursorIndexOfMaxRate);
                            _tmpSettings.setMaxRate(_tmpMaxRate);
                            final float _tmpRoundingStep;
                            _tmpRoundingStep = _cursor.getFloat(_cursorIndexOfRoundingStep);
                            _tmpSettings.setRoundingStep(_tmpRoundingStep);
                        }  else {
                            _tmpSettings = null;
                        }
                        Bundle2 _item;
                        // A Bundle2 is created for every row, whichever of its parts are null.
                        _item = new Bundle2();
                        _item.company = _tmpCompany;
                        _item.settings = _tmpSettings;
                        _result.add(_item);
                    }
                    // With no jobs at all, the result is an empty list.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releases the pooled statement once this Callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

}
