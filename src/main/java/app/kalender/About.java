/*
 * Builds and shows an About dialog entirely in code: line() makes each centred TextView, show()
 * stacks them in a vertical column and hands that column to a dark AlertDialog whose OK button
 * only closes it.
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The About dialog: icon, name, version and tagline. Uses no resources of its own. */
final class About {

    private About() {}

    /** Shows the dialog; an empty version leaves out the version line. */
    static void show(Activity a, String icon, String name, String version, String tagline) {
        // 20 dp in pixels, e.g. 60 at density 3.0; this one value pads the column, halved at the
        // bottom and above the tagline.
        int p = Math.round(20 * a.getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(p, p, p, p / 2);
        col.addView(line(a, icon, 44, false));
        col.addView(line(a, name, 22, true));
        // version must not be null, since isEmpty on null throws.
        if (!version.isEmpty()) col.addView(line(a, "Version " + version, 14, false));
        TextView t = line(a, tagline, 15, false);
        t.setPadding(0, p / 2, 0, 0);
        col.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(col)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }

    /**
     * size is in sp, the unit setTextSize(float) uses.
     */
    private static TextView line(Activity a, String s, float size, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }
}
