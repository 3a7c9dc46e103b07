/*
 * Keeps one process-wide, in-memory cache of loaded lists (groups, categories, persons,
 * assignments, shift requests, notes) plus per-key day results and per-group schedule slots.
 * getInstance creates it lazily under a lock, and release empties the slots and drops the instance
 * so the next getInstance starts with empty lists. addGroups must run before the slot methods,
 * because setSlotNote, getSlotGroup, getSlotNote and registerUserSession look up slots created
 * there and do nothing or return null when none matches. storeResult files results by key text and
 * month-day text, and getResult reads them back, answering NO for anything not stored.
 */
package com.jalvifen.simpletime.interfaces;

import android.util.Pair;

import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.LinkedList;

public class AppCache {

    public enum CheckResult { NO, IN_PROGRESS, YES }
    /**
     * volatile so a thread that sees a non-null instance outside the lock also sees its fully
     * built fields.
     */
    private static volatile AppCache instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Each pair maps a CompositeId's text to a list of (month-day text, result) pairs; lookups
     * scan linearly and stop at the first matching key.
     */
    private LinkedList<Pair<String, ArrayList<Pair<String, CheckResult>>>> resultsByKey;
    private ArrayList<ShiftRequest> shiftList;
    private ArrayList<AgendaItem> personList;
    /**
     * One slot per group passed to addGroups, holding that group and an optional note.
     */
    private LinkedList<ScheduleSlot> pendingSlots;
    private LinkedList<com.jalvifen.simpletime.model.User> userSessions;
    private LinkedList<PendingEntry> pendingEntries;
    private ArrayList<Shift> noteList;
    private ArrayList<Pair<User, Job>> assignments;
    private ArrayList<Company> groupList;
    private ArrayList<DailyRecord> categoryList;
    private Stamp currentTarget;
    /**
     * Stays -1 until setUserId is called; setCurrentUser refuses to add a session while it is
     * below 1.
     */
    private long userId;

    private AppCache(){

        instance = null;
        resultsByKey = new LinkedList<>();
        shiftList = new ArrayList<>();
        personList = new ArrayList<>();
        pendingSlots = new LinkedList<>();
        userSessions = new LinkedList<>();
        pendingEntries = new LinkedList<>();
        noteList = new ArrayList<>();
        assignments = new ArrayList<>();
        groupList = new ArrayList<>();
        categoryList = new ArrayList<>();
        userId = -1;
    }

    private ArrayList<Pair<String,CheckResult>> findResultList(CompositeId group) {

        String kind = group.toString();

        for (Pair<String,ArrayList<Pair<String,CheckResult>>> map : resultsByKey) {

            if (kind.equals(map.first)) {
                return map.second;
            }
        }
        return null;
    }

    /**
     * Skips a user whose id already has a session.
     */
    private void addUserSession(com.jalvifen.simpletime.model.User session) {

        com.jalvifen.simpletime.model.User result = findUserSession(session.getId());

        if (result != null) {
            return;
        }
        userSessions.addLast(session);
    }

    private void addPendingEntry(Stamp slot, long userId) {

        pendingEntries.add(new PendingEntry(slot, userId));
    }

    private PendingEntry findPendingEntry(Stamp slot, long userId) {

        // An entry's time field holds the user id given to addPendingEntry, which is why it is
        // compared with userId here.
        for (int i = 0; i < pendingEntries.size(); i++) {
            PendingEntry entry = pendingEntries.get(i);

            if (entry.getSlot().matches(slot) &&
                entry.getTime() == userId) {

                return entry;
            }
        }
        return null;
    }

