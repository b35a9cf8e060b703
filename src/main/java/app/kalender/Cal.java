package app.kalender;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar on this device: all entries kept in one JSON file with a
 * backup copy beside it, synced with the server in the background.
 */
final class Cal {

    /** Fixed clock for tests; a negative value uses the real clock. */
    private static long clockForTest = -1;

    /**
     * Every u and the prune cut use this clock, so tests that pin it get repeatable stamps.
     */
    static long now() {
        return clockForTest >= 0 ? clockForTest : System.currentTimeMillis();
    }

    interface Listener { void calChanged(); }

    private static Cal inst;

    static synchronized Cal get(Context c) {
        // Only the application context is kept, since the instance lives as long as the process.
        if (inst == null) inst = new Cal(c.getApplicationContext());
        return inst;
    }

    /** Test-only: drop the instance and pin the clock for determinism. */
    static synchronized void resetForTest(long nowValue) {
        inst = null;
        clockForTest = nowValue;
    }

    /** All entries by id, tombstones included. */
    private final Map<String, Ev> items = new LinkedHashMap<>();
    /** id → the u value the server accepted; missing or different means pending. */
    private final Map<String, Long> sent = new HashMap<>();
    /** Ids pushed since the last applyRemote. */
    private final Set<String> justPushed = new HashSet<>();
    long seq;
    long lastSync;
    String lastError = "";
    int lastSent, lastTaken;
    String me = "owner";
    /** User id → name. */
    private final Map<String, String> people = new LinkedHashMap<>();
    private final File file;
    private final Context appContext;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    // per-day index of non-repeating entries, sorted
    private Map<String, List<Ev>> byDay;
    private List<Ev> repeaters;

    /**
     * Adding the same listener twice keeps one registration, so it is told once per change.
     */
    void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    private void changed() {
        for (Listener l : listeners) Lib.ui(l::calChanged);
    }

    private Cal(Context c) {
        appContext = c;
        file = new File(c.getFilesDir(), "calendar.json");
        load();
    }

