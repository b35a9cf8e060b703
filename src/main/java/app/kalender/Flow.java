/*
 * Wraps children into rows: onMeasure and onLayout walk the non-GONE children in the same order
 * with the same break rule, so the rows found while measuring come back when placing. Each child's
 * size counts its margins, and a row is as tall as its tallest child. The layout-params overrides
 * give every child LinearLayout.LayoutParams, which both passes cast to MarginLayoutParams.
 */
package app.kalender;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays its children left to right and starts a new line when the width runs out,
 * honouring the margins of each child's LinearLayout.LayoutParams (see Ui.lpMargin).
 */
final class Flow extends ViewGroup {

    Flow(Context c) { super(c); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int mode = MeasureSpec.getMode(wSpec);
        // With an UNSPECIFIED width nothing wraps and all children share one row; otherwise the
        // room is the width inside the padding.
        int max = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineH = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            // A used width of 0 measures each child against the whole width, not the space left in
            // its row.
            measureChildWithMargins(v, wSpec, 0, hSpec, 0);
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            int w = v.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            int h = v.getMeasuredHeight() + p.topMargin + p.bottomMargin;
            // A child that does not fit on a started line opens the next one.
            if (x > 0 && x + w > max) {
                // E.g. max 100 and children 60 and 50 wide: x is 60, 60 + 50 > 100, so the second
                // starts a row and x becomes 50. A child wider than max alone keeps its row, as x
                // is 0.
                y += lineH;
                x = 0;
                lineH = 0;
            }
            x += w;
            lineH = Math.max(lineH, h);
            widest = Math.max(widest, x);
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        int height = y + lineH + getPaddingTop() + getPaddingBottom();
        // resolveSize caps the size at an AT_MOST limit and takes an EXACTLY size as given.
        setMeasuredDimension(resolveSize(width, wSpec), resolveSize(height, hSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge in the view's own coordinates; with x starting at the left padding this is
        // the measuring rule shifted by that padding.
        int max = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            int w = v.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            int h = v.getMeasuredHeight() + p.topMargin + p.bottomMargin;
            if (x > getPaddingLeft() && x + w > max) {
                y += lineH;
                x = getPaddingLeft();
                lineH = 0;
            }
            v.layout(x + p.leftMargin, y + p.topMargin,
                    x + p.leftMargin + v.getMeasuredWidth(), y + p.topMargin + v.getMeasuredHeight());
            x += w;
            lineH = Math.max(lineH, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params fail this check, so addView converts them through
        // generateLayoutParams(LayoutParams) and the casts hold.
        return p instanceof LinearLayout.LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Width and height carry over into new LinearLayout.LayoutParams.
        return new LinearLayout.LayoutParams(p);
    }
}
