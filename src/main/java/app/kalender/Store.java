/*
 * Keeps every local setting in one private SharedPreferences file named "kalender", with one
 * getter and setter pair per key. Each getter supplies its own default when the key has never been
 * written. Writes use apply(), which updates the in-memory values at once and saves to disk in the
 * background. Hidden marks are stored as a JSON array string, and the jump-to day is read once and
 * then removed.
 */
package app.kalender;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/** Lokala inställningar. På enheten, inget annat. */
final class Store {
    private Store() {
    }

    private static SharedPreferences p(Context ctx) {
        // The application context is preferred, falling back to ctx when it is null, so every
        // caller reaches the same preferences file.
        Context a = ctx.getApplicationContext();
        if (a == null) a = ctx;
        return a.getSharedPreferences("kalender", Context.MODE_PRIVATE);
    }

    /** Språkkod, "auto" som standard. */
    static String lang(Context ctx) {
        return p(ctx).getString("lang", "auto");
    }

    static void setLang(Context ctx, String v) {
        p(ctx).edit().putString("lang", v).apply();
    }

    /** Bildskärm: "auto", "phone" eller "tablet". */
    static String screen(Context ctx) {
        return p(ctx).getString("screen", "auto");
    }

    static void setScreen(Context ctx, String v) {
        p(ctx).edit().putString("screen", v).apply();
    }

    /** Snooze-tid i minuter. Sätts under Inställningar. */
    static int snoozeMin(Context ctx) {
        // This defaults to 10 minutes, one of the values SettingsView offers.
        return p(ctx).getInt("snooze", 10);
    }

    static void setSnoozeMin(Context ctx, int minutes) {
        p(ctx).edit().putInt("snooze", minutes).apply();
    }

    /** Synkintervall i minuter. 0 betyder av. */
    static int syncEvery(Context ctx) {
        // This defaults to 30 minutes, so background sync is on until turned off.
        return p(ctx).getInt("sync_every", 30);
    }

    static void setSyncEvery(Context ctx, int minutes) {
        p(ctx).edit().putInt("sync_every", minutes).apply();
    }

    /** Serverns adress. */
    static String syncUrl(Context ctx) {
        return p(ctx).getString("sync_url", "");
    }

    static String syncKey(Context ctx) {
        return p(ctx).getString("sync_key", "");
    }

    static void setSync(Context ctx, String url, String key) {
        // URL and key are written in one edit, so they are applied together.
        p(ctx).edit().putString("sync_url", url).putString("sync_key", key).apply();
    }

    /** Larmlistan, som JSON. */
    static String alarmsJson(Context ctx) {
        // Defaults are an empty JSON array for alarms and an empty object for done alarms, and the
        // caller parses the string.
        return p(ctx).getString("alarms", "[]");
    }

    static void setAlarmsJson(Context ctx, String json) {
        p(ctx).edit().putString("alarms", json).apply();
    }

    /** Utförda larm, som JSON. */
    static String doneJson(Context ctx) {
        return p(ctx).getString("done", "{}");
    }

    static void setDoneJson(Context ctx, String json) {
        p(ctx).edit().putString("done", json).apply();
    }

    /** Om notisbehörigheten redan efterfrågats. */
    static boolean askedNotifications(Context ctx) {
        return p(ctx).getBoolean("asked_notif", false);
    }

    static void setAskedNotifications(Context ctx) {
        // This can only set the flag to true, and nothing here clears it.
        p(ctx).edit().putBoolean("asked_notif", true).apply();
    }

    /** Veckoraden: "auto", "mon" eller "sun". */
    static String weekStart(Context ctx) {
        return p(ctx).getString("week_start", "auto");
    }

    static void setWeekStart(Context ctx, String v) {
        p(ctx).edit().putString("week_start", v).apply();
    }

    static int relayVersion(Context ctx) {
        // This is 0 when no value has been stored.
        return p(ctx).getInt("relay_v", 0);
    }

    static void setRelayVersion(Context ctx, int v) {
        p(ctx).edit().putInt("relay_v", v).apply();
    }

    /** Vyn som senast valdes, "month" som standard. */
    static String view(Context ctx) {
        return p(ctx).getString("view", "month");
    }

    static void setView(Context ctx, String v) {
        p(ctx).edit().putString("view", v).apply();
    }

    /** Standardmottagarna: "me", "all", "allx:a,b" eller "ids:a,b". */
    static String defaultAudience(Context ctx) {
        return p(ctx).getString("default_v", "me");
    }

    static void setDefaultAudience(Context ctx, String v) {
        p(ctx).edit().putString("default_v", v).apply();
    }

    /** Markeringar jag valt bort, sparade som JSON-lista. Syns under Utan åsyn. */
    static Set<String> hiddenMarks(Context ctx) {
        // A TreeSet keeps the marks sorted and merges duplicates. If the stored JSON is invalid,
        // only the entries read before the failure are returned, which is none when the whole
        // string fails to parse.
        Set<String> out = new TreeSet<>();
        try {
            JSONArray arr = new JSONArray(p(ctx).getString("hidden_marks", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (JSONException ignored) {
        }
        return out;
    }

    static void setHiddenMarks(Context ctx, Set<String> set) {
        p(ctx).edit().putString("hidden_marks", new JSONArray(set).toString()).apply();
    }

    /** Hoppa till en viss dag vid nästa öppning. */
    static void setJumpTo(Context ctx, String day) {
        p(ctx).edit().putString("jump_to", day).apply();
    }

    /** Läser och rensar, så att hoppet bara görs en gång. */
    static String takeJumpTo(Context ctx) {
        String d = p(ctx).getString("jump_to", "");
        // The key is removed only when a day was stored. An empty result means no pending jump.
        if (!d.isEmpty()) p(ctx).edit().remove("jump_to").apply();
        return d;
    }

    /** Om helgdagar visas. */
    static boolean showHolidays(Context ctx) {
        // Holidays are shown unless the user has turned them off.
        return p(ctx).getBoolean("holidays", true);
    }

    static void setShowHolidays(Context ctx, boolean on) {
        p(ctx).edit().putBoolean("holidays", on).apply();
    }
}
