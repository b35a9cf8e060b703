/*
 * Builds and runs the event editor dialog in code, and a read-only view for events the current
 * user does not own, where only personal reminders can be set. show() keeps all edit state in
 * one-element arrays and collections that the listener lambdas capture. Small paint runnables
 * redraw the widgets from that state after each change. Save copies the state into an Ev and hands
 * it to Cal. For one occurrence of a repeating event, save and delete first ask for a scope, and
 * saveSeries applies a whole-series edit by shifting the original's start and exception dates. The
 * remaining static helpers format repeat and audience text, paint chips, and pick a default start
 * time.
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** The "New event" / "Change event" dialog, plus the read-only view of someone else's event. */
final class EventDialog {
    /**
     * No instances; every member is static.
     */
    private EventDialog() {}

    /** Repeat kinds; "" = does not repeat. */
    private static final String[] FREQ = {"", "d", "w", "m", "y"};
    /**
     * Parallel to FREQ by index: chip i shows FREQ_LABEL[i] and selects FREQ[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] FREQ_LABEL = {R.string.rep_none, R.string.rep_day, R.string.rep_week,
            R.string.rep_month, R.string.rep_year};

    /**
     * Convenience overload with no prefill and no after-save callback, so a new event starts on
     * day at defaultTime with empty fields.
     */
    static void show(Activity host, Ev existing, LocalDate day) {
        show(host, existing, day, null, null);
    }

    /** @param onSaved run after a NEW event was saved. */
    static void show(Activity host, Ev existing, LocalDate day, Ev prefill, Runnable onSaved) {
        // Events that isMine rejects open the read-only foreign view, and nothing below runs for
        // them.
        if (existing != null && !Cal.get(host).isMine(existing)) { showForeign(host, existing); return; }
        boolean createNew = existing == null;
        // Used only when creating. An existing event always keeps its own date, and a prefill with
        // an empty date falls back to day.
        LocalDate startDate = createNew && prefill != null && !prefill.d.isEmpty()
                ? prefill.date() : day;   // a prefill may carry its own date
        // One-element arrays let the picker callbacks reassign the value, because captured locals
        // must be effectively final. The paint runnable and Save always read the current element.
        LocalDate[] date = {createNew ? startDate : existing.date()};
        // A new event takes the prefill time when it is non-empty, otherwise defaultTime for the
        // chosen date. An edited event keeps its stored time.
        LocalTime[] time = {createNew ? (prefill != null && !prefill.t.isEmpty()
                                         ? prefill.time() : defaultTime(date[0])) : existing.time()};
        // A key that is absent means that reminder is off (state 0). The TreeMap keeps the minutes
        // sorted, so the lists built at Save come out in ascending order.
        TreeMap<Integer, Integer> rem = new TreeMap<>(); // minutes → state: 1 show alert, 2 soft
        // A new event starts with a single 0-minute reminder in alert state.
        if (createNew) rem.put(0, 1);
        else for (int m : existing.r)
            rem.put(m, existing.isSoft(m) ? 2 : 1);

        // repeat settings
        String[] freqBox = {createNew ? "" : existing.rf};
        // The interval starts at 1 for new events. The end box holds either "" for no end or an
        // ISO date string, which LocalDate.parse reads back later.
        int[] intervalBox = {createNew ? 1 : existing.ri};
        String[] endBox = {createNew ? "" : existing.re};

        // The language code from Lang sets the weekday and month names used in the date button
        // text.
        Locale locale = new Locale(Lang.code(host));
        LinearLayout col = new LinearLayout(host);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(host, 18), Ui.dp(host, 12), Ui.dp(host, 18), Ui.dp(host, 6));
        ScrollView sc = new ScrollView(host);
        sc.addView(col);

        col.addView(Ui.text(host, host.getString(createNew ? R.string.new_event : R.string.change_event),
                20, Ui.TEXT, true));

