package com.jalvifen.simpletime.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The view models as the screens create them, over a local job of the offline user (-2) whose
 * rows are written to the Room database.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeeViewModelTest {

    private AppDatabase db;
    private Company company;
    private CompositeId key;

    @Before
    public void localJob() throws Exception {
        // The offline user's session on local job 1, filtered to that user (as MainActivity and
        // EmployeeViewModel.setJob leave the preferences).
        ScheduleHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("skipLogin", true)
                .putString("jobID", "1&true")
                .putString("filteredEmployees", "[-2]")
                .commit();
        // Each test opens the database of its own application: a process-wide instance left
        // from an earlier test (or closed by it) is dropped first.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        company = new Company(1, -2, "Cafe", "UTC", new DateValue("UTC", 2024, 3, 1), true,
                Company.CompanyStatus.OPEN, -1, new PersonName("Ann", "Lee"), false);
        EntityQueries.addJobRecord(db, company);
        key = new CompositeId(-2, company.toRef());
        drainWrites();
    }

    @Test
    public void showsTodaysShiftOfTheLocalJob() throws Exception {
        DateValue today = DateValue.parse("UTC");
        Shift shift = new Shift(1, -1, new DateValue(today.getYear(), today.getMonth(), today.getDay(), 9, 0, 0),
                new DateValue(today.getYear(), today.getMonth(), today.getDay(), 11, 0, 0), Shift.ShiftStatus.approved);
        shift.setLocal(true);
        shift.setRelation(key);
        EntityQueries.addEntity(db, shift);
        drainWrites();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EmployeeViewModel viewModel = new ViewModelProvider(activity).get(EmployeeViewModel.class);

        Company session = await(viewModel.getSession(), c -> c != null);
        assertEquals("Cafe", session.getName());
        assertEquals(-2L, viewModel.getUserId());

        List<Shift> shifts = await(viewModel.getEntriesLive(today.getYear(), today.getMonth(), today.getDay(), false),
                list -> list != null && !list.isEmpty());
        assertEquals(1, shifts.size());
        assertEquals(7200L, shifts.get(0).getDurationSeconds());
    }

    @Test
    public void clockInShowsOnTheDashboardAfterItComesBack() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        EntryViewModel trackViewModel = new ViewModelProvider(activity).get(EntryViewModel.class);

        // The dashboard's running-shift rows: the filtered user, not clocked in yet.
        ArrayList<ArrayList<Pair2<Integer, Shift>>> values = new ArrayList<>();
        new FilteredEntriesLiveData(activity).observe(activity, values::add);
        ArrayList<Pair2<Integer, Shift>> rows = awaitValue(values, r -> r.size() == 1);
        assertEquals(Integer.valueOf(-2), rows.get(0).first);
        assertNull(rows.get(0).second);

        // The screen goes to the background, the user clocks in, and the screen comes back.
        screen.pause().stop();
        trackViewModel.saveShift(company, null);
        drainWrites();
        values.clear();
        screen.start().resume();

        rows = awaitValue(values, r -> r.size() == 1 && r.get(0).second != null);
        Shift open = rows.get(0).second;
        assertEquals(-2, open.getRelation().getId());
        assertNull(open.getEnd());
    }

    private interface Check<T> {
        boolean ok(T value);
    }

    /** EntityQueries writes run on AsyncTask's serial executor; wait until the queue is done. */
    private static void drainWrites() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room computes on its own thread and posts to the main looper; loop it until a value fits. */
    private static <T> T await(LiveData<T> data, Check<T> check) throws InterruptedException {
        ArrayList<T> values = new ArrayList<>();
        data.observeForever(values::add);
        return awaitValue(values, check);
    }

    private static <T> T awaitValue(ArrayList<T> values, Check<T> check) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (T v : values) {
                if (check.ok(v)) {
                    return v;
                }
            }
            Thread.sleep(10);
        }
        fail("no fitting value delivered");
        return null;
    }
}
