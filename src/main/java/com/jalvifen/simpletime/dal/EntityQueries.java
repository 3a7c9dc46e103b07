/*
 * Gives screens and helpers one static entry point to the database. Reads either return the DAOs'
 * LiveData or deliver a single value to a callback. Writes are handed to small AsyncTask classes
 * that run the DAO calls off the main thread. Most reads first turn a Stamp or CompositeId into
 * the DAO's key form: the stamp's id and local flag, the CompositeId's string form, or an
 * "id-serializedStamp" string. DateValue bounds become formatted date text. The one-shot readers
 * attach an observeForever observer that removes itself on the first emission, so they must run on
 * the main thread and report at most once; every write task catches and logs its exceptions, so
 * callers get no sign of success or failure.
 */
package com.jalvifen.simpletime.dal;

import android.os.AsyncTask;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.dao.PayrollDao;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state: every member is static and takes the AppDatabase to use, so the same class
 * serves whatever database instance is passed in.
 */
public class EntityQueries {

  /**
   * Returns the DAO's LiveData as is; the caller observes it with its own lifecycle and keeps
   * receiving changes, unlike the callback readers further down that stop after one value.
   */
  public static LiveData<List<Bundle2>> observeAllJobs(AppDatabase database) {
    return database.companyDao().getAllShifts();
  }

  public static LiveData<List<Bundle2>> observeJobs(AppDatabase database, int type) {
    return database.companyDao().getShiftsByYear(type);
  }

  public static LiveData<Job> observeJobRecord(AppDatabase database, int ownerId, int id) {
    return database.jobDao().getByUserAndId(ownerId, id);
  }

  /**
   * Also the source for observeShiftById, which reads the same LiveData once.
   */
  public static LiveData<ShiftRequest> loadShiftById(AppDatabase database, long id) {
    return database.payrollDao().getPayrollById(id);
  }

  public static LiveData<Shift> loadTrackByKey(AppDatabase database, CompositeId key) {
    // The key is the numeric id, a dash, then the serialized kind stamp, so id 7 with a stamp
    // serializing to S gives "7-S"; observeTrackByDayRef builds the same string for getByName.
    return database.shiftDao().getByKey(String.format("%s-%s", key.getId(), Stamp.serialize(key.getKind())));
  }

  public static LiveData<List<ShiftEntry>> loadDayEntriesForMonth(
      AppDatabase database, CompositeId key, int month, int year) {
    // Month comes before year in this call, while getPageFiltered takes year before month and
    // getPage takes month before year, so check each DAO signature when changing these arguments.
    return database.shiftEntryDao().getDaysInMonth(key.toString(), month, year);
  }

  public static LiveData<List<Shift>> loadTracksForPeriod(
      AppDatabase database, CompositeId key, int year, int month, int fromDay, boolean startOfDay) {
    // startOfDay is passed through here; observeTracksForPeriod runs the same query with it fixed
    // to false.
    return database.shiftDao().getPageFiltered(key.toString(), year, month, fromDay, startOfDay);
  }

  public static LiveData<Shift> loadTrackAtTime(
      AppDatabase database, CompositeId key, long id, boolean isOriginal) {
    return database.shiftDao().getByIdAndLocal(key.toString(), id, isOriginal);
  }

  public static LiveData<ShiftEntry> loadDayEntryByRef(
      AppDatabase database, CompositeId key, DateValue day) {
    // The day is split into year, month and day integers; observeDayEntryByRef runs the same
    // lookup but hands one value to a callback.
    return database.shiftEntryDao().getDayByRelation(key.toString(), day.getYear(), day.getMonth(), day.getDay());
  }

  public static LiveData<List<ShiftEntry>> loadDayEntriesInRange(
      AppDatabase database, CompositeId key, DateValue month, DateValue day) {
    // Both bounds become day-only yyyy-MM-dd text; the parameter named month is used as the start
    // date like any other DateValue. Zero-padded fixed-width dates sort the same way as text as
    // they do as dates.
    return database.shiftEntryDao().getDaysInRange(key.toString(), month.format("yyyy-MM-dd"), day.format("yyyy-MM-dd"));
  }

  public static LiveData<List<AbsentDay>> loadJobsForHolder(AppDatabase database, Stamp ref) {
    // Only the stamp's id is passed; the local flag that most other stamp queries add is not part
    // of this lookup.
    return database.absentDayDao().findByJob(ref.getId());
  }

  public static LiveData<List<Expense>> loadShiftsForHolderRange(AppDatabase database, Stamp ref, int month, int day) {
    // Passes month and day with the stamp's id and local flag; this query takes no year.
    return database.expenseDao().findByJobPage(ref.getId(), ref.isLocal(), month, day);
  }

  public static LiveData<List<Expense>> loadShiftsWithOptionalLimit(AppDatabase database, Stamp key, int month, int year, int day, int limit) {
    // A limit of -1 means no limit and picks findByJobAndTypePage; any other value, for example
    // 20, goes to findByJobAndFilterPage with that limit.
    return limit == -1 ? database.expenseDao().findByJobAndTypePage(key.getId(), key.isLocal(), month, year, day) :
      database.expenseDao().findByJobAndFilterPage(key.getId(), key.isLocal(), month, year, day, limit);
  }

  public static LiveData<List<Expense>> loadShiftsByTypeBetweenDates(AppDatabase database, Stamp key,
      int type, DateValue from, DateValue to) {
    return database.expenseDao().findByJobAndTypeInRange(key.getId(), key.isLocal(), type, from.format("yyyy-MM-dd"), to.format("yyyy-MM-dd"));
  }

