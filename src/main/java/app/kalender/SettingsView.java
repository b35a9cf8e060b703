/*
 * Builds the settings dialog as one scrolling column of sections, and each control writes its
 * choice straight to Store. Language, screen and week-start chips dismiss the dialog and recreate
 * the activity. Snooze and background-interval chips dismiss the dialog and call show again, so
 * the highlight moves to the new value. The holiday toggle relabels itself in place. Every server
 * button goes through saveSync, which checks the address and key before saving. peopleSection
 * encodes the default audience as a string for Store. leftOut lists hidden marks and events and
 * rebuilds that list after each "show again".
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Inställningsdialogen: språk, bildskärm, larm, server, synk, hjälp med mera. */
final class SettingsView {
    private SettingsView() {
    }

    static void show(Activity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 12));

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The dialog is created, not shown, before any section is built, so the chip lambdas below
        // can capture dlg and dismiss it. It only appears at dlg.show() at the end, once every row
        // is in place.
        AlertDialog dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();

        col.addView(Ui.text(a, a.getString(R.string.settings), 20, Ui.TEXT, true));

        // Språk. Byts direkt, aktiviteten byggs om.
        col.addView(head(a, R.string.s_language));
        LinearLayout lrow = new LinearLayout(a);
        String curLang = Store.lang(a);
        int[] lnames = {R.string.lang_auto, R.string.lang_sv, R.string.lang_en, R.string.lang_ru};
        // lnames is indexed by position in Lang.CODES, so the two arrays must have the same length
        // and order. A longer CODES would throw ArrayIndexOutOfBoundsException here.
        for (int j = 0; j < Lang.CODES.length; j++) {
            String v = Lang.CODES[j];
            // A chip is highlighted only when its code equals the stored one. On click the dialog
            // is dismissed before recreate(), so it is closed before the activity is rebuilt in
            // the new language.
            TextView c = Ui.chip(a, a.getString(lnames[j]), curLang.equals(v), x -> {
                Store.setLang(a, v);
                dlg.dismiss();
                a.recreate();
            });
            lrow.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 0, 6, 0));
        }
        col.addView(scroll(a, lrow));

        // Bildskärm: auto, telefon eller surfplatta.
        col.addView(head(a, R.string.s_screen));
        LinearLayout srow = new LinearLayout(a);
        String cur = Store.screen(a);
        // These must be the exact strings Store.screen documents, and vals and names must line up
        // index by index.
        String[] vals = {"auto", "phone", "tablet"};
        int[] names = {R.string.scr_auto, R.string.scr_phone, R.string.scr_tablet};
        for (int j = 0; j < vals.length; j++) {
            final String v = vals[j];
            TextView c = Ui.chip(a, a.getString(names[j]), cur.equals(v), x -> {
                Store.setScreen(a, v);
                dlg.dismiss();
                a.recreate();
            });
            srow.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 0, 6, 0));
        }
        col.addView(scroll(a, srow));

        // Veckans första dag: auto, måndag eller söndag.
        col.addView(head(a, R.string.s_calendar));
        LinearLayout wrow = new LinearLayout(a);
        String curWeek = Store.weekStart(a);
        // These match the values Store.weekStart documents. "auto" reuses the screen section's
        // auto label.
        String[] wvals = {"auto", "mon", "sun"};
        int[] wnames = {R.string.scr_auto, R.string.wk_mon, R.string.wk_sun};
        for (int j = 0; j < wvals.length; j++) {
            final String v = wvals[j];
            TextView c = Ui.chip(a, a.getString(wnames[j]), curWeek.equals(v), x -> {
                Store.setWeekStart(a, v);
                dlg.dismiss();
                a.recreate();
            });
            wrow.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 0, 6, 0));
        }
        col.addView(Ui.text(a, a.getString(R.string.s_week_start), 13, Ui.DIM, false));
        col.addView(scroll(a, wrow));

        // Helgdagar av eller på. Huvudvyn ritas om direkt.
        TextView ht = Ui.chip(a, "", false, null);
        toggle(a, ht, R.string.s_holidays, Store.showHolidays(a));
        ht.setOnClickListener(x -> {
            // The flag is flipped and then read back, so the label always shows the stored value.
            // Only a MainActivity host is redrawn here.
            Store.setShowHolidays(a, !Store.showHolidays(a));
            toggle(a, ht, R.string.s_holidays, Store.showHolidays(a));
            if (a instanceof MainActivity) ((MainActivity) a).refresh();
        });
        col.addView(ht, Ui.lpMargin(a, -2, -2, 0, 6, 2, 0, 2));

        col.addView(head(a, R.string.s_alarms));
        col.addView(Ui.text(a, a.getString(R.string.s_snooze), 13, Ui.DIM, false));
        LinearLayout snrow = new LinearLayout(a);
        // Chips are painted only when created, so a pick dismisses the dialog and rebuilds it with
        // show(a) to move the highlight. Example: picking 15 stores 15, and the new dialog
        // highlights the 15 chip.
        for (int m : new int[]{5, 10, 15, 30}) {
            TextView c = Ui.chip(a, a.getString(R.string.n_min, m), Store.snoozeMin(a) == m,
                    x -> {
                        Store.setSnoozeMin(a, m);
                        dlg.dismiss();
                        show(a);
                    });
            snrow.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 0, 6, 0));
        }
        col.addView(scroll(a, snrow));
        col.addView(Ui.text(a, a.getString(R.string.s_alarms_note), 12.5f, Ui.DIM, false));
        // Provlarm.
        col.addView(Ui.button(a, a.getString(R.string.try_alarm), Ui.BTN, Ui.TEXT, v -> {
            Alarms.test(a, 10);
            Toast.makeText(a, R.string.try_alarm_started, Toast.LENGTH_LONG).show();
            // The dialog closes after the test alarm starts, so the alarm is not hidden behind it.
            dlg.dismiss();
        }), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        col.addView(head(a, R.string.s_server));
        TextView stat = Ui.text(a, Sync.statusText(a), 14, Ui.DIM, false);
        col.addView(stat);
        col.addView(Ui.text(a, a.getString(R.string.s_events_count,
                Cal.get(a).size()), 13, Ui.DIM, false));
        // Both fields are prefilled from the current sync settings. The key field then has its
        // input type replaced with password entry, overriding the URI type that field() set.
        FixedCursorEditText url = field(a, a.getString(R.string.s_address), Sync.url(a));
        FixedCursorEditText key = field(a, a.getString(R.string.s_key), Sync.key(a));
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(url, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
        col.addView(key, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
        LinearLayout row = new LinearLayout(a);
        row.addView(Ui.button(a, a.getString(R.string.save), Ui.BTN, Ui.TEXT, v -> {
            // The status line refreshes only when saveSync accepts the input. On rejection
            // saveSync has already shown the bad-address toast.
            if (saveSync(a, url.getText().toString(), key.getText().toString()))
                stat.setText(Sync.statusText(a));
        }), Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
        // Klistra in kopplingskod ur urklippet; adress och nyckel fylls i och sparas.
        row.addView(Ui.button(a, a.getString(R.string.paste_code), Ui.BTN, Ui.TEXT, v -> {
            // A null result means the clipboard held no recognisable code. A code whose app field
            // is empty is accepted, and one naming any app other than "kalender" is refused.
            // Otherwise the fields are filled and saved through the same validation as Save, so a
            // bad code still ends at the bad-address toast.
            Pairing.Code pc = Pairing.parse(clipboardText(a));
            if (pc == null)
                Toast.makeText(a, R.string.code_not_found, Toast.LENGTH_LONG).show();
            else if (!pc.app.isEmpty() && !pc.app.equals("kalender"))
                Toast.makeText(a, a.getString(R.string.code_other_app, pc.app), Toast.LENGTH_LONG).show();
            else {
                url.setText(Pairing.baseUrl(pc.url));
                key.setText(pc.key);
                if (saveSync(a, url.getText().toString(), key.getText().toString())) {
                    stat.setText(Sync.statusText(a));
                    Toast.makeText(a, R.string.code_taken, Toast.LENGTH_LONG).show();
                }
            }
        }), Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
        col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
        col.addView(Ui.button(a, a.getString(R.string.sync_now), Ui.BTN, Ui.TEXT, v -> {
            // Whatever is currently in the fields is saved first, and invalid input stops here
            // before any sync starts.
            if (!saveSync(a, url.getText().toString(), key.getText().toString())) return;
            stat.setText(R.string.syncing);
            Sync.now(a, (ok, msg) -> {
                // The callback may arrive after the activity is gone. The status view is only
                // touched while the activity still exists, but the toast is always shown.
                if (!a.isDestroyed()) stat.setText(Sync.statusText(a));
                Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
            });
        }), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
        col.addView(Ui.text(a, a.getString(R.string.s_background), 13, Ui.DIM, false));
        LinearLayout bg = new LinearLayout(a);
        // 0 is labelled "off", matching Store.syncEvery. After storing the choice, the background
        // schedule is redone and the dialog is rebuilt so the highlight follows.
        for (int m : new int[]{0, 15, 30, 60}) {
            TextView c = Ui.chip(a, m == 0 ? a.getString(R.string.off)
                            : a.getString(R.string.n_min, m), Store.syncEvery(a) == m,
                    x -> {
                        Store.setSyncEvery(a, m);
                        Sync.scheduleBackground(a);
                        dlg.dismiss();
                        show(a);
                    });
            bg.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 0, 6, 0));
        }
        col.addView(scroll(a, bg));
        col.addView(Ui.text(a, a.getString(R.string.s_server_note), 12.5f, Ui.DIM, false));

        peopleSection(a, col, dlg);

        col.addView(head(a, R.string.help));
        LinearLayout hrow = new LinearLayout(a);
        hrow.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                x -> help(a)), Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
        hrow.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT,
                x -> {
                    // If the package lookup throws, v stays empty and the About dialog still
                    // opens.
                    String v = "";
                    try {
                        v = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }
                    About.show(a, "📅", a.getString(R.string.app_name), v, a.getString(R.string.about_tagline));
                }), Ui.lpMargin(a, 0, -2, 1, 4, 0, 4, 0));
        hrow.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                x -> License.show(a)), Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
        col.addView(hrow);

        // Uppdateringar.
        col.addView(head(a, R.string.set_update_title));
        col.addView(Ui.text(a, a.getString(R.string.set_update_note), 12.5f, Ui.DIM, false));
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a),
                Ui.BTN, Ui.TEXT, x -> UpdateCheck.status(a)),
                Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        // Showing happens last, after every section including peopleSection has been added to col.
        dlg.show();
    }

    /* ------------------------------------------------------------------
     * Folk. Den här telefonens namn i delningen, samt standardmottagarna.
     * ------------------------------------------------------------------ */
    private static void peopleSection(Activity a, LinearLayout col, AlertDialog dlg) {
        Cal cal = Cal.get(a);
        col.addView(head(a, R.string.s_people));

        // Namnet på den här telefonen, och listan över alla.
        Map<String, String> people = cal.people();
        // This falls back to the raw id when the people map holds no name for this phone. The full
        // list is shown only when there is at least one other person.
        String mine = people.containsKey(cal.me) ? people.get(cal.me) : cal.me;
        col.addView(Ui.text(a, a.getString(R.string.s_you_are, mine), 14, Ui.TEXT, false));
        if (people.size() > 1)
            col.addView(Ui.text(a,
                    a.getString(R.string.s_people_list, TextUtils.join(", ", people.values())),
                    13, Ui.DIM, false));
        col.addView(Ui.text(a, a.getString(R.string.s_people_note), 12.5f, Ui.DIM, false));

        // Standardmottagarna.
        Map<String, String> others = cal.people();
        others.remove(cal.me);
        if (!others.isEmpty()) {
            col.addView(Ui.text(a, a.getString(R.string.s_default_vis), 13, Ui.DIM, false),
                    Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));
            // every and picked hold the audience being edited, in single-element and mutable
            // holders so the lambdas can change them. Their four combinations are: only me; the
            // picked ids; everyone; everyone except the picked ids. They are passed to
            // EventDialog.startAudience before the first paint.
            boolean[] every = {false};
            TreeSet<String> picked = new TreeSet<>();
            EventDialog.startAudience(a, others, every, picked);
            TextView me = Ui.chip(a, a.getString(R.string.vis_me), false, null);
            TextView all = Ui.chip(a, a.getString(R.string.vis_all), false, null);
            Map<String, TextView> chips = new LinkedHashMap<>();
            // paint recolours every chip and then stores the encoded audience. In "all" mode a
            // picked person is shown with a ✖ and unhighlighted, meaning excluded. Examples: every
            // true with picked {b} stores "allx:b"; every false with picked {c, a} stores
            // "ids:a,c", since TreeSet keeps ids sorted.
            Runnable paint = () -> {
                EventDialog.paintChip(a, me, !every[0] && picked.isEmpty());
                EventDialog.paintChip(a, all, every[0]);
                for (Map.Entry<String, TextView> e : chips.entrySet()) {
                    boolean gone = every[0] && picked.contains(e.getKey());
                    e.getValue().setText((gone ? "✖ " : "") + others.get(e.getKey()));
                    EventDialog.paintChip(a, e.getValue(), every[0] ? !gone : picked.contains(e.getKey()));
                }
                Store.setDefaultAudience(a, every[0]
                        ? (picked.isEmpty() ? "all" : "allx:" + TextUtils.join(",", picked))
                        : (picked.isEmpty() ? "me" : "ids:" + TextUtils.join(",", picked)));
            };
            // Choosing "me" or "all" clears any individual picks, so each mode starts from its
            // plain form.
            me.setOnClickListener(v -> { every[0] = false; picked.clear(); paint.run(); });
            all.setOnClickListener(v -> { every[0] = true; picked.clear(); paint.run(); });
            Flow flow = new Flow(a);
            flow.addView(me, Ui.lpMargin(a, -2, -2, 0, 0, 3, 6, 3));
            flow.addView(all, Ui.lpMargin(a, -2, -2, 0, 0, 3, 6, 3));
            for (Map.Entry<String, String> e : others.entrySet()) {
                String id = e.getKey();
                TextView c = Ui.chip(a, e.getValue(), false, v -> {
                    // remove returns false when the id was absent, so one click toggles
                    // membership.
                    if (!picked.remove(id)) picked.add(id);
                    paint.run();
                });
                chips.put(id, c);
                flow.addView(c, Ui.lpMargin(a, -2, -2, 0, 0, 3, 6, 3));
            }
            col.addView(flow, new LinearLayout.LayoutParams(-1, -2));
            // The first paint runs after the chips map is filled, so every chip gets its colour.
            // It also writes the default audience once when the dialog opens.
            paint.run();
        }
        // Utan åsyn. Evenemang någon annan delat, men som jag valt bort.
        col.addView(Ui.button(a, a.getString(R.string.s_left_out), Ui.BTN, Ui.TEXT,
                v -> leftOut(a)), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    }

    /* ------------------------------------------------------------------
     * Utan åsyn. Allt jag valt bort; här kan det visas igen.
     * ------------------------------------------------------------------ */
    static void leftOut(Activity a) {
        Cal cal = Cal.get(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 6));
        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        AlertDialog dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.s_left_out)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();
        // fill sits in a one-element array so the buttons it creates can call it again and rebuild
        // the list after each change.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            // The column is emptied first, otherwise every rebuild would append duplicate rows.
            col.removeAllViews();
            List<Ev> flat = cal.hiddenEvents();
            Set<String> marks = Store.hiddenMarks(a);
            // The empty notice appears only when there are neither hidden marks nor hidden events.
            if (flat.isEmpty() && marks.isEmpty())
                col.addView(Ui.text(a, a.getString(R.string.left_out_none), 15, Ui.DIM, false));
            // Markeringar som jag valt bort.
            for (String mk : marks) {
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(Ui.text(a, Cal.markText(mk), 14, Ui.GOOD, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(Ui.button(a, a.getString(R.string.show_again), Ui.BTN, Ui.TEXT,
                        v -> { cal.showMark(mk); fill[0].run(); }));
                col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
            }
            for (Ev e : flat) {
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout info = new LinearLayout(a);
                info.setOrientation(LinearLayout.VERTICAL);
                info.addView(Ui.text(a, e.d + "  " + e.t, 13, Ui.ACCENT, true));
                info.addView(Ui.text(a, e.title() + "  ("
                        + a.getString(R.string.from_person, cal.makerName(e)) + ")", 14, Ui.TEXT, false));
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(Ui.button(a, a.getString(R.string.show_again), Ui.BTN, Ui.TEXT,
                        v -> { cal.setOverride(e.id, false, null, null, false); fill[0].run(); }));
                col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
            }
        };
        fill[0].run();
        dlg.show();
    }

    /** Sparar synkningen. Tomt slår av; annars krävs giltig adress och en nyckel på minst 8 tecken. */
    static boolean saveSync(Context ctx, String rawUrl, String key) {
        // Null counts as empty, and both values are trimmed. Both empty turns sync off by storing
        // blanks, and still returns true. If only one is empty, the input goes on to validation.
        String u = rawUrl == null ? "" : rawUrl.trim();
        String k = key == null ? "" : key.trim();
        if (u.isEmpty() && k.isEmpty()) {
            Store.setSync(ctx, "", "");
            Sync.scheduleBackground(ctx);
            return true;
        }
        // The key must have at least 8 characters after trimming. Example: key " 1234567 " trims
        // to 7 characters and is rejected, and the same toast covers a bad address.
        if (!Sync.validUrl(u) || k.length() < 8) {
            Toast.makeText(ctx, R.string.s_bad_address, Toast.LENGTH_LONG).show();
            return false;
        }
        // The stored address is normalised through Pairing.baseUrl. Rescheduling follows every
        // successful save, so an interval change or a turned-off server takes effect.
        Store.setSync(ctx, Pairing.baseUrl(u), k);
        Sync.scheduleBackground(ctx);
        return true;
    }

    /** Första bitens text ur urklippet, tom om inget finns. */
    static String clipboardText(Context ctx) {
        try {
            ClipboardManager cm = (ClipboardManager)
                    ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing manager, no clip or a clip with zero items all give "". coerceToText turns
            // non-text items into text where possible.
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return "";
            CharSequence t = clip.getItemAt(0).coerceToText(ctx);
            return t == null ? "" : t.toString();
        } catch (RuntimeException ignored) {
            // Ett oläsbart urklipp ska inte krascha appen.
            return "";
        }
    }

    /**
     * Builds a single-line, URI-style text field without suggestions, with a rounded card
     * background. Callers may override the input type afterwards.
     */
    private static FixedCursorEditText field(Context a, String hint, String value) {
        FixedCursorEditText f = new FixedCursorEditText(a);
        f.setHint(hint);
        f.setHintTextColor(Ui.DIM);
        f.setText(value);
        f.setSingleLine(true);
        f.setTextColor(Ui.TEXT);
        // The 14-point base size is multiplied by Ui.scale, like the other text in the dialog.
        f.setTextSize(Ui.scale * 14);
        f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        f.setBackground(Ui.round(Ui.CARD, 10, a));
        f.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        return f;
    }

    /**
     * Wraps a chip row in a horizontal scroller without a scroll bar, so rows wider than the
     * dialog can be swiped.
     */
    private static HorizontalScrollView scroll(Context a, LinearLayout inner) {
        HorizontalScrollView s = new HorizontalScrollView(a);
        s.setHorizontalScrollBarEnabled(false);
        s.addView(inner);
        return s;
    }

    private static void toggle(Activity a, TextView t, int key, boolean on) {
        // The label is rebuilt from the resource every time, with a checked or unchecked box in
        // front.
        t.setText((on ? "☑  " : "☐  ") + a.getString(key));
    }

    private static TextView head(Activity a, int key) {
        TextView t = Ui.text(a, a.getString(key), 13, Ui.ACCENT, true);
        // The top padding separates each section from the one above it.
        t.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 4));
        return t;
    }

    static void help(Activity a) {
        // Two resources are concatenated into one selectable text, so the people help always
        // follows the general help.
        TextView t = Ui.text(a, a.getString(R.string.help_text) + a.getString(R.string.people_help),
                14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        t.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
