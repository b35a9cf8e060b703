/*
 * Drives the app's single calendar screen. build() creates the whole view tree in code and keeps
 * its containers in fields. refresh() then fills those containers from the current state: the
 * selected date sel, the shown month, and the view mode (month, week or agenda). Taps, paging, tab
 * switches, Cal and Alarms change callbacks and sync results all end in refresh(), which redraws
 * the title, status lines, ringing strip, tabs, the body for the mode and the day card. The Cal
 * and Alarms listeners are attached in onStart and removed in onStop, so those sources repaint
 * only while the screen is started. Date jumps come from an intent "day" extra or from a pending
 * request taken in onResume.
 */
package app.kalender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The single screen.
 *
 * On a wide tablet the calendar and the day plan sit side by side; otherwise they
 * are stacked in one column. The views are built in build().
 */
public class MainActivity extends Activity implements Cal.Listener, Alarms.Listener {

    /**
     * The content view; the window-insets listener in build() pads it so nothing sits under the
     * system bars, cutout or keyboard.
     */
    private FrameLayout root;
    /**
     * Every one of these is replaced on each build(); refresh() treats a null gridBox as "not
     * built yet" and does nothing.
     */
    private LinearLayout gridBox, listBox, dayBox, ringStrip, modeBox, navBar;
    private ScrollView listSv, daySv;
    private TextView monthTitle, status, nextAlarm;