  public static LiveData<PayRule> loadSettingForHolder(AppDatabase database, Stamp ref, long id) {
    // Looks up one pay rule by its id within the stamp's job id and local flag.
    return database.payRuleDao().findById(ref.getId(), ref.isLocal(), id);
  }

  public static LiveData<List<Expense>> loadShiftsBetweenDates(AppDatabase database, Stamp ref, DateValue from, DateValue to) {
    return database.expenseDao().findByJobInRange(ref.getId(), ref.isLocal(), from.format("yyyy-MM-dd"), to.format("yyyy-MM-dd"));
  }

  public static LiveData<List<Expense>> loadShiftsForIdsBetweenDates(AppDatabase database, Stamp ref, ArrayList<CompositeId> keys, DateValue from, DateValue to) {
    // Only the numeric part of each CompositeId is kept, and the job comes from ref, so keys of
    // another kind still contribute their ids. An empty list reaches the DAO as an empty id list.
    ArrayList<Integer> ids = new ArrayList<>();
    for (CompositeId key: keys) {
      ids.add(key.getId());
    }
    // Unlike the day-only ranges above, these bounds include the time of day, in yyyy-MM-dd
    // HH:mm:ss form.
    return database.expenseDao().findByIdsInRange(ref.getId(), ref.isLocal(), ids, from.format("yyyy-MM-dd HH:mm:ss"), to.format("yyyy-MM-dd HH:mm:ss"));
  }

  public static LiveData<List<ShiftEntry>> loadDayEntriesForIdsBetweenDates(AppDatabase database, ArrayList<CompositeId> keys, DateValue from, DateValue to) {
    // Here each key's full string form is kept, not just its id, because shift entries are matched
    // by relation key.
    ArrayList<String> keyStrings = new ArrayList<>();
    for (CompositeId key: keys) {
      keyStrings.add(key.toString());
    }
    return database.shiftEntryDao().getDaysInRelationsInRange(keyStrings, from.format("yyyy-MM-dd HH:mm:ss"), to.format("yyyy-MM-dd HH:mm:ss"));
  }

  public static LiveData<List<Shift>> loadTracksByIds(AppDatabase database, boolean isLocal, List<Long> ids, boolean isOriginal) {
    // Filters by the two flags and a list of numeric ids rather than by key string.
    return database.shiftDao().getByFlagsAndIds(isLocal, ids, isOriginal);
  }

  public static void observeUser(
      AppDatabase database, int pin, ValueCallback<User> callback) {
    // observeForever needs the main thread and has no lifecycle owner, so the observer must remove
    // itself or it would keep the LiveData and the callback referenced.
    LiveData<User> userLiveData = database.userDao().getById(pin);
    userLiveData.observeForever(new Observer<User>() {
      @Override
      public void onChanged(User user) {
        // Removing before the callback makes this a one-shot read: the first value, null included,
        // is delivered once and later changes are ignored. An anonymous class is used because the
        // observer has to refer to itself as this.
        userLiveData.removeObserver(this);
        callback.onValue(user);
      }
    });
  }

  public static void observeRecordsByRange(AppDatabase database, long from, long to, ValueCallback<Job> callback) {
    // The two longs go to getByIdPair unchanged; observeJobCache uses this method as its second
    // step.
    LiveData<Job> data = database.jobDao().getByIdPair(from, to);
    data.observeForever(new Observer<Job>() {
      @Override
      public void onChanged(Job job) {
        data.removeObserver(this);
        callback.onValue(job);
      }
    });
  }

  public static void observeShiftById(AppDatabase database, long id, ValueCallback<ShiftRequest> callback) {
    LiveData<ShiftRequest> liveData = loadShiftById(database, id);
    liveData.observeForever(new Observer<ShiftRequest>() {
      @Override
      public void onChanged(ShiftRequest shiftRequest) {
        liveData.removeObserver(this);
        callback.onValue(shiftRequest);
      }
    });
  }

  public static void observeShiftByEditAction(AppDatabase database, long id, boolean fromMonth, ShiftRequest.RequestType type, ValueCallback<ShiftRequest> callback) {
    PayrollDao dao = database.payrollDao();
    // fromMonth selects getPayrollByMonth, otherwise getLatestPayroll; both receive the request
    // type as its numeric code from getCode().
    LiveData<ShiftRequest> data = fromMonth ? dao.getPayrollByMonth(id, type.getCode()) :
        dao.getLatestPayroll(id, type.getCode());
    LiveData<ShiftRequest> liveData = data;
    data.observeForever(new Observer<ShiftRequest>() {
      @Override
      public void onChanged(ShiftRequest shiftRequest) {
        liveData.removeObserver(this);
        callback.onValue(shiftRequest);
      }
    });
  }

  public static void observeTracksForPeriod(AppDatabase database, CompositeId entryId, int year, int month, int fromDay, ValueCallback<List<Shift>> callback) {
    // Same query as loadTracksForPeriod with startOfDay fixed to false.
    LiveData<List<Shift>> liveData = database.shiftDao().getPageFiltered(entryId.toString(), year, month, fromDay, false);
    liveData.observeForever(new Observer<List<Shift>>() {
      @Override
      public void onChanged(List<Shift> tracks) {
        liveData.removeObserver(this);
        callback.onValue(tracks);
      }
    });
  }

