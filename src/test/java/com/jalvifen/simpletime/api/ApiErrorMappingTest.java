/*
 * Runs a loopback HTTP server whose status code and body each test sets, and points the clients at
 * it through the "simpletime.server" system property. It checks how TimeServerClient reads the
 * reply envelope and how ApiClient turns the result into an ApiResponse error type. Before each
 * test the server starts on a free port, ApiClientServerTest.resetSingletons runs and a session
 * token is set. After each test the property is cleared and the reset runs again, so one test's
 * address and token do not carry into the next. A test switches replies by assigning code and body
 * between calls.
 */
package com.jalvifen.simpletime.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How TimeServerClient reads the reply envelope and how ApiClient turns its status into an error. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorMappingTest {
    private HttpServer http;
    /**
     * Volatile because the server's handler thread reads these while the test thread assigns them.
     */
    private volatile int code = 200;
    private volatile String body = "";

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is built
        // below; a backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The request body is read to its end and dropped before the reply is sent.
            ex.getRequestBody().readAllBytes();
            // For HttpServer, -1 means no body at all, while 0 would mean a chunked body of any
            // length; so body "" sends a reply with no content.
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        });
        http.start();
        System.setProperty("simpletime.server", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        ApiClientServerTest.resetSingletons();
        // A non-empty token lets requests go out; the last step of the first test empties it to
        // check the other case.
        TokenManager.getInstance().setToken("token");
    }

    @After
    public void stop() throws Exception {
        http.stop(0);
        System.clearProperty("simpletime.server");
        ApiClientServerTest.resetSingletons();
    }

    private void reply(String error) {
        // The error text goes in unescaped, so it must not hold quotes or backslashes.
        body = "{\"result\":\"error\",\"error\":\"" + error + "\"}";
    }

    private static ArrayList<KeyValue> params() {
        ArrayList<KeyValue> list = new ArrayList<>();
        list.add(new KeyValue("job", "1"));
        return list;
    }

    private static ArrayList<Shift> oneShift() {
        ArrayList<Shift> shifts = new ArrayList<>();
        // A closed four-hour shift, so saveShifts can build its payload; the first test clears its
        // end to get the opposite case.
        shifts.add(new Shift(5, 5, new DateValue("UTC", "2024-03-05 08:00:00", "yyyy-MM-dd HH:mm:ss"),
                new DateValue("UTC", "2024-03-05 12:00:00", "yyyy-MM-dd HH:mm:ss"), Shift.ShiftStatus.approved));
        return shifts;
    }

    @Test
    public void serverErrorStringsBecomeStatusesAndErrorTypes() {
        TimeServerClient client = new TimeServerClient();
        ApiClient api = ApiClient.getInstance();
        Stamp job = new Stamp(1, false);

        reply("Overlap");
        // One "Overlap" reply gives three results: the generic fetch reports OVERLAP, sendRequest
        // only SERVER, and saveShifts maps it to OVERLAP.
        assertEquals(ApiResult.ResultStatus.OVERLAP, client.fetch(params()).getStatus());
        assertEquals(ApiResponse.ErrorType.SERVER, api.sendRequest(params()).getErrorType());
        assertEquals(ApiResponse.ErrorType.OVERLAP, api.saveShifts(job, oneShift()).getErrorType());

        reply("Validation");
        assertEquals(ApiResult.ResultStatus.VALIDATION, client.fetch(params()).getStatus());
        assertEquals(ApiResponse.ErrorType.SERVER, api.sendUpdate(params()).getErrorType());
        assertEquals(ApiResponse.ErrorType.VALIDATION, api.saveShifts(job, oneShift()).getErrorType());

        reply("FutureTime");
        assertEquals(ApiResponse.ErrorType.FUTURE_TIME, api.sendRequest(params()).getErrorType());
        assertEquals(ApiResponse.ErrorType.FUTURE_TIME, api.saveShifts(job, oneShift()).getErrorType());

        // MaxEmployees is mapped by the shared path only; update_tracks has no case for it.
        reply("MaxEmployees");
        assertEquals(ApiResponse.ErrorType.MAX_EMPLOYEES, api.postWithToken(params()).getErrorType());
        assertEquals(ApiResponse.ErrorType.SERVER, api.saveShifts(job, oneShift()).getErrorType());

        // Any other error string, and endpoints that map no error strings at all.
        reply("Unauthorized");
        assertEquals(ApiResult.ResultStatus.DATA_CONTENT_FAILED, client.fetch(params()).getStatus());
        reply("Overlap");
        // This overload ignores the error string: "Overlap" here is just a failure.
        assertEquals(ApiResult.ResultStatus.DATA_CONTENT_FAILED, client.fetch("token", 1L, true).getStatus());
        // On any error these calls give plain values, false and null, not an ApiResponse.
        assertFalse(api.verifyFlag(1, true));
        assertNull(api.getPersonName(1, "ABC123"));

        // update_tracks cannot build its payload for an open shift and returns null: NO_CONTENT.
        ArrayList<Shift> open = oneShift();
        open.get(0).setEnd(null);
        // Here the client returns null instead of an ApiResult, which saveShifts reports as
        // NO_CONTENT.
        assertNull(client.fetch("token", 1L, open));
        assertEquals(ApiResponse.ErrorType.NO_CONTENT, api.saveShifts(job, open).getErrorType());

        // With no session token nothing is sent.
        TokenManager.getInstance().setToken("");
        // An empty token is caught before any request is made.
        assertEquals(ApiResponse.ErrorType.TOKEN_NOT_VALID, api.sendRequest(params()).getErrorType());
    }

    @Test
    public void replyEnvelopeDecidesSuccessAndData() throws Exception {
        TimeServerClient client = new TimeServerClient();

        // "ok" or "true" with an "error" field; data may be an object or a string holding one.
        body = "{\"result\":\"ok\",\"error\":\"\",\"data\":{\"role\":{\"id\":3}}}";
        ApiResult ok = client.fetch(params());
        assertEquals(ApiResult.ResultStatus.OK, ok.getStatus());
        assertEquals(3, ok.getData().getJSONObject("role").getInt("id"));
        body = "{\"result\":\"true\",\"error\":\"\",\"data\":\"{\\\"a\\\":1}\"}";
        // The escaped string in "data" is parsed a second time into an object.
        assertEquals(1, client.fetch(params()).getData().getInt("a"));

        // No "error" field, or no data where data is needed: not a success.
        body = "{\"result\":\"ok\",\"data\":{}}";
        assertEquals(ApiResult.ResultStatus.DATA_CONTENT_FAILED, client.fetch(params()).getStatus());
        body = "{\"result\":\"ok\",\"error\":\"\"}";
        assertEquals(ApiResult.ResultStatus.DATA_CONTENT_FAILED, client.fetch(params()).getStatus());
        // sendRequest reports a DATA_CONTENT_FAILED result as SERVER.
        assertEquals(ApiResponse.ErrorType.SERVER, ApiClient.getInstance().sendRequest(params()).getErrorType());
        // ...but close_job and update_device need none.
        assertEquals(ApiResult.ResultStatus.OK, client.fetch("token", 1L).getStatus());
        assertEquals(ApiResult.ResultStatus.OK, client.save("token", "device").getStatus());

        // Login needs token, user and jobs; a reply without them keeps its JSON.
        body = "{\"result\":\"ok\",\"error\":\"\",\"data\":{\"token\":\"t\"}}";
        ApiResult login = client.fetch("gtoken", "googleID");
        assertEquals(ApiResult.ResultStatus.DATA_CONTENT_FAILED, login.getStatus());
        // The failed login still carries the data it did get.
        assertEquals("t", login.getData().getString("token"));
        assertFalse(ApiClient.getInstance().loginAndSync("gtoken", "googleID").getBoolean("login"));

        // Another HTTP status, an empty body or a body that is not JSON: the request failed.
        code = 500;
        body = "{\"result\":\"ok\",\"error\":\"\",\"data\":{}}";
        // A 500 fails the request even though its body would pass on a 200.
        assertEquals(ApiResult.ResultStatus.CONNECTION_FAILED, client.fetch(params()).getStatus());
        assertEquals(ApiResponse.ErrorType.SERVER, ApiClient.getInstance().sendRequest(params()).getErrorType());
        code = 200;
        body = "";
        assertEquals(ApiResult.ResultStatus.CONNECTION_FAILED, client.fetch(params()).getStatus());
        body = "not json";
        assertEquals(ApiResult.ResultStatus.CONNECTION_FAILED, client.fetch(params()).getStatus());
    }
}
