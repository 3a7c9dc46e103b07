package com.jalvifen.simpletime.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import org.robolectric.RuntimeEnvironment;

import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Writes the rows a local job makes through EntityQueries, as the app calls it, into the Room
 * database at version 10, and reads them back through EntityQueries.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityQueriesTest {

    private AppDatabase db;

    @Before
    public void openDatabase() {
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(db);
        assertEquals(10, db.getOpenHelper().getWritableDatabase().getVersion());
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void localJobShiftAndAbsenceRoundTrip() throws Exception {
        // A local job of the offline user (-2), as AddJobFragment builds it.
        Company company = new Company(1, -2, "Cafe", "UTC", new DateValue("UTC", 2024, 3, 1), true,
                Company.CompanyStatus.OPEN, -1, new PersonName("Ann", "Lee"), false);
        company.getSettings().setBaseRate(12.5f);
        EntityQueries.addJobRecord(db, company);

        // Clock-in (EntryViewModel): an open shift of the user in this job.
        CompositeId key = new CompositeId(-2, company.toRef());
        Shift shift = new Shift(1, -1, new DateValue(2024, 3, 4, 9, 0, 0), null, Shift.ShiftStatus.approved);
        shift.setLocal(true);
        shift.setRelation(key);
        EntityQueries.addEntity(db, shift);

        // An absence type of the job, and a day marked with it.
        EntityQueries.addEntity(db, new AbsentDay(7, 1, true, "Sick", 480, 0xFFFF0000));
        ShiftEntry day = new ShiftEntry(key, new DateValue(2024, 3, 5));
        day.setUnits(7);
        EntityQueries.addEntity(db, day);
        drainWrites();

        Stamp ref = new Stamp(1, true);
        Bundle2 bundle = await(EntityQueries.observeJob(db, ref));
        assertEquals("Cafe", bundle.company.getName());
        assertEquals(-2, bundle.company.getOwnerId());
        assertEquals(12.5f, bundle.settings.getBaseRate(), 0f);
        assertTrue(bundle.settings.isEnabled());
        // The owner's job list (JobEntriesLiveData) holds the local job.
        List<Bundle2> owned = await(EntityQueries.observeJobs(db, -2));
        assertEquals(1, owned.size());

        Shift open = await(EntityQueries.loadTrackByKey(db, key));
        assertNotNull(open);
        assertEquals("2024-03-04 09:00:00", open.getStart().format("yyyy-MM-dd HH:mm:ss"));
        assertEquals(-2, open.getRelation().getId());

        // Clock-out writes the shift back through addTrack.
        open.setEnd(new DateValue(2024, 3, 4, 17, 30, 0));
        EntityQueries.addTrack(db, open);
        drainWrites();
        assertNull(await(EntityQueries.loadTrackByKey(db, key)));
        List<Shift> dayShifts = await(EntityQueries.loadTracksForPeriod(db, key, 2024, 3, 4, false));
        assertEquals(1, dayShifts.size());
        assertEquals(30600L, dayShifts.get(0).getDurationSeconds());

        // A shift entered by hand (EntryViewModel.addShift) is a new row written through addTrack.
        Shift added = new Shift(2, -1, new DateValue(2024, 3, 6, 8, 0, 0), new DateValue(2024, 3, 6, 12, 0, 0), Shift.ShiftStatus.approved);
        added.setLocal(true);
        added.setRelation(key);
        EntityQueries.addTrack(db, added);
        drainWrites();
        assertEquals(1, await(EntityQueries.loadTracksForPeriod(db, key, 2024, 3, 6, false)).size());

        List<AbsentDay> absences = await(EntityQueries.loadJobsForHolder(db, ref));
        assertEquals(1, absences.size());
        assertEquals("Sick", absences.get(0).getName());
        assertEquals(480, absences.get(0).getDuration());
        ShiftEntry absentDay = await(EntityQueries.loadDayEntryByRef(db, key, new DateValue(2024, 3, 5)));
        assertEquals(7L, absentDay.getUnits());
    }

    /** EntityQueries writes run on AsyncTask's serial executor; wait until the queue is done. */
    private static void drainWrites() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room computes on its own thread and posts to the main looper; loop it until a value comes. */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        final Object[] value = new Object[1];
        final boolean[] got = new boolean[1];
        data.observeForever(v -> {
            value[0] = v;
            got[0] = true;
        });
        for (int i = 0; i < 1000 && !got[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!got[0]) {
                Thread.sleep(10);
            }
        }
        assertTrue("no value delivered", got[0]);
        @SuppressWarnings("unchecked")
        T result = (T) value[0];
        return result;
    }
}
