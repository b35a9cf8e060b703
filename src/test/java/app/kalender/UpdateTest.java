/*
 * Builds MainActivity under Robolectric before each test and presses Settings buttons by their
 * text to check the Help, About and Terms dialogs and the update flow. With no shadow, the update
 * manager answers that no update is available. Tests that apply Offer as the shadow of
 * AppUpdateInfo get version 2 offered instead, and every availability read is counted. The
 * once-a-day test uses that count after moving the "checked" time in UpdateCheck's preferences
 * back. The last test sends ACTION_MY_PACKAGE_REPLACED and checks the posted note and the reset
 * label.
 */
package app.kalender;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings' Help, About and Terms of use; update checks and the note after an update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** Makes the in-app update stand-in offer version 2, and counts the checks. */
    @Implements(AppUpdateInfo.class)
    public static class Offer {
        /**
         * Static, so start sets it back to 0 before each activity is built.
         */
        static int asked;

        @Implementation
        protected int updateAvailability() { asked++; return UpdateAvailability.UPDATE_AVAILABLE; }

        @Implementation
        protected int availableVersionCode() { return 2; }
    }

    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void start() {
        Cal.resetForTest(-1);
        Offer.asked = 0;
        // setup runs the activity's start, and the automatic check runs there, so asked is already
        // 1 when a test body starts.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // Runs posted main-thread work, including task listeners posted from other threads.
        Views.idle();
    }

    /** Clicks the button showing t (a head may show the same text); returns the new dialog. */
    private static String press(View root, String t) {
        // Only a clickable TextView with exactly this text counts, because a dialog head may show
        // the same words. Returns the text of the newest dialog.
        for (View v : Views.all(root))
            if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(t)) {
                v.performClick();
                Views.idle();
                return Views.text(Views.dialog());
            }
        throw new AssertionError("no button \"" + t + "\" in:\n" + Views.text(root));
    }

    @Test
    public void helpAboutAndTerms() {
        View s = Views.settings(a);
        String t = press(s, a.getString(R.string.about));
        // About must show the app name, version "1.0" and the tagline.
        assertTrue(t, t.contains(a.getString(R.string.app_name)) && t.contains("1.0")
                && t.contains(a.getString(R.string.about_tagline)));
        assertTrue(press(s, a.getString(R.string.help)).contains(a.getString(R.string.help_text)));
        t = press(s, a.getString(R.string.terms));
        assertTrue(t.contains(a.getString(R.string.contact_email)));
        // The {CONTACT} placeholder must be replaced by the contact email.
        assertFalse(t.contains("{CONTACT}"));
    }

    @Test
    public void checkButtonShowsUpToDate() {
        // The button label joins the status with version name 1.0 and version code 1.
        assertTrue(press(Views.settings(a), "Check for updates · 1.0 (1)").contains("up to date"));
    }

    @Test
    @Config(shadows = Offer.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void offeredUpdateIsShownAndLabelled() {
        // The start's automatic check has found version 2 and offered it.
        assertTrue(Views.text(Views.dialog()).contains("Version 2 is available"));
        // With the offer, the same button's label names version 2.
        String t = press(Views.settings(a), "Update available: version 2 · 1.0 (1)");
        assertTrue(t, t.contains("Version 2 is available"));
        // The offer dialog's positive button reads "Update".
        assertEquals("Update", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    @Config(shadows = Offer.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void autoChecksOnceADay() {
        assertEquals(1, Offer.asked);
        // Restarting this activity, then building a second one on the same day, must not check
        // again.
        ctl.pause().stop().restart().start().resume();
        Robolectric.buildActivity(MainActivity.class).setup();
        Views.idle();
        assertEquals(1, Offer.asked);
        // A day later.
        SharedPreferences p = a.getSharedPreferences(UpdateCheck.PREFS, 0);
        // Moving "checked" back 25 hours, more than a day, makes the next resume check again.
        p.edit().putLong("checked", p.getLong("checked", 0) - 25 * 3600_000L).apply();
        ctl.pause().stop().restart().start().resume();
        Views.idle();
        assertEquals(2, Offer.asked);
    }

    @Test
    @Config(shadows = Offer.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void packageReplacedPostsUpdatedNote() {
        assertEquals("Update available: version 2", UpdateCheck.label(a));
        // setPackage aims the broadcast at the app's own receiver.
        a.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(a.getPackageName()));
        Views.idle();
        List<Notification> ns = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, ns.size());
        // One note with ic_notify as its icon, and text naming the installed 1.0 (1).
        assertEquals(R.drawable.ic_notify, ns.get(0).getSmallIcon().getResId());
        assertTrue(ns.get(0).extras.getString(Notification.EXTRA_TEXT).contains("1.0 (1)"));
        // The offered version is forgotten.
        assertEquals("Check for updates", UpdateCheck.label(a));
    }
}
