package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** Update checks through Google Play's in-app updates, and the note after an update. Generic:
 *  plain English texts and preferences of its own, no resources. */
final class UpdateCheck {
    private UpdateCheck() {}

    /** Small icon of the "updated" notification; the app sets it before afterReplaced. */
    static int SMALL_ICON;

    /** Own preferences: "checked" (time of auto's last check), "offered" (version code found). */
    static final String PREFS = "update_check";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The installed version name and code, e.g. "1.0 (1)"; "" if the lookup fails. */
    @SuppressWarnings("deprecation") // getLongVersionCode needs API 28; versionCode works on all
    static String versionLine(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return p.versionName + " (" + p.versionCode + ")";
        } catch (Exception e) { return ""; }
    }

    /** The update button's label: the offered version once a check found one. */
    static String label(Context c) {
        int v = prefs(c).getInt("offered", 0);
        return v > 0 ? "Update available: version " + v : "Check for updates";
    }

    /** Checks now and shows the result in a dialog. */
    static void status(Activity a) { check(a, true); }

    /** Checks quietly, at most once a day, and offers an update only when one is available. */
    static void auto(Activity a) {
        long now = System.currentTimeMillis();
        if (now - prefs(a).getLong("checked", 0) < DAY) return;
        prefs(a).edit().putLong("checked", now).apply();
        check(a, false);
    }

    /** Posts the "updated" note with the installed version and forgets the offered one. */
    static void afterReplaced(Context c) {
        prefs(c).edit().remove("offered").apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("updated", "App updates",
                NotificationManager.IMPORTANCE_LOW));
        nm.notify("updated", 1, new Notification.Builder(c, "updated")
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getApplicationInfo().loadLabel(c.getPackageManager()))
                .setContentText("Updated to version " + versionLine(c))
                .setAutoCancel(true)
                .build());
    }

    /** Asks Play, remembers the offered version; loud shows any outcome, quiet only an offer. */
    private static void check(Activity a, boolean loud) {
        AppUpdateManager m = AppUpdateManagerFactory.create(a);
        m.getAppUpdateInfo().addOnSuccessListener(info -> {
            boolean avail = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
            prefs(a).edit().putInt("offered", avail ? info.availableVersionCode() : 0).apply();
            // The answer can arrive after the activity is gone.
            if (a.isDestroyed()) return;
            if (avail) offer(a, m, info);
            else if (loud) dialog(a, "Version " + versionLine(a) + " is up to date.");
        }).addOnFailureListener(e -> {
            if (loud && !a.isDestroyed()) dialog(a, "The check failed: " + e.getMessage());
        });
    }

    private static void offer(Activity a, AppUpdateManager m, AppUpdateInfo info) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Updates")
                .setMessage("Version " + info.availableVersionCode() + " is available (installed: "
                        + versionLine(a) + ").")
                .setNegativeButton("Later", null)
                .setPositiveButton("Update", (d, w) -> {
                    boolean started;
                    try {
                        started = m.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, a, 4711);
                    } catch (IntentSender.SendIntentException e) { started = false; }
                    if (!started)
                        Toast.makeText(a, "The update could not be started.", Toast.LENGTH_LONG).show();
                })
                .show();
    }

    private static void dialog(Activity a, String msg) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Updates")
                .setMessage(msg)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
