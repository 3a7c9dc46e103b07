// Stand-in for the app's time server, which can't be had here: an in-memory replacement for tests and local runs.
// This file: the in-memory state and one method per endpoint. Every reply is computed from the request and this state.
package com.jalvifen.simpletime.stubserver;

import static com.jalvifen.simpletime.stubserver.Json.obj;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Holds users, tokens, jobs, tracks, requests and expenses in maps, and serves each call through
 * call(), which looks the endpoint up in routes. For any endpoint other than login, call()
 * resolves the token to a user before running the handler. Handlers read form params through
 * helpers that throw Fail with an error code. updateTracks checks every item before changing any
 * track. One counter, nextId, gives ids to users, jobs, tracks, requests, expenses, salaries,
 * rules, groups and roles alike. call and the seeding methods are synchronized, so endpoint calls
 * and seeding run one at a time. Some reply values are already written as JSON text and others go
 * out as nested objects, as their inline comments note.
 */
final class Store {
    /** A job may hold this many employees and invitations (the manager not counted). */
    static final int MAX_EMPLOYEES = 10;
    /** Sent as the "android_version" setting; 23 is the app's own default, so no update prompt. */
    static final int ANDROID_VERSION = 23;
    int androidVersion = ANDROID_VERSION;
    /** Clock skew allowed before a time counts as FutureTime. */
    static final long FUTURE_SLACK_SECONDS = 60;

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Failure with the envelope's error string (Overlap, FutureTime, Validation, MaxEmployees, Unauthorized, ...). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code, String detail) { super(detail); this.code = code; }
    }

    static Fail fail(String code, String detail) { return new Fail(code, detail); }

    static final class User {
        final long id; final String googleId, displayId;
        String name = "", lastName = "", mail = "", device = "", lastUsed = "";
        User(long id, String googleId, String displayId) { this.id = id; this.googleId = googleId; this.displayId = displayId; }
    }
    static final class Named { final long id; String name; long managerId; Named(long id, String name) { this.id = id; this.name = name; } }
    static final class Salary { final long id; LocalDate date; float wage; Salary(long id) { this.id = id; } }
    static final class Rule { final long id; String name, info; int type, plan, period; float value; boolean autoConfirm, active; Rule(long id) { this.id = id; } }
    /** An employee's relation to a job: status, settings (as sent by update_employee_info), lock date, salary history. */
    static final class Rel {
        final long userId; String status; LocalDateTime created, lockDate;
        final Map<String, String> s = new HashMap<>(); final List<Salary> history = new ArrayList<>();
        Rel(long userId, String status, LocalDateTime created) {
            this.userId = userId; this.status = status; this.created = created;
            for (String[] f : FIELDS) s.put(f[0], f[2]);
        }
    }
    static final class Job {
        final long id; final ZoneId zone; final LocalDateTime created; long managerId; String name, status = "OPEN"; boolean monitor;
        final Map<Long, Rel> rels = new LinkedHashMap<>();
        final Map<Long, Named> groups = new LinkedHashMap<>(), roles = new LinkedHashMap<>();
        final Map<Long, Rule> rules = new LinkedHashMap<>();
        Job(long id, ZoneId zone, LocalDateTime created) { this.id = id; this.zone = zone; this.created = created; }
    }
    /** originalId is 0, or the id of the track this one proposes to change. edit: made by update_tracks, one of the
     *  client's edit tracks (sent under editTracks); tracks clocked with set_time are its original tracks. replacesEdit:
     *  it proposes to change an edit track, which the client marks with originalId -1 (TrackEditFragment.buildTrack). */
    static final class Track { final long id, jobId, userId; long originalId; LocalDateTime start, end; String status = "approved"; boolean edit, replacesEdit;
        Track(long id, long jobId, long userId) { this.id = id; this.jobId = jobId; this.userId = userId; } }
    /** An edit/delete request on a track, and later its answer: the client's "notification" (ShiftRequest). */
    static final class Request { final long id, jobId, userId; long editShift, oldShift; boolean original; LocalDateTime time; String type;
        Request(long id, long jobId, long userId) { this.id = id; this.jobId = jobId; this.userId = userId; } }
    /** Adjustment request (client Expense); status 0 WAITING, 1 APPROVED, 2 DENIED, 3 DELETE_PENDING. */
    static final class Expense { final long id, jobId, userId; LocalDateTime created; LocalDate date; int type, status; float amount; String note;
        Expense(long id, long jobId, long userId) { this.id = id; this.jobId = jobId; this.userId = userId; } }

    /** Employee settings: name, kind (i=int, l=long, f=float, b=boolean, s=text), default, max for enum ordinals. */
    static final String[][] FIELDS = {
            {"permission", "i", "0", "1"}, {"hourly_wage", "f", "0.0"}, {"salary_type", "i", "0", "1"},
            {"period_type", "i", "0", "2"}, {"start_period", "l", "1"}, {"currency", "s", "USD"}, {"group", "i", "0"},
            {"role", "i", "0"}, {"description", "s", ""}, {"day_duration", "i", "0"}, {"payment_type", "i", "0", "2"},
            {"payment_account_id", "s", ""}, {"color", "i", "-12723764"}, {"enable_overtime", "b", "false"},
            {"base_hours", "i", "480"}, {"overtime", "i", "0"}, {"percentage_rate1", "f", "1.25"},
            {"percentage_rate2", "f", "1.5"}, {"monitor_screen", "b", "false"}};

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Job> jobs = new LinkedHashMap<>();
    final Map<Long, Track> tracks = new LinkedHashMap<>();
    final Map<Long, Request> requests = new LinkedHashMap<>();
    final Map<Long, Expense> expenses = new LinkedHashMap<>();
    /** key "job/user/yyyy-MM-dd" → {bonus, note} */
    final Map<String, String[]> dayInfo = new HashMap<>();
    final Map<String, Function<Ctx, Map<String, Object>>> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    Clock clock = Clock.systemUTC();

    /** One call: its form params and, after the token check, its user. */
    static final class Ctx { final Map<String, String> p; User u; Ctx(Map<String, String> p) { this.p = p; } }

    Store() {
        routes.put("login", this::login);
        routes.put("get_jobs", this::getJobs);
        routes.put("get_notifications", this::getNotifications);
        routes.put("get_tracks", this::getTracks);
        routes.put("get_old_tracks", this::getOldTracks);
        routes.put("update_tracks", this::updateTracks);
        routes.put("delete_tracks", this::deleteTracks);
        routes.put("set_time", this::setTime);
        routes.put("close_job", this::closeJob);
        routes.put("confirm_job", this::confirmJob);
        routes.put("find_employee", this::findEmployee);
        routes.put("add_employee", this::addEmployee);
        routes.put("update_employee_info", this::updateEmployeeInfo);
        routes.put("fire_employee", c -> employeeStatus(c, "FIRED"));
        routes.put("reinvite_employee", c -> employeeStatus(c, "NEW"));
        routes.put("cancel_invitation", c -> employeeStatus(c, null));
        routes.put("update_lock_date", this::updateLockDate);
        routes.put("set_day_info", this::setDayInfo);
        routes.put("add_group", c -> addNamed(c, true));
        routes.put("update_group", c -> updateNamed(c, true));
        routes.put("delete_group", c -> deleteNamed(c, true));
        routes.put("add_role", c -> addNamed(c, false));
        routes.put("update_role", c -> updateNamed(c, false));
        routes.put("delete_role", c -> deleteNamed(c, false));
        routes.put("add_adjustment", c -> saveAdjustment(c, false));
        routes.put("update_adjustment", c -> saveAdjustment(c, true));
        routes.put("add_adjustment_request", c -> saveAdjustmentRequest(c, false));
        routes.put("update_adjustment_request", c -> saveAdjustmentRequest(c, true));
        routes.put("confirm_adjustment_request", this::confirmAdjustmentRequest);
        routes.put("cancel_adjustment_request", c -> removeAdjustmentRequest(c, true));
        routes.put("delete_adjustment_request", c -> removeAdjustmentRequest(c, false));
        routes.put("add_salary_history", c -> saveSalary(c, false));
        routes.put("update_salary_history", c -> saveSalary(c, true));
        routes.put("delete_salary_history", this::deleteSalary);
        routes.put("rename_user", this::renameUser);
        routes.put("rename_job", this::renameJob);
        routes.put("cancel_edit_request", this::cancelEditRequest);
        routes.put("confirm_track", c -> answerRequest(c, false));
        routes.put("confirm_delete_track", c -> answerRequest(c, true));
        routes.put("update_device", c -> { c.u.device = text(c, "device", false); return obj(); });
        routes.put("update_last_used", c -> { c.u.lastUsed = text(c, "lastUsed", false); return obj(); });
    }

    /** Runs one endpoint; returns the reply data, or throws Fail. */
    synchronized Map<String, Object> call(String endpoint, Map<String, String> params) {
        Function<Ctx, Map<String, Object>> route = routes.get(endpoint);
        if (route == null) throw fail("NotFound", "no endpoint " + endpoint);
        Ctx c = new Ctx(params);
        if (!endpoint.equals("login")) {
            Long uid = tokens.get(params.getOrDefault("token", ""));
            if (uid == null || !users.containsKey(uid)) throw fail("Unauthorized", "missing or unknown token");
            c.u = users.get(uid);
        }
        return route.apply(c);
    }

    // ---------------------------------------------------------------- seeding (used by TimeServer's public API)

    synchronized User createUser(String googleId, String name, String lastName, String mail) {
        String code;
        do {
            code = "";
            for (int i = 0; i < 6; i++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        } while (userByDisplayId(code) != null);
        User u = new User(nextId++, googleId, code);
        u.name = name == null ? "" : name;
        u.lastName = lastName == null ? "" : lastName;
        u.mail = mail == null ? "" : mail;
        users.put(u.id, u);
        return u;
    }

    synchronized String issueToken(long userId) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("no user " + userId);
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    synchronized long createJob(long managerUserId, String name, String timeZone) {
        if (!users.containsKey(managerUserId)) throw new IllegalArgumentException("no user " + managerUserId);
        ZoneId zone = ZoneId.of(timeZone);
        Job j = new Job(nextId++, zone, LocalDateTime.now(clock.withZone(zone)).truncatedTo(ChronoUnit.SECONDS));
        j.managerId = managerUserId;
        j.name = name;
        Rel r = new Rel(managerUserId, "OPEN", j.created);
        r.s.put("permission", "1");
        j.rels.put(managerUserId, r);
        jobs.put(j.id, j);
        return j.id;
    }

    synchronized void addEmployee(long jobId, long userId, String status) {
        Job j = jobs.get(jobId);
        if (j == null || !users.containsKey(userId)) throw new IllegalArgumentException("no job or user");
        j.rels.put(userId, new Rel(userId, status, now(j)));
    }

    // ---------------------------------------------------------------- params and helpers

    static String text(Ctx c, String key, boolean allowEmpty) {
        String v = c.p.get(key);
        if (v == null || (!allowEmpty && v.trim().isEmpty())) throw fail("Validation", "missing " + key);
        return v;
    }

    static double num(Ctx c, String key) {
        String v = text(c, key, false).trim();
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) { throw fail("Validation", "bad number " + key); }
    }

    static long lng(Ctx c, String key) {
        double d = num(c, key);
        if (d != Math.rint(d)) throw fail("Validation", "not a whole number: " + key);
        return (long) d;
    }

    static boolean bool(Ctx c, String key) {
        String v = text(c, key, false).trim();
        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
        throw fail("Validation", "bad boolean " + key);
    }

    static LocalDateTime dateTime(String v, String key) {
        try { return LocalDateTime.parse(v.trim(), DT); } catch (Exception e) { throw fail("Validation", "bad date " + key); }
    }

    static LocalDate date(Ctx c) {
        try { return LocalDate.of((int) lng(c, "year"), (int) lng(c, "month"), (int) lng(c, "day")); }
        catch (java.time.DateTimeException e) { throw fail("Validation", "bad year/month/day"); }
    }

    /** Reads a JSON list param such as ids=[3, 7]. */
    static List<Object> jsonList(Ctx c, String key) {
        try {
            Object v = Json.parse(text(c, key, false));
            if (v instanceof List) return castList(v);
        } catch (IllegalArgumentException e) { /* falls through */ }
        throw fail("Validation", "bad JSON list " + key);
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object v) { return (List<Object>) v; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object v) {
        if (!(v instanceof Map)) throw fail("Validation", "list item is not an object");
        return (Map<String, Object>) v;
    }

    /** A JSON value (number, or text holding one) as a long. */
    static long asLong(Object v) {
        try {
            double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
            if (d != Math.rint(d)) throw new NumberFormatException();
            return (long) d;
        } catch (Exception e) { throw fail("Validation", "bad id " + v); }
    }

    static String fmt(LocalDateTime t) { return t == null ? null : t.format(DT); }

    LocalDateTime now(Job j) { return LocalDateTime.now(clock.withZone(j.zone)).truncatedTo(ChronoUnit.SECONDS); }

    Job job(Ctx c) {
        Job j = jobs.get(lng(c, "job"));
        if (j == null) throw fail("NotFound", "no such job");
        return j;
    }

    static boolean manages(Job j, long userId) {
        if (j.managerId == userId) return true;
        Rel r = j.rels.get(userId);
        return r != null && r.status.equals("OPEN") && r.s.get("permission").equals("1");
    }

    static boolean active(Job j, long userId) {
        Rel r = j.rels.get(userId);
        return !j.status.equals("CLOSED") && (j.managerId == userId || (r != null && r.status.equals("OPEN")));
    }

    /** The job of the call, which the caller must work at (manager or OPEN employee). */
    Job memberJob(Ctx c) {
        Job j = job(c);
        if (!active(j, c.u.id)) throw fail("Forbidden", "not an active member of this job");
        return j;
    }

    Job managedJob(Ctx c) {
        Job j = memberJob(c);
        if (!manages(j, c.u.id)) throw fail("Forbidden", "not a manager of this job");
        return j;
    }

    static Rel rel(Job j, long userId) {
        Rel r = j.rels.get(userId);
        if (r == null) throw fail("NotFound", "no such employee");
        return r;
    }

    User userByDisplayId(String code) {
        for (User u : users.values()) if (u.displayId.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    int headcount(Job j) {
        int n = 0;
        for (Rel r : j.rels.values()) if (r.userId != j.managerId && (r.status.equals("OPEN") || r.status.equals("NEW"))) n++;
        return n;
    }

    /** Validates and stores the employee settings present in the call; all-or-nothing. */
    void applySettings(Ctx c, Job j, Rel r, boolean allRequired, boolean withPermission) {
        Map<String, String> next = new HashMap<>(r.s);
        for (String[] f : FIELDS) {
            if (f[0].equals("permission") && !withPermission) continue;
            if (!c.p.containsKey(f[0])) {
                if (allRequired) throw fail("Validation", "missing " + f[0]);
                continue;
            }
            String v;
            switch (f[1]) {
                case "i": case "l": {
                    long n = (long) Math.floor(num(c, f[0]));
                    if (f.length > 3 && (n < 0 || n > Long.parseLong(f[3]))) throw fail("Validation", "out of range " + f[0]);
                    if (f[0].equals("group") && n != 0 && !j.groups.containsKey(n)) throw fail("Validation", "no such group");
                    if (f[0].equals("role") && n != 0 && !j.roles.containsKey(n)) throw fail("Validation", "no such role");
                    v = Long.toString(n);
                    break;
                }
                case "f": v = Float.toString((float) num(c, f[0])); break;
                case "b": v = Boolean.toString(bool(c, f[0])); break;
                default: v = text(c, f[0], true);
            }
            next.put(f[0], v);
        }
        if (r.userId == j.managerId) next.put("permission", "1");
        r.s.putAll(next);
    }

    static Object typed(Rel r, String key) {
        for (String[] f : FIELDS) {
            if (!f[0].equals(key)) continue;
            String v = r.s.get(key);
            switch (f[1]) {
                case "i": case "l": return Long.parseLong(v);
                case "b": return Boolean.parseBoolean(v);
                default: return v;
            }
        }
        throw new IllegalArgumentException(key);
    }

    // ---------------------------------------------------------------- JSON shapes the client parses

    Map<String, Object> userJson(User u) {
        return obj("id", Long.toString(u.id), "displayID", u.displayId, "mail", u.mail, "name", u.name, "lastName", u.lastName);
    }

    /** Employee row as Job.fromUserJson + model.User.fromJson read it (login / get_jobs lists). */
    Map<String, Object> employeeJson(Job j, Rel r) {
        User u = users.get(r.userId);
        Map<String, Object> m = obj("id", u.id, "name", u.name, "lastName", u.lastName, "mail", u.mail, "displayID", u.displayId,
                "status", r.status, "created", fmt(r.created), "lock_date", r.lockDate == null ? "null" : fmt(r.lockDate),
                "dayDuration", typed(r, "day_duration"));
        for (String[] f : FIELDS) {
            if (f[0].equals("day_duration")) continue;
            // fromUserJson reads these three with getString, so they go out as text.
            boolean asText = f[0].equals("salary_type") || f[0].equals("period_type") || f[0].equals("permission");
            m.put(f[0], asText ? r.s.get(f[0]) : typed(r, f[0]));
        }
        List<Object> history = new ArrayList<>();
        for (Salary s : r.history) history.add(salaryJson(s));
        m.put("history", history);
        return m;
    }

    /** Relation as Job.fromJson reads it (add_employee / update_employee_info replies). */
    Map<String, Object> relationJson(Job j, Rel r) {
        Map<String, Object> m = obj("job_id", j.id, "user_id", r.userId, "created", fmt(r.created), "status", r.status,
                "dayDuration", typed(r, "day_duration"));
        if (r.lockDate != null) m.put("lockDate", fmt(r.lockDate));
        for (String[] f : FIELDS) if (!f[0].equals("day_duration")) m.put(f[0], typed(r, f[0]));
        return m;
    }

    static Map<String, Object> salaryJson(Salary s) {
        return obj("id", s.id, "date", s.date.format(D), "hourly_wage", Float.toString(s.wage));
    }

    static Map<String, Object> ruleJson(Job j, Rule r) {
        return obj("id", r.id, "job_id", j.id, "name", r.name, "type", r.type, "plan", r.plan, "period", r.period,
                "value", Float.toString(r.value), "auto_confirm", r.autoConfirm, "active", r.active, "info", r.info);
    }

    static Map<String, Object> namedJson(Named n, boolean group) {
        Map<String, Object> m = obj("id", Long.toString(n.id), "name", n.name);
        if (group) m.put("manager_id", n.managerId);
        return m;
    }

    static Map<String, Object> trackJson(Track t) {
        Map<String, Object> m = obj("id", t.id, "start", fmt(t.start));
        if (t.end != null) m.put("end", fmt(t.end));
        if (t.originalId != 0) m.put("originalTrackID", t.replacesEdit ? -1 : t.originalId);
        m.put("status", t.status);
        m.put("deleted", 0);
        m.put("userID", t.userId);
        return m;
    }

    static Map<String, Object> requestJson(Request q) {
        return obj("id", Long.toString(q.id), "userID", Long.toString(q.userId), "jobID", Long.toString(q.jobId),
                "edit_shift", Long.toString(q.editShift), "old_shift", Long.toString(q.oldShift),
                "original", Boolean.toString(q.original), "time", fmt(q.time), "type", q.type);
    }

    static Map<String, Object> expenseJson(Expense e) {
        return obj("id", e.id, "job_id", e.jobId, "user_id", e.userId, "created", fmt(e.created), "date", e.date.format(D),
                "type", e.type, "amount", Float.toString(e.amount), "note", e.note, "status", e.status);
    }

    /** A job as the given user sees it (login "jobs", get_jobs "job"). */
    Map<String, Object> jobJson(Job j, User u) {
        User m = users.get(j.managerId);
        Rel r = j.rels.get(u.id);
        boolean manager = manages(j, u.id);
        String status = j.status.equals("CLOSED") || j.managerId == u.id || r == null ? j.status : r.status;
        List<Object> roles = new ArrayList<>(), groups = new ArrayList<>(), rules = new ArrayList<>();
        for (Named n : j.roles.values()) roles.add(namedJson(n, false));
        for (Named n : j.groups.values()) groups.add(namedJson(n, true));
        for (Rule x : j.rules.values()) rules.add(ruleJson(j, x));
        Map<String, Object> o = obj("id", Long.toString(j.id), "name", j.name, "timeZone", j.zone.getId(), "created", fmt(j.created),
                "status", status, "managerID", Long.toString(j.managerId), "enable_monitor", j.monitor,
                "managerName", m.name, "managerLastName", m.lastName, "permission", manager ? 1 : 0,
                // Company.fromJson and login read these three with getString and parse the text again.
                "roles", Json.write(roles), "groups", Json.write(groups), "adjustments", Json.write(rules));
        if (!manager && r != null) {
            o.put("hourly_wage", r.s.get("hourly_wage"));
            o.put("currency", r.s.get("currency"));
            o.put("description", r.s.get("description"));
            o.put("period_type", typed(r, "period_type"));
            o.put("salary_type", typed(r, "salary_type"));
            o.put("start_period", r.s.get("start_period"));
            o.put("dayDuration", typed(r, "day_duration"));
            o.put("role", typed(r, "role"));
            o.put("group", typed(r, "group"));
            if (r.lockDate != null) o.put("lock_date", fmt(r.lockDate));
        }
        return o;
    }

    /** [{"<jobId>":[employee...]}] for the given statuses; only jobs the user manages carry rows. */
    List<Object> employeeLists(List<Job> js, User u, String... statuses) {
        List<Object> out = new ArrayList<>();
        for (Job j : js) {
            if (!manages(j, u.id)) continue;
            List<Object> rows = new ArrayList<>();
            for (Rel r : j.rels.values()) for (String s : statuses) if (r.status.equals(s)) rows.add(employeeJson(j, r));
            out.add(obj(Long.toString(j.id), rows));
        }
        return out;
    }

    List<Job> visibleJobs(User u) {
        List<Job> out = new ArrayList<>();
        for (Job j : jobs.values()) if (j.managerId == u.id || j.rels.containsKey(u.id)) out.add(j);
        return out;
    }

    /** Open (end-less) original tracks of a job the user may see: all for a manager, else the user's own. */
    List<Track> openTracks(Job j, User u) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values())
            if (t.jobId == j.id && t.end == null && t.originalId == 0 && (t.userId == u.id || manages(j, u.id))) out.add(t);
        return out;
    }

    // ---------------------------------------------------------------- endpoints: session and jobs

    Map<String, Object> login(Ctx c) {
        String gtoken = text(c, "gtoken", false), googleId = text(c, "googleID", false);
        if (gtoken.trim().isEmpty()) throw fail("Validation", "empty gtoken");
        User u = null;
        for (User x : users.values()) if (x.googleId.equals(googleId)) u = x;
        if (u == null) u = createUser(googleId, c.p.get("name"), c.p.get("lastName"), c.p.get("mail"));
        List<Job> js = visibleJobs(u);
        List<Object> jobList = new ArrayList<>();
        Map<String, Object> open = new LinkedHashMap<>(), last = new LinkedHashMap<>();
        for (Job j : js) {
            jobList.add(jobJson(j, u));
            List<Object> rows = new ArrayList<>();
            for (Track t : openTracks(j, u)) rows.add(obj(Long.toString(t.userId), trackJson(t)));
            if (!rows.isEmpty()) open.put(Long.toString(j.id), rows);
            Track latest = null;
            for (Track t : tracks.values())
                if (t.jobId == j.id && t.userId == u.id && (latest == null || t.start.isAfter(latest.start))) latest = t;
            if (latest != null) last.put(Long.toString(j.id), obj("isOriginal", !latest.edit, "lastShift", trackJson(latest)));
        }
        // Keys the client reads with getString(...) and parses again go out as JSON text; the two it reads with
        // getJSONObject go out as objects. Both forms work with Android's org.json.
        return obj("token", issueToken(u.id),
                "settings", Json.write(Json.list(obj("name", "android_version", "value", Integer.toString(androidVersion)))),
                "user", Json.write(userJson(u)),
                "jobs", Json.write(jobList),
                "employees", Json.write(employeeLists(js, u, "OPEN")),
                "employeesInvitations", Json.write(employeeLists(js, u, "NEW")),
                "notActiveEmployees", Json.write(employeeLists(js, u, "FIRED", "REJECTED", "CLOSED")),
                "openTracks", open, "lastTracks", last);
    }

    Map<String, Object> getJobs(Ctx c) {
        List<Job> js = new ArrayList<>();
        for (Object id : jsonList(c, "ids")) {
            Job j = jobs.get(asLong(id));
            if (j == null || !visibleJobs(c.u).contains(j)) throw fail("NotFound", "no such job " + id);
            if (!js.contains(j)) js.add(j);
        }
        if (js.isEmpty()) throw fail("Validation", "no job ids");
        List<Object> jobList = new ArrayList<>(), open = new ArrayList<>();
        for (Job j : js) {
            jobList.add(jobJson(j, c.u));
            for (Track t : openTracks(j, c.u)) open.add(obj(Long.toString(t.userId), trackJson(t)));
        }
        return obj("job", jobList.get(0), "jobs", jobList,
                "employees", employeeLists(js, c.u, "OPEN"),
                "employeesInvitations", employeeLists(js, c.u, "NEW"),
                "notActiveEmployees", employeeLists(js, c.u, "FIRED", "REJECTED", "CLOSED"),
                "openTracks", open);
    }

    Map<String, Object> closeJob(Ctx c) {
        Job j = job(c);
        if (j.managerId == c.u.id) j.status = "CLOSED";
        else {
            Rel r = rel(j, c.u.id);
            if (!r.status.equals("OPEN")) throw fail("Validation", "not an active employee");
            r.status = "CLOSED";
        }
        return obj("status", "CLOSED");
    }

    Map<String, Object> confirmJob(Ctx c) {
        Job j = job(c);
        boolean yes = bool(c, "confirm");
        Rel r = rel(j, c.u.id);
        if (!r.status.equals("NEW")) throw fail("Validation", "no open invitation");
        r.status = yes ? "OPEN" : "REJECTED";
        return obj("status", r.status);
    }

    Map<String, Object> renameJob(Ctx c) {
        Job j = managedJob(c);
        j.name = text(c, "name", false).trim();
        return obj("name", j.name);
    }

    Map<String, Object> renameUser(Ctx c) {
        String name = text(c, "name", false).trim(), lastName = text(c, "lastName", true).trim();
        c.u.name = name;
        c.u.lastName = lastName;
        return obj("user", userJson(c.u));
    }

    // ---------------------------------------------------------------- endpoints: employees

    Map<String, Object> findEmployee(Ctx c) {
        managedJob(c);
        User u = userByDisplayId(text(c, "displayID", false));
        if (u == null) throw fail("NotFound", "no user with that displayID");
        return obj("id", u.id, "name", u.name, "lastName", u.lastName, "displayID", u.displayId);
    }

    Map<String, Object> addEmployee(Ctx c) {
        Job j = managedJob(c);
        User u = userByDisplayId(text(c, "displayID", false));
        if (u == null) throw fail("NotFound", "no user with that displayID");
        Rel old = j.rels.get(u.id);
        if (u.id == j.managerId || (old != null && (old.status.equals("OPEN") || old.status.equals("NEW"))))
            throw fail("Validation", "already an employee or invited");
        if (headcount(j) >= MAX_EMPLOYEES) throw fail("MaxEmployees", "limit " + MAX_EMPLOYEES);
        Rel r = new Rel(u.id, "NEW", now(j));
        if (old != null) r.history.addAll(old.history);
        applySettings(c, j, r, false, false);
        for (String k : new String[]{"hourly_wage", "salary_type", "period_type", "start_period", "currency"})
            if (!c.p.containsKey(k)) throw fail("Validation", "missing " + k);
        j.rels.put(u.id, r);
        // The client reads both with getString and parses the text (Job.fromJson / User.fromJson).
        return obj("relation", Json.write(relationJson(j, r)),
                "employee", Json.write(obj("id", u.id, "name", u.name, "lastName", u.lastName, "mail", u.mail)));
    }

    Map<String, Object> updateEmployeeInfo(Ctx c) {
        Job j = managedJob(c);
        Rel r = rel(j, lng(c, "employeeID"));
        applySettings(c, j, r, true, true);
        return obj("relation", Json.write(relationJson(j, r)));
    }

    /** fire_employee (→FIRED), reinvite_employee (→NEW), cancel_invitation (target null: the invitation goes away). */
    Map<String, Object> employeeStatus(Ctx c, String target) {
        Job j = managedJob(c);
        Rel r = rel(j, lng(c, "employeeID"));
        if (r.userId == j.managerId) throw fail("Validation", "the job's manager");
        if (target == null) {
            if (!r.status.equals("NEW")) throw fail("Validation", "no open invitation");
            j.rels.remove(r.userId);
            return obj("status", "CANCELLED");
        }
        if (target.equals("FIRED") && !r.status.equals("OPEN") && !r.status.equals("NEW")) throw fail("Validation", "not employed");
        if (target.equals("NEW")) {
            if (r.status.equals("OPEN") || r.status.equals("NEW")) throw fail("Validation", "already employed or invited");
            if (headcount(j) >= MAX_EMPLOYEES) throw fail("MaxEmployees", "limit " + MAX_EMPLOYEES);
        }
        r.status = target;
        return obj("status", target);
    }

    Map<String, Object> updateLockDate(Ctx c) {
        Job j = managedJob(c);
        Rel r = rel(j, lng(c, "employeeID"));
        r.lockDate = dateTime(text(c, "lock_date", false), "lock_date");
        return obj("lock_date", fmt(r.lockDate));
    }

    Map<String, Object> saveSalary(Ctx c, boolean update) {
        Job j = managedJob(c);
        Rel r = rel(j, lng(c, "employeeID"));
        Salary s = null;
        if (update) {
            long id = lng(c, "id");
            for (Salary x : r.history) if (x.id == id) s = x;
            if (s == null) throw fail("NotFound", "no such salary history");
        }
        float wage = (float) num(c, "hourly_wage");
        LocalDate d = date(c);
        if (wage < 0) throw fail("Validation", "negative wage");
        if (s == null) r.history.add(s = new Salary(nextId++));
        s.wage = wage;
        s.date = d;
        r.history.sort((a, b) -> a.date.compareTo(b.date));
        return obj("salaryHistory", salaryJson(s));
    }

    Map<String, Object> deleteSalary(Ctx c) {
        Job j = managedJob(c);
        Rel r = rel(j, lng(c, "employeeID"));
        Set<Long> ids = new HashSet<>();
        for (Object o : jsonList(c, "ids")) ids.add(asLong(o));
        Set<Long> have = new HashSet<>();
        for (Salary s : r.history) have.add(s.id);
        if (ids.isEmpty() || !have.containsAll(ids)) throw fail("NotFound", "unknown salary history id");
        r.history.removeIf(s -> ids.contains(s.id));
        return obj("deleted", new ArrayList<>(ids));
    }

    Map<String, Object> setDayInfo(Ctx c) {
        Job j = memberJob(c);
        long emp = lng(c, "employeeID");
        if (emp != c.u.id && !manages(j, c.u.id)) throw fail("Forbidden", "not a manager of this job");
        rel(j, emp);
        float bonus = (float) num(c, "bonus");
        String note = text(c, "note", true);
        LocalDate d = date(c);
        dayInfo.put(j.id + "/" + emp + "/" + d.format(D), new String[]{Float.toString(bonus), note});
        return obj("dayInfo", obj("date", d.format(D), "bonus", Float.toString(bonus), "note", note));
    }

    // ---------------------------------------------------------------- endpoints: groups, roles, pay rules

    Map<String, Object> addNamed(Ctx c, boolean group) {
        Job j = managedJob(c);
        Named n = new Named(nextId++, text(c, group ? "group" : "role", false).trim());
        (group ? j.groups : j.roles).put(n.id, n);
        return obj(group ? "group" : "role", namedJson(n, group));
    }

    Map<String, Object> updateNamed(Ctx c, boolean group) {
        Job j = managedJob(c);
        Named n = (group ? j.groups : j.roles).get(lng(c, "id"));
        if (n == null) throw fail("NotFound", "no such " + (group ? "group" : "role"));
        String name = text(c, group ? "group" : "role", false).trim();
        long manager = group ? lng(c, "manager_id") : 0;
        if (manager != 0 && !active(j, manager)) throw fail("Validation", "group manager is not in this job");
        n.name = name;
        n.managerId = manager;
        return obj(group ? "group" : "role", namedJson(n, group));
    }

    Map<String, Object> deleteNamed(Ctx c, boolean group) {
        Job j = managedJob(c);
        long id = lng(c, group ? "groupID" : "roleID");
        if ((group ? j.groups : j.roles).remove(id) == null) throw fail("NotFound", "no such " + (group ? "group" : "role"));
        String key = group ? "group" : "role";
        for (Rel r : j.rels.values()) if (r.s.get(key).equals(Long.toString(id))) r.s.put(key, "0");
        return obj("deleted", id);
    }

    Map<String, Object> saveAdjustment(Ctx c, boolean update) {
        Job j = managedJob(c);
        Rule r = update ? j.rules.get(lng(c, "id")) : null;
        if (update && r == null) throw fail("NotFound", "no such adjustment");
        String name = text(c, "name", false).trim(), info = text(c, "info", true);
        long type = lng(c, "type"), plan = lng(c, "plan"), period = lng(c, "period");
        float value = (float) num(c, "value");
        boolean auto = bool(c, "auto_confirm"), on = bool(c, "active");
        if (type < 0 || type > 3 || plan < 0 || plan > 1 || period < 0 || period > 1) throw fail("Validation", "bad type/plan/period");
        if (r == null) j.rules.put((r = new Rule(nextId++)).id, r);
        r.name = name; r.info = info; r.type = (int) type; r.plan = (int) plan; r.period = (int) period;
        r.value = value; r.autoConfirm = auto; r.active = on;
        return obj("adjustment", ruleJson(j, r));
    }

    Map<String, Object> saveAdjustmentRequest(Ctx c, boolean update) {
        Job j = memberJob(c);
        Expense e = null;
        if (update) {
            e = expenses.get(lng(c, "id"));
            if (e == null || e.jobId != j.id) throw fail("NotFound", "no such adjustment request");
            if (e.userId != c.u.id && !manages(j, c.u.id)) throw fail("Forbidden", "not yours");
            if (e.status != 0 && !manages(j, c.u.id)) throw fail("Validation", "already answered");
        }
        Rule rule = j.rules.get(lng(c, "type"));
        if (rule == null || !rule.active) throw fail("Validation", "no such active adjustment type");
        float amount = (float) num(c, "amount");
        String note = text(c, "note", true);
        LocalDate d = date(c);
        if (d.isAfter(now(j).toLocalDate().plusYears(1))) throw fail("Validation", "date too far ahead");
        if (e == null) {
            e = new Expense(nextId++, j.id, c.u.id);
            e.created = now(j);
            e.status = rule.autoConfirm || manages(j, c.u.id) ? 1 : 0;
            expenses.put(e.id, e);
        }
        e.type = (int) rule.id; e.amount = amount; e.note = note; e.date = d;
        return obj("adjustmentRequest", expenseJson(e));
    }

    Map<String, Object> confirmAdjustmentRequest(Ctx c) {
        Job j = managedJob(c);
        long emp = lng(c, "employeeID");
        Expense e = expenses.get(lng(c, "id"));
        boolean yes = bool(c, "confirm");
        if (e == null || e.jobId != j.id || e.userId != emp) throw fail("NotFound", "no such adjustment request");
        if (e.status == 0) e.status = yes ? 1 : 2;
        else if (e.status == 3) {
            if (yes) { expenses.remove(e.id); return obj("deleted", e.id); }
            e.status = 1;
        } else throw fail("Validation", "nothing to confirm");
        return obj("adjustmentRequest", expenseJson(e));
    }

    /** cancel (the employee withdraws a waiting request) or delete (manager: at once; employee: answered ones need approval). */
    Map<String, Object> removeAdjustmentRequest(Ctx c, boolean cancel) {
        Job j = memberJob(c);
        Expense e = expenses.get(lng(c, "id"));
        if (e == null || e.jobId != j.id) throw fail("NotFound", "no such adjustment request");
        boolean manager = manages(j, c.u.id);
        if (e.userId != c.u.id && !manager) throw fail("Forbidden", "not yours");
        if (cancel && e.status != 0) throw fail("Validation", "already answered");
        if (!cancel && !manager && e.status == 1) {
            e.status = 3;
            return obj("adjustmentRequest", expenseJson(e));
        }
        expenses.remove(e.id);
        return obj("deleted", e.id);
    }

    // ---------------------------------------------------------------- endpoints: tracks

    Track track(Job j, long id) {
        Track t = tracks.get(id);
        return t != null && t.jobId == j.id ? t : null;
    }

    /** Does [start, end) meet another original, non-rejected track of the user? Open tracks run until now. */
    boolean overlaps(Job j, long userId, LocalDateTime start, LocalDateTime end, Set<Long> skip) {
        for (Track t : tracks.values()) {
            if (t.jobId != j.id || t.userId != userId || t.originalId != 0 || skip.contains(t.id) || t.status.equals("reject")) continue;
            LocalDateTime tEnd = t.end == null ? now(j).plusSeconds(1) : t.end;
            if (start.isBefore(tEnd) && t.start.isBefore(end)) return true;
        }
        return false;
    }

    void checkTimes(Job j, LocalDateTime start, LocalDateTime end) {
        if (!end.isAfter(start)) throw fail("Validation", "end is not after start");
        LocalDateTime limit = now(j).plusSeconds(FUTURE_SLACK_SECONDS);
        if (start.isAfter(limit) || end.isAfter(limit)) throw fail("FutureTime", "track in the future");
    }

    Request newRequest(Job j, long userId, String type, long editShift, long oldShift, boolean original) {
        Request q = new Request(nextId++, j.id, userId);
        q.type = type; q.editShift = editShift; q.oldShift = oldShift; q.original = original; q.time = now(j);
        requests.put(q.id, q);
        return q;
    }

    Map<String, Object> setTime(Ctx c) {
        Job j = memberJob(c);
        LocalDateTime now = now(j);
        for (Track t : tracks.values()) {
            if (t.jobId == j.id && t.userId == c.u.id && t.end == null && t.originalId == 0) {
                t.end = now.isAfter(t.start) ? now : t.start.plusSeconds(1);
                return obj("track", Json.write(trackJson(t)), "action", "clock_out");
            }
        }
        if (overlaps(j, c.u.id, now, now.plusSeconds(1), new HashSet<>())) throw fail("Overlap", "now is inside another track");
        Track t = new Track(nextId++, j.id, c.u.id);
        t.start = now;
        tracks.put(t.id, t);
        // The client reads "track" with getString and parses the text.
        return obj("track", Json.write(trackJson(t)), "action", "clock_in");
    }

    /** update_tracks: a manager's changes apply at once; an employee's become edit tracks plus REQUEST_EDIT requests. */
    Map<String, Object> updateTracks(Ctx c) {
        Job j = memberJob(c);
        boolean manager = manages(j, c.u.id);
        List<Object> items = jsonList(c, "data");
        if (items.isEmpty()) throw fail("Validation", "no tracks");
        List<Object[]> plan = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> m = castMap(o);
            if (!m.containsKey("id") || m.get("start") == null || m.get("end") == null) throw fail("Validation", "id, start and end needed");
            LocalDateTime start = dateTime(String.valueOf(m.get("start")), "start"), end = dateTime(String.valueOf(m.get("end")), "end");
            Track t = track(j, asLong(m.get("id")));
            // The client sends an edit of an original track as id -1 with the original's id in originalID.
            if (t == null && m.containsKey("originalID")) t = track(j, asLong(m.get("originalID")));
            long owner = t == null ? c.u.id : t.userId;
            if (owner != c.u.id && !manager) throw fail("Forbidden", "not your track");
            checkTimes(j, start, end);
            Rel r = j.rels.get(owner);
            if (!manager && r != null && r.lockDate != null && (start.isBefore(r.lockDate) || (t != null && t.start.isBefore(r.lockDate))))
                throw fail("Validation", "period is locked");
            Set<Long> skip = new HashSet<>();
            if (t != null) { skip.add(t.id); skip.add(t.originalId); }
            for (Object[] p : plan) if ((Long) p[3] == owner && overlap((LocalDateTime) p[1], (LocalDateTime) p[2], start, end))
                throw fail("Overlap", "tracks in the request overlap");
            if (overlaps(j, owner, start, end, skip)) throw fail("Overlap", "overlaps another track");
            plan.add(new Object[]{t, start, end, owner});
        }
        List<Object> out = new ArrayList<>(), edits = new ArrayList<>();
        for (Object[] p : plan) {
            Track t = (Track) p[0];
            LocalDateTime start = (LocalDateTime) p[1], end = (LocalDateTime) p[2];
            if (manager) {
                if (t == null) { tracks.put((t = new Track(nextId++, j.id, c.u.id)).id, t); t.edit = true; }
                t.start = start; t.end = end; t.status = "approved";
                out.add(trackJson(t));
                continue;
            }
            if (t != null && t.originalId == 0 && t.status.equals("waiting")) {
                // Still an unanswered new track of this employee: changed in place, its request stays.
                t.start = start; t.end = end;
                out.add(trackJson(t));
                continue;
            }
            Track e = new Track(nextId++, j.id, c.u.id);
            e.start = start; e.end = end; e.status = "waiting"; e.edit = true;
            tracks.put(e.id, e);
            Request q;
            if (t == null) q = newRequest(j, c.u.id, "REQUEST_EDIT", e.id, 0, true);
            else {
                Track original = t.originalId != 0 ? tracks.get(t.originalId) : t;
                e.originalId = original.id;
                e.replacesEdit = original.edit;
                original.status = "approved_in_progress";
                // An employee's second edit of the same track replaces the pending one.
                for (Request old : new ArrayList<>(requests.values()))
                    if (old.type.equals("REQUEST_EDIT") && old.oldShift == original.id) { tracks.remove(old.editShift); requests.remove(old.id); }
                q = newRequest(j, c.u.id, "REQUEST_EDIT", e.id, original.id, !original.edit);
            }
            out.add(trackJson(e));
            edits.add(requestJson(q));
        }
        Map<String, Object> reply = obj("data", out);
        if (!edits.isEmpty()) reply.put("editRequest", edits);
        return reply;
    }

    static boolean overlap(LocalDateTime s1, LocalDateTime e1, LocalDateTime s2, LocalDateTime e2) {
        return s1.isBefore(e2) && s2.isBefore(e1);
    }

    void removeTrack(Track t) {
        tracks.remove(t.id);
        Track original = tracks.get(t.originalId);
        if (original != null) original.status = "approved";
        tracks.values().removeIf(x -> x.originalId == t.id);
        requests.values().removeIf(q -> q.type.startsWith("REQUEST_") && (q.oldShift == t.id || q.editShift == t.id));
    }

    /** delete_tracks: a manager deletes at once; an employee's deletes become REQUEST_DELETE requests. */
    Map<String, Object> deleteTracks(Ctx c) {
        Job j = memberJob(c);
        boolean manager = manages(j, c.u.id);
        List<Track> list = new ArrayList<>();
        List<Object> items = jsonList(c, "data");
        if (items.isEmpty()) throw fail("Validation", "no tracks");
        for (Object o : items) {
            Track t = track(j, asLong(castMap(o).get("id")));
            if (t == null) throw fail("NotFound", "no such track");
            if (t.userId != c.u.id && !manager) throw fail("Forbidden", "not your track");
            Rel r = j.rels.get(t.userId);
            if (!manager && r != null && r.lockDate != null && t.start.isBefore(r.lockDate)) throw fail("Validation", "period is locked");
            list.add(t);
        }
        List<Object> notes = new ArrayList<>(), deleted = new ArrayList<>();
        for (Track t : list) {
            if (manager || t.status.equals("waiting")) {
                removeTrack(t);
                deleted.add(t.id);
            } else if (!t.status.equals("delete_waiting")) {
                t.status = "delete_waiting";
                notes.add(requestJson(newRequest(j, c.u.id, "REQUEST_DELETE", t.id, t.id, !t.edit)));
            }
        }
        return obj("notifications", notes, "deleted", deleted);
    }

    Map<String, Object> getTracks(Ctx c) {
        Job j = memberJob(c);
        long year = lng(c, "year"), month = lng(c, "month");
        if (month < 1 || month > 12 || year < 1970 || year > 9999) throw fail("Validation", "bad year/month");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object o : jsonList(c, "ids")) {
            long uid = asLong(o);
            if (uid != c.u.id && !manages(j, c.u.id)) throw fail("Forbidden", "not a manager of this job");
            List<Object> originals = new ArrayList<>(), edits = new ArrayList<>(), days = new ArrayList<>(), adj = new ArrayList<>();
            for (Track t : tracks.values())
                if (t.jobId == j.id && t.userId == uid && t.start.getYear() == year && t.start.getMonthValue() == month)
                    (t.edit ? edits : originals).add(trackJson(t));
            for (Map.Entry<String, String[]> e : dayInfo.entrySet()) {
                String[] k = e.getKey().split("/");
                LocalDate d = LocalDate.parse(k[2], D);
                if (Long.parseLong(k[0]) == j.id && Long.parseLong(k[1]) == uid && d.getYear() == year && d.getMonthValue() == month)
                    days.add(obj("date", k[2], "bonus", e.getValue()[0], "note", e.getValue()[1]));
            }
            for (Expense e : expenses.values())
                if (e.jobId == j.id && e.userId == uid && e.date.getYear() == year && e.date.getMonthValue() == month) adj.add(expenseJson(e));
            out.put(Long.toString(uid), obj("originalTracks", originals, "editTracks", edits, "dayInfoList", days, "adjustmentsRequests", adj));
        }
        return out;
    }

    Map<String, Object> getOldTracks(Ctx c) {
        Job j = memberJob(c);
        List<Object> originals = new ArrayList<>(), edits = new ArrayList<>();
        for (Object o : jsonList(c, "ids")) {
            Track t = track(j, asLong(castMap(o).get("id")));
            if (t == null || (t.userId != c.u.id && !manages(j, c.u.id))) continue;
            (t.edit ? edits : originals).add(trackJson(t));
        }
        return obj("originalTracks", originals, "editTracks", edits);
    }

    Map<String, Object> getNotifications(Ctx c) {
        Job j = memberJob(c);
        boolean manager = manages(j, c.u.id);
        List<Object> out = new ArrayList<>();
        for (Request q : requests.values())
            if (q.jobId == j.id && (q.userId == c.u.id || (manager && q.type.startsWith("REQUEST_")))) out.add(requestJson(q));
        // The client reads "notifications" with getString and parses the text.
        return obj("notifications", Json.write(out));
    }

    Request pending(Job j, Ctx c, boolean delete) {
        Request q = requests.get(lng(c, "notificationID"));
        if (q == null || q.jobId != j.id || !q.type.equals(delete ? "REQUEST_DELETE" : "REQUEST_EDIT"))
            throw fail("NotFound", "no such pending request");
        return q;
    }

    Map<String, Object> cancelEditRequest(Ctx c) {
        Job j = memberJob(c);
        Request q = requests.get(lng(c, "notificationID"));
        lng(c, "trackID");
        bool(c, "isOriginal");
        if (q == null || q.jobId != j.id || !q.type.startsWith("REQUEST_")) throw fail("NotFound", "no such pending request");
        if (q.userId != c.u.id) throw fail("Forbidden", "not your request");
        requests.remove(q.id);
        if (q.type.equals("REQUEST_EDIT")) tracks.remove(q.editShift);
        Track old = tracks.get(q.oldShift);
        if (old != null) old.status = "approved";
        return obj("cancelled", q.id);
    }

    /** confirm_track / confirm_delete_track: the manager answers an employee's request. */
    Map<String, Object> answerRequest(Ctx c, boolean delete) {
        Job j = managedJob(c);
        Request q = pending(j, c, delete);
        long emp = lng(c, "employeeID");
        lng(c, "trackID");
        boolean yes = bool(c, "confirm");
        if (delete) bool(c, "isOriginal");
        if (q.userId != emp) throw fail("Validation", "request is not from that employee");
        Track edit = tracks.get(q.editShift), old = tracks.get(q.oldShift);
        Track result = null;
        if (!delete && yes && edit != null && overlaps(j, emp, edit.start, edit.end, Set.of(old == null ? edit.id : old.id)))
            throw fail("Overlap", "overlaps another track");
        // The request becomes its answer first, so removing the track below does not drop it.
        q.type = (yes ? "CONFIRM_" : "REJECT_") + (delete ? "DELETE" : "EDIT");
        q.time = now(j);
        if (delete) {
            if (old != null) {
                if (yes) removeTrack(old);
                else { old.status = "approved"; result = old; }
            }
        } else if (edit != null) {
            // As the client does: the edit track stays, approved or rejected; approving drops the track it replaces,
            // and the edit then stands on its own.
            edit.status = yes ? "approved" : "reject";
            result = edit;
            if (old != null) {
                old.status = "approved";
                if (yes) { tracks.remove(old.id); edit.originalId = 0; }
            }
        }
        Map<String, Object> reply = obj("notification", requestJson(q));
        if (result != null) reply.put("track", trackJson(result));
        return reply;
    }
}
