package app.kalender;

import android.text.TextUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar entry of kind "e", "n", "b" or "m". May repeat (rf non-empty);
 * occurrences are then computed from the rule, never stored.
 */
final class Ev {

    /**
     * Cap on stored exclusions; normalize() drops the oldest dates first once the list is longer.
     */
    static final int MAX_EXCLUDED = 300;
    /**
     * normalize() clamps the interval to 1..99.
     */
    static final int MAX_INTERVAL = 99;
    static final int[] REMIND_CHOICES = {0, 10, 30, 60, 1440};

    boolean ownR;                                  // the override carries its own reminders
    boolean vAll;                                  // visible to everyone
    String id = "";
    /** "e" event, "n" note, "b" mark or "m" override (own settings on another's event) */
    String k = "e";
    /** the maker's user id, or "" for an entry made on this device */
    String o = "";
    /** ISO yyyy-MM-dd */
    String d = "", t = "";
    /**
     * First line is the title (see title()); a tombstone is written with this emptied.
     */
    String x = "";
    /**
     * fromJson rejects entries where this is 0 or negative, tombstones included.
     */
    long u;
    boolean z;
    /** override: the event is left out */
    boolean hid;
    /** reminder offsets in minutes before t */
    List<Integer> r = new ArrayList<>();
    /** reminder offsets (subset of r) that are soft */
    List<Integer> q = new ArrayList<>();

    /** repeat frequency: "" | "d" days | "w" weeks | "m" months | "y" years */
    String rf = "";
    /** interval multiplier, at least 1 ("every N units") */
    int ri = 1;
    /** last ISO occurrence (inclusive), or "" forever */
    String re = "";
    /** occurrences whose ISO date is in here are skipped; capped to {@value #MAX_EXCLUDED} */
    List<String> rx = new ArrayList<>();

    /** "" for one-offs; the ISO date of this generated occurrence */
    String occ = "";
    /** anchor date (ISO) of the series this occurrence belongs to, "" for one-offs */
    String seriesStart = "";
    List<String> vp = new ArrayList<>();
    /** up to 4 free-text names */
    List<String> w = new ArrayList<>();
    String pl = "";                                // where it happens, free text
    String cm = "";                                // short comment for this entry
    String ev = "";

    /**
     * The lists are copied so that editing the copy never changes this entry's lists.
     */
    Ev copy() {
        Ev c = new Ev();
        c.id = id; c.k = k; c.d = d; c.t = t;
        c.x = x; c.u = u; c.z = z;
        c.r = new ArrayList<>(r);
        c.q = new ArrayList<>(q);
        c.rf = rf; c.ri = ri;
        c.re = re;
        c.rx = new ArrayList<>(rx);
        c.occ = occ; c.seriesStart = seriesStart;
        c.o = o; c.vAll = vAll; c.vp = new ArrayList<>(vp);
        c.w = new ArrayList<>(w); c.pl = pl;
        c.cm = cm;
        c.ev = ev; c.hid = hid; c.ownR = ownR;
        return c;
    }

    boolean isEvent() { return k.equals("e"); }

    /** visible to anyone besides me: everyone ({@link #vAll}) or specific people */
    boolean shared() { return vAll || !vp.isEmpty(); }

    boolean repeats() { return !rf.isEmpty(); }

    boolean isSoft(int minutes) { return q.contains(minutes); }

    LocalDate date() { return LocalDate.parse(d); }

    LocalTime time() { return LocalTime.parse(t); }

    /** epoch millis of the start in the given zone */
    long startMs(ZoneId zone) {
        // Needs both d and t to parse; an entry with an empty t throws here.
        return date().atTime(time()).atZone(zone).toInstant().toEpochMilli();
    }

    /** first line of the text */
    String title() {
        int nl = x.indexOf('\n');
        return (nl >= 0 ? x.substring(0, nl) : x).trim();
    }

    /** date of the n-th repetition counted from the anchor */
    LocalDate nth(long n) {
        LocalDate d = date();
        switch (rf) {
            case "d": return d.plusDays(ri * n);
            case "w": return d.plusWeeks(ri * n);
            case "m": return d.plusMonths(ri * n);
            default: return d.plusYears(ri * n);    // "y"
        }
    }

