/*
 * Gives a screen shift operations over the app database: saving a shift for a company, deleting or
 * adding a shift, and observing how many tracked shifts exist. The database and the schedule
 * preferences are fetched once in the constructor. The version field is stamped onto each shift
 * that saveShift creates, so setVersion must run before saveShift for the new shift to carry that
 * value.
 */
package com.jalvifen.simpletime.viewmodel;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.ScheduleHelper;

public class EntryViewModel extends AndroidViewModel {
    private AppDatabase database;
    private SharedPreferences preferences;
    private int version = 1;

    public EntryViewModel(Application application) {
        super(application);
        database = AppDatabase.getInstance(application.getApplicationContext());
        preferences = ScheduleHelper.getPreferences(application.getApplicationContext());
    }

    public void setVersion(int value) {
        version = value;
    }

    /**
     * Acts only for an archived company. With no last shift it inserts a new local, approved shift
     * starting now; otherwise it sets the end of the given shift to now and writes it back through
     * addTrack. For example, with no "userID" stored and "skipLogin" true, the new shift's
     * relation uses user -2; with "skipLogin" false it keeps -1.
     */
    public void saveShift(Company job, Shift lastShift) {
        long userId = preferences.getLong("userID", -1L);
        if (userId == -1L && preferences.getBoolean("skipLogin", false)) {
            // id used when login was skipped
            userId = -2L;
        }
        if (job.isArchived()) {
            DateValue now = DateValue.parse(job.getTimeZone());

            if (lastShift == null) {
                Shift newShift = new Shift(version, -1L, now, null, Shift.ShiftStatus.approved);
                newShift.setLocal(true);
                // The long user id is narrowed to int to build the composite key that ties the
                // shift to this user and company.
                newShift.setRelation(new CompositeId((int) userId, job.toRef()));
                EntityQueries.addEntity(database, newShift);
            } else {
                lastShift.setEnd(now);
                EntityQueries.addTrack(database, lastShift);
            }
        }
    }

    public void deleteShift(Shift shift) {
        EntityQueries.deleteItem(database, shift);
    }

    public void addShift(Shift shift) {
        EntityQueries.addTrack(database, shift);
    }

    public LiveData<Integer> observeEntryCount() {
        return EntityQueries.countTracks(database);
    }

    public int getVersion() {
        return version;
    }
}