  public static void observeDayEntries(
      AppDatabase database, CompositeId key, ValueCallback<List<ShiftEntry>> callback) {
    // Reads through getBonusDaysByRelation with only the relation key and no date filter.
    LiveData<List<ShiftEntry>> liveData = database.shiftEntryDao().getBonusDaysByRelation(key.toString());
    liveData.observeForever(new Observer<List<ShiftEntry>>() {
      @Override
      public void onChanged(List<ShiftEntry> shiftEntries) {
        liveData.removeObserver(this);
        callback.onValue(shiftEntries);
      }
    });
  }

  public static void observeDayEntryByRef(
      AppDatabase database, CompositeId key, DateValue dateValue, ValueCallback<ShiftEntry> callback) {
    LiveData<ShiftEntry> liveData = database.shiftEntryDao().getDayByRelation(key.toString(), dateValue.getYear(), dateValue.getMonth(), dateValue.getDay());
    liveData.observeForever(new Observer<ShiftEntry>() {
      @Override
      public void onChanged(ShiftEntry shiftEntry) {
        liveData.removeObserver(this);
        callback.onValue(shiftEntry);
      }
    });
  }

  /**
   * Despite the name, this writes the given fields onto the absent-day row with job.getId()
   * through updateDetails.
   */
  public static void insertJob(AppDatabase database, AbsentDay job) {
    // execute() queues the task on AsyncTask's shared serial executor, so this write and those
    // from every other method here run one at a time in the order they were queued.
    new InsertJobTask(database, job).execute();
  }

  public static void addJobRecord(AppDatabase database, Company job) {
    // Saves the company together with its settings, roles, groups and pay rules in one background
    // task; see SaveJobTask for the order.
    new SaveJobTask(database, job).execute();
  }

  public static void deleteJobWithIds(
      AppDatabase database, Company job, ArrayList<Integer> ids) {
    // ids are the numeric parts used to build the CompositeId keys whose shifts and shift entries
    // are removed along with the company.
    new DeleteJobTask(database, job, ids).execute();
  }

  public static void addTrack(AppDatabase database, Shift track) {
    new SaveTrackTask(database, track).execute();
  }

  public static void observeAllExpenses(AppDatabase database, ValueCallback<List<Expense>> callback) {
    LiveData<List<Expense>> liveData = database.expenseDao().getAll();
    liveData.observeForever(new Observer<List<Expense>>() {
      @Override
      public void onChanged(List<Expense> shiftSettings) {
        liveData.removeObserver(this);
        callback.onValue(shiftSettings);
      }
    });
  }

  /**
   * Delivers one Bundle2 after two chained one-shot reads: first the bundle for the stamp's id and
   * local flag, then a Job looked up with the stamp id and month.
   */
  public static void observeJobCache(AppDatabase database, Stamp id, long month, ValueCallback<Bundle2> callback) {
    LiveData<Bundle2> liveData = database.companyDao().getShiftByJobAndId(id.getId(), id.isLocal());
    liveData.observeForever(new Observer<Bundle2>() {
      @Override
      public void onChanged(Bundle2 bundle) {
        liveData.removeObserver(this);
        // Copies the joined settings onto the company object so callers reach them through the
        // Company; skipped when either part is missing.
        if (bundle != null && bundle.company != null && bundle.settings != null) {
          bundle.company.setSettings(bundle.settings);
        }
        // The second read starts only after the first value has arrived and its observer is gone,
        // so the callback runs once, after both reads, even when bundle is null.
        observeRecordsByRange(database, id.getId(), month, new ValueCallback<Job>() {
          @Override
          public void onValue(Job data) {
            // Permission comes from the Job row; when no Job is found the company keeps whatever
            // permission it already had.
            if (data != null && bundle != null) {
              bundle.company.setPermission(data.getPermission());
            }
            callback.onValue(bundle);
          }
        });
      }
    });
  }

  public static void saveJobSettings(AppDatabase database, Stamp id, Settings2 settings) {
    // The settings object passed in is changed in place before it is queued: it gets the stamp's
    // id as its company id and the stamp's local flag as its enabled flag.
    settings.setCompanyId(id.getId());
    settings.setEnabled(id.isLocal());
    new SaveJobSettingsTask(database, settings).execute();
  }

  public static void observeSetting(AppDatabase database, Stamp id, long month, ArrayList<Long> from, ValueCallback<List<DailyRecord>> callback) {
    // month and the from id list go to getFilteredByIds as given; observeSettingsForHolder runs a
    // similar read without the id list.
    LiveData<List<DailyRecord>> liveData = database.dailyRecordDao().getFilteredByIds(id.getId(), id.isLocal(), month, from);
    liveData.observeForever(new Observer<List<DailyRecord>>() {
      @Override
      public void onChanged(List<DailyRecord> settings) {
        liveData.removeObserver(this);
        callback.onValue(settings);
      }
    });
  }

  public static void observePayRules(AppDatabase database, Stamp ref, ValueCallback<List<PayRule>> callback) {
    LiveData<List<PayRule>> liveData = database.payRuleDao().findByJob(ref.getId(), ref.isLocal());
    liveData.observeForever(new Observer<List<PayRule>>() {
      @Override
      public void onChanged(List<PayRule> settings) {
        liveData.removeObserver(this);
        callback.onValue(settings);
      }
    });
  }