    /** does the recurrence fall on this date (ignoring deletions)? */
    private boolean pattern(LocalDate d) {
        LocalDate base = date();
        if (d.isBefore(base)) return false;
        if (!re.isEmpty() && d.isAfter(LocalDate.parse(re))) return false;
        switch (rf) {
            case "d":
                return ChronoUnit.DAYS.between(base, d) % ri == 0;
            case "w":
                return ChronoUnit.DAYS.between(base, d) % (7 * ri) == 0;
            case "m": {
                // Counts whole calendar months and then checks that the clamped date matches
                // exactly. Anchor 2024-01-31 monthly: for 2024-02-29, n is 1 and nth(1) is
                // 2024-02-29, so it matches.
                long n = ChronoUnit.MONTHS.between(YearMonth.from(base), YearMonth.from(d));
                return n % ri == 0 && nth(n / ri).equals(d);
            }
            default: {                                    // "y" - Feb 29 only lands on leap years
                long n = d.getYear() - base.getYear();
                return n % ri == 0 && nth(n / ri).equals(d);
            }
        }
    }

    /** does this (possibly repeating) entry occur on the given date */
    boolean occursOn(LocalDate d) {
        // One-offs compare ISO strings; exclusions do not apply to them.
        if (!repeats()) return this.d.equals(d.toString());
        return pattern(d) && !rx.contains(d.toString());
    }

    /** first occurrence strictly after a date, or null. Bounded, never loops forever. */
    LocalDate nextAfter(LocalDate after) {
        // Starts at n = 0 so the anchor itself can be returned; the 100 000 steps bound the search
        // for open-ended series whose occurrences are all excluded.
        if (!repeats()) return date().isAfter(after) ? date() : null;
        LocalDate end = re.isEmpty() ? null : LocalDate.parse(re);
        for (long n = 0; n < 100_000; n++) {
            LocalDate c = nth(n);
            if (end != null && c.isAfter(end)) return null;
            if (c.isAfter(after) && !rx.contains(c.toString())) return c;
        }
        return null;
    }

    /** first non-excluded occurrence after the anchor, or null */
    private LocalDate nextAnchored() {
        LocalDate end = re.isEmpty() ? null : LocalDate.parse(re);
        int anchorDay = date().getDayOfMonth();
        // Starts at n = 1 because this looks for the replacement of an excluded anchor. Anchor
        // 2024-01-31 monthly skips the clamped 2024-02-29 and returns 2024-03-31.
        for (long n = 1; n < 100_000; n++) {
            LocalDate c = nth(n);
            if (end != null && c.isAfter(end)) return null;
            if (rx.contains(c.toString())) continue;
            // month/year recurrences only move to a date on their anchor day
            if ((rf.equals("m") || rf.equals("y"))
                    && c.getDayOfMonth() != anchorDay) continue;
            return c;
        }
        return null;
    }

    /**
     * The concrete entry shown on one occurrence: same id as the series,
     * occ and seriesStart set so it can be told apart.
     */
    Ev occurrence(LocalDate d) {
        // One-offs come back as a plain copy with occ and seriesStart left "".
        Ev o = copy();
        if (repeats()) { o.seriesStart = this.d; o.occ = d.toString(); o.d = o.occ; }
        return o;
    }

    /**
     * Re-checks a repeat spec: clamps the interval, drops invalid exclusions and
     * moves an excluded anchor. False if the end lies before the start or no
     * occurrence remains.
     */
    boolean normalize() {
        // An unknown frequency turns the entry into a one-off, which also clears its interval, end
        // and exclusions.
        if (!rf.isEmpty() && !rf.equals("d") && !rf.equals("w")
                && !rf.equals("m") && !rf.equals("y")) rf = "";
        if (rf.isEmpty()) {
            ri = 1; re = ""; rx = new ArrayList<>();
            return true;
        }
        if (ri < 1) ri = 1;
        if (ri > MAX_INTERVAL) ri = MAX_INTERVAL;
        try {
            // An end before the anchor makes the spec unusable; an unparseable end is treated as
            // open-ended.
            if (!re.isEmpty() && LocalDate.parse(re).isBefore(date())) return false;
        } catch (RuntimeException e) { re = ""; }
        TreeSet<String> good = new TreeSet<>();
        for (String s : rx) {
            // Keeps only dates that are real occurrences. The TreeSet removes duplicates and
            // sorts, and ISO strings sort chronologically.
            try { LocalDate c = LocalDate.parse(s); if (pattern(c)) good.add(c.toString()); }
            catch (RuntimeException ignored) { /* unparseable dates are dropped */ }
        }
        rx = new ArrayList<>(good);
        // deleting the anchor occurrence shifts the anchor to the next one
        if (rx.contains(d)) {
            LocalDate next = nextAnchored();
            if (next == null) return false;
            d = next.toString();
            // Exclusions before the new anchor can never match again, so they are dropped.
            for (Iterator<String> it = rx.iterator(); it.hasNext(); )
                if (it.next().compareTo(d) < 0) it.remove();
        }
        while (rx.size() > MAX_EXCLUDED) rx.remove(0);
        return true;
    }