    private com.jalvifen.simpletime.model.User findUserSession(long userId) {

        for (int i = 0; i < userSessions.size(); i++) {

            com.jalvifen.simpletime.model.User user = userSessions.get(i);

            if (user.getId() == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns the first slot whose group reference matches the stamp; a null stamp or no match
     * gives null.
     */
    private ScheduleSlot getPendingSlot(Stamp target) {

        if (target == null) {
            return null;
        }

        for (ScheduleSlot slot : pendingSlots) {
            if (slot.getGroup().toRef().matches(target)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The unlocked check avoids taking the lock once the instance exists, and the second check
     * inside stops two threads that both saw null from building two caches.
     */
    public static AppCache getInstance() {

        if (instance == null) {

            synchronized (instanceLock) {

                if (instance == null) {
                    instance = new AppCache();
                }
            }
        }
        return instance;
    }

    public static void release() {

        synchronized (instanceLock) {
            if (instance != null) {

                // Runs while holding the lock; getInstance returns at once because instance is
                // still set. Only the slots are cleared explicitly, and the other lists go with
                // the dropped instance.
                AppCache.getInstance().clearPendingSlots();
                instance = null;
            }
        }
    }

    /**
     * Searches the group list itself, not the slots, so groups are still found after
     * clearPendingSlots.
     */
    public Company findGroup(Stamp target) {

        for (Company group : groupList) {

            if (group.toRef().matches(target)) {
                return group;
            }
        }
        return null;
    }

    public CheckResult getResult(CompositeId kind, DateValue date) {

        // The day key has no year or padding: month 3, day 7 gives "3-7", so the same date in
        // different years shares one result.
        String day = String.format("%s-%s", date.getMonth(), date.getDay());
        String id = kind.toString();

        for (Pair<String, ArrayList<Pair<String, CheckResult>>> map : resultsByKey) {

            String mapKey = map.first;
            ArrayList<Pair<String, CheckResult>> halfResults = map.second;

            if (mapKey != null && mapKey.equals(id)) {

                // A key whose day list was emptied, for example by clearResultsFor, answers NO; a
                // key lacking this day falls through to the final NO.
                if (halfResults == null || halfResults.isEmpty()) {
                    return CheckResult.NO;

                } else {
                    for (Pair<String, CheckResult> halfResult : halfResults) {

                        if (halfResult.first != null && halfResult.first.equals(day)) {
                            return halfResult.second;
                        }
                    }
                }
            }
        }
        return AppCache.CheckResult.NO;
    }

    public void clearPendingSlots() {

        pendingSlots.clear();
    }

    public void removeShift(long id) {

        // The break right after remove stops the loop from using its iterator on the changed list,
        // avoiding ConcurrentModificationException; only the first match is removed.
        for (ShiftRequest shift : shiftList) {

            if (shift.getId() == id) {
                shiftList.remove(shift);
                break;
            }
        }
    }

    public void addNote(Shift note) {

        noteList.add(note);
    }

    public void setSlotNote(Stamp slot, Shift note) {

        ScheduleSlot target = getPendingSlot(slot);

        if (target == null) {
            return;
        }

        target.setNote(note);
    }

    /**
     * Does nothing unless a slot exists for the stamp; each (stamp, user id) pair is recorded
     * once, and a session is added only for an id not seen yet.
     */
    public void registerUserSession(Stamp slot, com.jalvifen.simpletime.model.User user) {

        if (getPendingSlot(slot) == null || user == null) {
            return;
        }

        PendingEntry result = findPendingEntry(slot, user.getId());

        if (result != null) {
            return;
        }
        addPendingEntry(slot, user.getId());

        com.jalvifen.simpletime.model.User session = findUserSession(user.getId());

        if (session == null) {
            addUserSession(user);
        }
    }

    public void storeResult(DateValue date, CompositeId kind, CheckResult result) {

        String day = String.format("%s-%s", date.getMonth(), date.getDay());
        ArrayList<Pair<String,CheckResult>> halfResults = findResultList(kind);

        if (halfResults == null) {
            halfResults = new ArrayList<>();
            Pair<String,CheckResult> halfResult = new Pair<>(day, result);
            halfResults.add(halfResult);
            // An unseen key gets a new list holding just this day's result.
            resultsByKey.add(new Pair<>(kind.toString(), halfResults));
            return;
        }

        for (Pair<String,CheckResult> item : halfResults) {

            if (item.first == null) {
                return;
            }

            // A stored day is replaced by removing it and appending the new pair, which moves it
            // to the end; returning at once keeps the loop off the changed list.
            if (item.first.equals(day)) {
                halfResults.remove(item);
                halfResults.add(new Pair<>(day, result));
                return;
            }
        }
        halfResults.add(new Pair<>(day, result));
    }

    /**
     * Unlike registerUserSession, this adds a session without checking for an existing one with
     * the same id.
     */
    public void setCurrentUser(String userName, String pass) {

        if (userId < 1) {
            CommonUtils.logError("setCurrentUser with no id");
            return;
        }
        userSessions.add(new com.jalvifen.simpletime.model.User(userId, userName, pass, null, null));
    }

    /**
     * Appends without checking for duplicates; each group also gets a slot for its last track.
     */
    public void addGroups(ArrayList<Company> list) {

        groupList.addAll(list);
        for (Company group : list) {
            pendingSlots.add(new ScheduleSlot(group));
        }
    }

    /**
     * Returns the live list, so changes made by callers change the cache.
     */
    public ArrayList<Company> getGroups() {

        return groupList;
    }

    public void setUserId(long id) {

        this.userId = id;
    }

    /**
     * Each key is parsed back into a CompositeId; where its kind matches the stamp the day list is
     * emptied but the key stays, so getResult then answers NO for that key.
     */
    public void clearResultsFor(Stamp target) {

        for (Pair<String, ArrayList<Pair<String, CheckResult>>> item : resultsByKey) {

            CompositeId key = CompositeId.parse(item.first);

            if (key != null && key.getKind().matches(target)) {
                item.second.clear();
            }
        }
    }

    public void addCategories(ArrayList<DailyRecord> list) {
        categoryList.addAll(list);
    }

    public Company getSlotGroup(Stamp slot) {

        ScheduleSlot target = getPendingSlot(slot);

        if (target == null) {
            return null;
        }
        return target.getGroup();
    }

    public ArrayList<Shift> getNotes() {
        return noteList;
    }

    /**
     * Replaces the contents rather than the list object, so references obtained from
     * getAssignments see the new items.
     */
    public void setAssignments(ArrayList<Pair<User,Job>> list) {
        assignments.clear();
        assignments.addAll(list);
    }

    public Shift getSlotNote(Stamp slot) {

        ScheduleSlot target = getPendingSlot(slot);

        if (target == null) {
            return null;
        }
        return target.getNote();
    }

    public ArrayList<Pair<User, Job>> getAssignments() {
        return assignments;
    }

    public void setPersons(ArrayList<AgendaItem> list) {
        personList.clear();
        personList.addAll(list);
    }

    public ArrayList<AgendaItem> getPersons() {
        return personList;
    }

    public ArrayList<DailyRecord> getCategories() {
        return categoryList;
    }

    /**
     * Resolves currentTarget through its slot; null when no target is set or no slot matches it.
     */
    public Company getCurrentGroup() {

        if (currentTarget == null) {
            return null;
        }
        return getSlotGroup(currentTarget);
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Non-static inner class pairing a group with the note set through setSlotNote.
     */
    private class ScheduleSlot {

        private Company group;
        private Shift note;

        ScheduleSlot(Company group) {
            this.group = group;
        }

        public Company getGroup() {
            return group;
        }
        void setNote(Shift note) {
            this.note = note;
        }
        Shift getNote() {
            return note;
        }
    }

    /**
     * Pairs a stamp with a user id, which is kept in the field named time.
     */
    private static class PendingEntry {

        private Stamp slot;
        private long time;

        PendingEntry(Stamp slot, long time) {

            this.slot = slot;
            this.time = time;
            new LinkedList<>();
            new LinkedList<>();
        }
        public long getTime() {
            return this.time;
        }
        public Stamp getSlot() {
            return this.slot;
        }
    }
}