  public static void observeExpensesForIds(AppDatabase database, Stamp ref, ArrayList<CompositeId> keys,ValueCallback<List<Expense>> callback) {
    ArrayList<Integer> keyInts = new ArrayList<>();
    for (CompositeId key: keys) {
      keyInts.add(key.getId());
    }
    // The expenses are filtered by job through ref and by the numeric ids collected above.
    LiveData<List<Expense>> liveData = database.expenseDao().findByJobAndIds(ref.getId(), ref.isLocal(), keyInts);
    liveData.observeForever(new Observer<List<Expense>>() {
      @Override
      public void onChanged(List<Expense> settings) {
        liveData.removeObserver(this);
        callback.onValue(settings);
      }
    });
  }

  public static void addEntity(AppDatabase database, Object item) {
    // A null item is dropped here; the task itself would also write nothing for it, because null
    // matches no instanceof branch.
    if (item == null) {
      return;
    }
    new AddEntityTask(database, item).execute();
  }

  public static void addUserPairs(AppDatabase database, ArrayList<Pair<User, Job>> users) {
    // An empty list starts no task.
    if (users.isEmpty()) {
      return;
    }
    new SaveUsersTask(database, users).execute();
  }

  public static void observeExpensesForIdsInPeriod(
      AppDatabase database, ArrayList<CompositeId> ids, int month, int year, int day, ValueCallback<ArrayList<Expense>> callback) {
    // With no ids the method returns at once and the callback is never called, so a caller waiting
    // on it gets no value.
    if (ids.isEmpty()) {
      return;
    }
    ArrayList<Integer> keyIds = new ArrayList<>();
    // The kind of the first id stands for all of them: its job id and local flag are used for the
    // whole query, while each id adds only its numeric part.
    Stamp ref = ids.get(0).getKind();
    for (CompositeId id: ids) {
      keyIds.add(id.getId());
    }
    LiveData<List<Expense>> liveData = database.expenseDao()
        .findByIdsPage(ref.getId(), ref.isLocal(), keyIds, month, year, day);
    liveData.observeForever(new Observer<List<Expense>>() {
      @Override
      public void onChanged(List<Expense> expenses) {
        liveData.removeObserver(this);
        // The result is copied into a new ArrayList because the callback type asks for an
        // ArrayList rather than a List.
        callback.onValue(new ArrayList<>(expenses));
      }
    });
  }

  public static void observeTracksForIds(AppDatabase database, ArrayList<CompositeId> ids, ValueCallback<List<Shift>> callback) {
    ArrayList<String> keys = new ArrayList<>();
    for (CompositeId id: ids) {
      keys.add(id.toString());
    }
    LiveData<List<Shift>> liveData = database.shiftDao().getByIds(keys);
    liveData.observeForever(new Observer<List<Shift>>() {
      @Override
      public void onChanged(List<Shift> tracks) {
        liveData.removeObserver(this);
        callback.onValue(tracks);
      }
    });
  }

  public static LiveData<List<DailyRecord>> observeDailyRecords(AppDatabase database) {
    return database.dailyRecordDao().getAll();
  }

  public static LiveData<List<Job>> observeJobsByType(AppDatabase database, int type) {
    return database.jobDao().getListByJob(type);
  }

  public static LiveData<Integer> observeExpiredPayrollsCount(AppDatabase database, long month) {
    // The edit-shift and delete-shift request codes form the type filter that getPayrollTotal
    // applies together with month.
    ArrayList<Integer> types = new ArrayList<>();
    types.add(ShiftRequest.RequestType.REQUEST_EDIT_SHIFT.getCode());
    types.add(ShiftRequest.RequestType.REQUEST_DELETE_SHIFT.getCode());
    return database.payrollDao().getPayrollTotal(month, types);
  }

  public static LiveData<Shift> observeTrackByDayRef(AppDatabase database, CompositeId id) {
    // Same id-dash-serialized-kind key as loadTrackByKey, looked up here by getByName.
    return database.shiftDao().getByName(String.format("%s-%s", id.getId(), Stamp.serialize(id.getKind())));
  }

  public static LiveData<List<Shift>> observeTracksForIdsInPeriod(
      AppDatabase database, CompositeId ref, DateValue from, DateValue to) {
    // Uses the key's full string form with bounds that include the time of day.
    return database.shiftDao().getByNameRange(ref.toString(), from.format("yyyy-MM-dd HH:mm:ss"), to.format("yyyy-MM-dd HH:mm:ss"));
  }

  public static LiveData<List<PayRule>> loadPayRules(AppDatabase database, Stamp ref) {
    return database.payRuleDao().findByJob(ref.getId(), ref.isLocal());
  }

  public static LiveData<List<Shift>> observeTracksForKeyInPeriod(AppDatabase database, Stamp ref, int month, int year) {
    // "%" matches every id that belongs to this stamp
    String key = String.format("%s-%s", "%", Stamp.serialize(ref));
    return database.shiftDao().getPage(key, month, year);
  }

  public static LiveData<Expense> loadShiftAtTime(AppDatabase database, Stamp key, long time) {
    return database.expenseDao().findById(key.getId(), key.isLocal(), time);
  }

  public static LiveData<List<ShiftEntry>> loadDayEntriesForKeyInPeriod(AppDatabase database, Stamp ref, DateValue from, DateValue to) {
    // Same wildcard key as observeTracksForKeyInPeriod, so entries of every id under this stamp
    // fall within the range lookup, here with day-only bounds.
    String key = String.format("%s-%s", "%", Stamp.serialize(ref));
    return database.shiftEntryDao().getDaysLikeRelationInRange(key, from.format("yyyy-MM-dd"), to.format("yyyy-MM-dd"));
  }

