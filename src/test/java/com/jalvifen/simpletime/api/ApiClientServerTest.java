/*
 * Drives ApiClient directly against an in-process time server: a login fills AppCache with the
 * user and the manager's job, and the returned session token is then used to open a track and
 * close it. The server address reaches the client through a system property, so setup resets the
 * client singleton, AppCache and TokenManager after setting it, and teardown resets them again
 * after clearing it.
 */
package com.jalvifen.simpletime.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.stubserver.TimeServer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient against the replacement time server, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {
    private TimeServer server;

    @Before
    public void startServer() throws Exception {
        server = TimeServer.start(0);
        System.setProperty("simpletime.server", server.baseUrl());
        resetSingletons();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("simpletime.server");
        // Resetting after the server stops means no later test can reuse a client built for this
        // server's address.
        resetSingletons();
    }

    /** ApiClient keeps the TimeServerClient (and so the server address) it was first built with. */
    static void resetSingletons() throws Exception {
        Field instance = ApiClient.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppCache.release();
        TokenManager.reset();
    }

    @Test
    public void loginFillsTheCacheThenTheJobIsClockedInAndClosed() throws Exception {
        long manager = server.createUser("google-dana", "Dana", "Manager", "dana@example.invalid");
        long jobId = server.createJob(manager, "Bakery", "Europe/Madrid");
        Stamp job = new Stamp(jobId, false);

        Bundle login = ApiClient.getInstance().loginAndSync("id-token", "google-dana");

        // When login is false, the failure message is the error text the server sent back.
        assertTrue(login.getString("error"), login.getBoolean("login"));
        assertEquals("dana@example.invalid", login.getString("mail"));
        assertEquals(server.displayId(manager), login.getString("displayID"));
        assertEquals(manager, AppCache.getInstance().getUserId());
        Company company = AppCache.getInstance().findGroup(job);
        assertEquals("Bakery", company.getName());
        assertEquals("Europe/Madrid", company.getTimeZone());
        assertEquals(Company.CompanyStatus.OPEN, company.getStatus());

        // The calls below run with the token the login returned, so it is set on TokenManager
        // first.
        TokenManager.getInstance().setToken(login.getString("token"));
        ArrayList<KeyValue> params = new ArrayList<>();
        params.add(new KeyValue("job", String.valueOf(jobId)));
        // sendReject is the call used here to clock in; the answer is expected to carry an open
        // track, with a start and no end.
        ApiResponse clockIn = ApiClient.getInstance().sendReject(params);
        assertEquals(ApiResponse.ErrorType.NONE, clockIn.getErrorType());
        // The track comes back as a JSON string inside the JSON answer, so it is parsed a second
        // time.
        JSONObject track = new JSONObject(clockIn.getJson().getString("track"));
        assertTrue(track.has("start") && !track.has("end"));

        assertTrue(ApiClient.getInstance().closeTrack(job));
        // Closing the track is expected to move the cached company from OPEN to CLOSED, read back
        // through getSlotGroup.
        assertEquals(Company.CompanyStatus.CLOSED, AppCache.getInstance().getSlotGroup(job).getStatus());
    }
}