    private Cal cal;
    /**
     * sel and month can diverge: in month view the arrows move only month, so the grid can show a
     * month that does not contain sel; select() realigns them.
     */
    private LocalDate sel = LocalDate.now();
    private YearMonth month = YearMonth.from(sel);
    private Locale loc = Locale.getDefault();
    /**
     * Persisted through Store.setView; onCreate maps any stored value other than "week" or
     * "agenda" to "month".
     */
    private String view = "month"; // month | week | agenda
    /**
     * Set in build(): true only for a tablet at least 720dp wide, and it decides the side-by-side
     * layout.
     */
    private boolean wide;
    /**
     * Length of the agenda window in days, counting today. It is reset to 60 whenever the agenda
     * tab is chosen, and each "more" tap adds 60.
     */
    private int agendaDays = 60;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base)); // activity-wide app language
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fetched once per activity instance; the same object is later registered as a listener in
        // onStart and removed in onStop.
        cal = Cal.get(this);
        view = Store.view(this);
        // Normalising here means refresh() only ever sees one of its three known modes.
        if (!view.equals("week") && !view.equals("agenda")) view = "month";
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // Views must exist before openFromIntent, because select() repaints through refresh().
        build();
        registerBackGesture();
        openFromIntent(getIntent());
        askNotifications();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent, so later reads match what was
        // just handled.
        setIntent(intent);
        openFromIntent(intent);
    }

    /** Jumps to the date in the intent's "day" extra; the extra is consumed once. */
    private void openFromIntent(Intent intent) {
        if (intent == null) return;
        String d = intent.getStringExtra("day");
        if (d == null || d.isEmpty()) return;
        // The extra is removed before parsing, so even text that fails to parse cannot trigger the
        // same jump again from this intent.
        intent.removeExtra("day");
        // LocalDate.parse expects ISO yyyy-MM-dd text; anything else throws and the selection
        // simply stays as it was.
        try { select(LocalDate.parse(d)); } catch (RuntimeException skip) { /* bad date: ignore */ }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // Listeners are registered before Alarms.restore and Sync.now, so change notifications
        // raised by those calls reach this screen and repaint it.
        cal.addListener(this);
        Alarms.addListener(this);
        Alarms.restore(this);
        // The sync result can arrive after the activity is gone, hence the isDestroyed check
        // before repainting.
        Sync.now(this, (ok, m) -> { if (!isDestroyed()) refresh(); });
        Sync.scheduleBackground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart; while stopped no change repaints happen, and the refresh in onResume
        // brings the screen up to date afterwards.
        cal.removeListener(this);
        Alarms.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending request to jump to one date is taken (and so consumed) here.
        String jump = Store.takeJumpTo(this);
        if (!jump.isEmpty()) {
            try {
                // A successful parse ends here; unparseable text falls through to the plain
                // refresh below.
                select(LocalDate.parse(jump));
                return; // select() already repaints
            } catch (RuntimeException ignored) {
            }
        }
        refresh();
    }

    /** A configuration change rebuilds every view. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity handles itself; any other
        // change recreates the activity through onCreate.
        super.onConfigurationChanged(newConfig);
        // build() replaces the whole view tree and every view field, and recomputes Ui.scale, loc and
        // wide for the new configuration.
        build();
    }

    @Override
    public void calChanged() { if (!isDestroyed()) refresh(); }

    @Override
    public void alarmsChanged() { if (!isDestroyed()) refresh(); }

    /**
     * The Store.screen setting "tablet" or "phone" overrides detection; any other value falls back
     * to smallest width. For example, a 411dp phone gives false and an 800dp tablet gives true.
     */
    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void askNotifications() {
        // Runtime notification permission exists only from Android 13 (TIRAMISU); older versions
        // return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (Store.askedNotifications(this)) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // The flag is stored before the request, so the prompt is shown at most once even if the
        // user denies it.
        Store.setAskedNotifications(this);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /** First day of the week as the user knows it: the setting, or the app language
     *  (Swedish/Russian → Monday), or the device locale. */
    DayOfWeek firstDay() {
        // Setting values "mon" and "sun" win. Otherwise Swedish or Russian app language forces
        // Monday, and anything else takes the device default locale's first day. For example, an
        // en-US device with no setting gets Sunday.
        String ws = Store.weekStart(this);
        if (ws.equals("mon")) return DayOfWeek.MONDAY;
        if (ws.equals("sun")) return DayOfWeek.SUNDAY;
        String lang = Lang.code(this);
        if (lang.equals("sv") || lang.equals("ru")) return DayOfWeek.MONDAY;
        return WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    }

    /** Uppercases the first letter. */
    static String cap(String s) {
        // Locale.ROOT keeps upper-casing free of locale-specific rules such as Turkish dotted i.
        // The empty check avoids substring(0, 1) throwing.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    // ---- layout ---------------------------------------------------------

    void build() {
        // Ui.scale is static and has to be set before any Ui.text call below, since it scales all text
        // sizes.
        Ui.scale = isTablet() ? 1.15f : 1.0f; // bigger text on tablets
        // Built from the app language rather than the device locale, and used for every month
        // name, weekday name and date format on the screen.
        loc = new Locale(Lang.code(this));
        // Width changes on rotation, so a tablet can be wide in landscape and stacked in portrait.
        // For example, 960dp gives side by side and 600dp gives stacked; the rebuild on
        // configuration change recomputes this.
        wide = isTablet() && getResources().getConfiguration().screenWidthDp >= 720;

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Returning CONSUMED stops the children from applying the same insets again on top of this
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // LEFT (always present): header, a strip of currently-ringing alarms,
        // mode tabs, navigation, and the mode's body.
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);

        // header
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 4), 0);
        LinearLayout hText = new LinearLayout(this);
        hText.setOrientation(LinearLayout.VERTICAL);
        hText.addView(Ui.text(this, getString(R.string.title), 21, Ui.TEXT, true));
        status = Ui.text(this, "", 12, Ui.DIM, false);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        hText.addView(status);
        // A preview of the next alarm, right under the sync status.
        nextAlarm = Ui.text(this, "", 12, Ui.ACCENT, false);
        nextAlarm.setSingleLine(true);
        nextAlarm.setEllipsize(TextUtils.TruncateAt.END);
        hText.addView(nextAlarm);
        header.addView(hText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The camera glyph opens PhotoActivity; the 48dp minimums give it a full-size touch target
        // despite being plain text.
        TextView from = Ui.text(this, "📷", 22, Ui.TEXT, false);
        from.setGravity(Gravity.CENTER);
        from.setMinWidth(Ui.dp(this, 48));
        from.setMinHeight(Ui.dp(this, 48));
        from.setContentDescription(getString(R.string.from_photo));
        Ui.pressable(from, Color.TRANSPARENT, 22, this);
        from.setOnClickListener(v -> startActivity(new Intent(this, PhotoActivity.class)));
        header.addView(from);
        header.addView(Ui.iconButton(this, R.drawable.ic_refresh, 24, v -> syncNow()));
        header.addView(Ui.iconButton(this, R.drawable.ic_settings, 24, v -> SettingsView.show(this)));
        // In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        left.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // Ringing alarms get a prominent strip with snooze/stop.
        ringStrip = new LinearLayout(this);
        ringStrip.setOrientation(LinearLayout.VERTICAL);
        ringStrip.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        left.addView(ringStrip, new LinearLayout.LayoutParams(-1, -2));

        // Month / Week / Agenda tabs.
        modeBox = new LinearLayout(this);
        modeBox.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), 0);
        left.addView(modeBox, new LinearLayout.LayoutParams(-1, -2));

        // navigation  << Today >>  (month/week; agenda scrolls instead)
        navBar = new LinearLayout(this);
        navBar.setGravity(Gravity.CENTER_VERTICAL);
        navBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        navBar.addView(Ui.button(this, "◀", Ui.BTN, Ui.TEXT, v -> step(-1)));
        monthTitle = Ui.text(this, "", 19, Ui.TEXT, true);
        monthTitle.setGravity(Gravity.CENTER);
        navBar.addView(monthTitle, new LinearLayout.LayoutParams(0, -2, 1f));
        navBar.addView(Ui.button(this, getString(R.string.today), Ui.BTN, Ui.ACCENT,
                v -> select(LocalDate.now())), Ui.lpMargin(this, -2, -2, 0, 0, 0, 6, 0));
        navBar.addView(Ui.button(this, "▶", Ui.BTN, Ui.TEXT, v -> step(1)));
        left.addView(navBar, new LinearLayout.LayoutParams(-1, -2));

        gridBox = new LinearLayout(this);
        gridBox.setOrientation(LinearLayout.VERTICAL);
        gridBox.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 4));
        left.addView(gridBox, new LinearLayout.LayoutParams(-1, -2));

        listSv = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 20));
        listSv.addView(listBox);
        // Zero height with weight 1 lets the list take whatever height the header rows leave.
        left.addView(listSv, new LinearLayout.LayoutParams(-1, 0, 1));

        // RIGHT: the day card — beside the calendar when wide, below it otherwise.
        daySv = new ScrollView(this);
        dayBox = new LinearLayout(this);
        dayBox.setOrientation(LinearLayout.VERTICAL);
        dayBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 20));
        daySv.addView(dayBox);

        View main;
        if (wide) {
            LinearLayout split = new LinearLayout(this);
            // Equal weights of 5 split the width in half between the calendar column and the day
            // card.
            split.addView(left, new LinearLayout.LayoutParams(0, -1, 5f));
            daySv.setBackgroundColor(Ui.CARD);
            split.addView(daySv, new LinearLayout.LayoutParams(0, -1, 5f));
            main = split;
        } else {
            // When narrow, the day card shares the remaining height by weight with listSv;
            // refresh() keeps at most one of the two visible.
            left.addView(daySv, new LinearLayout.LayoutParams(-1, 0, 1f));
            main = left;
        }
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The new root has not received insets yet, so a fresh dispatch is requested or its
        // padding would stay zero.
        ViewCompat.requestApplyInsets(root);
        refresh();
    }

    void refresh() {
        // Callbacks can arrive before build() has run.
        if (gridBox == null) return;
        boolean grid = view.equals("month"), weekMode = view.equals("week");
        if (weekMode) {
            // The week number is taken from the fourth day of the shown week. With a Monday start
            // that is Thursday, the day that fixes the ISO week. With a Sunday start it is
            // Wednesday, whose ISO week covers six of the seven shown days.
            LocalDate first = weekFirst(sel);
            monthTitle.setText(getString(R.string.week_title,
                    first.plusDays(3).get(WeekFields.ISO.weekOfWeekBasedYear()),
                    DateTimeFormatter.ofPattern("d MMM", loc).format(first) + " – "
                        + DateTimeFormatter.ofPattern("d MMM yyyy", loc).format(first.plusDays(6))));
        } else {
            // FULL_STANDALONE gives the nominative month name, which differs from the in-date form
            // in languages such as Russian.
            monthTitle.setText(cap(month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, loc)) + " " + month.getYear());
        }
        status.setText(Sync.statusText(this));
        fillNextAlarm();
        fillRinging();
        fillModes();
        // Visibility by mode. Month shows the grid and day card. Week and agenda show the list,
        // plus the day card only when wide.
        navBar.setVisibility(view.equals("agenda") ? View.GONE : View.VISIBLE); // agenda just scrolls
        gridBox.setVisibility(grid ? View.VISIBLE : View.GONE);
        listSv.setVisibility(grid ? View.GONE : View.VISIBLE);
        daySv.setVisibility(grid || wide ? View.VISIBLE : View.GONE);
        if (grid) fillGrid();
        else if (weekMode) fillWeek();
        else fillAgenda();
        // The day card is built only when it is visible, so a hidden card costs no view work.
        if (grid || wide) fillDay();
    }

    /** Month / Week / Agenda tabs. */
    private void fillModes() {
        // Tabs are rebuilt on every refresh; the chip whose mode equals view is drawn as selected.
        modeBox.removeAllViews();
        String[] modes = {"month", "week", "agenda"};
        int[] labels = {R.string.view_month, R.string.view_week, R.string.view_agenda};
        for (int i = 0; i < modes.length; i++) {
            // A fresh local per iteration so each chip's lambda captures its own mode.
            String m = modes[i];
            modeBox.addView(Ui.chip(this, getString(labels[i]),
                    view.equals(m), v -> setView(m)),
                    Ui.lpMargin(this, 0, -2, 1f, 3, 2, 3, 2));
        }
    }

    private void setView(String v) {
        view = v;
        Store.setView(this, v);
        // Also applies when tapping the agenda tab while already in agenda, which shrinks an
        // extended agenda back to 60 days.
        if (v.equals("agenda")) agendaDays = 60;
        refresh();
    }

    /** ◀ ▶ page by the current view: a week in week view, a month otherwise. */
    private void step(int dir) {
        // Week view moves sel itself, and select() keeps month in step. Month view moves only the
        // displayed month and leaves sel untouched. The arrows are hidden in agenda, so that mode
        // never reaches here.
        if (view.equals("week")) select(sel.plusWeeks(dir));
        else { month = month.plusMonths(dir); refresh(); }
    }

    /** The first day of the week containing d, honouring the user's first-day-of-week. */
    LocalDate weekFirst(LocalDate d) {
        // Walks back at most six days. For example, with Monday first, a Thursday steps back three
        // days.
        DayOfWeek first = firstDay();
        LocalDate c = d;
        while (c.getDayOfWeek() != first) c = c.minusDays(1);
        return c;
    }

    /** The next alarm that will actually wake the phone, as one quiet line,
     *  or a plain "none" when nothing is set. */
    private void fillNextAlarm() {
        // Shows the first alarm, in the order Alarms.active returns them, that passes the filter
        // below.
        for (Alarms.Alarm a : Alarms.active(this)) {
            if (a.ringing || a.test || a.soft) continue; // ringing, test and soft alarms are skipped
            // endAt is in epoch milliseconds and is shown in the zone Alarms.zone() supplies.
            ZonedDateTime t = Instant.ofEpochMilli(a.endAt).atZone(Alarms.zone());
            // Today gets the "today" word. Other days get a capitalised short weekday followed by
            // day/month numbers without leading zeros, and the time is always 24-hour HH:mm
            // whatever the locale.
            String day = t.toLocalDate().equals(LocalDate.now())
                ? getString(R.string.today_lc)
                : cap(t.getDayOfWeek().getDisplayName(TextStyle.SHORT, loc))
                    + " " + t.getDayOfMonth() + "/" + t.getMonthValue();
            nextAlarm.setText(getString(R.string.next_alarm,
                day + " " + t.format(DateTimeFormatter.ofPattern("HH:mm")), a.title));
            return;
        }
        nextAlarm.setText(R.string.no_alarms);
    }

    /** Show alarms that are CURRENTLY ringing, with snooze + stop. */
    private void fillRinging() {
        ringStrip.removeAllViews();
        // One red row per ringing alarm; an empty result leaves the strip with no children, so it
        // takes no space.
        for (Alarms.Alarm a : Alarms.ringing(this)) {
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
            Ui.pressable(r, Ui.BAD, 10, this);
            TextView msg = Ui.text(this, "⏰ " + Alarms.line(a), 15, Color.WHITE, true);
            msg.setSingleLine(true);
            msg.setEllipsize(TextUtils.TruncateAt.END);
            r.addView(msg, new LinearLayout.LayoutParams(0, -2, 1f));
            r.addView(Ui.button(this, getString(R.string.alarm_snooze_n, Store.snoozeMin(this)),
                Color.WHITE, Ui.BAD, v -> Alarms.snooze(this, a, Store.snoozeMin(this))));
            r.addView(Ui.button(this, getString(R.string.alarm_stop), Color.WHITE, Ui.BAD,
                v -> Alarms.stop(this, a)), Ui.lpMargin(this, -2, -2, 0f, 4, 0, 0, 0));
            ringStrip.addView(r, Ui.lpMargin(this, -1, -2, 0f, 0, 3, 0, 3));
        }
    }

    // ---- month grid -------------------------------------------------------

    private void fillGrid() {
        gridBox.removeAllViews();
        DayOfWeek first = firstDay();

        LinearLayout head = new LinearLayout(this);
        // A blank corner above the week-number column, with the same 0.7 weight, so the weekday
        // labels line up with the day cells.
        head.addView(Ui.text(this, "", 11, Ui.DIM, false), new LinearLayout.LayoutParams(0, -2, 0.7f));
        for (int i = 0; i < 7; i++) {
            // DayOfWeek.plus wraps around, so a Sunday start yields Sunday through Saturday.
            TextView d = Ui.text(this, cap(first.plus(i).getDisplayName(TextStyle.SHORT, loc)), 12, Ui.DIM, true);
            d.setGravity(Gravity.CENTER);
            head.addView(d, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        gridBox.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LocalDate d = month.atDay(1);
        while (d.getDayOfWeek() != first) d = d.minusDays(1);
        LocalDate today = LocalDate.now();
        boolean holOn = Store.showHolidays(this);
        for (int row = 0; row < 6; row++) {
            // Only the sixth row can be dropped, when it would start after the month's last day. A
            // 28-day month starting on the first weekday fills four rows; the fifth row, entirely
            // next month, is still drawn and the sixth is skipped. A 31-day month starting in the
            // sixth column needs and keeps all six rows.
            if (row == 5 && !d.getMonth().equals(month.getMonth()) && d.isAfter(month.atEndOfMonth())) break;
            LinearLayout rowBox = new LinearLayout(this);
            // week-number column: the ISO week that holds most of the row, also when it starts on Sunday
            TextView wk = Ui.text(this, String.valueOf(d.plusDays(3).get(WeekFields.ISO.weekOfWeekBasedYear())),
                    11, Ui.DIM, false);
            wk.setGravity(Gravity.CENTER);
            rowBox.addView(wk, new LinearLayout.LayoutParams(0, -1, 0.7f));
            for (int c = 0; c < 7; c++) {
                rowBox.addView(cell(d, d.getMonth().equals(month.getMonth()), d.equals(today), d.equals(sel), holOn),
                        new LinearLayout.LayoutParams(0, -1, 1f));
                d = d.plusDays(1);
            }
            // Rows have a fixed 50dp height whatever their content.
            gridBox.addView(rowBox, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        }
    }

    private View cell(LocalDate d, boolean inMonth, boolean today, boolean selected, boolean holOn) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Ui.dpFixed(this, 10));
        // A translucent fill marks the selected day; today gets an accent ring instead, and both
        // can apply to the same cell.
        bg.setColor(selected ? 0x33FFB300 : Color.TRANSPARENT);
        if (today) bg.setStroke(Ui.dpFixed(this, 2), Ui.ACCENT);
        c.setBackground(bg);

        // red-day colouring, when holidays are shown
        boolean holiday = holOn && Holidays.red(d);
        // Days outside the month are dimmed and never take holiday red.
        int num = !inMonth ? 0x55FFFFFF : (holiday ? Ui.BAD : Ui.TEXT);
        TextView n = Ui.text(this, String.valueOf(d.getDayOfMonth()), 15, num, today || selected);
        n.setGravity(Gravity.CENTER);
        c.addView(n);

        // Three separate queries decide the markers: the event count, whether a note exists, and
        // whether any marks exist.
        int ev = cal.countOn(d);
        boolean nt = !cal.noteOn(d).isEmpty();
        boolean hasMarks = !cal.marksOn(d).isEmpty();
        if (ev > 0 || nt || hasMarks) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // At most three event dots; for example, five events still show three.
            for (int i = 0; i < Math.min(ev, 3); i++) append(sb, "●", inMonth ? Ui.ACCENT : 0x66FFB300);
            if (hasMarks) append(sb, "●", inMonth ? Ui.GOOD : 0x662EB872);
            if (nt) append(sb, "▪", Ui.INFO);
            TextView dots = Ui.text(this, sb, 8, Ui.DIM, false);
            dots.setGravity(Gravity.CENTER);
            dots.setSingleLine(true);
            c.addView(dots);
        }
        c.setClickable(true);
        // Each cell's lambda captures its own date, because d is a parameter here.
        c.setOnClickListener(v -> select(d));
        // Selecting first makes the day card show the day the new event is being added to.
        c.setOnLongClickListener(v -> { // long-press = quick add on that day
            select(d);
            EventDialog.show(this, null, d);
            return true;
        });
        return c;
    }

    private static void append(SpannableStringBuilder sb, String s, int color) {
        // The span covers only the characters just appended; EXCLUSIVE_EXCLUSIVE keeps later
        // appends from inheriting this colour.
        int start = sb.length();
        sb.append(s);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    void select(LocalDate d) {
        sel = d;
        // Realigns the shown month with the selected day, undoing any earlier paging away from it.
        month = YearMonth.from(d);
        refresh();
    }

    // ---- day card -----------------------------------------------------------

    private void fillDay() {
        dayBox.removeAllViews();
        String head = cap(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", loc).format(sel));
        dayBox.addView(Ui.text(this, head, 19, Ui.TEXT, true));
        // The ISO week number of the selected day itself.
        StringBuilder sub = new StringBuilder(getString(R.string.week_n,
                sel.get(WeekFields.ISO.weekOfWeekBasedYear())));
        // Holiday details only when the setting is on; Holidays.of can still return null, which is
        // why hd is checked below.
        Holidays.Day hd = Store.showHolidays(this) ? Holidays.of(sel) : null;
        if (hd != null) {
            sub.append("  ·  ").append(getString(hd.nameRes));
        }
        dayBox.addView(Ui.text(this, sub.toString(), 13, (hd != null && hd.red) ? Ui.BAD : Ui.DIM, false));

        // Each mark can be hidden by long-press, after confirmation.
        for (String who : cal.marksOn(sel)) {
            TextView m = Ui.text(this, Cal.markText(who), 15, Ui.GOOD, false);
            m.setPadding(0, Ui.dp(this, 6), 0, 0);
            markHideOnLongPress(m, who);
            dayBox.addView(m);
        }

        List<Ev> events = cal.eventsOn(sel);
        if (events.isEmpty()) {
            TextView empty = Ui.text(this, getString(R.string.nothing_planned), 15, Ui.DIM, false);
            empty.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
            dayBox.addView(empty);
        }
        for (Ev e : events) {
            dayBox.addView(eventRow(e), Ui.lpMargin(this, -1, -2, 0f, 0, 8, 0, 0));
        }

        String note = cal.noteOn(sel);
        // With no note, the row invites adding one. Tapping it opens NoteDialog for whatever sel
        // is at tap time.
        TextView noteView = Ui.text(this, note.isEmpty() ? "📝 " + getString(R.string.add_note) : "📝 " + note,
                15, note.isEmpty() ? Ui.DIM : Ui.TEXT, false);
        noteView.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        Ui.pressable(noteView, Ui.CARD, 12, this);
        noteView.setOnClickListener(v -> NoteDialog.show(this, sel));
        dayBox.addView(noteView, Ui.lpMargin(this, -1, -2, 0f, 0, 14, 0, 0));

        dayBox.addView(Ui.button(this, "+ " + getString(R.string.new_event), Ui.ACCENT, Color.BLACK,
                v -> EventDialog.show(this, null, sel)),
                Ui.lpMargin(this, -1, -2, 0f, 0, 14, 0, 0));
    }

    /** Long-press a mark to hide it, after a confirmation. */
    private void markHideOnLongPress(TextView v, String who) {
        // Hiding happens only on the positive button; refresh() then redraws every place that
        // listed the mark.
        v.setOnLongClickListener(x -> {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.hide_mark_title)
                .setMessage(getString(R.string.hide_mark_msg, Cal.markText(who)))
                .setPositiveButton(R.string.hide_mark_yes, (d, w) -> { cal.hideMark(who); refresh(); })
                .setNegativeButton(R.string.cancel, null)
                .show();
            return true;
        });
    }

    // ---- week view ---------------------------------------------------------

    private void fillWeek() {
        listBox.removeAllViews();
        // Seven blocks starting from the first weekday of sel's week, each with its own add button
        // and note line.
        LocalDate first = weekFirst(sel);
        for (int i = 0; i < 7; i++) {
            listBox.addView(dayBlock(first.plusDays(i), true),
                Ui.lpMargin(this, -1, -2, 0f, 0, 0, 0, 8));
        }
    }

    // ---- agenda view --------------------------------------------------------

    /** One scrolling list of upcoming days that have something on them. */
    private void fillAgenda() {
        listBox.removeAllViews();
        LocalDate today = LocalDate.now();
        // The range is inclusive. With agendaDays at 60 it runs from today through today plus 59
        // days.
        LocalDate last = today.plusDays(agendaDays - 1);
        // Occurrences are fetched once for the whole range and then matched to each day by
        // comparing e.d with the day's ISO text.
        List<Ev> occ = cal.occurrencesBetween(today, last);
        int shown = 0;
        for (LocalDate d = today; !d.isAfter(last); d = d.plusDays(1)) {
            List<Ev> dayEvents = new ArrayList<>();
            for (Ev e : occ) if (e.d.equals(d.toString())) dayEvents.add(e);
            List<String> marks = cal.marksOn(d);
            // Only events and marks make a day appear; notes are not checked, and blocks built
            // without the add option never show notes.
            if (dayEvents.isEmpty() && marks.isEmpty()) continue;
            shown++;
            listBox.addView(dayBlock(d, false, dayEvents),
                Ui.lpMargin(this, -1, -2, 0f, 0, 0, 0, 8));
        }
        // When no day qualifies, the message states how many days were searched.
        if (shown == 0) {
            TextView none = Ui.text(this, getString(R.string.agenda_empty, agendaDays), 15, Ui.DIM, false);
            none.setPadding(Ui.dp(this, 6), Ui.dp(this, 14), 0, Ui.dp(this, 6));
            listBox.addView(none);
        }
        // The agenda always ends with a button that extends it by 60 more days.
        listBox.addView(Ui.button(this, getString(R.string.agenda_more, 60), Ui.BTN, Ui.TEXT,
            v -> { agendaDays += 60; refresh(); }),
            Ui.lpMargin(this, -1, -2, 0f, 0, 6, 0, 0));
    }

    /** A day = header ([+] optional) + holiday, marks and events. A red day's
     *  header reads in red. */
    private View dayBlock(LocalDate d, boolean withAdd) {
        // The week view uses this overload, which asks Cal for the day's events; the agenda passes
        // its pre-filtered list to the other one.
        return dayBlock(d, withAdd, cal.eventsOn(d));
    }

    private View dayBlock(LocalDate d, boolean withAdd, List<Ev> eventsOfDay) {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        boolean today = d.equals(LocalDate.now());
        // The selected day uses the same translucent fill as in the month grid.
        Ui.pressable(b, d.equals(sel) ? 0x33FFB300 : Ui.CARD, 12, this);
        b.setOnClickListener(v -> select(d));

        Holidays.Day hd = Store.showHolidays(this) ? Holidays.of(d) : null;
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Today and tomorrow get a word in front of the short date; other days get no prefix.
        String prefix = today ? getString(R.string.today) + " · "
            : (d.equals(LocalDate.now().plusDays(1)) ? getString(R.string.tomorrow) + " · " : "");
        // Red for a red day; otherwise today in the accent colour, the rest plain.
        TextView t = Ui.text(this, prefix + cap(DateTimeFormatter.ofPattern("EEE d MMM", loc).format(d)),
            16, (hd != null && hd.red) ? Ui.BAD : (today ? Ui.ACCENT : Ui.TEXT), true);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        // Only the week view passes withAdd, so only it shows the per-day add button.
        if (withAdd) head.addView(Ui.button(this, getString(R.string.add_short),
            Ui.BTN, Ui.ACCENT, v -> EventDialog.show(this, null, d)));
        b.addView(head, new LinearLayout.LayoutParams(-1, -2));
        if (hd != null) {
            b.addView(Ui.text(this, getString(hd.nameRes), 12.5f, hd.red ? Ui.BAD : Ui.DIM, false));
        }

        for (String who : cal.marksOn(d)) {
            TextView m = Ui.text(this, Cal.markText(who), 14, Ui.GOOD, false);
            m.setPadding(0, Ui.dp(this, 4), 0, 0);
            markHideOnLongPress(m, who);
            b.addView(m);
        }
        for (Ev e : eventsOfDay) b.addView(eventRow(e), Ui.lpMargin(this, -1, -2, 0f, 0, 6, 0, 0));
        // Notes are shown only in the week view. A day with no note, events or marks gets a dash
        // so it does not look empty by mistake.
        if (withAdd) {
            String note = cal.noteOn(d);
            if (!note.isEmpty()) {
                TextView nt = Ui.text(this, "📝 " + note, 14, Ui.TEXT, false);
                nt.setPadding(0, Ui.dp(this, 6), 0, 0);
                nt.setOnClickListener(v -> NoteDialog.show(this, d));
                b.addView(nt);
            } else if (eventsOfDay.isEmpty() && cal.marksOn(d).isEmpty()) {
                b.addView(Ui.text(this, "—", 14, Ui.DIM, false));
            }
        }
        return b;
    }

    // ---- event row ------------------------------------------------------------

    private View eventRow(Ev e) {
        // In the narrow month view the row gets the card colour; elsewhere the page background.
        LinearLayout row = new LinearLayout(this);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.pressable(row, (!wide && view.equals("month")) ? Ui.CARD : Ui.BG, 12, this);
        // Whether the entry is mine decides the time colour and what peopleTag shows.
        boolean mine = cal.isMine(e);
        TextView time = Ui.text(this, e.t, 18, mine ? Ui.ACCENT : Ui.INFO, true);
        time.setPadding(0, 0, Ui.dp(this, 12), 0);
        row.addView(time, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.text(this, e.x, 16, Ui.TEXT, false));
        // People first, then place and comment, then the reminder.
        String people = peopleTag(e, mine);
        if (!people.isEmpty()) {
            col.addView(Ui.text(this, people, 12.5f, mine ? Ui.DIM : Ui.INFO, false));
        }
        if (!e.pl.isEmpty()) {
            col.addView(Ui.text(this, "📍 " + e.pl, 12.5f, Ui.DIM, false));
        }
        if (!e.cm.isEmpty()) {
            col.addView(Ui.text(this, "💬 " + e.cm, 12.5f, Ui.DIM, false));
        }
        // Always added, so a row without reminders still says so explicitly.
        col.addView(Ui.text(this, remindText(e), 12.5f, Ui.DIM, false));
        // A repeating event shows a summary of how it repeats.
        if (e.repeats()) {
            col.addView(Ui.text(this, "🔁 " + EventDialog.repeatSummary(this, e),
                12.5f, Ui.DIM, false));
        }
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        // Passing the event and a null date opens it for editing rather than for creating a new
        // one.
        row.setOnClickListener(v -> EventDialog.show(this, e, null));
        return row;
    }

    /** Who a row came from or is for, and who it is about. Someone else's entry gets
     *  a label ("from X"); one of mine says who it is FOR when there are several people. */
    String peopleTag(Ev e, boolean mine) {
        // For example, an entry of mine with several people and a non-empty e.w gives the audience
        // part, then the "about" part, joined by a spaced dot. With one person and an empty e.w
        // the result is empty and eventRow adds no line.
        List<String> bits = new ArrayList<>();
        if (!mine) bits.add("👤 " + getString(R.string.from_person, cal.makerName(e)));
        else if (cal.people().size() > 1) {
            bits.add((e.shared() ? "👥 " : "🔒 ") + EventDialog.audienceText(this, e));
        }
        if (!e.w.isEmpty()) {
            bits.add(getString(R.string.about_label, TextUtils.join(", ", e.w)));
        }
        return TextUtils.join("  ·  ", bits);
    }

    /** The reminders on one row, in spelled-out terms — never a bare "1440". */
    String remindText(Ev e) {
        // An empty reminder list gives one muted-bell line.
        if (e.r.isEmpty()) return "🔕 " + getString(R.string.no_reminder);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < e.r.size(); i++) {
            if (i > 0) sb.append(",  ");
            // Offsets for which e.isSoft is true get a bell, the rest an alarm clock. For example,
            // [10, 1440] with neither soft reads as two alarm-clock entries joined by a comma and
            // two spaces.
            sb.append(e.isSoft(e.r.get(i)) ? "🔔 " : "⏰ ").append(remindName(this, e.r.get(i)));
        }
        return sb.toString();
    }

    /** Spelled-out name of a reminder offset given in minutes. */
    static String remindName(Context c, int m) {
        // Only 0, 10, 30, 60 and 1440 have their own strings; any other value, say 45, goes into
        // the rem_other format with the number.
        switch (m) {
            case 0: return c.getString(R.string.rem_0);
            case 10: return c.getString(R.string.rem_10);
            case 30: return c.getString(R.string.rem_30);
            case 60: return c.getString(R.string.rem_60);
            case 1440: return c.getString(R.string.rem_1440);
            default: return c.getString(R.string.rem_other, m);
        }
    }

    // ---- sync -----------------------------------------------------------------

    private void syncNow() {
        // Without a configured server, the user gets a long toast and no sync is started.
        if (!Sync.configured(this)) { Toast.makeText(this, R.string.sync_no_server, Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(this, R.string.syncing, Toast.LENGTH_SHORT).show();
        // The callback can outlive the activity; once it is destroyed, neither the result toast
        // nor a repaint happens.
        Sync.now(this, (ok, m) -> {
            if (isDestroyed()) return;
            Toast.makeText(this, m, Toast.LENGTH_LONG).show();
            refresh();
        });
    }

    @Override
    public void onBackPressed() {
        // Back first returns the selection to today from any other day; only when today is already
        // selected does it fall through to the default behaviour.
        if (!sel.equals(LocalDate.now())) { select(LocalDate.now()); return; }
        super.onBackPressed();
    }

    private void registerBackGesture() {
        // From Android 13 the back gesture is delivered through this dispatcher, so it is routed
        // into the same onBackPressed logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }
}