    /**
     * A tombstone carries only k, d, u, o, z and an empty x. "n" and "b" entries add just x.
     * Overrides write r and qt only when they have their own reminders.
     */
    JSONObject toJson() {
        try {
            JSONObject o = new JSONObject()
                    .put("k", k).put("d", d).put("u", u);
            if (!this.o.isEmpty()) o.put("o", this.o);
            if (z) {
                o.put("z", 1).put("x", "");
                return o;
            }
            o.put("x", x);
            if (k.equals("m")) {
                o.put("ev", ev);
                if (hid) o.put("hid", 1);
                if (ownR) {
                    JSONArray a = new JSONArray();
                    for (int m : r) a.put(m);
                    o.put("r", a);
                    if (!q.isEmpty()) {
                        JSONArray s = new JSONArray();
                        for (int m : q) s.put(m);
                        o.put("qt", s);
                    }
                }
                return o;
            }
            if (k.equals("e")) {
                o.put("t", t);
                JSONArray remind = new JSONArray();
                for (int m : r) remind.put(m);
                o.put("r", remind);
                // absent "qt" means no soft reminders
                if (!q.isEmpty()) {
                    JSONArray s = new JSONArray();
                    for (int m : q) s.put(m);
                    o.put("qt", s);
                }
                if (repeats()) o.put("rp", repeatJson());
                if (vAll) {        // an explicit list rides along after "a!"
                    TreeSet<String> ids = new TreeSet<>(vp);
                    // The ids are sorted so the same set always gives the same string; fromJson
                    // accepts any string starting with "a" as everyone.
                    o.put("v", ids.isEmpty() ? "a" : "a!" + TextUtils.join(",", ids));
                } else if (!vp.isEmpty()) o.put("v", new JSONArray(vp));
                if (!w.isEmpty()) o.put("w", new JSONArray(w));
                if (!pl.isEmpty()) o.put("pl", pl);
                if (!cm.isEmpty()) o.put("cm", cm);
            }
            return o;
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The recurrence object riding in the entry. Compact keys: "f" frequency
     * (d/w/m/y), "i" interval (omitted when 1), "e" last date (omitted when
     * open ended), "x" excluded dates.
     */
    private JSONObject repeatJson() throws JSONException {
        JSONObject p = new JSONObject().put("f", rf);
        if (ri > 1) p.put("i", ri);
        if (!re.isEmpty()) p.put("e", re);
        if (!rx.isEmpty()) {
            JSONArray a = new JSONArray();
            for (String s : rx) a.put(s);
            p.put("x", a);
        }
        return p;
    }

    /** true for a live repeating entry */
    boolean needsNewRelay() {
        return !z && repeats();
    }

    /** true for a live override, or an entry that is shared or names people, a place or a comment */
    boolean needsPeople() {
        return !z && (k.equals("m") || shared() || !w.isEmpty()
                || !pl.isEmpty() || !cm.isEmpty());
    }

    /**
     * Parses one entry of the map. Null if unusable; tombstones carry no
     * content.
     */
    static Ev fromJson(String id, JSONObject o) {
        // Kind, date and a positive u are checked before the tombstone return, so tombstones need
        // them too.
        if (o == null || id == null || id.isEmpty()) return null;
        Ev e = new Ev();
        e.id = id;
        e.k = o.optString("k");
        if (!e.k.equals("e") && !e.k.equals("n") && !e.k.equals("b")
                && !e.k.equals("m")) return null;
        e.d = o.optString("d");
        try { LocalDate.parse(e.d); } catch (RuntimeException ex) { return null; }
        e.u = o.optLong("u");
        if (e.u <= 0) return null;
        e.o = o.optString("o");
        e.z = o.optInt("z") != 0;
        if (e.z) return e;
        e.x = o.optString("x");
        if (e.k.equals("m")) {
            e.ev = o.optString("ev");
            if (e.ev.isEmpty()) return null;
            e.hid = o.optInt("hid") != 0;
            JSONArray remind = o.optJSONArray("r");
            if (remind != null) {
                e.ownR = true;
                TreeSet<Integer> ms = new TreeSet<>();
                for (int i = 0; i < remind.length(); i++) {
                    int m = remind.optInt(i, -1);
                    // Out-of-range or non-numeric reminders are dropped. Duplicates collapse and
                    // the TreeSet sorts them; 86400 minutes is 60 days.
                    if (m >= 0 && m <= 86400) ms.add(m);
                }
                e.r = new ArrayList<>(ms);
                // soft ids that are no longer among the reminders are dropped
                JSONArray qt = o.optJSONArray("qt");
                TreeSet<Integer> q = new TreeSet<>();
                if (qt != null) for (int i = 0; i < qt.length(); i++) {
                    int m = qt.optInt(i, -1);
                    if (ms.contains(m)) q.add(m);
                }
                e.q = new ArrayList<>(q);
            }
            return e;
        }
        if (e.k.equals("e")) {
            Object vv = o.opt("v");
            if (vv instanceof String && ((String) vv).startsWith("a")) {
                e.vAll = true;
                String raw = (String) vv;
                if (raw.startsWith("a!")) {          // explicit list, order irrelevant -> set
                    TreeSet<String> ids = new TreeSet<>();
                    for (String s : raw.substring(2).split(",")) if (!s.isEmpty()) ids.add(s);
                    e.vp = new ArrayList<>(ids);
                }
            } else if (vv instanceof JSONArray) {
                JSONArray va = (JSONArray) vv;
                TreeSet<String> ids = new TreeSet<>();     // order irrelevant -> set
                for (int i = 0; i < va.length(); i++) {
                    String s = va.optString(i);
                    if (!s.isEmpty()) ids.add(s);
                }
                e.vp = new ArrayList<>(ids);
            }
            JSONArray wa = o.optJSONArray("w");
            // Keeps at most 4 names, trimmed and without duplicates, in their given order.
            if (wa != null) for (int i = 0; i < wa.length() && e.w.size() < 4; i++) {
                String s = wa.optString(i).trim();
                if (!s.isEmpty() && !e.w.contains(s)) e.w.add(s);
            }
            e.pl = o.optString("pl").trim();
            e.cm = o.optString("cm").trim();
            e.t = o.optString("t");
            // Events must have a valid start time; other kinds never read t.
            try { LocalTime.parse(e.t); } catch (RuntimeException ex) { return null; }
            // "r" may be absent; invalid values are ignored
            JSONArray remind = o.optJSONArray("r");
            TreeSet<Integer> ms = new TreeSet<>();
            if (remind != null) for (int i = 0; i < remind.length(); i++) {
                int m = remind.optInt(i, -1);
                if (m >= 0 && m <= 86400) ms.add(m);
            }
            e.r = new ArrayList<>(ms);
            // soft ids that are no longer among the reminders are dropped
            JSONArray qt = o.optJSONArray("qt");
            TreeSet<Integer> q = new TreeSet<>();
            if (qt != null) for (int i = 0; i < qt.length(); i++) {
                int m = qt.optInt(i, -1);
                if (ms.contains(m)) q.add(m);
            }
            e.q = new ArrayList<>(q);
            // Only events are rejected for blank text; overrides and "n"/"b" may be empty.
            if (e.x.isEmpty() || e.x.trim().isEmpty()) return null;
            JSONObject p = o.optJSONObject("rp");
            if (p != null) {
                e.rf = p.optString("f");
                e.ri = p.optInt("i", 1);
                e.re = p.optString("e");
                JSONArray xs = p.optJSONArray("x");
                if (xs != null) for (int i = 0; i < xs.length(); i++) e.rx.add(xs.optString(i));
                // normalize() may move d to a later anchor if the anchor date is excluded.
                if (!e.normalize()) return null;       // unusable recurrence
            }
        }
        return e;
    }

    /** new id: "e-" + 12 hex */
    static String newId() {
        // The first 12 hex digits of a random UUID.
        return "e-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
