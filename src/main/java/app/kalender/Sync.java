package app.kalender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wires Cal to the relay: which relay and key, when to sync,
 * and the manual / automatic / background triggers.
 *
 * Settings kept in Store:
 *   syncUrl    the server URL (or the Cfg default)
 *   syncKey    the shared sync key
 *   syncEvery  minutes between background syncs (0 = off)
 */
final class Sync {

    private Sync() {
    }

    /** Server URL: the user's setting, or the built-in one. */
    static String url(Context ctx) {
        String u = Store.syncUrl(ctx).trim();
        // A URL of only spaces counts as unset and falls back to the built-in relay.
        return u.isEmpty() ? Cfg.relayUrl() : u;
    }

    /** Sync key: the user's own, but only if the URL is the user's too; otherwise
     *  the built-in one. This way the built-in key is not mixed with the user's own server. */
    static String key(Context ctx) {
        String k = Store.syncKey(ctx).trim();
        // A user key without a user URL is ignored, so the built-in relay always gets the built-in
        // key.
        return !k.isEmpty() && !Store.syncUrl(ctx).trim().isEmpty() ? k : Cfg.relayKey();
    }

    /** A valid server URL (https or http, longer than 10 characters). */
    static boolean validUrl(String u) {
        return u != null && (u.startsWith("https://") || u.startsWith("http://"))
                && u.length() > 10;
    }

    /** Is a server and a matching key present (own or built-in)? */
    static boolean configured(Context ctx) {
        // The key is trimmed first, so 8 non-blank-edged characters are the minimum.
        return validUrl(url(ctx)) && key(ctx).length() >= 8;
    }

    // --- Run now ------------------------------------------------------------

    interface Done {
        void done(boolean ok, String info);
    }

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /** A sync after the current one, so a request during a sync is not lost. */
    private static volatile boolean again = false;
    /** The callback of the latest caller that arrived during a sync; the follow-up reports to it. */
    private static volatile Done waiting;
    /** Broadcast action of the background sync alarm. */
    static final String ACTION_SYNC = "app.kalender.SYNC";

    /** The delayed sync scheduled by request(); replaced by each new request. */
    private static Runnable pending;

    /**
     * Debounces: each call drops the previously posted run, so a burst of calls gives one sync
     * delayMs after the last call.
     */
    static void request(final Context ctx, long delayMs) {
        final Context app = ctx.getApplicationContext();
        if (!configured(app)) {
            return;
        }
        // pending is read and replaced without a lock, so callers need to stay on one thread.
        if (pending != null) {
            Lib.MAIN.removeCallbacks(pending);
        }
        // No result callback; errors still reach Cal via now().
        pending = () -> now(app, null);
        Lib.MAIN.postDelayed(pending, delayMs);
    }

    /** Sync now, blocking, in a background thread. result is called on the UI thread. */
    static void now(final Context ctx, final Done result) {
        final Context app = ctx.getApplicationContext();
        if (!configured(app)) {
            if (result != null) {
                Lib.ui(() -> result.done(false, app.getString(R.string.sync_no_server)));
            }
            return;
        }
        // Only one sync runs at a time. A caller arriving during a sync only sets the flag, and
        // any number of such callers collapse into one follow-up sync, which reports to the last
        // of their callbacks.
        if (!RUNNING.compareAndSet(false, true)) {
            if (result != null) waiting = result;
            again = true;
            return;
        }
        Lib.BG.execute(() -> {
            boolean ok;
            String info;
            try {
                int[] n = runBlocking(app);
                ok = true;
                info = app.getString(R.string.sync_ok, n[0], n[1]);
            } catch (IOException e) {
                ok = false;
                info = e.getMessage();
                // Stored so statusText shows it in place of the last-sync line.
                Cal.get(app).setError(info);
            } finally {
                // Cleared in finally so a failed sync never blocks later ones.
                RUNNING.set(false);
            }
            final boolean fok = ok;
            final String finfo = info;
            Lib.ui(() -> {
                if (result != null) {
                    result.done(fok, finfo);
                }
                // Checked after the callback on the UI thread and cleared before re-running, so
                // the follow-up runs once.
                if (again) {
                    again = false;
                    Done next = waiting;
                    waiting = null;
                    now(app, next);
                }
            });
        });
    }

