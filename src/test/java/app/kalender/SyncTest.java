/*
 * Runs MainActivity under Robolectric against a local Relay HTTP server that setUp starts fresh
 * for each test from a temporary household file holding two people and one mark dated today. Tests
 * act as a user would, through the Views helpers that find and click shown text, and check both
 * the screen and what the relay returns to post, which sends POST /sync the way another phone
 * would. Syncing work runs on real threads, so the tests use waitFor to poll the main looper until
 * the expected text shows.
 */
package app.kalender;

import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.kalender.relay.Relay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the relay stand-in: pairing, pushing, people, shared events, marks, background. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * These keys are the ones written into the household file; the relay matches a request's
     * X-Calendar-Key header against them, so ANNA acts as person anna and BO as person bo.
     */
    private static final String ANNA = "anna-key-1", BO = "bo-key-22";
    /**
     * Computed once as an ISO date, so the mark and every test event fall on the current day.
     */
    private static final String TODAY = LocalDate.now().toString();
    private Relay relay;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity or relay exists in this test.
        Cal.resetForTest(-1);
        // The relay reads this file once, in start, so it is needed only until then.
        File f = File.createTempFile("household", ".json");
        f.deleteOnExit();
        // Uses Relay's data format: people with id, name and key, and marks with id, day and
        // lines. The single line "Cilla 40" is the text that markShowsOnItsDayHidesAndComesBack
        // finds as "🎂 Cilla 40".
        Files.write(f.toPath(), ("{\"people\": [{\"id\": \"anna\", \"name\": \"Anna\", \"key\": \"" + ANNA
                + "\"}, {\"id\": \"bo\", \"name\": \"Bo\", \"key\": \"" + BO + "\"}], \"marks\": "
                + "[{\"id\": \"b-1\", \"day\": \"" + TODAY + "\", \"lines\": [\"Cilla 40\"]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the relay pick a free loopback port, so tests must read the address from
        // relay.url(). Each test gets a new relay that holds only the mark.
        relay = Relay.start(f, 0);
    }

    @After
    public void tearDown() {
        // Stops the HTTP server at once; the next setUp starts another.
        relay.stop();
    }

    @Test
    public void pastingACodeFillsAndSavesItOtherwiseRefused() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View s = Views.settings(a);
        String paste = a.getString(R.string.paste_code);
        // The first paste carries a code whose app parameter is "other" and is refused with a
        // toast naming that app; the second contains no address.
        clip(a, "Hi! http://127.0.0.1:9/?app=other&key=abcdefgh");
        Views.click(s, paste);
        assertEquals(a.getString(R.string.code_other_app, "other"), ShadowToast.getTextOfLatestToast());
        clip(a, "no code in here");
        Views.click(s, paste);
        assertEquals(a.getString(R.string.code_not_found), ShadowToast.getTextOfLatestToast());

        // relay.code("anna") yields url + "/?app=kalender&key=anna-key-1". The surrounding words
        // and the trailing " /Bo" must be skipped. Accepting the code stores only the base
        // address, with the query cut off, along with Anna's key.
        clip(a, "Join our calendar: " + relay.code("anna") + " /Bo");
        Views.click(s, paste);
        assertEquals(a.getString(R.string.code_taken), ShadowToast.getTextOfLatestToast());
        assertEquals(relay.url(), Store.syncUrl(a));
        assertEquals(ANNA, Store.syncKey(a));
        // The two fields are found by the text they now hold, which shows that the pasted code
        // filled them.
        EditText url = (EditText) Views.find(s, relay.url()), key = (EditText) Views.find(s, ANNA);

        // A non-http scheme is refused on save.
        url.setText("ftp://example.org");
        Views.click(s, a.getString(R.string.save));
        assertEquals(a.getString(R.string.s_bad_address), ShadowToast.getTextOfLatestToast());
        url.setText(relay.url());
        key.setText(" 1234567 ");
        // Clearing toasts first ensures the assertion below comes from this save and not from the
        // earlier one. The stored key must stay Anna's.
        ShadowToast.reset();
        Views.click(s, a.getString(R.string.save));
        assertEquals(a.getString(R.string.s_bad_address), ShadowToast.getTextOfLatestToast());
        assertEquals(ANNA, Store.syncKey(a));
    }

    @Test
    public void syncNowPushesANewEventThatStaysMine() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets the address and key directly instead of pasting a code.
        Store.setSync(a, relay.url(), ANNA);
        newEvent(a, "Dentist");
        View s = Views.settings(a);
        Views.click(s, a.getString(R.string.sync_now));
        // The settings text gains the "last sync" line with Cal's lastSync time only after the
        // background round trip has finished.
        Views.waitFor(() -> Views.text(s).contains(lastSync(a)), 10);
        // post with no entries only reads what the relay shows each key. Anna owns the event, so
        // she sees it. Bo sees other people's events only through their audience field v.
        assertTrue(post(ANNA).toString().contains("Dentist"));
        assertFalse(post(BO).toString().contains("Dentist"));
    }

    @Test
    public void eventSharedByBoReachesAnnaWhoSetsRemindersAndLeavesItOut() throws Exception {
        Ev e = event("Dinner at Bo's");
        // Marks the event for everyone. The relay stores Bo's push with o set to bo, so Anna's
        // first sync shows it with the from_person label.
        e.vAll = true;
        post(BO, e);
        MainActivity a = annaApp();
        View root = root(a);
        assertTrue(Views.text(root).contains(a.getString(R.string.from_person, "Bo")));

        Views.click(root, e.x);
        View d = Views.dialog();
        // Picks a 10-minute reminder in the event's dialog and saves it as Anna's own; the row
        // then shows the ⏰ prefix.
        Views.click(d, MainActivity.remindName(a, 10));
        Views.click(d, a.getString(R.string.save_my_rem));
        assertTrue(Views.text(root).contains("⏰ " + MainActivity.remindName(a, 10)));

        Views.click(root, e.x);
        Views.click(Views.dialog(), a.getString(R.string.leave_out));
        // The first leave_out click is in the event dialog; the second confirms in the dialog that
        // opens.
        Views.click(Views.dialog(), a.getString(R.string.leave_out));
        assertFalse(Views.text(root).contains(e.x));
        // Left-out entries are listed under s_left_out in Settings, where show_again restores
        // them.
        Views.click(Views.settings(a), a.getString(R.string.s_left_out));
        Views.click(Views.dialog(), a.getString(R.string.show_again));
        assertTrue(Views.text(root).contains(e.x));
    }

    @Test
    public void annaCannotCutBosSeriesSoHisChangesStillReachHer() throws Exception {
        Ev e = event("Choir");
        e.vAll = true;
        // rf "w" makes Bo's event a weekly series.
        e.rf = "w";
        post(BO, e);
        MainActivity a = annaApp();
        Cal cal = Cal.get(a);
        // Anna tries to drop one occurrence and then every occurrence from two weeks on. Bo's
        // series must stay as received: no excluded dates in rx, no end in re, and the same u.
        cal.deleteOccurrence(e.id, LocalDate.now().plusWeeks(1));
        cal.deleteFollowing(e.id, LocalDate.now().plusWeeks(2));
        Ev kept = cal.byId(e.id);
        assertTrue(kept.rx.isEmpty() && kept.re.isEmpty());
        assertEquals(e.u, kept.u);
    }

    @Test
    public void markShowsOnItsDayHidesAndComesBack() {
        MainActivity a = annaApp();
        View root = root(a);
        String cake = "🎂 Cilla 40";
        // Finds the mark by its shown text. After a long click, idle runs the work that opens the
        // hide dialog.
        Views.find(root, cake).performLongClick();
        Views.idle();
        Views.click(Views.dialog(), a.getString(R.string.hide_mark_yes));
        assertFalse(Views.text(root).contains(cake));
        Views.click(Views.settings(a), a.getString(R.string.s_left_out));
        Views.click(Views.dialog(), a.getString(R.string.show_again));
        assertTrue(Views.text(root).contains(cake));
    }

    @Test
    public void settingsShowPeopleAndTheDefaultAudienceOfNewEvents() {
        MainActivity a = annaApp();
        View s = Views.settings(a);
        // Views.find throws when the text is absent, so these calls act as assertions. The relay
        // sends people in file order, which gives "Anna, Bo".
        Views.find(s, a.getString(R.string.s_you_are, "Anna"));
        Views.find(s, a.getString(R.string.s_people_list, "Anna, Bo"));
        // Picks "everyone" as the default audience before creating the event.
        Views.click(s, a.getString(R.string.vis_all));
        newEvent(a, "Picnic");
        Ev e = Cal.get(a).eventsOn(LocalDate.now()).get(0);
        assertEquals("Picnic", e.x);
        // vAll set with an empty vp means the everyone audience rather than a list of persons.
        assertTrue(e.vAll && e.vp.isEmpty());
    }

    @Test
    public void backgroundChipsArmAndCancelTheAlarmAndFiringItSyncs() throws Exception {
        MainActivity a = annaApp();
        // The shadow lets the test read scheduled alarms and fire them by hand.
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // backgroundRow picks the chips below the background label, because the snooze row also
        // has minute chips.
        Views.click(backgroundRow(a, Views.settings(a)), a.getString(R.string.n_min, 15));
        ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
        // Expects the trigger 900000 ms after Cal.now(), with 5 s of tolerance for the time the
        // click takes.
        assertEquals(15 * 60_000L, al.triggerAtTime - Cal.now(), 5_000);

        Ev e = event("Bo's news");
        e.vAll = true;
        // Bo posts before the alarm fires, so the event's arrival in Anna's Cal shows that the
        // alarm's sync ran.
        post(BO, e);
        am.fireAlarm(al);
        // SyncReceiver arms the next alarm once the sync is done.
        Views.waitFor(() -> Cal.get(a).byId(e.id) != null && am.peekNextScheduledAlarm() != null, 10);
        // Views.dialog() is still the Settings dialog. Choosing off must leave no alarm scheduled.
        Views.click(backgroundRow(a, Views.dialog()), a.getString(R.string.off));
        assertNull(am.peekNextScheduledAlarm());
    }

    @Test
    public void pairingCodesAreFoundInTextAndAddressesTrimmed() {
        // The code sits inside other text. The trailing period is dropped from the url, and the
        // key is percent-decoded, so ab%2Bcd123 becomes ab+cd123.
        Pairing.Code c = Pairing.parse("Anna:\nhttps://relay.example.org/k/?app=kalender&key=ab%2Bcd123.\nBye");
        assertEquals("kalender", c.app);
        assertEquals("ab+cd123", c.key);
        assertEquals("https://relay.example.org/k/?app=kalender&key=ab%2Bcd123", c.url);
        // The first address has no query, so the second, which has only a key, is the code, and
        // its app comes back as "".
        assertEquals("", Pairing.parse("http://x.example/ then http://h.example/?key=12345678").app);
        // An app parameter without a key gives no code.
        assertNull(Pairing.parse("http://h.example/?app=kalender and no key"));
        // baseUrl trims spaces, cuts the query and fragment, and drops trailing slashes:
        // "…/k//?app=…#top " becomes "…/k".
        assertEquals("https://relay.example.org/k",
                Pairing.baseUrl("  https://relay.example.org/k//?app=kalender&key=x#top "));
        // The cut is made at "#" even when a "?" follows it.
        assertEquals("http://h.example:8080", Pairing.baseUrl("http://h.example:8080/#a?b"));
    }

    /** Anna's phone, set to the relay, once its first sync shows. */
    private MainActivity annaApp() {
        // Stored on the application before the activity is built, so the sync that runs at start
        // already uses the relay.
        Store.setSync(RuntimeEnvironment.getApplication(), relay.url(), ANNA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.waitFor(() -> Views.text(root(a)).contains(lastSync(a)), 10);
        return a;
    }

    /** Another phone's sync: pushes entries with a key, returns what the relay shows that key. */
    private JSONObject post(String key, Ev... push) throws Exception {
        JSONObject items = new JSONObject();
        for (Ev e : push) items.put(e.id, e.toJson());
        // since 0 asks for every entry the key may see; the relay's reply carries them under
        // "items", which is what post returns.
        byte[] body = new JSONObject().put("since", 0).put("items", items).toString()
                .getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(Sync.request(relay.url(), key, "POST", "sync", body,
                "application/json"), StandardCharsets.UTF_8)).getJSONObject("items");
    }

    private static Ev event(String text) {
        Ev e = new Ev();
        // Each call makes a fresh id. u is Cal.now(), so the relay, which keeps the newer u,
        // accepts a first push.
        e.id = Ev.newId();
        e.d = TODAY;
        e.t = "18:00";
        e.x = text;
        e.u = Cal.now();
        return e;
    }

    private static void newEvent(MainActivity a, String text) {
        // The new-event button shows its label after a "+ " prefix.
        Views.click(root(a), "+ " + a.getString(R.string.new_event));
        View d = Views.dialog();
        // Only the first EditText in the dialog gets the text.
        for (View v : Views.all(d)) if (v instanceof EditText) { ((EditText) v).setText(text); break; }
        Views.click(d, a.getString(R.string.save));
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    /** The chips under "background sync" (the snooze row has minute chips too). */
    private static View backgroundRow(Context c, View settings) {
        View label = Views.find(settings, c.getString(R.string.s_background));
        // The label and its chip row are siblings in one column, with the row directly after the
        // label.
        ViewGroup col = (ViewGroup) label.getParent();
        return col.getChildAt(col.indexOfChild(label) + 1);
    }

    private static void clip(Context c, String text) {
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", text));
    }

    private static String lastSync(Context c) {
        // Builds the exact status line the app shows after a sync, from Cal's lastSync formatted
        // as a short local time.
        return c.getString(R.string.sync_last, DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(Cal.get(c).lastSync)));
    }

}