    private void load() {
        // if the main file is missing — from the last copy
        File src = file.exists() ? file : new File(file.getPath() + ".bak");
        if (!src.exists()) return;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(src.toPath()),
                    StandardCharsets.UTF_8));
            seq = o.optLong("seq");
            lastSync = o.optLong("lastSync");
            String m = o.optString("me");
            if (!m.isEmpty()) me = m;
            JSONObject pp = o.optJSONObject("people");
            if (pp != null) for (Iterator<String> i = pp.keys(); i.hasNext();) {
                String id = i.next(); people.put(id, pp.optString(id, id));
            }

            JSONObject it = o.optJSONObject("items");
            if (it != null) for (Iterator<String> i = it.keys(); i.hasNext();) {
                String id = i.next();
                Ev e = Ev.fromJson(id, it.optJSONObject(id));
                if (e != null) items.put(id, e);
            }

            JSONObject s = o.optJSONObject("sent");
            if (s != null) for (Iterator<String> i = s.keys(); i.hasNext();) {
                String id = i.next(); sent.put(id, s.optLong(id));
            }
        } catch (IOException | JSONException e) {
            // Set the unreadable file aside rather than overwriting it.
            File bad = new File(file.getPath() + ".damaged-" + System.currentTimeMillis());
            //noinspection ResultOfMethodCallIgnored
            src.renameTo(bad);
            // The entries start over empty, so the next persist writes a fresh file instead of the
            // renamed one.
            items.clear();
            sent.clear();
            seq = 0;
        }
    }

    private synchronized void persist() {
        try {
            JSONObject o = new JSONObject();
            o.put("seq", seq).put("lastSync", lastSync).put("me", me);
            JSONObject pp = new JSONObject();
            for (Map.Entry<String, String> en : people.entrySet()) pp.put(en.getKey(), en.getValue());
            o.put("people", pp);
            JSONObject it = new JSONObject();
            for (Ev e : items.values()) it.put(e.id, e.toJson());
            JSONObject s = new JSONObject();
            // sent marks for ids that are no longer stored are dropped
            for (Map.Entry<String, Long> en : sent.entrySet())
                if (items.containsKey(en.getKey())) s.put(en.getKey(), en.getValue());
            o.put("items", it).put("sent", s);
            // Write a temporary file and flush it to disk, copy the current file to .bak, then
            // move the temporary file over the main one. After a failed move, the main file still
            // holds the previous state.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();          // on disk before the rename
            }
            if (file.exists())
                Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JSONException e) {
            // report the failure; the state in memory stays intact
            lastError = "Could not save: " + e.getMessage();
        }
    }

    private void index() {
        byDay = new HashMap<>();
        repeaters = new ArrayList<>();
        for (Ev e : items.values()) {
            // Tombstones and override entries are not indexed. Repeating events are tested day by
            // day instead; notes, marks and single events are listed under their day string.
            if (e.z || e.k.equals("m")) continue;
            if (e.isEvent() && e.repeats()) {
                repeaters.add(e);
                continue;
            }
            List<Ev> l = byDay.get(e.d);
            if (l == null) byDay.put(e.d, l = new ArrayList<>());
            l.add(e);
        }
        for (List<Ev> l : byDay.values())
            // by kind, then time, then text
            Collections.sort(l, (a, b) -> {
                int c = a.k.compareTo(b.k);
                if (c != 0) return c;
                c = a.t.compareTo(b.t);
                return c != 0 ? c : a.x.compareTo(b.x);
            });
    }

    private synchronized List<Ev> of(String day, String kind) {
        if (byDay == null) index();
        List<Ev> out = new ArrayList<>();
        List<Ev> l = byDay.get(day);
        if (l != null) for (Ev e : l) if (e.k.equals(kind)) out.add(e);
        return out;
    }

    // ---- who lives where ----
    boolean isMine(Ev e) { return e.o.isEmpty() || e.o.equals(me); }

    synchronized Map<String, String> people() { return new LinkedHashMap<>(people); }

    /** Who made this one — name if known, the id if not. */
    synchronized String makerName(Ev e) {
        String id = e.o.isEmpty() ? me : e.o;
        String n = people.get(id);
        return n != null ? n : id;
    }

    // ---- the receiver's own settings on others' events ----
    private String overrideId(String evId) { return "m-" + me + "-" + evId; }

    private Ev overrideOf(String evId) {
        Ev m = items.get(overrideId(evId));
        // A tombstoned override counts as none, so its settings do not apply.
        return (m == null || m.z) ? null : m;
    }

    private boolean visible(Ev e) {
        if (isMine(e)) return true;
        Ev m = overrideOf(e.id);
        return m == null || !m.hid;
    }

    /**
     * A copy for display; on someone else's event the receiver's own
     * reminders replace the owner's when they have set any.
     */
    private Ev view(Ev e) {
        Ev c = e.copy();
        if (!isMine(e)) {
            Ev m = overrideOf(e.id);
            // Without ownR, the owner's reminders stay in the copy.
            if (m != null && m.ownR) {
                c.r = new ArrayList<>(m.r);
                c.q = new ArrayList<>(m.q);
            }
        }
        return c;
    }

    /** Whether the receiver has set their own reminders here. */
    synchronized boolean hasOwnReminders(String evId) {
        Ev m = overrideOf(evId);
        return m != null && m.ownR;
    }

    /** Events that others shared with me that this device has hidden. */
    synchronized List<Ev> hiddenEvents() {
        List<Ev> out = new ArrayList<>();
        for (Ev e : items.values())
            if (e.isEvent() && !e.z && !isMine(e) && !visible(e))
                out.add(e.copy());
        Collections.sort(out, (a, b) -> {
            int c = a.d.compareTo(b.d);
            return c != 0 ? c : a.t.compareTo(b.t);
        });
        return out;
    }

    /** Known people's names first, then further names listed on live entries. */
    synchronized List<String> aboutNames() {
        List<String> out = new ArrayList<>(people.values());
        for (Ev e : items.values()) if (!e.z)
            for (String s : e.w) if (!out.contains(s)) out.add(s);
        return out;
    }

    // ---- reading ----
    synchronized List<Ev> eventsOn(LocalDate d) {
        if (byDay == null) index();
        List<Ev> out = new ArrayList<>();
        List<Ev> l = byDay.get(d.toString());
        if (l != null) for (Ev e : l)
            if (e.k.equals("e") && visible(e)) out.add(view(e));
        for (Ev re : repeaters) if (re.occursOn(d) && visible(re))
            out.add(view(re).occurrence(d));
        Collections.sort(out, (a, b) -> {
            int c = a.t.compareTo(b.t);
            return c != 0 ? c : a.x.compareTo(b.x);
        });
        return out;
    }

    /** How many events (incl. occurrences) are on a day. */
    synchronized int countOn(LocalDate d) {
        if (byDay == null) index();
        int n = 0;
        List<Ev> l = byDay.get(d.toString());
        if (l != null) for (Ev e : l)
            if (e.k.equals("e") && visible(e)) n++;
        for (Ev re : repeaters) if (re.occursOn(d) && visible(re)) n++;
        return n;
    }

    /** Concrete occurrences (incl. repetitions) in [first, last]. */
    synchronized List<Ev> occurrencesBetween(LocalDate first, LocalDate last) {
        if (byDay == null) index();
        List<Ev> out = new ArrayList<>();
        // Single events come from a scan of all entries, since a range spans many day keys.
        // index() is still needed for the repeaters list.
        for (Ev e : items.values()) if (e.isEvent() && !e.z && !e.repeats()
                && visible(e)) {
            LocalDate day = e.date();
            if (day.isBefore(first) || day.isAfter(last)) continue;
            out.add(view(e));
        }
        for (Ev re : repeaters) {
            if (!visible(re)) continue;
            Ev v = view(re);
            // Both ends are included, so each repeater is tested once per day of the range.
            for (LocalDate c = first; !c.isAfter(last); c = c.plusDays(1))
                if (re.occursOn(c)) out.add(v.occurrence(c));
        }
        Collections.sort(out, (a, b) -> {
            int c1 = a.d.compareTo(b.d);
            if (c1 != 0) return c1;
            c1 = a.t.compareTo(b.t);
            return c1 != 0 ? c1 : a.x.compareTo(b.x);
        });
        return out;
    }

    String noteOn(LocalDate d) {
        List<Ev> n = of(d.toString(), "n");
        // The first note in the day's sorted list is returned; with none, the text is empty.
        return n.isEmpty() ? "" : n.get(0).x;
    }

    /**
     * The lines of the day's mark entries, without duplicates and
     * without marks hidden on this device.
     */
    List<String> marksOn(LocalDate d) {
        List<String> out = new ArrayList<>();
        Set<String> hidden = Store.hiddenMarks(appContext);
        for (Ev b : of(d.toString(), "b")) for (String line : b.x.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || out.contains(line) || hidden.contains(markKey(line))) continue;
            out.add(line);
        }
        return out;
    }

    /** Drops a trailing number (and up to three letters after it), so such lines share one key. */
    static String markKey(String line) {
        // Whitespace must come before the number: "Party 12" and "Party 3 4th" both give "Party",
        // while "Match2" stays as it is.
        return line.trim()
                .replaceAll("\\s+[\\d\\s]+[a-zA-Z]{0,3}$", "")
                .trim();
    }

    /** Lines that don't start with a symbol of their own get the cake. */
    static String markText(String line) {
        // Testing the whole code point lets a symbol outside the basic plane, such as an emoji,
        // count as the line's own symbol. An empty line gets the cake too.
        if (line.isEmpty() || Character.isLetterOrDigit(line.codePointAt(0))) return "🎂 " + line;
        return line;
    }

    /** Hide the mark locally — no pushing, no reaching the others. */
    void hideMark(String line) {
        // The change is made on a sorted copy and then written back as a whole.
        Set<String> s = new TreeSet<>(Store.hiddenMarks(appContext));
        s.add(markKey(line));
        Store.setHiddenMarks(appContext, s);
        changed();
    }

    void showMark(String key) {
        Set<String> s = new TreeSet<>(Store.hiddenMarks(appContext));
        s.remove(key);
        Store.setHiddenMarks(appContext, s);
        changed();
    }

    synchronized Ev byId(String id) {
        Ev e = items.get(id);
        return e == null || e.z ? null : e.copy();
    }

    /** All living visible events, unsorted. */
    synchronized List<Ev> liveEvents() {
        List<Ev> out = new ArrayList<>();
        for (Ev e : items.values()) if (e.isEvent() && !e.z && visible(e))
            out.add(view(e));
        return out;
    }

    /** How many visible events are stored. */
    synchronized int size() {
        int n = 0;
        for (Ev e : items.values()) if (e.isEvent() && !e.z && visible(e)) n++;
        return n;
    }

    /** Entries not pushed yet (marks never go up). */
    synchronized int waiting() {
        int n = 0;
        // The same rule pushBody uses with both flags set; held-back entries are counted too.
        for (Ev e : items.values()) if (!e.k.equals("b")
                && (e.k.equals("m") || isMine(e))
                && !Long.valueOf(e.u).equals(sent.get(e.id)))
            n++;
        return n;
    }

    // ---- local changes ----
    /** After a local change: tell listeners, rebuild alarms and request a sync. */
    private void localChange() {
        changed();
        Alarms.rebuild(appContext);
        Sync.request(appContext, 4000);
    }

    Ev save(Ev e) {
        // Someone else's event comes back unchanged and nothing is stored.
        if (!isMine(e)) return e;   // safety net: only my own events are editable —
                                   // a shared one only via the receiver's own settings
        Ev saved;
        synchronized (this) {
            saved = e.copy();
            saved.k = "e";
            saved.z = false;
            saved.occ = "";          // the transient occurrence index may not be stored
            saved.seriesStart = "";
            // The quiet list keeps only values that are also reminders.
            saved.q.retainAll(saved.r);    // a quiet one only from those
            saved.normalize();
            if (saved.id.isEmpty()) saved.id = Ev.newId();
            Ev old = items.get(saved.id);
            // u must always grow: with old.u = 1000 and a clock showing 900 this gives 1001.
            // applyRemote keeps the local entry while the remote u is not higher, and markPushed
            // matches on u.
            saved.u = Math.max(now(),
                    old == null ? 0 : old.u + 1);
            items.put(saved.id, saved);
            // Dropping the index makes the next reader rebuild it under the lock.
            byDay = null;
            persist();
        }
        // Listeners, alarms and the sync request run after the lock is released.
        localChange();
        return saved;
    }

    /** Delete as a tombstone — the deletion must spread too. */
    void delete(String id) {
        synchronized (this) {
            if (!tombstoneLocked(id)) return;
            persist();
        }
        localChange();
    }

    /**
     * The receiver's own settings on someone else's event: hiding and
     * reminders, stored as an override entry of kind "m". Only reminders
     * that are also in the list are taken from {@code quiet}.
     */
    void setOverride(String evId, Boolean hide, List<Integer> reminders,
                     List<Integer> quiet, boolean resetReminders) {
        synchronized (this) {
            Ev base = items.get(evId);
            // Overrides exist only for live events of others.
            if (base == null || base.z || isMine(base)) return;
            String oid = overrideId(evId);
            Ev old = items.get(oid);
            // cur is null for a tombstoned override, so its old settings are not carried over,
            // while old still supplies the u to exceed.
            Ev cur = overrideOf(evId);
            Ev m = new Ev();
            m.id = oid;
            m.k = "m";
            m.d = base.d;
            m.ev = evId;
            if (cur != null) {
                m.hid = cur.hid;
                m.ownR = cur.ownR;
                m.r = new ArrayList<>(cur.r);
                m.q = new ArrayList<>(cur.q);
            }
            if (hide != null) m.hid = hide;
            // The reset comes before the new reminders, so when both are given the new reminders
            // win.
            if (resetReminders) {
                m.ownR = false;
                m.r = new ArrayList<>();
                m.q = new ArrayList<>();
            }
            if (reminders != null) {
                m.ownR = true;
                // The TreeSet sorts the reminders and drops repeats; quiet values are kept only
                // when they are reminders, each once.
                m.r = new ArrayList<>(new TreeSet<>(reminders));
                m.q = new ArrayList<>();
                if (quiet != null) for (int x : quiet)
                    if (m.r.contains(x) && !m.q.contains(x))
                        m.q.add(x);
            }
            m.u = Math.max(now(), old == null ? 0 : old.u + 1);
            items.put(oid, m);
            byDay = null;
            persist();
        }
        localChange();
    }

    /**
     * Set who may see this event. true = everyone; false = only
     * {@code people}. Refused for others' events and tombstones, and
     * when nothing changes. Returns whether anything was set.
     */
    boolean setAudience(String id, boolean all, List<String> people) {
        synchronized (this) {
            Ev old = items.get(id);
            if (old == null || old.z || !old.isEvent() || !isMine(old))
                return false;
            // Sorting and dropping repeats makes the same people in another order compare equal to
            // a list stored this way.
            List<String> ids = new ArrayList<>(new TreeSet<>(people));
            if (old.vAll == all && old.vp.equals(ids))
                return false;                  // already like that
            Ev e = old.copy();
            e.vAll = all;
            e.vp = ids;
            e.u = Math.max(now(), old.u + 1);
            items.put(id, e);
            byDay = null;
            persist();
        }
        localChange();
        return true;
    }

    synchronized void setPeople(String newMe, JSONObject list) {
        boolean ch = false;
        if (newMe != null && !newMe.isEmpty() && !newMe.equals(me)) {
            me = newMe;
            ch = true;
            // drop notes that belong to another user
            if (!me.equals("owner")) {
                for (Iterator<Ev> i = items.values().iterator(); i.hasNext();) {
                    Ev e = i.next();
                    if (e.k.equals("n")
                            && !e.id.startsWith("n-" + me + "-")) {
                        i.remove();
                        sent.remove(e.id);
                    }
                }
            }
        }
        if (list != null) {
            Map<String, String> now = new LinkedHashMap<>();
            for (Iterator<String> i = list.keys(); i.hasNext();) {
                String id = i.next();
                now.put(id, list.optString(id, id));
            }
            if (!now.equals(people)) {
                people.clear();
                people.putAll(now);
                ch = true;
            }
        }
        if (ch) {
            byDay = null;
            persist();
        }
    }

    /** Id of this user's note for the day. */
    private String noteId(LocalDate d) {
        // E.g. me "u7" gives "n-u7-" followed by the ISO day.
        return me.equals("owner") ? "n-" + d : "n-" + me + "-" + d;
    }

    /** Replaces one of my entries by a tombstone; the caller holds the lock. */
    private boolean tombstoneLocked(String id) {
        Ev old = items.get(id);
        if (old == null || old.z || !isMine(old)) return false;
        Ev t = new Ev();
        t.id = id;
        t.k = old.k;
        t.d = old.d;
        t.z = true;
        t.u = Math.max(now(), old.u + 1);
        items.put(id, t);
        byDay = null;
        return true;
    }

    /**
     * Deletes an event — or only this one occurrence of a recurring one,
     * via an exception day.
     */
    private boolean excludeLocked(Ev old, LocalDate day) {
        // A single event has no exception days, so it is deleted whole.
        if (!old.repeats()) return tombstoneLocked(old.id);
        if (!old.occursOn(day) || !isMine(old)) return false; // THIS day has none, or not mine
        Ev b = old.copy();
        b.rx.add(day.toString());
        // normalize() returning false means the exception took the last occurrence.
        if (!b.normalize())                            // no occurrence left
            return tombstoneLocked(old.id);
        b.u = Math.max(now(), old.u + 1);
        items.put(b.id, b);
        byDay = null;
        return true;
    }

    /** Deletes ONLY this day of a repeating event; the rest of the series remains. */
    void deleteOccurrence(String id, LocalDate day) {
        synchronized (this) {
            Ev old = items.get(id);
            if (old == null || old.z || !excludeLocked(old, day)) return;
            persist();
        }
        localChange();
    }

    /**
     * Deletes from this day onwards — an end one day before, or the
     * whole series if it starts here.
     */
    void deleteFollowing(String id, LocalDate day) {
        synchronized (this) {
            Ev old = items.get(id);
            if (old == null || old.z || !isMine(old)) return;
            // Only a series that started before day is cut short. Otherwise, and for single
            // events, everything goes.
            if (old.repeats() && day.isAfter(old.date())) {
                Ev b = old.copy();
                b.re = day.minusDays(1).toString();
                // When the new end leaves no occurrence, the whole series becomes a tombstone.
                if (!b.normalize()) tombstoneLocked(id);
                else {
                    b.u = Math.max(now(), old.u + 1);
                    items.put(id, b);
                    byDay = null;
                }
            } else {
                if (!tombstoneLocked(id)) return;
            }
            persist();
        }
        localChange();
    }

    /**
     * Stores this occurrence as its own event — new id, without
     * repetition — and excludes the day from the series.
     */
    Ev replaceOccurrence(String id, LocalDate day, Ev replacement) {
        Ev saved = replacement.copy();
        saved.id = Ev.newId();
        saved.k = "e";
        saved.z = false;
        saved.occ = "";
        saved.seriesStart = "";
        saved.rf = "";
        saved.normalize();
        saved.q.retainAll(saved.r);
        synchronized (this) {
            Ev old = items.get(id);
            // The replacement is stored even when the day could not be excluded.
            if (old != null && !old.z) excludeLocked(old, day);
            // A fresh id has no earlier version to exceed, so the clock alone sets u.
            saved.u = Math.max(now(), 1);
            items.put(saved.id, saved);
            byDay = null;
            persist();
        }
        localChange();
        return saved;
    }

    /** The own note of this day. Empty text deletes it. */
    void setNote(LocalDate d, String text) {
        String id = noteId(d);
        String clean = text == null ? "" : text.trim();
        synchronized (this) {
            Ev old = items.get(id);
            boolean had = old != null && !old.z;
            // Nothing changes, so nothing is written and no sync is requested.
            if (clean.isEmpty() && !had) return;
            if (had && old.x.equals(clean)) return;
            Ev e = new Ev();
            e.id = id;
            e.k = "n";
            e.d = d.toString();
            e.u = Math.max(now(), old == null ? 0 : old.u + 1);
            // Empty text stores a tombstone under the same id, so the deletion spreads.
            if (clean.isEmpty()) e.z = true;
            else e.x = clean;
            items.put(id, e);
            byDay = null;
            persist();
        }
        localChange();
    }

    // ---- the check: get & give ----
    synchronized JSONObject pushBody() { return pushBody(true); }

    /** What still needs to go to the server. */
    synchronized JSONObject pushBody(boolean series) {
        return pushBody(series, true);
    }

    /**
     * What still needs to go up. {@code series}=false holds back entries
     * that need a new relay, {@code withPeople}=false those that need
     * people; both stay pending. Defaults push everything.
     */
    synchronized JSONObject pushBody(boolean series, boolean withPeople) {
        JSONObject o = new JSONObject();
        try {
            for (Ev e : items.values())
                if (!e.k.equals("b") && !Long.valueOf(e.u).equals(sent.get(e.id))
                        && (e.k.equals("m") || isMine(e))       // others' entries are theirs alone
                        && (series || !e.needsNewRelay())
                        && (withPeople || !e.needsPeople()))
                    o.put(e.id, e.toJson());
            return o;
        } catch (JSONException e) {
            // JSONObject.put only fails on invalid values, so a failure here is turned into an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Whether any entry that can be held back is still unpushed. */
    synchronized boolean hasHeldBack() {
        for (Ev e : items.values())
            if ((e.needsNewRelay() || e.needsPeople())
                    && !Long.valueOf(e.u).equals(sent.get(e.id)))
                return true;
        return false;
    }

    /**
     * The server accepted them: they only count as delivered when
     * they haven't changed in the meantime (same u).
     */
    synchronized void markPushed(JSONObject body) {
        for (Iterator<String> i = body.keys(); i.hasNext();) {
            String id = i.next();
            Ev e = items.get(id);
            long u = body.optJSONObject(id) == null ? -1
                    : body.optJSONObject(id).optLong("u", -1);
            // Only an entry still at the pushed u counts as delivered; one edited in the meantime
            // stays pending.
            if (e != null && e.u == u) {
                sent.put(id, u);
                justPushed.add(id);
            }
        }
        persist();
    }

    /** Takes over newer entries from the server; returns how many were taken. */
    int applyRemote(JSONObject remote, long newSeq) {
        int taken = 0;
        synchronized (this) {
            if (remote != null) for (Iterator<String> i = remote.keys();
                                     i.hasNext();) {
                String id = i.next();
                Ev rec = Ev.fromJson(id, remote.optJSONObject(id));
                if (rec == null) continue;
                Ev cur = items.get(id);
                // A remote copy that is not newer never replaces the local one. Equal u means the
                // server holds exactly this version, so it counts as delivered; a lower u leaves
                // the local entry pending, so it is pushed again.
                if (cur != null && rec.u <= cur.u) {
                    if (rec.u == cur.u) sent.put(id, rec.u);
                    continue;   // we are newer — we will push instead
                }
                // A remote event of mine with an id this device does not know may be a copy of a
                // local one. It matches when day, time and text are equal, and the local one is
                // unsent or was pushed since the last applyRemote.
                if (cur == null && rec.isEvent() && !rec.z && isMine(rec)) {
                    // a local copy of the same event (unsent or just
                    // pushed) would be a duplicate of this one
                    String twin = null;
                    for (Ev o : items.values())
                        if (o.isEvent() && !o.z
                                && (!sent.containsKey(o.id)
                                || justPushed.contains(o.id))
                                && o.d.equals(rec.d)
                                && o.t.equals(rec.t)
                                && o.x.equals(rec.x)) {
                            twin = o.id;
                            break;
                        }
                    if (twin != null) {
                        // The twin's id already reached the server, so it is ended there by a
                        // tombstone. Its u is above the old one so it wins, and removing its sent
                        // mark leaves it pending for the next push.
                        if (justPushed.contains(twin)) {
                            // already uploaded: only the
                            // tombstone may end it there
                            Ev old = items.get(twin), tomb = new Ev();
                            tomb.id = twin;
                            tomb.k = "e";
                            tomb.d = old.d;
                            tomb.z = true;
                            tomb.u = Math.max(now(), old.u + 1);
                            items.put(twin, tomb);
                            sent.remove(twin);
                        } else items.remove(twin);  // never uploaded
                    }
                }
                items.put(id, rec);
                sent.put(id, rec.u);
                taken++;
            }
            // justPushed only covers the time between a push and the following applyRemote.
            justPushed.clear();
            // seq never goes backwards
            if (newSeq > seq) seq = newSeq;
            lastSync = now();
            lastError = "";
            // Pruning happens before persist, so removed entries and their sent marks leave the
            // file in the same write.
            prune();
            byDay = null;
            persist();
        }
        // Listeners and alarms are only touched when something was taken.
        if (taken > 0) {
            changed();
            Alarms.rebuild(appContext);
        }
        return taken;
    }

    /**
     * Removes delivered tombstones older than 120 days and marks
     * older than 60 days, together with their sent entries.
     */
    private void prune() {
        long tombCut = now() - 120L * 86_400_000;
        String markCut = LocalDate.now().minusDays(60).toString();
        for (Iterator<Ev> i = items.values().iterator(); i.hasNext();) {
            Ev e = i.next();
            // A tombstone is dropped only once it is delivered (sent equals u) and older than 120
            // days: 120 × 86_400_000 = 10_368_000_000 ms. An undelivered one stays so the deletion
            // still goes up.
            boolean done = e.z && e.u < tombCut
                    && Long.valueOf(e.u).equals(sent.get(e.id));
            // Days are ISO "yyyy-MM-dd" strings, so string order equals date order. Marks never go
            // up, so no sent check applies to them.
            boolean oldMark = e.k.equals("b") && e.d.compareTo(markCut) < 0;
            if (done || oldMark) {
                i.remove();
                sent.remove(e.id);
            }
        }
    }

    // ---- news for the screen ----
    void setError(String msg) { lastError = msg == null ? "" : msg; changed(); }

    void syncDone(int sent, int taken) { lastSent = sent; lastTaken = taken; changed(); }
}
