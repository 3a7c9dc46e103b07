// Stand-in for the app's time server, which can't be had here: an in-memory replacement for tests and local runs.
// This file: the HTTP side (form-encoded POST in, {"result","error","data"} JSON out), the public API and main().
package com.jalvifen.simpletime.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory time server speaking the protocol of the app's TimeServerClient. Every endpoint is
 * {@code POST /<endpoint>} with a form-encoded UTF-8 body; every reply is HTTP 200 with
 * {@code {"result":"ok"|"error","error":"",...,"data":{...}}}. Binds 127.0.0.1 only.
 *
 * <p>Jobs can't be created through the API; tests seed them with {@link #createJob}. Users come
 * from {@code login} (gtoken + googleID) or {@link #createUser}.
 */
public final class TimeServer {
    private final HttpServer http;
    private final Store store = new Store();

    private TimeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static TimeServer start(int port) {
        try {
            TimeServer s = new TimeServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/" — endpoint names are appended directly, as the client does. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    // ---------------------------------------------------------------- seeding for tests

    /** Creates a user as a first login would; returns its id. */
    public long createUser(String googleId, String name, String lastName, String mail) {
        return store.createUser(googleId, name, lastName, mail).id;
    }

    /** The code that find_employee / add_employee take as displayID. */
    public String displayId(long userId) {
        synchronized (store) { return store.users.get(userId).displayId; }
    }

    /** The user's first and last name as the server holds them, joined by a space. */
    public String userName(long userId) {
        synchronized (store) { Store.User u = store.users.get(userId); return u.name + " " + u.lastName; }
    }

    /** The FCM device token update_device last stored for the user ("" if none). */
    public String device(long userId) {
        synchronized (store) { return store.users.get(userId).device; }
    }

    /** Changes the "android_version" setting that login sends (23 unless set). */
    public void setAndroidVersion(int version) { synchronized (store) { store.androidVersion = version; } }

    /** Issues a session token for a user without going through login. */
    public String issueToken(long userId) { return store.issueToken(userId); }

    /** Creates an OPEN job managed by the user (who also becomes its first, full-control employee); returns the job id. */
    public long createJob(long managerUserId, String name, String timeZone) {
        return store.createJob(managerUserId, name, timeZone);
    }

    /** Adds a user to a job directly, with default settings; status "OPEN" (employed) or "NEW" (invited). */
    public void addEmployee(long jobId, long userId, String status) { store.addEmployee(jobId, userId, status); }

    /** Replaces the clock used for "now" (set_time, FutureTime checks, created dates). */
    public void setClock(Clock clock) { synchronized (store) { store.clock = clock; } }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (!store.routes.containsKey(endpoint)) {
                send(ex, 404, reply("error", "NotFound", null));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String body;
            try {
                body = reply("ok", "", store.call(endpoint, params));
            } catch (Store.Fail f) {
                body = reply("error", f.code, f.getMessage());
            } catch (RuntimeException e) {
                body = reply("error", "ServerError", String.valueOf(e));
            }
            send(ex, 200, body);
        } finally {
            ex.close();
        }
    }

    private static String reply(String result, String error, Object dataOrMessage) {
        Map<String, Object> m = Json.obj("result", result, "error", error);
        if (dataOrMessage instanceof Map) m.put("data", dataOrMessage);
        else if (dataOrMessage != null) m.put("message", dataOrMessage);
        return Json.write(m);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** application/x-www-form-urlencoded; a repeated key keeps its last value, like the client's HashMap. */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // a malformed %-escape: the pair is dropped, and the endpoint reports the missing param
            }
        }
    }

    /**
     * {@code java com.jalvifen.simpletime.stubserver.TimeServer [port] [--seed]}. With --seed, a manager
     * (googleID "demo-manager") with a job "Demo job" (UTC) and a user "demo-employee" are created.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = 8080;
        boolean seed = false;
        for (String a : args) {
            if (a.equals("--seed")) seed = true;
            else port = Integer.parseInt(a);
        }
        TimeServer s = start(port);
        System.out.println("time server stub listening on " + s.baseUrl());
        if (seed) {
            long manager = s.createUser("demo-manager", "Dana", "Manager", "dana@example.invalid");
            long employee = s.createUser("demo-employee", "Eli", "Employee", "eli@example.invalid");
            long job = s.createJob(manager, "Demo job", "UTC");
            System.out.println("seeded job " + job + " managed by user " + manager + " (googleID demo-manager, displayID "
                    + s.displayId(manager) + "); user " + employee + " (googleID demo-employee, displayID " + s.displayId(employee) + ")");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