    /**
     * One complete sync exchange, blocking, no main thread:
     * push pending items -> take the people list -> apply remote items.
     * Runs a second exchange while people are held back.
     *
     * @return {pushed, fetched}
     */
    static int[] runBlocking(final Context ctx) throws IOException {
        final Cal cal = Cal.get(ctx);
        if (!configured(ctx)) {
            throw new IOException(ctx.getString(R.string.sync_no_server));
        }
        int pushedTotal = 0;
        int fetchedTotal = 0;
        // At most two exchanges per call.
        for (int loop = 0; loop < 2; loop++) {
            // Read before the push, since the pushBody flags and the repeat test both compare
            // against this value.
            final int vBefore = Store.relayVersion(ctx);
            final JSONObject items = cal.pushBody(vBefore >= 2, vBefore >= 3);
            try {
                final JSONObject req = new JSONObject();
                req.put("since", cal.seq);
                req.put("items", items);
                final byte[] resp = request(url(ctx), key(ctx), "POST", "sync",
                        req.toString().getBytes(StandardCharsets.UTF_8),
                        "application/json");
                final JSONObject r = new JSONObject(new String(resp, StandardCharsets.UTF_8));
                // A reply without "v" is treated as version 1.
                Store.setRelayVersion(ctx, r.optInt("v", 1));
                cal.setPeople(r.optString("me", ""), r.optJSONObject("people"));
                // Only now, after a confirmed push: clear the pending flag and remember the seqs
                cal.markPushed(items);
                // A missing "seq" is passed as 0.
                final int got = cal.applyRemote(r.optJSONObject("items"), r.optLong("seq"));
                pushedTotal += items.length();
                fetchedTotal += got;
                // Called with running totals, so after the second exchange it sees the sum of
                // both.
                cal.syncDone(pushedTotal, fetchedTotal);
            } catch (JSONException | RuntimeException e) {
                // JSON errors, and malformed items that fail while applied, become IOException,
                // so callers handle a single exception type.
                throw new IOException(ctx.getString(R.string.sync_bad_answer));
            }
            // A second exchange only if the relay version rose, is at least 2,
            // and people are still held back.
            if (Store.relayVersion(ctx) <= vBefore || Store.relayVersion(ctx) < 2
                    || !cal.hasHeldBack()) {
                break;
            }
        }
        return new int[]{pushedTotal, fetchedTotal};
    }

    /**
     * An HTTP call to the relay.
     *
     * @return the response body
     */
    static byte[] request(String base, String key, String method, String path,
            byte[] body, String ctype) throws IOException {
        final URL url = new URL(base.endsWith("/") ? base + path : base + "/" + path);
        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod(method);
            // 10 s to connect, 25 s to wait for data.
            con.setConnectTimeout(10000);
            con.setReadTimeout(25000);
            // Redirects are not followed, so the key header goes only to the configured host.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("X-Calendar-Key", key);
            con.setRequestProperty("User-Agent", "Kalender/1");
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", ctype);
                // The body length is known up front, so it is streamed without buffering.
                con.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            final int code = con.getResponseCode();
            // 401 and 429 get their own messages before the generic check for 400 and above.
            if (code == 401) {
                throw new IOException("The server did not accept this key. Check the key in Settings.");
            }
            if (code == 429) {
                throw new IOException("The server says: too many requests. Try again in a while.");
            }
            if (code >= 400) {
                throw new IOException("The server answered " + code + ".");
            }
            return readAll(con.getInputStream());
        } catch (UnknownHostException e) {
            throw new IOException("No connection to the server (no network?).");
        } catch (SocketTimeoutException e) {
            throw new IOException("The server did not answer in time.");
        } catch (ConnectException e) {
            throw new IOException("No connection to the server.");
        } finally {
            con.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[16384];
            int n;
            // read returns -1 at the end; 0 cannot occur with a non-empty buffer.
            while ((n = s.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Status line for Settings: last sync + pending changes. */
    static String statusText(Context ctx) {
        final Cal cal = Cal.get(ctx);
        if (!configured(ctx)) {
            return ctx.getString(R.string.sync_no_server);
        }
        // A stored error takes precedence over the last-sync time.
        if (!cal.lastError.isEmpty()) {
            return cal.lastError;
        }
        final int w = cal.waiting();
        String s;
        // 0 means no sync has completed yet.
        if (cal.lastSync == 0) {
            s = ctx.getString(R.string.sync_never);
        } else {
            s = ctx.getString(R.string.sync_last,
                    DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(cal.lastSync)));
        }
        // The held-back note is shown only while the relay version is below 3.
        if (Store.relayVersion(ctx) < 3 && cal.hasHeldBack()) {
            s += " · " + ctx.getString(R.string.sync_held_back);
        }
        if (w > 0) {
            s += " · " + ctx.getResources().getQuantityString(R.plurals.sync_waiting, w, w);
        }
        return s;
    }

    // --- Background sync ----------------------------------------------------

    private static PendingIntent bgPi(Context ctx) {
        final Intent i = new Intent(ctx, SyncReceiver.class).setAction(ACTION_SYNC);
        // Same intent and request code 77 yield the same PendingIntent, so cancel and re-arm
        // affect this one alarm. FLAG_IMMUTABLE is required from Android 12 on.
        return PendingIntent.getBroadcast(ctx, 77, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * (Re)arms the sync alarm to syncEvery minutes from now. Does nothing
     * (but removes any old alarm) if the interval is 0 or no server is set.
     * Errors from arming the alarm are not thrown back into the caller.
     */
    static void scheduleBackground(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        final int every = Store.syncEvery(app);
        // An interval of 0 or less, or no server, cancels the alarm.
        if (every <= 0 || !configured(app)) {
            am.cancel(bgPi(app));
            return;
        }
        // One-shot alarm; SyncReceiver re-arms it after each run. The long multiply avoids int
        // overflow: every=60 gives 3,600,000 ms.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + every * 60_000L, bgPi(app));
        } catch (RuntimeException ignored) {
        }
    }

}