  public static LiveData<List<Shift>> observeTracksForIdsForPeriod(AppDatabase database, ArrayList<CompositeId> ids, DateValue from, DateValue to) {
    ArrayList<String> sKeys = new ArrayList<>();
    for (CompositeId id: ids) {
      sKeys.add(id.toString());
    }
    // Each key is a full CompositeId string, and the bounds include the time of day.
    return database.shiftDao().getByIdsAndFields(sKeys, from.format("yyyy-MM-dd HH:mm:ss"), to.format("yyyy-MM-dd HH:mm:ss"));
  }

  public static void observeRecordsByType(AppDatabase database, int type, ValueCallback<List<Job>> callback) {
    // getByUser receives the given number; loadRecordsByType returns the same query as LiveData
    // instead of reading it once.
    LiveData<List<Job>> liveData = database.jobDao().getByUser(type);
    liveData.observeForever(new Observer<List<Job>>() {
      @Override
      public void onChanged(List<Job> records) {
        liveData.removeObserver(this);
        callback.onValue(records);
      }
    });
  }

  /**
   * Reads the members (relation rows) of one job once.
   */
  public static void loadEmployees(AppDatabase database, int jobId, ValueCallback<List<Job>> callback) {
    // Same query as observeJobsByType, read once instead of observed.
    LiveData<List<Job>> liveData = database.jobDao().getListByJob(jobId);
    liveData.observeForever(new Observer<List<Job>>() {
      @Override
      public void onChanged(List<Job> records) {
        liveData.removeObserver(this);
        callback.onValue(records);
      }
    });
  }

  public static void observeTracksForKey(AppDatabase database, CompositeId id, ValueCallback<List<Shift>> callback) {
    // getLatestByKey takes the key's full string form; the whole list it emits is delivered once.
    LiveData<List<Shift>> liveData = database.shiftDao().getLatestByKey(id.toString());
    liveData.observeForever(new Observer<List<Shift>>() {
      @Override
      public void onChanged(List<Shift> tracks) {
        liveData.removeObserver(this);
        callback.onValue(tracks);
      }
    });
  }

  public static void updateJob(AppDatabase database, Company company) {
    // Goes through UpdateJobTask rather than updateEntity, which updates any Company without the
    // archived check.
    new UpdateJobTask(database, company).execute();
  }

  public static void observeAllDayEntries(AppDatabase database, ValueCallback<List<ShiftEntry>> callback) {
    // getAbsentDays takes no key, so the single delivery covers entries of all relations.
    LiveData<List<ShiftEntry>> liveData = database.shiftEntryDao().getAbsentDays();
    liveData.observeForever(new Observer<List<ShiftEntry>>() {
      @Override
      public void onChanged(List<ShiftEntry> shiftEntries) {
        liveData.removeObserver(this);
        callback.onValue(shiftEntries);
      }
    });
  }

  public static void observeSettingsForHolder(AppDatabase database, Stamp id, long month, ValueCallback<List<DailyRecord>> callback) {
    LiveData<List<DailyRecord>> liveData = database.dailyRecordDao().getFiltered(id.getId(), id.isLocal(), month);
    liveData.observeForever(new Observer<List<DailyRecord>>() {
      @Override
      public void onChanged(List<DailyRecord> settings) {
        liveData.removeObserver(this);
        callback.onValue(settings);
      }
    });
  }

  public static void deleteItem(AppDatabase database, Object item) {
    // Items of a class DeleteItemTask does not handle are ignored without any log.
    new DeleteItemTask(database, item).execute();
  }

  public static void addEntities(AppDatabase database, ArrayList items) {
    // Null and empty lists start no task; the task then picks the DAO from the class of the first
    // element.
    if (items != null && !items.isEmpty()) {
      new AddEntitiesTask(database, items).execute();
    }
  }

  public static LiveData<List<User>> observeAllUsers(AppDatabase database) {
    return database.userDao().getAll();
  }

  public static LiveData<User> loadUser(AppDatabase database, int type) {
    return database.userDao().getById(type);
  }

  public static LiveData<List<Shift>> loadTracksForKeyInPeriod(AppDatabase database, CompositeId key, DateValue from, DateValue to) {
    return database.shiftDao().getByFields(key.toString(), from.format("yyyy-MM-dd"), to.format("yyyy-MM-dd"));
  }

  public static LiveData<List<Expense>> observeExpenses(AppDatabase database, Stamp key) {
    return database.expenseDao().findByJob(key.getId(), key.isLocal());
  }

  public static LiveData<Group> observeGroupForHolder(AppDatabase database, Stamp ref, long id) {
    return database.groupDao().getEvent(ref.getId(), id);
  }

  public static LiveData<List<Shift>> loadTracksByKeyInPeriod(AppDatabase database, Stamp key, DateValue from, DateValue to) {
    // Same wildcard stamp key, here passed to findShifts with day-only bounds.
    String keyStr = String.format("%s-%s", "%", Stamp.serialize(key));
    return database.shiftDao().findShifts(keyStr, from.format("yyyy-MM-dd"), to.format("yyyy-MM-dd"));
  }


  public static void observeDailyRecordsUnfiltered(AppDatabase database, ValueCallback<List<DailyRecord>> callback) {
    // -2L is passed to getByJob; observeJobsRecent passes the same value to getShiftsByJob.
    LiveData<List<DailyRecord>> liveData = database.dailyRecordDao().getByJob(-2L);
    liveData.observeForever(new Observer<List<DailyRecord>>() {
      @Override
      public void onChanged(List<DailyRecord> settings) {
        liveData.removeObserver(this);
        callback.onValue(settings);
      }
    });
  }