        TextView dateBtn = Ui.button(host, "", Ui.BTN, Ui.TEXT, null);
        TextView timeBtn = Ui.button(host, "", Ui.BTN, Ui.ACCENT, null);
        // Redraws both buttons from date[0] and time[0]. It runs once here and again after each
        // picker callback.
        Runnable paint = () -> {
            dateBtn.setText(MainActivity.cap(DateTimeFormatter.ofPattern("EEE d MMM yyyy", locale).format(date[0])));
            timeBtn.setText(time[0].format(DateTimeFormatter.ofPattern("HH:mm")));
        };
        paint.run();
        // DatePickerDialog months are 0-based and LocalDate months are 1-based. That is why the
        // picker opens with month minus 1 and the callback adds 1: March opens as 2 and comes back
        // as 2, which is stored as 3.
        dateBtn.setOnClickListener(v -> new DatePickerDialog(host,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        (picker, y, m, d) -> { date[0] = LocalDate.of(y, m + 1, d); paint.run(); },
                date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
        timeBtn.setOnClickListener(v -> new TimePickerDialog(host,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        (picker, h, m) -> { time[0] = LocalTime.of(h, m); paint.run(); },
                time[0].getHour(), time[0].getMinute(), true).show());
        LinearLayout when = new LinearLayout(host);
        when.addView(dateBtn, Ui.lpMargin(host, 0, -2, 2, 0, 10, 4, 0));
        when.addView(timeBtn, Ui.lpMargin(host, 0, -2, 1, 4, 10, 0, 0));
        col.addView(when, new LinearLayout.LayoutParams(-1, -2));

        FixedCursorEditText et = new FixedCursorEditText(host);
        et.setHint(R.string.event_text_hint);
        et.setHintTextColor(Ui.DIM);
        et.setTextColor(Ui.TEXT);
        et.setTextSize(Ui.scale * 16);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        et.setGravity(Gravity.TOP | Gravity.START);
        et.setBackground(Ui.round(Ui.CARD, 10, host));
        et.setPadding(Ui.dp(host, 12), Ui.dp(host, 10), Ui.dp(host, 12), Ui.dp(host, 10));
        // Editing shows the stored text. A new event shows the prefill text when there is one,
        // otherwise the field stays empty.
        if (!createNew) et.setText(existing.x);
        else if (prefill != null) et.setText(prefill.x);
        col.addView(et, Ui.lpMargin(host, -1, -2, 0, 0, 10, 0, 0));

        // optional details, prefilled when given
        FixedCursorEditText placeField = oneLineField(host, R.string.place_hint,
                createNew ? (prefill == null ? "" : prefill.pl) : existing.pl);
        FixedCursorEditText commentField = oneLineField(host, R.string.comment_hint,
                createNew ? (prefill == null ? "" : prefill.cm) : existing.cm);
        // These calls undo the single-line setup from oneLineField, so the comment field wraps and
        // shows up to 4 lines.
        commentField.setSingleLine(false);
        commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentField.setMaxLines(4);
        col.addView(placeField, Ui.lpMargin(host, -1, -2, 0, 0, 8, 0, 0));
        col.addView(commentField, Ui.lpMargin(host, -1, -2, 0, 0, 8, 0, 0));

        TextView rh = Ui.text(host, host.getString(R.string.remind_me), 13, Ui.ACCENT, true);
        rh.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 4));
        col.addView(rh);
        Flow remChips = new Flow(host);
        // One chip per reminder choice, each painted from its current state in rem.
        for (int mins : Ev.REMIND_CHOICES) {
            TextView chip = Ui.chip(host, "", false, null);
            paintReminder(host, chip, mins, rem.containsKey(mins) ? rem.get(mins) : 0);
            chip.setOnClickListener(v -> {
                // Each click cycles 0 → 1 → 2 → 0 using (state + 1) % 3. For example, a chip in
                // soft state 2 goes to (2 + 1) % 3 = 0, and its key is removed, so rem only ever
                // holds active reminders.
                int next = ((rem.containsKey(mins) ? rem.get(mins) : 0) + 1) % 3;
                if (next == 0) rem.remove(mins); else rem.put(mins, next);
                paintReminder(host, chip, mins, next);
            });
            remChips.addView(chip, Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
        }
        col.addView(remChips, new LinearLayout.LayoutParams(-1, -2));
        col.addView(Ui.text(host, host.getString(R.string.remind_note), 12.5f, Ui.DIM, false));
        col.addView(Ui.text(host, host.getString(R.string.soft_note), 12.5f, Ui.DIM, false),
                Ui.lpMargin(host, -2, -2, 0, 0, 4, 0, 0));

        // "Repeat": none / days / weeks / months / years, every N, until an optional date
        TextView ph = Ui.text(host, host.getString(R.string.repeat), 13, Ui.ACCENT, true);
        ph.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 4));
        col.addView(ph);
        LinearLayout repBox = new LinearLayout(host);
        repBox.setOrientation(LinearLayout.VERTICAL);
        TextView every = Ui.text(host, "", 15, Ui.TEXT, true);
        every.setGravity(Gravity.CENTER);
        TextView ends = Ui.button(host, "", Ui.BTN, Ui.TEXT, null);
        TextView endsClear = Ui.button(host, "✕", Ui.BTN, Ui.TEXT, null);
        // repPaint reads every freqChips slot, so it must not run before the chip loop below has
        // filled them all. Its first run comes only after the whole repeat section is built.
        TextView[] freqChips = new TextView[FREQ.length];
        Runnable[] repPaint = new Runnable[1];
        // Highlights the chip whose kind equals freqBox, hides the interval and end rows when
        // there is no repeat, and rewrites the interval and end labels from the boxes.
        repPaint[0] = () -> {
            for (int i = 0; i < FREQ.length; i++) {
                boolean sel = FREQ[i].equals(freqBox[0]);
                freqChips[i].setTextColor(sel ? Color.BLACK : Ui.TEXT);
                freqChips[i].setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
                Ui.pressable(freqChips[i], sel ? Ui.ACCENT : Ui.BTN, 20, host);
            }
            repBox.setVisibility(freqBox[0].isEmpty() ? View.GONE : View.VISIBLE);
            // While no repeat is chosen, the hidden label is still given the day kind, so
            // repeatLabel always receives a known kind.
            every.setText(repeatLabel(host, freqBox[0].isEmpty() ? "d" : freqBox[0], intervalBox[0]));
            ends.setText(endBox[0].isEmpty() ? host.getString(R.string.rep_ends_never)
                    : host.getString(R.string.rep_ends_on, endBox[0]));
            endsClear.setVisibility(endBox[0].isEmpty() ? View.GONE : View.VISIBLE);
        };
        Flow repChips = new Flow(host);
        for (int i = 0; i < FREQ.length; i++) {
            final String value = FREQ[i];
            // Picking a kind only changes freqBox. The interval and end date survive, so switching
            // to "none" and back restores them.
            freqChips[i] = Ui.chip(host, host.getString(FREQ_LABEL[i]), false, v -> {
                freqBox[0] = value;
                repPaint[0].run();
            });
            repChips.addView(freqChips[i], Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
        }
        col.addView(repChips, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout step = new LinearLayout(host);
        step.setGravity(Gravity.CENTER_VERTICAL);
        step.addView(Ui.button(host, "−", Ui.BTN, Ui.TEXT, v -> {
            // The interval stays within 1..Ev.MAX_INTERVAL.
            if (intervalBox[0] > 1) intervalBox[0]--;
            repPaint[0].run();
        }));
        step.addView(every, new LinearLayout.LayoutParams(0, -2, 1));
        // The plus button stops at Ev.MAX_INTERVAL, just as minus stops at 1.
        step.addView(Ui.button(host, "+", Ui.BTN, Ui.TEXT, v -> {
            if (intervalBox[0] < Ev.MAX_INTERVAL) intervalBox[0]++;
            repPaint[0].run();
        }));
        repBox.addView(step, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout endRow = new LinearLayout(host);
        endRow.addView(ends, Ui.lpMargin(host, 0, -2, 1, 0, 6, 4, 0));
        endRow.addView(endsClear, Ui.lpMargin(host, -2, -2, 0, 0, 6, 0, 0));
        repBox.addView(endRow, new LinearLayout.LayoutParams(-1, -2));
        ends.setOnClickListener(v -> {
            // The end picker opens on the current end date. With no end date it opens three months
            // after the event date, so an event on the 10th opens the picker on the 10th three
            // months later.
            LocalDate start = endBox[0].isEmpty() ? date[0].plusMonths(3) : LocalDate.parse(endBox[0]);
            new DatePickerDialog(host,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    (picker, y, m, d) -> {
                        // toString gives the ISO yyyy-MM-dd form, which LocalDate.parse reads back
                        // both at Save and when the picker is reopened.
                        endBox[0] = LocalDate.of(y, m + 1, d).toString();
                        repPaint[0].run();
                    }, start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth()).show();
        });
        endsClear.setOnClickListener(v -> {
            endBox[0] = "";
            repPaint[0].run();
        });
        col.addView(repBox, new LinearLayout.LayoutParams(-1, -2));
        col.addView(Ui.text(host, host.getString(R.string.rep_note), 12.5f, Ui.DIM, false),
                Ui.lpMargin(host, -2, -2, 0, 0, 4, 0, 0));
        // The first paint happens only now that every repeat widget exists.
        repPaint[0].run();

        // who sees this event; new events start with the default audience from the settings
        Cal cal = Cal.get(host);
        Map<String, String> others = cal.people();
        others.remove(cal.me);
        // The audience is encoded in two values. all false with an empty set means only me. all
        // false with ids means only those people. all true with an empty set means everyone. all
        // true with ids means everyone except those people.
        boolean[] all = {false};
        TreeSet<String> some = new TreeSet<>();
        // A new event takes the default audience from the settings. An edited event takes its
        // stored vAll and vp.
        if (createNew) startAudience(host, others, all, some);
        else {
            all[0] = existing.vAll;
            some.addAll(existing.vp);
        }
        TextView vh = Ui.text(host, host.getString(R.string.who_sees), 13, Ui.ACCENT, true);
        vh.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 4));
        col.addView(vh);
        // With nobody else known, no audience chips are shown. all and some keep their starting
        // values and are saved unchanged.
        if (others.isEmpty()) {
            col.addView(Ui.text(host, host.getString(R.string.vis_none_yet), 12.5f, Ui.DIM, false));
        } else {
            TextView meChip = Ui.chip(host, host.getString(R.string.vis_me), false, null);
            TextView allChip = Ui.chip(host, host.getString(R.string.vis_all), false, null);
            Map<String, TextView> pchips = new LinkedHashMap<>();
            // The me chip is lit only for the "only me" case. In all mode, person chips are lit
            // unless excluded, and excluded ones get a ✖ prefix. Otherwise a person chip is lit
            // when its id is in the set.
            Runnable paintVis = () -> {
                paintChip(host, meChip, !all[0] && some.isEmpty());
                paintChip(host, allChip, all[0]);
                for (Map.Entry<String, TextView> e : pchips.entrySet()) {
                    boolean excl = all[0] && some.contains(e.getKey());
                    e.getValue().setText((excl ? "✖ " : "") + others.get(e.getKey()));
                    paintChip(host, e.getValue(), all[0] ? !excl : some.contains(e.getKey()));
                }
            };
            // The me and all chips both clear the set. A later person tap therefore adds an
            // inclusion in me mode, or an exclusion in all mode.
            meChip.setOnClickListener(v -> { all[0] = false; some.clear(); paintVis.run(); });
            allChip.setOnClickListener(v -> { all[0] = true; some.clear(); paintVis.run(); });
            Flow wrow = new Flow(host);
            wrow.addView(meChip, Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
            wrow.addView(allChip, Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
            for (Map.Entry<String, String> e : others.entrySet()) {
                String id = e.getKey();
                TextView pc = Ui.chip(host, e.getValue(), false, v -> {
                    // remove returns false when the id was absent, so this single line toggles
                    // membership.
                    if (!some.remove(id)) some.add(id);
                    paintVis.run();
                });
                pchips.put(id, pc);
                wrow.addView(pc, Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
            }
            col.addView(wrow, new LinearLayout.LayoutParams(-1, -2));
            col.addView(Ui.text(host, host.getString(R.string.vis_note), 12.5f, Ui.DIM, false),
                    Ui.lpMargin(host, -2, -2, 0, 0, 2, 0, 0));
            paintVis.run();
        }

        // "About": whom the event is about; further names can be typed comma-separated
        TextView ah = Ui.text(host, host.getString(R.string.about_who), 13, Ui.ACCENT, true);
        ah.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 4));
        col.addView(ah);
        // The insertion-ordered set keeps the selection order and ignores duplicates.
        LinkedHashSet<String> aboutSel = new LinkedHashSet<>();
        if (!createNew) aboutSel.addAll(existing.w);
        else if (prefill != null) aboutSel.addAll(prefill.w);
        // The event's own names are added to the known names, so every selected name gets a chip
        // even when aboutNames does not list it.
        LinkedHashSet<String> known = new LinkedHashSet<>(cal.aboutNames());
        known.addAll(aboutSel);
        Flow aboutRow = new Flow(host);
        for (String name : known) {
            TextView ac = Ui.chip(host, name, false, null);
            paintChip(host, ac, aboutSel.contains(name));
            ac.setOnClickListener(v -> {
                if (!aboutSel.remove(name)) aboutSel.add(name);
                paintChip(host, ac, aboutSel.contains(name));
            });
            aboutRow.addView(ac, Ui.lpMargin(host, -2, -2, 0, 0, 3, 6, 3));
        }
        col.addView(aboutRow, new LinearLayout.LayoutParams(-1, -2));
        FixedCursorEditText aboutNew = new FixedCursorEditText(host);
        aboutNew.setHint(R.string.about_other_hint);
        aboutNew.setHintTextColor(Ui.DIM);
        aboutNew.setTextColor(Ui.TEXT);
        aboutNew.setTextSize(Ui.scale * 15);
        aboutNew.setSingleLine(true);
        aboutNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        aboutNew.setBackground(Ui.round(Ui.CARD, 10, host));
        aboutNew.setPadding(Ui.dp(host, 12), Ui.dp(host, 8), Ui.dp(host, 12), Ui.dp(host, 8));
        col.addView(aboutNew, Ui.lpMargin(host, -1, -2, 0, 0, 4, 0, 0));

        // Buttons get null listeners here and real ones after show(), through getButton. getButton
        // returns null before show(). Listeners set this way also stop the automatic dismiss, so a
        // failed check leaves the editor open.
        AlertDialog.Builder b = new AlertDialog.Builder(host,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sc)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing.
        if (!createNew) b.setNeutralButton(R.string.delete, null);
        AlertDialog dialog = b.create();
        dialog.show();
        // a prefilled new event without a date: open the date picker at once
        if (createNew && prefill != null && prefill.d.isEmpty()) {
            Toast.makeText(host, R.string.photo_pick_date, Toast.LENGTH_LONG).show();
            // Opens the date picker as if the date button had been tapped.
            dateBtn.performClick();
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String txt = et.getText().toString().trim();
            // Text is the only required field. Whitespace-only text counts as empty because it is
            // trimmed first.
            if (txt.isEmpty()) {
                Toast.makeText(host, R.string.event_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // The end date is checked only when a repeat kind is set. isBefore is strict, so an
            // end on the start day itself is accepted.
            if (!freqBox[0].isEmpty() && !endBox[0].isEmpty()
                    && LocalDate.parse(endBox[0]).isBefore(date[0])) {
                Toast.makeText(host, R.string.rep_end_before, Toast.LENGTH_LONG).show();
                return;
            }
            // Field assignments go to a copy, so existing keeps its old values. Its id and occ are
            // still needed by the scope choices below.
            Ev e = createNew ? new Ev() : existing.copy();
            e.d = date[0].toString();
            e.t = time[0].format(DateTimeFormatter.ofPattern("HH:mm"));
            e.x = txt;
            // clip trims and cuts the place to 80 characters and the comment to 300.
            e.pl = clip(placeField.getText().toString(), 80);
            e.cm = clip(commentField.getText().toString(), 300);
            // r lists every active reminder's minutes in ascending order. q lists the subset in
            // soft state 2.
            e.r = new ArrayList<>(rem.keySet());
            e.q = new ArrayList<>();
            for (Map.Entry<Integer, Integer> en : rem.entrySet())
                if (en.getValue() == 2) e.q.add(en.getKey());
            e.rf = freqBox[0];
            e.ri = intervalBox[0];
            e.re = endBox[0];
            e.vAll = all[0];
            e.vp = new ArrayList<>(some);
            LinkedHashSet<String> about = new LinkedHashSet<>(aboutSel);
            // Typed names are split on commas, trimmed, and blank pieces skipped. They are
            // appended after the chip selection, and the set drops exact duplicates.
            for (String g : aboutNew.getText().toString().split(","))
                if (!g.trim().isEmpty()) about.add(g.trim());
            e.w = new ArrayList<>();
            // At most four names are kept, in set order, and each is cut to 40 characters. For
            // example, three selected chips plus typed "A, B" keep the three chips and A.
            for (String g : about) if (e.w.size() < 4)
                e.w.add(g.length() > 40 ? g.substring(0, 40) : g);
            // editing ONE occurrence of a repeating event: choose between this one and all
            if (!createNew && existing.repeats() && !existing.occ.isEmpty()) {
                LocalDate occ = LocalDate.parse(existing.occ);
                new AlertDialog.Builder(host, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(R.string.scope_change_title)
                        .setItems(new CharSequence[]{host.getString(R.string.scope_this),
                                host.getString(R.string.scope_all)}, (d, which) -> {
                            if (which == 0) Cal.get(host).replaceOccurrence(existing.id, occ, e);
                            else saveSeries(host, existing.id, occ, e);
                            dialog.dismiss();
                        }).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            // Plain save, used for new events and for edits that have no occurrence scope.
            Cal.get(host).save(e);
            dialog.dismiss();
            // This runs whenever onSaved is non-null on the plain-save path. The jump target is
            // stored before onSaved runs.
            if (onSaved != null) {
                // the calendar jumps to the saved date; the saved event is shown on screen
                Store.setJumpTo(host, e.d);
                Toast.makeText(host, host.getString(R.string.photo_saved,
                        MainActivity.cap(DateTimeFormatter.ofPattern("EEE d MMM yyyy", locale).format(date[0]))
                                + "  " + e.t + "  " + e.x), Toast.LENGTH_LONG).show();
                onSaved.run();
            }
        });
        // Delete has two paths. A repeating occurrence gets three scopes: only this one, this one
        // and the following, or all. Every other event gets a single yes/no confirmation.
        if (!createNew)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (existing.repeats() && !existing.occ.isEmpty()) {
                    LocalDate occ = LocalDate.parse(existing.occ);
                    new AlertDialog.Builder(host, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setTitle(R.string.scope_delete_title)
                            .setItems(new CharSequence[]{host.getString(R.string.scope_this),
                                    host.getString(R.string.scope_following),
                                    host.getString(R.string.scope_all)}, (d, which) -> {
                                if (which == 0) Cal.get(host).deleteOccurrence(existing.id, occ);
                                else if (which == 1) Cal.get(host).deleteFollowing(existing.id, occ);
                                else Cal.get(host).delete(existing.id);
                                dialog.dismiss();
                            }).setNegativeButton(R.string.cancel, null).show();
                    return;
                }
                new AlertDialog.Builder(host, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setMessage(R.string.delete_ask)
                        .setPositiveButton(R.string.delete, (d, w) -> {
                            Cal.get(host).delete(existing.id);
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            });
    }

    /** After editing ALL occurrences: shift the series by as many days as the occurrence moved and
     *  adopt the edited content for the whole series. */
    static void saveSeries(Context ctx, String id, LocalDate occ, Ev edited) {
        // The stored series is looked up by id, and the edited content is copied onto it field by
        // field.
        Cal cal = Cal.get(ctx);
        Ev origin = cal.byId(id);
        // With no stored series under this id, the edited event is saved as it is.
        if (origin == null) { cal.save(edited); return; }
        // The shift is the number of days the occurrence was moved. If an occurrence on the 12th
        // is saved on the 14th, shift is 2.
        long shift = ChronoUnit.DAYS.between(occ, LocalDate.parse(edited.d));
        // The series keeps its own start date unless shifted. Copying edited.d would move the
        // series start to the occurrence's date.
        origin.t = edited.t;
        origin.x = edited.x;
        origin.pl = edited.pl;
        origin.cm = edited.cm;
        // Fresh lists keep origin from sharing list objects with edited.
        origin.r = new ArrayList<>(edited.r);
        origin.q = new ArrayList<>(edited.q);
        origin.rf = edited.rf;
        origin.ri = edited.ri;
        origin.re = edited.re;
        origin.vAll = edited.vAll;
        origin.vp = new ArrayList<>(edited.vp);
        origin.w = new ArrayList<>(edited.w);
        if (shift != 0) {
            // The series start and every date in rx move by the same shift, so each excluded date
            // still falls on the occurrence it excluded. Each rx entry must be an ISO date that
            // LocalDate.parse accepts.
            origin.d = origin.date().plusDays(shift).toString();
            ArrayList<String> ex = new ArrayList<>();
            for (String x : origin.rx) ex.add(LocalDate.parse(x).plusDays(shift).toString());
            origin.rx = ex;
        }
        cal.save(origin);
    }

    private static String clip(String s, int max) {
        // Null becomes "", and the result is trimmed before it is cut to max characters.
        String t = s == null ? "" : s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** Small one-line input for the optional place/comment details. */
    private static FixedCursorEditText oneLineField(Context ctx, int hint, String value) {
        FixedCursorEditText e = new FixedCursorEditText(ctx);
        e.setHint(hint);
        e.setHintTextColor(Ui.DIM);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(Ui.scale * 15);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setBackground(Ui.round(Ui.CARD, 10, ctx));
        e.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        // A null value shows as an empty field.
        e.setText(value == null ? "" : value);
        return e;
    }

    /**
     * Same on/off look as the frequency chips: black bold text on the accent colour when on,
     * normal text on the button colour when off.
     */
    static void paintChip(Context ctx, TextView c, boolean on) {
        c.setTextColor(on ? Color.BLACK : Ui.TEXT);
        c.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        Ui.pressable(c, on ? Ui.ACCENT : Ui.BTN, 20, ctx);
    }

    /** The audience a NEW event starts with: the user's default from the settings. */
    static void startAudience(Context ctx, Map<String, String> others, boolean[] all,
                               TreeSet<String> some) {
        // The setting is read in four forms. "all" means everyone. "allx:" followed by
        // comma-separated ids means everyone except those ids. "ids:" followed by ids means only
        // those ids. Any other value leaves the "only me" state set just below.
        String d = Store.defaultAudience(ctx);
        all[0] = false;
        some.clear();
        if (d.equals("all")) all[0] = true;
        else if (d.startsWith("allx:")) {
            all[0] = true;
            // substring(5) and substring(4) skip the prefixes. Ids not in others are dropped, so
            // "allx:a,b" with only a known gives all true and some {a}.
            for (String id : d.substring(5).split(",")) if (others.containsKey(id)) some.add(id);
        } else if (d.startsWith("ids:")) {
            for (String id : d.substring(4).split(","))
                if (others.containsKey(id)) some.add(id);
        }
    }

    /** Human-readable audience of an event. */
    static String audienceText(Context ctx, Ev e) {
        // This follows the same four audience cases as the editor. An id with no known name is
        // shown as the raw id.
        Map<String, String> names = Cal.get(ctx).people();
        if (e.vAll && e.vp.isEmpty())
            return ctx.getString(R.string.vis_all);
        if (e.vAll) {
            StringBuilder ex = new StringBuilder();
            for (String id : e.vp) {
                if (ex.length() > 0) ex.append(", ");
                ex.append(names.containsKey(id) ? names.get(id) : id);
            }
            return ctx.getString(R.string.vis_all_except, ex.toString());
        }
        if (e.vp.isEmpty()) return ctx.getString(R.string.vis_me);
        StringBuilder sb = new StringBuilder();
        for (String id : e.vp) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(names.containsKey(id) ? names.get(id) : id);
        }
        return sb.toString();
    }

    /** Someone else's event: you can only set YOUR OWN reminders or leave it out. */
    static void showForeign(Activity a, Ev e) {
        // The maker's name fills the title, the note and the confirmation texts below.
        Cal cal = Cal.get(a);
        String maker = cal.makerName(e);
        Locale locale = new Locale(Lang.code(a));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 6));
        ScrollView sc = new ScrollView(a);
        sc.addView(col);
        col.addView(Ui.text(a, a.getString(R.string.foreign_title, maker), 20, Ui.TEXT, true));
        col.addView(Ui.text(a, MainActivity.cap(DateTimeFormatter.ofPattern("EEE d MMM yyyy", locale)
                        .format(e.date())) + "  " + e.t, 16, Ui.ACCENT, true),
                Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));
        col.addView(Ui.text(a, e.x, 16, Ui.TEXT, false), Ui.lpMargin(a, -2, -2, 0, 0, 4, 0, 0));
        if (!e.w.isEmpty())
            col.addView(Ui.text(a, a.getString(R.string.about_label, join(e.w)), 13, Ui.DIM, false));
        if (!e.pl.isEmpty())
            col.addView(Ui.text(a, a.getString(R.string.place_label, e.pl), 13, Ui.DIM, false));
        if (!e.cm.isEmpty())
            col.addView(Ui.text(a, a.getString(R.string.comment_label, e.cm), 13, Ui.DIM, false));
        if (e.repeats())
            col.addView(Ui.text(a, "🔁 " + repeatSummary(a, e), 13, Ui.DIM, false));
        col.addView(Ui.text(a, a.getString(R.string.foreign_note, maker), 12.5f, Ui.DIM, false),
                Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));

        // The reminder state is seeded from the event's own reminders. The chips below use the
        // same 0/1/2 cycle as the editor.
        TreeMap<Integer, Integer> rem = new TreeMap<>();        // 1 show alert, 2 soft
        for (int m : e.r) rem.put(m, e.isSoft(m) ? 2 : 1);
        TextView rh = Ui.text(a, a.getString(R.string.remind_me), 13, Ui.ACCENT, true);
        rh.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 4));
        col.addView(rh);
        Flow chips = new Flow(a);
        for (int i = 0; i < Ev.REMIND_CHOICES.length; i++) {
            int mins = Ev.REMIND_CHOICES[i];
            TextView chip = Ui.chip(a, "", false, null);
            paintReminder(a, chip, mins, rem.containsKey(mins) ? rem.get(mins) : 0);
            chip.setOnClickListener(v -> {
                int next = ((rem.containsKey(mins) ? rem.get(mins) : 0) + 1) % 3;
                if (next == 0) rem.remove(mins); else rem.put(mins, next);
                paintReminder(a, chip, mins, next);
            });
            chips.addView(chip, Ui.lpMargin(a, -2, -2, 0, 0, 3, 6, 3));
        }
        col.addView(chips, new LinearLayout.LayoutParams(-1, -2));
        col.addView(Ui.text(a, a.getString(R.string.soft_note), 12.5f, Ui.DIM, false),
                Ui.lpMargin(a, -2, -2, 0, 0, 4, 0, 0));

        // The dialog is created before the optional button below, because that button's listener
        // dismisses d. It is shown only after the column is complete.
        AlertDialog d = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sc)
                .setPositiveButton(R.string.save_my_rem, null)
                .setNegativeButton(R.string.close, null)
                .setNeutralButton(R.string.leave_out, null)
                .create();
        // This button is added only when hasOwnReminders reports personal reminders for the event.
        // Its call passes nulls with a final true, while the Save call below passes the chosen
        // lists with false.
        if (cal.hasOwnReminders(e.id))
            col.addView(Ui.button(a, a.getString(R.string.use_theirs, maker), Ui.BTN, Ui.TEXT,
                    v -> { cal.setOverride(e.id, null, null, null, true); d.dismiss(); }),
                    Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            List<Integer> soft = new ArrayList<>();
            // Soft minutes are the keys in state 2. With every chip off, both lists passed are
            // empty.
            for (Map.Entry<Integer, Integer> en : rem.entrySet()) if (en.getValue() == 2) soft.add(en.getKey());
            cal.setOverride(e.id, null, new ArrayList<>(rem.keySet()), soft, false);
            d.dismiss();
        });
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setMessage(a.getString(R.string.leave_out_ask, maker))
                        .setPositiveButton(R.string.leave_out, (dd, ww) -> {
                            // Leaving the event out happens only after a second confirmation.
                            cal.setOverride(e.id, true, null, null, false);
                            d.dismiss();
                        })
                        .setNegativeButton(R.string.cancel, null).show());
    }

    /**
     * Joins the items with ", " and returns "" for an empty list.
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    static void paintReminder(Context ctx, TextView chip, int mins, int state) {
        String t = MainActivity.remindName(ctx, mins);
        // State 0 leaves the plain name. Any other state adds an icon and bold black text, with
        // the accent colour for state 1 and the INFO colour for state 2.
        if (state == 1) t = "⏰ " + t;       // alarm
        else if (state == 2) t = "🔔 " + t; // soft reminder
        chip.setText(t);
        chip.setTextColor(state == 0 ? Ui.TEXT : Color.BLACK);
        chip.setTypeface(null, state == 0 ? Typeface.NORMAL : Typeface.BOLD);
        Ui.pressable(chip, state == 0 ? Ui.BTN : state == 1 ? Ui.ACCENT : Ui.INFO, 20, ctx);
    }

    /** "Every 2 weeks" and the like; unknown kinds count as days. */
    static String repeatLabel(Context ctx, String freq, int n) {
        // Any n of 1 or less, including 0 or a negative value, gets the fixed "every day/week/…"
        // text.
        if (n <= 1) {
            switch (freq) {
                case "w":  return ctx.getString(R.string.rep_text_w);
                case "m":  return ctx.getString(R.string.rep_text_m);
                case "y":  return ctx.getString(R.string.rep_text_y);
                default:   return ctx.getString(R.string.rep_text_d);
            }
        }
        int res;
        switch (freq) {
            case "w":  res = R.plurals.rep_n_w; break;
            case "m":  res = R.plurals.rep_n_m; break;
            case "y":  res = R.plurals.rep_n_y; break;
            default:   res = R.plurals.rep_n_d; break;
        }
        // n is both the plural quantity and the format argument, so ("w", 3) selects rep_n_w's
        // form for 3 and inserts 3.
        return ctx.getResources().getQuantityString(res, n, n);
    }

    /** The repeat label, followed by the end date if there is one. */
    static String repeatSummary(Context ctx, Ev e) {
        // The end date is appended as its stored ISO string.
        String s = repeatLabel(ctx, e.rf, e.ri);
        if (!e.re.isEmpty()) s += " " + ctx.getString(R.string.rep_until, e.re);
        return s;
    }

    /** For today the next full hour (unless that wraps past midnight), otherwise 9:00. */
    static LocalTime defaultTime(LocalDate day) {
        if (day.equals(LocalDate.now())) {
            // At 14:35 this gives 15:00. At 23:20, adding an hour wraps to 00:20, which becomes
            // 00:00. Because the minutes are always 0 here, only 00:00 fails the check, so that
            // case falls back to 9:00.
            LocalTime t = LocalTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0);
            if (t.isAfter(LocalTime.of(0, 59))) return t;
        }
        return LocalTime.of(9, 0);
    }
}
