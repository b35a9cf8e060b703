/*
 * Replaces the system text cursor with a bar painted after the normal text drawing, in the current
 * text colour. Because the platform cursor is switched off, nothing else redraws when the caret
 * moves or focus changes, so those callbacks invalidate the view to get onDraw run again.
 */
package app.kalender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An EditText that draws its own solid cursor bar in onDraw instead of the
 * system cursor. cursorVisible is forced off; the bar is re-invalidated on
 * selection and focus changes.
 */
public class FixedCursorEditText extends EditText {

    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    /**
     * Keeps the bar in step with later colour changes, since the constructor only copies the
     * colour present at creation.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int dir, Rect prev) {
        super.onFocusChanged(focused, dir, prev);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout l = getLayout();
        int s = getSelectionStart();
        // The bar is drawn only in a focused field with a collapsed selection; a range selection,
        // no caret or no layout yet draws nothing extra.
        if (l == null || !isFocused() || s < 0 || s != getSelectionEnd()) return;
        int line = l.getLineForOffset(s);
        float x = l.getPrimaryHorizontal(s) + getCompoundPaddingLeft();
        float top = l.getLineTop(line) + getExtendedPaddingTop();
        float bot = l.getLineBottom(line) + getExtendedPaddingTop();
        // The bar is two density units wide but never under 2 pixels, so at density 3 it is 6
        // pixels.
        float w = Math.max(2, getResources().getDisplayMetrics().density * 2);
        canvas.drawRect(x, top, x + w, bot, bar);
    }
}
