/*
 * Runs the calendar's user jobs through MainActivity under Robolectric by clicking visible labels
 * and dialog buttons, then checks both the rendered text and the events Cal holds. start resets
 * Cal and opens a fresh activity. open() is also reused in the middle of tests to build a new
 * activity, which is how a test checks what survives a restart. Expected strings come from the
 * app's resources through s(), and month titles are built in English by monthTitle. typeAndPress,
 * field and newEvent fill in and confirm the event dialog, and weeklySeriesThenNextWeek prepares a
 * repeating event for the edit and delete tests.
 */
package app.kalender;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar jobs, run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    /**
     * Fixed when the test instance is made; every date a test checks is counted from it.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void start() {
        Cal.resetForTest(-1);
        open(new Intent());
    }

    private void open(Intent in) {
        // Each call builds a new activity from the intent and replaces both ctl and a; the earlier
        // activity is not torn down here.
        ctl = Robolectric.buildActivity(MainActivity.class, in).setup();
        a = ctl.get();
    }

    private String s(int id, Object... args) { return a.getString(id, args); }
    private View screen() { return a.getWindow().getDecorView(); }
    private String shown() { return Views.text(screen()); }

    private String monthTitle(YearMonth m) {
        return MainActivity.cap(m.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)) + " " + m.getYear();
    }

    /** Types text into the open event dialog's text field and presses a button. */
    private void typeAndPress(String text, int button) {
        // Takes the most recently shown dialog, so it must run right after the event dialog opens.
        // A null text leaves the field as it is, which the delete tests use to press a button
        // without editing.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) field(d.getWindow().getDecorView(), R.string.event_text_hint).setText(text);
        d.getButton(button).performClick();
        Views.idle();
    }

    private EditText field(View root, int hint) {
        // Matches the EditText whose hint equals the resource string. When none matches it throws
        // an AssertionError naming the hint, so a missing field fails the test at the lookup.
        for (View v : Views.all(root))
            if (v instanceof EditText && s(hint).contentEquals(((EditText) v).getHint())) return (EditText) v;
        throw new AssertionError("no field " + s(hint));
    }

    private void newEvent(String text) {
        // The button is found by its full label, including the "+ " prefix.
        Views.click(screen(), "+ " + s(R.string.new_event));
        typeAndPress(text, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void startShowsHeaderTabsMonthGridAndDayCard() {
        // Every listed resource string must appear on the start screen; the assertion message
        // names the one that is missing.
        String t = shown();
        for (int id : new int[]{R.string.title, R.string.no_alarms, R.string.view_month,
                R.string.view_week, R.string.view_agenda, R.string.nothing_planned, R.string.sync_no_server})
            assertTrue(s(id), t.contains(s(id)));
        assertTrue(t.contains(monthTitle(YearMonth.now())));
        // The day card heading is the full weekday, day, month and year in English, capitalised
        // with cap.
        assertTrue(t.contains(MainActivity.cap(java.time.format.DateTimeFormatter
                .ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH).format(today))));
    }

    @Test
    public void navigateMonthsTodayTapBackIntentAndJump() {
        Views.click(screen(), "▶");
        assertTrue(shown().contains(monthTitle(YearMonth.now().plusMonths(1))));
        Views.click(screen(), s(R.string.today));
        assertTrue(shown().contains(monthTitle(YearMonth.now())));
        // a tap on the 15th selects it; back returns to today
        int other = today.getDayOfMonth() == 15 ? 16 : 15;
        Views.click(screen(), String.valueOf(other));
        // The leading space keeps a number such as 15 from matching inside 25.
        assertTrue(shown().contains(" " + other + " " + MainActivity.cap(today.getMonth()
                .getDisplayName(TextStyle.FULL, Locale.ENGLISH))));
        a.onBackPressed();
        assertTrue(shown().contains(today.getDayOfMonth() + " " + MainActivity.cap(today.getMonth()
                .getDisplayName(TextStyle.FULL, Locale.ENGLISH)) + " " + today.getYear()));
        // the "day" extra opens that date: Christmas Day is a red day with its name
        open(new Intent().putExtra("day", "2030-12-25"));
        // The subtitle is week 52 joined to the holiday's name with "  ·  ", and its text colour
        // must equal Ui.BAD.
        TextView sub = Views.find(screen(), s(R.string.week_n, 52));
        assertEquals(s(R.string.week_n, 52) + "  ·  " + s(R.string.hol_xmas), sub.getText().toString());
        assertEquals(Ui.BAD, sub.getCurrentTextColor());
        // the week-number column names the ISO week of the row's weekdays, also on Sunday-first rows
        android.view.ViewGroup row = (android.view.ViewGroup) Views.find(screen(), "25").getParent().getParent();
        assertEquals("52", ((TextView) row.getChildAt(0)).getText().toString());
        // onNewIntent moves an activity that is already running to the extra's date, without
        // building it again.
        a.onNewIntent(new Intent().putExtra("day", "2031-02-03"));
        assertTrue(shown().contains(monthTitle(YearMonth.of(2031, 2))));
        Store.setJumpTo(a, "2032-07-01");
        // The pause and resume must pick up the jump stored through Store and show that month.
        ctl.pause().resume();
        assertTrue(shown().contains(monthTitle(YearMonth.of(2032, 7))));
    }

    @Test
    public void weekAndAgendaViewsAreKeptAndAgendaGrows() {
        Views.click(screen(), s(R.string.view_week));
        int adds = 0;
        // The week view shows one add_short line per day; only lines equal to the label are
        // counted, so exactly seven are expected.
        for (String line : shown().split("\n")) if (line.equals(s(R.string.add_short))) adds++;
        assertEquals(7, adds);
        Views.click(screen(), s(R.string.view_agenda));
        assertTrue(shown().contains(s(R.string.agenda_empty, 60)));
        // The agenda first reaches 60 ahead, and agenda_more widens it by 60 to 120.
        Views.click(screen(), s(R.string.agenda_more, 60));
        assertTrue(shown().contains(s(R.string.agenda_empty, 120)));
        open(new Intent());
        assertEquals("agenda", Store.view(a));
        // After a restart the agenda view is kept, as Store.view shows, but its reach is back at
        // 60.
        assertTrue(shown().contains(s(R.string.agenda_more, 60)));
    }

    @Test
    public void newEventShowsInDayCardGridWeekAndAgenda() {
        newEvent("Dentist");
        assertTrue(shown().contains("Dentist"));
        // The grid marks a day that has events with "●".
        assertTrue(shown().contains("●"));
        Views.click(screen(), s(R.string.view_week));
        assertTrue(shown().contains("Dentist"));
        Views.click(screen(), s(R.string.view_agenda));
        assertTrue(shown().contains("Dentist"));
        // "+" in week view and a long press on a day open the same dialog
        Views.click(screen(), s(R.string.view_week));
        Views.click(screen(), s(R.string.add_short));
        typeAndPress("Gym", AlertDialog.BUTTON_POSITIVE);
        Views.click(screen(), s(R.string.view_month));
        View cell = Views.find(screen(), String.valueOf(today.getDayOfMonth()));
        ((View) cell.getParent()).performLongClick();
        typeAndPress("Lunch", AlertDialog.BUTTON_POSITIVE);
        // Three events are saved in all, and two of them land on today.
        assertEquals(2, Cal.get(a).eventsOn(today).size());
        assertEquals(3, Cal.get(a).size());
    }

    @Test
    public void emptyTextAndEndBeforeStartAreRefused() {
        Views.click(screen(), "+ " + s(R.string.new_event));
        // Text with only blanks is refused with a toast, and the dialog stays open.
        typeAndPress("  ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(s(R.string.event_empty), ShadowToast.getTextOfLatestToast());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View dv = d.getWindow().getDecorView();
        // Daily repetition is chosen, and the "ends never" control opens a DatePickerDialog for
        // the end date.
        Views.click(dv, s(R.string.rep_day));
        Views.click(dv, s(R.string.rep_ends_never));
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate before = today.minusDays(3);
        // DatePicker months are zero-based, hence getMonthValue() - 1. The end is set three days
        // before the start.
        p.updateDate(before.getYear(), before.getMonthValue() - 1, before.getDayOfMonth());
        p.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Views.idle();
        field(dv, R.string.event_text_hint).setText("Run");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An end before the start is refused with its own toast, and nothing is saved.
        assertEquals(s(R.string.rep_end_before), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Cal.get(a).size());
    }

    /** A weekly series starting today, then the view on the occurrence a week later. */
    private void weeklySeriesThenNextWeek() {
        Views.click(screen(), "+ " + s(R.string.new_event));
        Views.click(Views.dialog(), s(R.string.rep_week));
        typeAndPress("Choir", AlertDialog.BUTTON_POSITIVE);
        // Moves to the occurrence one week on and taps it, which opens the edit dialog for that
        // occurrence.
        a.onNewIntent(new Intent().putExtra("day", today.plusWeeks(1).toString()));
        Views.click(screen(), "Choir");
    }

    @Test
    public void changeEventAndOneOrAllOccurrences() {
        newEvent("Dentist");
        Views.click(screen(), "Dentist");
        typeAndPress("Dentist 2", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Dentist 2", Cal.get(a).eventsOn(today).get(0).x);
        // Dentist is deleted so later lookups of today's first event find Choir.
        Cal.get(a).delete(Cal.get(a).eventsOn(today).get(0).id);

        weeklySeriesThenNextWeek();
        typeAndPress("Choir once", AlertDialog.BUTTON_POSITIVE);
        ShadowAlertDialog.getLatestAlertDialog();
        // "This one" changes only the tapped occurrence in week 1; week 2 keeps the series text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // this one
        Views.idle();
        assertEquals("Choir once", Cal.get(a).eventsOn(today.plusWeeks(1)).get(0).x);
        assertEquals("Choir", Cal.get(a).eventsOn(today.plusWeeks(2)).get(0).x);
        a.onNewIntent(new Intent().putExtra("day", today.plusWeeks(2).toString()));
        Views.click(screen(), "Choir");
        typeAndPress("Choir all", AlertDialog.BUTTON_POSITIVE);
        // "All" rewrites the series from today through week 5, while week 1, which was split off
        // earlier, keeps "Choir once".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // all
        Views.idle();
        assertEquals("Choir all", Cal.get(a).eventsOn(today).get(0).x);
        assertEquals("Choir all", Cal.get(a).eventsOn(today.plusWeeks(5)).get(0).x);
        assertEquals("Choir once", Cal.get(a).eventsOn(today.plusWeeks(1)).get(0).x);
    }

    @Test
    public void deleteEventAndOccurrenceScopes() {
        newEvent("Dentist");
        Views.click(screen(), "Dentist");
        // The neutral button is delete, and the confirm dialog's positive button completes it.
        typeAndPress(null, AlertDialog.BUTTON_NEUTRAL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.idle();
        assertFalse(shown().contains("Dentist"));

        Cal cal = Cal.get(a);
        int[] scope = {0, 1, 2};
        // For each scope, left[i][w] says whether week w still has an occurrence after deleting
        // from the week 1 occurrence. Scope 0 removes only week 1, scope 1 removes week 1 and
        // later but keeps week 0, and scope 2 removes the whole series.
        boolean[][] left = {{true, false, true}, {true, false, false}, {false, false, false}};
        for (int i = 0; i < scope.length; i++) {
            weeklySeriesThenNextWeek();
            typeAndPress(null, AlertDialog.BUTTON_NEUTRAL);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(scope[i]);
            Views.idle();
            for (int w = 0; w < 3; w++)
                assertEquals("scope " + i + " week " + w, left[i][w],
                        !cal.eventsOn(today.plusWeeks(w)).isEmpty());
            // Every live event is deleted and the view returns to today, so each round starts with
            // an empty calendar.
            for (Ev e : cal.liveEvents()) cal.delete(e.id);
            a.onNewIntent(new Intent().putExtra("day", today.toString()));
        }
    }

    @Test
    public void noteIsSavedAndCleared() {
        Views.click(screen(), "📝 " + s(R.string.add_note));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d.getWindow().getDecorView(), R.string.note_hint).setText("Buy milk");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.idle();
        assertTrue(shown().contains("📝 Buy milk"));
        Views.click(screen(), "📝 Buy milk");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Views.idle();
        assertTrue(shown().contains("📝 " + s(R.string.add_note)));
        assertEquals("", Cal.get(a).noteOn(today));
    }

    @Test
    public void languageChipChangesTheWholeUi() {
        String[] langs = {"sv", "ru"};
        int[] chips = {R.string.lang_sv, R.string.lang_ru};
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            Views.settings(a);
            Views.click(Views.dialog(), s(chips[i]));
            // The activity is taken from ctl again after the language chip, and the same is done
            // after the settings changes below.
            a = ctl.get();
            android.content.res.Configuration c = new android.content.res.Configuration(a.getResources().getConfiguration());
            c.setLocale(new Locale(lang));
            // A context with the chosen locale gives the expected strings in that language.
            android.content.Context l = a.createConfigurationContext(c);
            for (int id : new int[]{R.string.view_month, R.string.today, R.string.nothing_planned})
                assertTrue(lang + " " + l.getString(id), shown().contains(l.getString(id)));
            // The view_week label read through the application context must not stand on a line of
            // its own.
            assertFalse(shown().contains("\n" + a.getApplicationContext().getString(R.string.view_week) + "\n"));
            // a month name standing alone as the title takes its nominative form
            a.onNewIntent(new Intent().putExtra("day", "2026-12-17"));
            assertTrue(shown().contains(lang.equals("ru") ? "\nДекабрь 2026\n" : "\nDecember 2026\n"));
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void screenWeekStartAndHolidaySettings() {
        Views.settings(a);
        Views.click(Views.dialog(), s(R.string.scr_tablet));
        a = ctl.get();
        Views.click(screen(), s(R.string.view_week));
        assertTrue(shown().contains(s(R.string.nothing_planned)));   // day card beside the week
        Views.settings(a);
        Views.click(Views.dialog(), s(R.string.wk_sun));
        a = ctl.get();
        // After choosing wk_sun, weekFirst returns a Sunday.
        assertEquals(java.time.DayOfWeek.SUNDAY, a.weekFirst(today).getDayOfWeek());
        // the week title numbers the ISO week that holds most of the row, as the grid and day card do
        a.onNewIntent(new Intent().putExtra("day", "2026-12-17"));
        assertTrue(shown().contains(s(R.string.week_title, 51, "13 Dec – 19 Dec 2026")));
        Views.settings(a);
        Views.click(Views.dialog(), s(R.string.wk_mon));
        a = ctl.get();
        // Starting the week on Monday shifts the row by one day but keeps week number 51.
        assertTrue(shown().contains(s(R.string.week_title, 51, "14 Dec – 20 Dec 2026")));
        a.onNewIntent(new Intent().putExtra("day", "2030-12-25"));
        Views.settings(a);
        // The box is found as ticked by its "☑  " prefix; tapping it hides holiday names.
        Views.click(Views.dialog(), "☑  " + s(R.string.s_holidays));
        assertFalse(shown().contains(s(R.string.hol_xmas)));
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        open(new Intent());
        // A second activity in the same run requests nothing, so the permission is asked for only
        // once.
        assertEquals(null, shadowOf(a).getLastRequestedPermission());
    }
}
