/*
 * Loads the bundled license text, puts the contact address from resources in place of its
 * placeholder, and shows it in a dark dialog that scrolls and allows text selection.
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The software license, read from assets. */
final class License {

    private License() {}

    /** The license text with the contact email filled in, or "" if it cannot be read. */
    static String text(Context c) {
        // Any failure, including a missing asset, yields an empty string, so the dialog then shows
        // a blank body and does not crash.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the asset in 4096-byte chunks until read reports no more bytes, then decodes
            // the whole buffer as UTF-8 at once, so multibyte characters split across chunks stay
            // intact.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) { return ""; }
    }

    /** Shows the license text in a scrollable dialog. */
    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // Padding is 20 dp at the sides and half that at top and bottom, so at density 2.5 that is
        // 50 and 25 pixels.
        int p = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(p, p / 2, p, p / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
