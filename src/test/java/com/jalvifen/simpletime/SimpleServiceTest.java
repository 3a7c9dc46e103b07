/*
 * Runs SimpleService under Robolectric against an in-process time server and checks what a login
 * broadcast and an add-role broadcast leave behind, using raw SQL counts and the shared
 * preferences. Each test starts a fresh server, publishes its address as a system property and
 * clears the ApiClient and AppDatabase singletons so they are built again against it; teardown
 * undoes this. The work runs on the main looper and on AsyncTasks, so every check on the database
 * goes through waitFor, which drives both until the condition holds.
 */
package com.jalvifen.simpletime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.stubserver.TimeServer;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * SimpleService as the app starts it: local broadcasts go in, ServiceReceiver sends the request to
 * the replacement time server, and the answer ends up as rows in the Room database.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleServiceTest {
    private TimeServer server;
    private ServiceController<SimpleService> service;
    private Context context;

    @Before
    public void startServerAndService() throws Exception {
        server = TimeServer.start(0);
        // Set before the ApiClient singleton is cleared, so the next instance is built while this
        // address is in place.
        System.setProperty("simpletime.server", server.baseUrl());
        resetSingleton(ApiClient.class, "mInstance");
        resetSingleton(AppDatabase.class, "instance");
        context = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; no start command is delivered to the service.
        service = Robolectric.buildService(SimpleService.class).create();
    }

    @After
    public void stopServiceAndServer() throws Exception {
        // onDestroy drops the token and the cache, as when the app's process ends.
        service.destroy();
        // The database is closed while its instance can still be reached, before the static field
        // that holds it is cleared.
        AppDatabase.getInstance(context).close();
        resetSingleton(AppDatabase.class, "instance");
        resetSingleton(ApiClient.class, "mInstance");
        server.stop();
        System.clearProperty("simpletime.server");
    }

    @Test
    public void loginStoresTheUserAndTokenAndSyncsTheUsersJobs() throws Exception {
        long userId = server.createUser("google-ana", "Ana", "Ruiz", "ana@example.invalid");
        long jobId = server.createJob(userId, "Bakery", "Europe/Madrid");

        // What LoginFragment sends after Google sign-in.
        Bundle args = new Bundle();
        args.putString("googleToken", "google-id-token");
        args.putString("googleID", "google-ana");
        args.putString("name", "Ana");
        args.putString("lastName", "Ruiz");
        args.putBoolean("skipLogin", false);
        send("simple_time.action.login", args);

        // Only the job row is waited for; the user row is checked at once after it, so this
        // expects the user to be written no later than the job.
        waitFor(() -> count("SELECT * FROM job WHERE id = " + jobId + " AND name = 'Bakery'") == 1);
        assertEquals(1, count("SELECT * FROM user WHERE id = " + userId + " AND name = 'Ana' AND last = 'Ruiz'"));

        SharedPreferences prefs = ScheduleHelper.getPreferences(context);
        assertEquals(userId, prefs.getLong("userID", -1L));
        assertEquals("ana@example.invalid", prefs.getString("mail", ""));
        // displayId comes from the server itself, so the check does not depend on how the id is
        // formed.
        assertEquals(server.displayId(userId), prefs.getString("displayID", ""));
        // The default is false, so this passes only if the login stored true.
        assertTrue(prefs.getBoolean("isLogin", false));
        // The default is true, so this passes only if the login stored false.
        assertFalse(prefs.getBoolean("isTryLogin", true));

        // The stored token is the session the server issued: a request made with it succeeds.
        String token = prefs.getString("token", "");
        assertFalse(token.isEmpty());
        sendAddRole(jobId, "Baker");
        waitFor(() -> count("SELECT * FROM role WHERE job = " + jobId + " AND name = 'Baker'") == 1);
    }

    @Test
    public void addingARoleWritesItsRow() throws Exception {
        long manager = server.createUser("google-dana", "Dana", "Lee", "dana@example.invalid");
        long jobId = server.createJob(manager, "Cafe", "UTC");
        // A signed-in device: the token from an earlier login is in the preferences.
        ScheduleHelper.getPreferences(context).edit()
                .putString("token", server.issueToken(manager))
                .putLong("userID", manager)
                .commit();

        // Only a token and a user id are seeded and no login broadcast is sent, so this exercises
        // the add-role path on its own.
        sendAddRole(jobId, "Cashier");

        waitFor(() -> count("SELECT * FROM role WHERE job = " + jobId + " AND name = 'Cashier'") == 1);
    }

    /** What EditRolesFragment sends for a new role. */
    private void sendAddRole(long jobId, String name) {
        Bundle args = new Bundle();
        // The receiver gets the job as a serialized Stamp string, not as a plain number.
        args.putString("jobID", Stamp.serialize(new Stamp(jobId, false)));
        args.putString("name", name);
        send("simple_time.action.request_add_role", args);
    }

    private void send(String action, Bundle args) {
        Intent intent = new Intent(action);
        // Everything the receiver reads sits in one Bundle under the key args.
        intent.putExtra("args", args);
        // LocalBroadcastManager only queues the delivery; the receivers run when the main looper
        // is idled, which waitFor does.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private int count(String sql) {
        // Reads through the Room open helper with plain SQL, so the checks rest only on table and
        // column names, not on DAO methods.
        try (Cursor c = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase().query(sql)) {
            return c.getCount();
        }
    }

    /**
     * Runs the main looper and lets the AsyncTasks (server calls, database writes) finish until the
     * condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // With the 10 ms sleep alone, 500 rounds take at least 5 s before giving up, and each
        // round can also wait up to a second on the executor.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks one after another, so this no-op runs only after
            // every task queued before it, and its countdown marks that earlier work as finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        // A last check after the loop, so work that finished during the final round still counts.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void resetSingleton(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Clearing the static field means the next use of the class does not find the old
        // instance.
        f.set(null, null);
    }
}
