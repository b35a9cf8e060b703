package app.kalender;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dark, calm look: dark, orange accent, rounded. */
final class Ui {

    private Ui() {
    }

    // --- Theme colours ---
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#FFB300");
    static final int GOOD = Color.parseColor("#2EB872");
    static final int INFO = Color.parseColor("#6CB6FF");
    static final int BAD = Color.parseColor("#E5534B");
    static final int UNKNOWN_GREY = Color.parseColor("#6B7785");

    /** Overall UI scale (fonts, paddings, controls) — 1.0 = default. */
    static float scale = 1f;

    /** dp scaled by the UI scale — for fonts and inner paddings/gaps. */
    static int dp(Context c, float v) {
        // Example: scale=1.2, v=10, density 2.0 gives 24 px.
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * dp WITHOUT scaling — for shapes and hairlines whose proportions are
     * fixed (corner radii, stroke widths, paddings of small tags).
     */
    static int dpFixed(Context c, float v) {
        // Same as dp but ignores scale, so these sizes stay put when the UI scale changes.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Rounded rectangle, fixed corner radius. */
    static GradientDrawable round(int colour, float radiusDp, Context c) {
        final GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        d.setCornerRadius(dpFixed(c, radiusDp));
        return d;
    }

    /** A pressable surface: rounded fill + ripple. */
    static View pressable(View v, int colour, float radiusDp, Context c) {
        // Semi-transparent white ripple over the fill.
        final ColorStateList ripple =
                ColorStateList.valueOf(Color.parseColor("#44FFFFFF"));
        v.setBackground(new RippleDrawable(ripple, round(colour, radiusDp, c), null));
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence t, float sp, int colour, boolean bold) {
        final TextView v = new TextView(c);
        v.setText(t);
        // The sp size is multiplied by the UI scale, so text follows it.
        v.setTextSize(scale * sp);
        v.setTextColor(colour);
        if (bold) {
            v.setTypeface(v.getTypeface(), Typeface.BOLD);
        }
        return v;
    }

    // --- LinearLayout params with margins (scaled by UI scale) ---

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
            int mL, int mT, int mR, int mB) {
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // The margins go through dp, so they follow the UI scale.
        p.setMargins(dp(c, mL), dp(c, mT), dp(c, mR), dp(c, mB));
        return p;
    }

    /** A button: rounded, pressable, big enough for touch targets. */
    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener onClick) {
        final TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // 44 dp at the UI scale keeps a usable touch height.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(onClick);
        return b;
    }

    /** An icon tinted in the given colour. */
    static ImageView icon(Context c, int res, int colour) {
        final ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** An icon-only button: pressable, large enough for touch targets. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener onClick) {
        final LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // A transparent fill; only the ripple shows when pressed.
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(onClick);
        // A 48 dp minimum touch target, at the UI scale.
        b.setMinimumWidth(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        return b;
    }

    /** A simple toggle chip. */
    static TextView chip(Context c, CharSequence t, boolean on, View.OnClickListener onClick) {
        // The on state is black bold text on the accent fill; off is normal text on the button
        // colour.
        final TextView v = text(c, t, 14, on ? Color.BLACK : TEXT, on);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        v.setMinHeight(dp(c, 40));
        pressable(v, on ? ACCENT : BTN, 20, c);
        v.setOnClickListener(onClick);
        return v;
    }

    /**
     * A tiny single-line tag chip. filled: background in the colour,
     * unfilled: just a thin border.
     */
    static TextView pill(Context c, CharSequence t, int colour, boolean filled) {
        final TextView v = text(c, t, 11.5f, filled ? Color.BLACK : colour, true);
        v.setSingleLine(true);
        // Fixed paddings keep the tag's shape the same at any UI scale.
        v.setPadding(dpFixed(c, 7), dpFixed(c, 2), dpFixed(c, 7), dpFixed(c, 2));
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpFixed(c, 9));
        if (filled) {
            bg.setColor(colour);
        } else {
            // Transparent fill; only the 1 dp border carries the colour.
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(dpFixed(c, 1), colour);
        }
        v.setBackground(bg);
        return v;
    }

    /**
     * Colour of step i of n on the gradient from orange #FFB300 to grey-blue #7D8091.
     */
    static int stepColor(int i, int n) {
        // t runs from 0 to 1; n of 1 or less gives t=0 and avoids dividing by zero.
        final float t = n <= 1 ? 0f : (float) i / (n - 1);
        // t=0 gives (255,179,0) = #FFB300, t=1 gives (125,128,145) = #7D8091. n=3, i=1 gives t=0.5
        // and (190,154,73).
        final int r = Math.round(-130f * t + 255f);
        final int g = Math.round(-51f * t + 179f);
        final int b = Math.round(145f * t);
        return Color.rgb(r, g, b);
    }

}
