package app.kalender;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reminders of the calendar's events as alarms: kept in Store, armed in
 * AlarmManager, rung by AlarmReceiver as notifications.
 */
final class Alarms {

    private Alarms() {
    }

    /** Broadcast actions of AlarmReceiver. */
    static final String ACTION_RING = "app.kalender.ALARM", ACTION_SNOOZE = "app.kalender.SNOOZE",
            ACTION_STOP = "app.kalender.STOP";
    /**
     * Occurrences up to the agenda's 60 days ahead become alarms; each rebuild (every start,
     * change and ring) moves the window on.
     */
    private static final int DAYS = 60, MAX = 100;

    interface Listener { void alarmsChanged(); }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Adding the same listener twice keeps one registration. */
    static void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    static void removeListener(Listener l) { listeners.remove(l); }

    private static void changed() {
        for (Listener l : listeners) Lib.ui(l::alarmsChanged);
    }

    /** One alarm: a reminder of one occurrence, or a test alarm. */
    static final class Alarm {
        /** event id / occurrence day and time / minutes before; stable across rebuilds */
        String id = "";
        String title = "";
        /** ISO date and HH:mm start of the occurrence */
        String day = "", time = "";
        /** epoch ms when it rings */
        long endAt;
        boolean soft, test, ringing, snoozed;

        JSONObject toJson() {
            try {
                return new JSONObject().put("id", id).put("title", title).put("day", day)
                        .put("time", time).put("at", endAt).put("soft", soft).put("test", test)
                        .put("ringing", ringing).put("snoozed", snoozed);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static Alarm fromJson(JSONObject o) {
            Alarm a = new Alarm();
            a.id = o.optString("id");
            a.title = o.optString("title");
            a.day = o.optString("day");
            a.time = o.optString("time");
            a.endAt = o.optLong("at");
            a.soft = o.optBoolean("soft");
            a.test = o.optBoolean("test");
            a.ringing = o.optBoolean("ringing");
            a.snoozed = o.optBoolean("snoozed");
            return a;
        }
    }

    static ZoneId zone() { return ZoneId.systemDefault(); }

    /** The stored alarms in time order. */
    static List<Alarm> active(Context c) {
        List<Alarm> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(Store.alarmsJson(c));
            for (int i = 0; i < arr.length(); i++) out.add(Alarm.fromJson(arr.getJSONObject(i)));
        } catch (JSONException ignored) {
        }
        return out;
    }

    static List<Alarm> ringing(Context c) {
        List<Alarm> out = new ArrayList<>();
        for (Alarm a : active(c)) if (a.ringing) out.add(a);
        return out;
    }

    /** Start time and title, for the ringing strip and the notification. */
    static String line(Alarm a) { return a.time + " " + a.title; }

    /**
     * Recomputes the alarms from the calendar and arms them. Ringing and test alarms are kept as
     * they are; passed and done ones are not added again.
     */
    static synchronized void rebuild(Context c) {
        Context app = c.getApplicationContext();
        long now = System.currentTimeMillis();
        ZoneId z = zone();
        List<Alarm> old = active(app);
        JSONObject done = done(app, now);
        Map<String, Alarm> keep = new LinkedHashMap<>(), was = new HashMap<>();
        for (Alarm a : old) (a.ringing || a.test ? keep : was).put(a.id, a);
        // From yesterday, so that a snooze past midnight still finds its occurrence.
        LocalDate today = LocalDate.now(z);
        for (Ev e : Cal.get(app).occurrencesBetween(today.minusDays(1), today.plusDays(DAYS)))
            for (int r : e.r) {
                Alarm a = new Alarm();
                a.id = e.id + "/" + e.d + "T" + e.t + "/" + r;
                if (keep.containsKey(a.id) || done.has(a.id)) continue;
                Alarm w = was.get(a.id);
                // a snoozed one stays as long as its event still gives it
                if (w != null && w.snoozed) {
                    keep.put(a.id, w);
                    continue;
                }
                a.endAt = e.startMs(z) - r * 60_000L;
                // A stored one not rung yet stays up to an hour late (Doze, a rebuild just
                // before its broadcast), so it isn't lost.
                if (a.endAt <= now - (w != null ? 3_600_000L : 0)) continue;
                a.title = e.title();
                a.day = e.d;
                a.time = e.t;
                a.soft = e.isSoft(r);
                keep.put(a.id, a);
            }
        List<Alarm> list = new ArrayList<>(keep.values());
        list.sort((x, y) -> Long.compare(x.endAt, y.endAt));
        // AlarmManager takes up to 500 per app: the earliest MAX, each rebuild moves on
        while (list.size() > MAX) keep.remove(list.remove(list.size() - 1).id);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (Alarm a : old) if (!keep.containsKey(a.id)) am.cancel(pi(app, ACTION_RING, a));
        for (Alarm a : list) if (!a.ringing) arm(app, am, a);
        JSONArray arr = new JSONArray();
        for (Alarm a : list) arr.put(a.toJson());
        Store.setAlarmsJson(app, arr.toString());
        changed();
    }

