/*
 * Drives the reminder alarms through MainActivity under Robolectric. Each test saves events
 * through Cal, then checks the shadow AlarmManager, the shadow NotificationManager and the
 * activity's visible text. setUp resets Cal and grants the notification permission before the
 * activity is built, and tearDown takes the activity through pause, stop and destroy. fire() acts
 * as the system would: it sends the earliest scheduled alarm's PendingIntent and idles, so the
 * ring strip and the notification can be asserted on. The tests cover the header line, ringing,
 * snooze, stop, soft reminders, deletion, the settings test alarm and the scheduling rules.
 */
package app.kalender;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private ActivityController<MainActivity> ac;
    private MainActivity act;

    @Before
    public void setUp() {
        // Runs before buildActivity, so the new activity is created against the reset state.
        Cal.resetForTest(-1);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup so that the notifications the alarms post can be read back through
        // posted().
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start and resume, so its screen can be
        // queried at once.
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        act = ac.get();
    }

    @After
    public void tearDown() { ac.pause().stop().destroy(); }

    /** Saves an event starting {@code ahead} minutes from now with one reminder. */
    private Ev save(String text, int ahead, int remind, boolean soft) {
        // Seconds and nanos are dropped so the stored time is a whole minute. For example, ahead
        // 30 at 10:12:45 gives 10:42.
        LocalDateTime t = LocalDateTime.now().plusMinutes(ahead).withSecond(0).withNano(0);
        Ev e = new Ev();
        e.x = text;
        e.d = t.toLocalDate().toString();
        e.t = t.toLocalTime().toString();
        // The reminder offset in minutes goes into r. For a soft reminder the same value is also
        // added to q, which softOnlyNotifies depends on.
        e.r.add(remind);
        if (soft) e.q.add(remind);
        // The saved Ev is returned so tests can use its id and start time.
        return Cal.get(act).save(e);
    }

    private View root() { return act.getWindow().getDecorView(); }
    private AlarmManager am() { return act.getSystemService(AlarmManager.class); }
    private List<Notification> posted() {
        return shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Fires the next armed alarm the way AlarmManager does, and returns its time. */
    private long fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list as well as returning it,
        // so repeated calls walk through the armed alarms.
        ScheduledAlarm s = shadowOf(am()).getNextScheduledAlarm();
        s.operation.send();
        // Idled after the send so that what the alarm triggered is in place before the caller
        // asserts.
        Views.idle();
        return s.triggerAtTime;
    }

    /**
     * The snooze button's label with 10 filled in. Several tests find, click or look for the ring
     * strip by this label.
     */
    private String snoozeText() { return act.getString(R.string.alarm_snooze_n, 10); }

    @Test
    public void nextAlarmLine() {
        Ev e = save("Dentist", 30, 10, false);
        // The event starts 30 minutes ahead with a 10-minute reminder, so the header must name
        // start minus 10 minutes. For example, a start of 10:42 gives 10:32.
        String at = java.time.LocalTime.parse(e.t).minusMinutes(10).toString();
        String head = Views.text(root());
        assertTrue(head, head.contains(at) && head.contains("Dentist"));
    }

    @Test
    public void ringsWithStripAndNotification() throws Exception {
        Ev e = save("Dentist", 30, 10, false);
        // 600_000 ms is the 10-minute reminder, so the fired alarm's trigger time must be the
        // start in Alarms.zone() minus ten minutes.
        assertEquals(e.startMs(Alarms.zone()) - 600_000, fire());
        Notification n = posted().get(0);
        assertEquals("alarm", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // actions[1] is the stop action; stopClearsForGood sends the same index.
        assertEquals(act.getString(R.string.alarm_stop), n.actions[1].title.toString());
        // The content intent carries the event's date as the "day" extra, the extra MainActivity
        // uses to open a date.
        assertEquals(e.d, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("day"));
        // The ring strip shows the alarm clock mark, the start time and the text, together with
        // snooze and stop.
        Views.find(root(), "⏰ " + e.t + " Dentist");
        Views.find(root(), snoozeText());
        Views.find(root(), act.getString(R.string.alarm_stop));
    }

    @Test
    public void snoozeRingsAgainLater() throws Exception {
        save("Dentist", 30, 10, false);
        fire();
        // Taken before the click, so the snoozed trigger must lie ten minutes after some moment
        // between this reading and the check.
        long before = System.currentTimeMillis();
        Views.click(root(), snoozeText());
        assertTrue(posted().isEmpty());
        assertTrue(Alarms.ringing(act).isEmpty());
        // peek leaves the snoozed alarm armed, so fire() below can still send it.
        long at = shadowOf(am()).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 600_000 && at <= System.currentTimeMillis() + 600_000);
        fire();
        Views.find(root(), snoozeText());
    }

    @Test
    public void stopClearsForGood() throws Exception {
        save("Dentist", 30, 10, false);
        fire();
        // Sends the notification's stop action directly, as a tap on it would.
        posted().get(0).actions[1].actionIntent.send();   // stop in the notification
        Views.idle();
        assertTrue(posted().isEmpty());
        assertFalse(Views.text(root()).contains(snoozeText()));
        // Rebuilding after a stop must not arm the stopped alarm again.
        Alarms.rebuild(act);
        assertTrue(Alarms.active(act).isEmpty());
        assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void softOnlyNotifies() throws Exception {
        save("Call mum", 30, 10, true);
        // A soft reminder does not count as an alarm, so the header still shows no_alarms.
        assertTrue(Views.text(root()).contains(act.getString(R.string.no_alarms)));
        fire();
        Notification n = posted().get(0);
        assertEquals("soft", n.getChannelId());
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        // Soft reminders enter neither Alarms.active nor the ring strip.
        assertTrue(Alarms.active(act).isEmpty());
        assertFalse(Views.text(root()).contains(snoozeText()));
    }

    @Test
    public void deletingTheEventRemovesItsAlarms() {
        Ev e = save("Dentist", 30, 10, false);
        // One reminder on one event arms exactly one alarm.
        assertEquals(1, shadowOf(am()).getScheduledAlarms().size());
        Cal.get(act).delete(e.id);
        assertTrue(Alarms.active(act).isEmpty());
        assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void tryAlarmRingsInTenSeconds() throws Exception {
        SettingsView.show(act);
        long before = System.currentTimeMillis();
        Views.click(Views.dialog(), act.getString(R.string.try_alarm));
        long at = fire();
        // The test alarm must trigger ten seconds after a moment between the click and the check.
        assertTrue(at >= before + 10_000 && at <= System.currentTimeMillis() + 10_000);
        assertTrue(Views.find(root(), "⏰ ").getText().toString()
                .endsWith(act.getString(R.string.test_alarm_title)));
        assertEquals(1, posted().size());
    }

    @Test
    public void rules() throws Exception {
        // a reminder already passed is not added
        save("Soon", 5, 10, false);
        // With the event 5 minutes ahead, a 10-minute reminder would fall 5 minutes in the past,
        // so nothing is armed.
        assertTrue(Alarms.active(act).isEmpty());
        // a repeating event gives one alarm per occurrence
        Ev d = new Ev();
        LocalDateTime t = LocalDateTime.now().plusHours(1).withSecond(0).withNano(0);
        d.x = "Pills";
        d.d = t.toLocalDate().toString();
        d.t = t.toLocalTime().toString();
        d.r.add(0);
        d.rf = "d";
        // With rf set to "d" and re two days after the start date, three alarms are expected: one
        // each for the start day and the two days after it.
        d.re = t.toLocalDate().plusDays(2).toString();
        Cal.get(act).save(d);
        assertEquals(3, Alarms.active(act).size());
        assertEquals(3, shadowOf(am()).getScheduledAlarms().size());
        // someone else's event rings with my own reminders
        JSONObject other = new JSONObject().put("k", "e").put("d", d.d).put("t", d.t)
                .put("x", "Their party").put("u", 5).put("o", "anna")
                .put("v", "a").put("r", new org.json.JSONArray().put(10));
        // The remote event carries its own reminder of 10 in r. setOverride then gives this device
        // 30, and every alarm with that title must end 30 minutes before the start, so no
        // 10-minute alarm remains.
        Cal.get(act).applyRemote(new JSONObject().put("e-other", other), 1);
        Cal.get(act).setOverride("e-other", null, Arrays.asList(30), null, false);
        long start = Cal.get(act).byId("e-other").startMs(Alarms.zone());
        // own makes sure at least one matching alarm was seen, so the loop cannot pass without
        // checking anything.
        boolean own = false;
        for (Alarms.Alarm a : Alarms.active(act)) if (a.title.equals("Their party")) {
            assertEquals(start - 30 * 60_000L, a.endAt);
            own = true;
        }
        assertTrue(own);
    }
}