  public static void updateEntity(AppDatabase database, Object item) {
    // See UpdateEntityTask for which classes are written and through which DAO call.
    new UpdateEntityTask(database, item).execute();
  }

  public static void addShiftRequests(AppDatabase database, ArrayList<ShiftRequest> requests) {
    if (requests.isEmpty()) {
      return;
    }
    // Each request gets its own AddEntityTask; on the serial executor they are inserted one by one
    // in list order, and a failure on one is logged without stopping the rest.
    for (ShiftRequest request: requests) {
      new AddEntityTask(database, request).execute();
    }
  }

  public static LiveData<List<Bundle2>> observeJobsRecent(AppDatabase database) {
    return database.companyDao().getShiftsByJob(-2L);
  }

  public static LiveData<List<Job>> loadRecordsByType(AppDatabase database, int type) {
    return database.jobDao().getByUser(type);
  }

  public static LiveData<List<User>> observeUsers(AppDatabase database, Stamp ref) {
    return database.userDao().getAllUsers();
  }

  public static LiveData<Role> observeRoleForHolder(AppDatabase database, Stamp ref, long id) {
    return database.roleDao().getByJobAndId(ref.getId(), id);
  }

  public static void observeAllTracks(AppDatabase database, ValueCallback<List<Shift>> callback) {
    // Reads every shift once through getShifts; loadAllTracks and loadAllTrackedDays return getAll
    // and getAllSorted as LiveData instead.
    LiveData<List<Shift>> liveData = database.shiftDao().getShifts();
    liveData.observeForever(new Observer<List<Shift>>() {
      @Override
      public void onChanged(List<Shift> tracks) {
        liveData.removeObserver(this);
        callback.onValue(tracks);
      }
    });
  }

  public static LiveData<List<Company>> observeCompanies(AppDatabase database) {
    return database.companyDao().getHolidays();
  }

  public static LiveData<List<Group>> observeGroupsForHolder(AppDatabase database, Stamp ref) {
    return database.groupDao().getEventsFor((int) ref.getId());
  }

  public static LiveData<Integer> observeJobsCount(AppDatabase database) {
    return database.companyDao().countShifts();
  }

  public static LiveData<Bundle2> observeJob(AppDatabase database, Stamp id) {
    return database.companyDao().getShiftByJobAndId(id.getId(), id.isLocal());
  }

  public static LiveData<Integer> countDailyRecords(AppDatabase database) {
    return database.dailyRecordDao().countAll();
  }

  public static LiveData<List<ShiftRequest>> observePayrolls(AppDatabase database, Stamp ref) {
    return database.payrollDao().getPayrollsByYear((int) ref.getId());
  }

  public static LiveData<Integer> countTracks(AppDatabase database) {
    // Emits whatever getMaxId reports; nothing is counted here.
    return database.shiftDao().getMaxId();
  }

  public static LiveData<List<Role>> observeRolesForHolder(AppDatabase database, Stamp ref) {
    return database.roleDao().getByJob(ref.getId());
  }

  public static LiveData<List<Shift>> loadAllTracks(AppDatabase database) {
    return database.shiftDao().getAll();
  }

  public static LiveData<List<DailyRecord>> loadDailyRecords(AppDatabase database, Stamp ref) {
    return database.dailyRecordDao().getByJobAndFlag(ref.getId(), ref.isLocal());
  }

  public static LiveData<List<Shift>> loadAllTrackedDays(AppDatabase database) {
    return database.shiftDao().getAllSorted();
  }

  /**
   * Bulk insert for a list of one entity class: the class of element 0 decides which DAO receives
   * the whole list, so the list is expected to hold one class only.
   */
  private static class AddEntitiesTask extends AsyncTask<Void, Void, Void> {

    private AppDatabase database;
    /**
     * Raw list so one task can carry shifts, expenses, shift entries or daily records.
     */
    private ArrayList items;

    AddEntitiesTask(AppDatabase database, ArrayList items) {
      this.database = database;
      this.items = items;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      // Also protects get(0) below, which would throw on an empty list.
      if (items.isEmpty()) {
        return null;
      }
      try {
        // A first element of any other class matches no branch, and the task inserts nothing.
        if (items.get(0) instanceof Shift) {
          database.shiftDao().insertAll(items);
        } else if (items.get(0) instanceof Expense) {
          // The expense DAO takes an array here, so the list is copied into an Expense array; the
          // other three classes pass the list itself.
          database.expenseDao().insertAll((Expense[]) items.toArray(new Expense[0]));
        } else if (items.get(0) instanceof ShiftEntry) {
          database.shiftEntryDao().insertDays(items);
        } else if (items.get(0) instanceof DailyRecord) {
          database.dailyRecordDao().insertList(items);
        }
      } catch (Exception e) {
        // The failure is logged and its stack trace printed; the caller is not told.
        CommonUtils.logError("AddEntityAsync Exception " + e.getMessage());
        e.printStackTrace();
      }

      return null;
    }
  }

  /**
   * Deletes one row, choosing the DAO by the item's runtime class; a null item or an unhandled
   * class matches no branch, so nothing is deleted.
   */
  private static class DeleteItemTask extends AsyncTask<Void, Void, Void> {

