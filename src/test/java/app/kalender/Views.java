package app.kalender;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: finds shown views by their text, the way a user finds them. */
final class Views {
    private Views() {}

    /** Every visible view under v, in screen order. */
    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** All texts shown under v, one per line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        for (View c : all(v))
            if (c instanceof TextView) sb.append(((TextView) c).getText()).append('\n');
        return sb.toString();
    }

    /** The first visible TextView whose text equals t (or starts with it, when none equals). */
    static TextView find(View root, String t) {
        TextView start = null;
        for (View c : all(root)) if (c instanceof TextView) {
            String s = ((TextView) c).getText().toString();
            if (s.equals(t)) return (TextView) c;
            if (start == null && s.startsWith(t)) start = (TextView) c;
        }
        if (start == null) throw new AssertionError("no \"" + t + "\" in:\n" + text(root));
        return start;
    }

    /** Clicks the view showing t (or its clickable parent) and runs what it posted. */
    static void click(View root, String t) {
        View v = find(root, t);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Opens Settings from the header's settings icon; returns the dialog's content. */
    static View settings(Activity a) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()
                    == R.drawable.ic_settings) ((View) v.getParent()).performClick();
        idle();
        return dialog();
    }

    /** Runs the main thread until ok holds, for at most the given seconds (work on Lib.BG runs on real threads). */
    static void waitFor(java.util.function.BooleanSupplier ok, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L;
             !ok.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!ok.getAsBoolean()) throw new AssertionError("not reached in " + seconds + " s");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The content of the dialog shown last. */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }
}