    /** Re-arms the stored alarms (nothing is armed after a restart) and brings them up to date. */
    static void restore(Context c) { rebuild(c); }

    /** Exact; an alarm clock for the ringing kind. Without the exact-alarm right, inexact. */
    private static void arm(Context c, AlarmManager am, Alarm a) {
        PendingIntent p = pi(c, ACTION_RING, a);
        try {
            if (a.soft) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.endAt, p);
            else am.setAlarmClock(new AlarmManager.AlarmClockInfo(a.endAt, open(c, a)), p);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.endAt, p);
        }
    }

    /** To AlarmReceiver; the data URI tells the alarms apart, the extra carries the alarm. */
    private static PendingIntent pi(Context c, String action, Alarm a) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction(action)
                .setData(Uri.fromParts("alarm", a.id, null))
                .putExtra("a", a.toJson().toString());
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the main screen at the alarm's day. */
    private static PendingIntent open(Context c, Alarm a) {
        Intent i = new Intent(c, MainActivity.class).putExtra("day", a.day)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, a.id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Done alarms, id → time; entries two days past their time are dropped. */
    private static JSONObject done(Context c, long now) {
        JSONObject d;
        try {
            d = new JSONObject(Store.doneJson(c));
        } catch (JSONException e) {
            d = new JSONObject();
        }
        for (Iterator<String> i = d.keys(); i.hasNext();)
            if (d.optLong(i.next()) < now - 2 * 86_400_000L) i.remove();
        return d;
    }

    private static void markDone(Context c, Alarm a) {
        JSONObject d = done(c, System.currentTimeMillis());
        try {
            d.put(a.id, a.endAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Store.setDoneJson(c, d.toString());
    }

    /** Stores a in place of the alarm with its id, or only removes that one; rebuild sorts. */
    private static void put(Context c, Alarm a, boolean remove) {
        JSONArray arr = new JSONArray();
        for (Alarm x : active(c)) if (!x.id.equals(a.id)) arr.put(x.toJson());
        if (!remove) arr.put(a.toJson());
        Store.setAlarmsJson(c, arr.toString());
    }

    /** Its time came (AlarmReceiver): a normal alarm starts ringing, a soft one notifies. */
    static synchronized void ring(Context c, Alarm a) {
        Context app = c.getApplicationContext();
        if (done(app, System.currentTimeMillis()).has(a.id)) return;
        Context l = Lang.wrap(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification.Builder b;
        if (a.soft) {
            NotificationChannel ch = new NotificationChannel("soft",
                    l.getString(R.string.channel_soft), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(l.getString(R.string.channel_soft_desc));
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(app, "soft").setAutoCancel(true);
            markDone(app, a);
            put(app, a, true);
        } else {
            NotificationChannel ch = new NotificationChannel("alarm",
                    l.getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(l.getString(R.string.channel_alarm_desc));
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(app, "alarm").setOngoing(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .addAction(new Notification.Action.Builder(null, l.getString(
                            R.string.alarm_snooze_n, Store.snoozeMin(app)),
                            pi(app, ACTION_SNOOZE, a)).build())
                    .addAction(new Notification.Action.Builder(null,
                            l.getString(R.string.alarm_stop), pi(app, ACTION_STOP, a)).build());
            a.ringing = true;
            a.snoozed = false;
            put(app, a, false);
        }
        Notification n = b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(l.getString(R.string.alarm_title)).setContentText(line(a))
                .setContentIntent(open(app, a)).build();
        // plays the alarm sound over and over until the notification goes
        if (!a.soft) n.flags |= Notification.FLAG_INSISTENT;
        nm.notify(a.id.hashCode(), n);
        rebuild(app);
    }

    /** Stops the ringing and rings the same alarm again {@code minutes} from now. */
    static synchronized void snooze(Context c, Alarm a, int minutes) {
        Context app = c.getApplicationContext();
        app.getSystemService(NotificationManager.class).cancel(a.id.hashCode());
        a.ringing = false;
        a.snoozed = true;
        a.endAt = System.currentTimeMillis() + minutes * 60_000L;
        put(app, a, false);
        rebuild(app);
    }

    /** Stops the ringing, removes the notification and records the alarm as done. */
    static synchronized void stop(Context c, Alarm a) {
        Context app = c.getApplicationContext();
        app.getSystemService(NotificationManager.class).cancel(a.id.hashCode());
        markDone(app, a);
        put(app, a, true);
        rebuild(app);
    }

    /** A test alarm that rings {@code seconds} from now, the way a real one does. */
    static synchronized void test(Context c, int seconds) {
        Context app = c.getApplicationContext();
        Alarm a = new Alarm();
        a.endAt = System.currentTimeMillis() + seconds * 1000L;
        a.id = "test/" + a.endAt;
        a.test = true;
        a.title = Lang.wrap(app).getString(R.string.test_alarm_title);
        ZonedDateTime t = Instant.ofEpochMilli(a.endAt).atZone(zone());
        a.day = t.toLocalDate().toString();
        a.time = t.format(DateTimeFormatter.ofPattern("HH:mm"));
        put(app, a, false);
        rebuild(app);
    }
}