    private AppDatabase database;
    private Object item;

    DeleteItemTask(AppDatabase database, Object item) {
      this.database = database;
      this.item = item;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        if (item instanceof Shift) {
          database.shiftDao().delete((Shift) item);
        } else if (item instanceof AbsentDay) {
          database.absentDayDao().delete((AbsentDay) item);
        } else if (item instanceof ShiftEntry) {
          database.shiftEntryDao().deleteDay((ShiftEntry) item);
        } else if (item instanceof Job) {
          database.jobDao().delete((Job) item);
        } else if (item instanceof ShiftRequest) {
          // The cached shift with the same id is removed only after the database delete returns;
          // if the delete throws, the cache entry stays.
          database.payrollDao().deletePayroll((ShiftRequest) item);
          AppCache.getInstance().removeShift(((ShiftRequest) item).getId());
        } else if (item instanceof Role) {
          database.roleDao().delete((Role) item);
        } else if (item instanceof Group) {
          database.groupDao().deleteEvent((Group) item);
        } else if (item instanceof PayRule) {
          database.payRuleDao().delete((PayRule) item);
        } else if (item instanceof Expense) {
          database.expenseDao().delete((Expense) item);
        } else if (item instanceof DailyRecord) {
          database.dailyRecordDao().delete((DailyRecord) item);
        }
      } catch (Exception e) {
        CommonUtils.logError("DeleteItemAsync Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Writes one existing entity, choosing the DAO call by runtime class; unhandled classes and null
   * write nothing.
   */
  private static class UpdateEntityTask extends AsyncTask<Void, Void, Void> {

    private AppDatabase database;
    private Object item;

    UpdateEntityTask(AppDatabase database, Object item) {
      this.database = database;
      this.item = item;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        if (item instanceof Company) {
          database.companyDao().update((Company) item);
        } else if (item instanceof Settings2) {
          database.companySettingsDao().updateJobSetting((Settings2) item);
        } else if (item instanceof ShiftRequest) {
          // ShiftRequest and User are written here through insertPayroll and insert, not through
          // an update call.
          database.payrollDao().insertPayroll((ShiftRequest) item);
        } else if (item instanceof Shift) {
          database.shiftDao().update((Shift) item);
        } else if (item instanceof Job) {
          database.jobDao().update((Job) item);
        } else if (item instanceof User) {
          database.userDao().insert((User) item);
        } else if (item instanceof Role) {
          database.roleDao().update((Role) item);
        } else if (item instanceof Group) {
          database.groupDao().updateEvent((Group) item);
        } else if (item instanceof PayRule) {
          database.payRuleDao().update((PayRule) item);
        } else if (item instanceof Expense) {
          database.expenseDao().update((Expense) item);
        } else if (item instanceof DailyRecord) {
          database.dailyRecordDao().update((DailyRecord) item);
        }
      } catch (Exception e) {
        CommonUtils.logError("UpdateEntityAsync Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Inserts one entity. Most DAOs here take arrays, so the item is wrapped in a one-element array,
   * while Shift, User and Job use single-item insert methods.
   */
  private static class AddEntityTask extends AsyncTask<Void, Void, Void> {

    private AppDatabase database;
    private Object item;

    AddEntityTask(AppDatabase database, Object item) {
      this.database = database;
      this.item = item;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        if (item instanceof ShiftRequest) {
          database.payrollDao().insertPayrolls(new ShiftRequest[]{(ShiftRequest) item});
        } else if (item instanceof Shift) {
          database.shiftDao().insert((Shift) item);
        } else if (item instanceof User) {
          database.userDao().insert((User) item);
        } else if (item instanceof Job) {
          database.jobDao().insert((Job) item);
        } else if (item instanceof ShiftEntry) {
          database.shiftEntryDao().insertDays(new ShiftEntry[]{(ShiftEntry) item});
        } else if (item instanceof AbsentDay) {
          database.absentDayDao().insertAll(new AbsentDay[]{(AbsentDay) item});
        } else if (item instanceof Role) {
          database.roleDao().insertAll(new Role[]{(Role) item});
        } else if (item instanceof Group) {
          database.groupDao().insertEvents(new Group[]{(Group) item});
        } else if (item instanceof PayRule) {
          database.payRuleDao().insertAll(new PayRule[]{(PayRule) item});
        } else if (item instanceof Expense) {
          database.expenseDao().insertAll(new Expense[]{(Expense) item});
        } else if (item instanceof DailyRecord) {
          database.dailyRecordDao().insertAll(new DailyRecord[]{(DailyRecord) item});
        }
      } catch (Exception e) {
        CommonUtils.logError("AddEntityAsync Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Copies each field of the absent day into updateDetails, keyed by its id.
   */
  private static class InsertJobTask extends AsyncTask<Void, Void, Void> {

    private AbsentDay job;
    private AppDatabase database;

    InsertJobTask(AppDatabase database, AbsentDay job) {
      this.database = database;
      this.job = job;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        // All six values are read from the object when the task runs, so changes made to it after
        // insertJob returns but before the task starts are included.
        database.absentDayDao().updateDetails(job.getId(), job.getJobId(), job.isLocal(), job.getName(), job.getDuration(), job.getColor());
      } catch (Exception e) {
        CommonUtils.logError("jobDao Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Splits the pairs into two parallel lists so each DAO gets a single bulk insert.
   */
  private static class SaveUsersTask extends AsyncTask<Void, Void, Void> {
    private AppDatabase database;
    private ArrayList<Pair<User, Job>> userPairs;

    SaveUsersTask(AppDatabase database, ArrayList<Pair<User, Job>> pairs) {
      this.database = database;
      this.userPairs = pairs;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        ArrayList<User> users = new ArrayList<>();
        ArrayList<Job> jobs = new ArrayList<>();
        for (Pair<User, Job> pair: userPairs) {
          users.add(pair.first);
          jobs.add(pair.second);
        }
        // Users are inserted before jobs; if the user insert throws, the jobs are not inserted and
        // only the log records it.
        database.userDao().insertAll(users);
        database.jobDao().insertAll(jobs);
      } catch (Exception e) {
        CommonUtils.logError("userDao Exception " + e.getMessage());
      }

      return null;
    }
  }

  private static class SaveTrackTask extends AsyncTask<Void, Void, Void> {
    private AppDatabase database;
    private Shift track;

    SaveTrackTask(AppDatabase database, Shift track) {
      this.database = database;
      this.track = track;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        // Same insert as AddEntityTask's Shift branch, with its own log text.
        database.shiftDao().insert(track);
      } catch (Exception e) {
        CommonUtils.logError("trackDao Exception " + e.getMessage());
      }

      return null;
    }
  }

  private static class SaveJobSettingsTask extends AsyncTask<Void, Void, Void> {
    private AppDatabase database;
    private Settings2 toAdd;

    SaveJobSettingsTask(AppDatabase database, Settings2 toAdd) {
      this.database = database;
      this.toAdd = toAdd;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        // Same updateJobSetting call as UpdateEntityTask's Settings2 branch, made after
        // saveJobSettings has set the company id and flag.
        database.companySettingsDao().updateJobSetting(toAdd);
      } catch (Exception e) {
        CommonUtils.logError("jobSettingsDao Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Removes a company and the rows tied to it in a fixed order inside one try block: a failure at
   * any step leaves the earlier deletions in place and skips the rest.
   */
  private static class DeleteJobTask extends AsyncTask<Void, Void, Void> {

    private AppDatabase database;
    private Company job;
    private ArrayList<Integer> jobIds;

    DeleteJobTask(AppDatabase database, Company job, ArrayList<Integer> ids) {
      this.database = database;
      this.job = job;
      this.jobIds = ids;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        database.companyDao().deleteHoliday(job);

        // A new Settings2 holding just the company id and the company's isArchived flag is handed
        // to deleteJobSetting, so the delete has only those two values to work from.
        Settings2 settings = new Settings2();
        settings.setCompanyId(job.getId());
        settings.setEnabled(job.isArchived());
        database.companySettingsDao().deleteJobSetting(settings);

        database.payRuleDao().deleteByJob(job.getId(), job.isArchived());
        database.expenseDao().deleteByJob(job.getId(), job.isArchived());
        // For each id, the CompositeId of that id and the company's stamp gives the key whose
        // shifts and shift entries are deleted; ids [3, 5] delete by the keys of 3 and 5 under
        // this company.
        for (int id: jobIds) {
          CompositeId entryId = new CompositeId(id, job.toRef());
          database.shiftDao().deleteByKey(entryId.toString());
          database.shiftEntryDao().deleteByRelation(entryId.toString());
        }
        database.absentDayDao().deleteByJob(job.toRef().getId(), job.isArchived());
        // Payrolls, groups and roles are deleted only when the company is not archived.
        if (!job.isArchived()) {
          database.payrollDao().deletePayrolls(job.toRef().getId());
          database.groupDao().deleteEvent(job.toRef().getId());
          database.roleDao().deleteByJob(job.toRef().getId());
        }
        // Daily records are not deleted; setLocal is called with the company's stamp id and
        // archived flag.
        database.dailyRecordDao().setLocal(job.toRef().getId(), job.isArchived());
      } catch (Exception e) {
        CommonUtils.logError("jobDao Exception " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Writes the company only when isArchived() is true; for any other company the task does
   * nothing.
   */
  private static class UpdateJobTask extends AsyncTask<Void, Void, Void> {
    private AppDatabase database;
    private Company job;

    UpdateJobTask(AppDatabase database, Company job) {
      this.database = database;
      this.job = job;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      if (job.isArchived()) {
        try {
          database.companyDao().update(job);
        } catch (Exception e) {
          CommonUtils.logError("jobDao Exception " + e.getMessage());
        }
      }

      return null;
    }
  }

  /**
   * Inserts a new company, then its settings, roles, groups and pay rules, each child in its own
   * one-element insert call.
   */
  private static class SaveJobTask extends AsyncTask<Void, Void, Void> {

    private Company job;
    private AppDatabase database;

    SaveJobTask(AppDatabase database, Company job) {
      this.database = database;
      this.job = job;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      try {
        database.companyDao().insertHolidays(new Company[]{job});
        database.companySettingsDao().insertJobSettings(new Settings2[]{job.getSettings()});
        // Child lists are walked in order; an exception stops the task at that row, leaving the
        // company and any children already inserted in place.
        for (Role role: job.getRoles()) {
          database.roleDao().insertAll(new Role[]{role});
        }
        for (Group group: job.getGroups()) {
          database.groupDao().insertEvents(new Group[]{group});
        }
        for (PayRule rule: job.getPayRules()) {
          database.payRuleDao().insertAll(new PayRule[]{rule});
        }
      } catch (Exception e) {
        CommonUtils.logError("jobDao Exception " + e.getMessage());
      }

      return null;
    }
  }
}
