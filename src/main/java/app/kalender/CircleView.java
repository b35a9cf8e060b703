package app.kalender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring tool. One continuous drag around a part of the image traces a ring;
 * its bounding box, in bitmap coordinates, is handed to the {@link Listener}.
 *
 * <p>Contract:
 * <ul>
 *   <li>There is at most one active (unconfirmed) ring; {@link #setBitmap}
 *       clears it and starts fresh.</li>
 *   <li>A second finger discards the ring in progress and pans and zooms instead.</li>
 *   <li>The path is drawn as plain line segments, without smoothing.</li>
 *   <li>A confirmed ring stays drawn (see {@link #addDone}) in its colour.</li>
 *   <li>Rings are reported in bitmap coordinates.</li>
 * </ul>
 */
final class CircleView extends View {

    /** Maximum zoom relative to the fitted image. */
    static final float MAX_ZOOM = 8f;

    interface Listener {

        /** A ring was completed. Reported as the box of the traced path, in bitmap px. */
        void onRing(RectF boxInBitmap);
    }

    private Bitmap bmp;
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pic = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Path path = new Path();
    private final List<float[]> points = new ArrayList<>();

    // confirmed rings, drawn permanently so the user can see what is done
    private final List<RectF> doneBoxes = new ArrayList<>();
    private final List<Integer> doneColors = new ArrayList<>();

    private int color = Ui.ACCENT;
    private Listener listener;

    // zoom floor: the fitted image (and never past MAX_ZOOM)
    private float baseScale = 1f;
    private boolean multi; // a second finger joined — pan/zoom only, never trace

    // drag reference, reset whenever the set of fingers changes
    private float lastX;
    private float lastY;

    private final ScaleGestureDetector scaler;
    private final float minSide;

    CircleView(Context c) {
        super(c);

        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Ui.dpFixed(c, 4));
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);

        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(Ui.dpFixed(c, 3));

        // a drag this small is a fat finger, not a ring
        minSide = Ui.dpFixed(c, 24);

        setBackgroundColor(Color.BLACK);

        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }

        });
    }

    void setListener(Listener l) {
        this.listener = l;
    }

    void setBitmap(Bitmap b) {
        this.bmp = b;

        // A new image starts from a clean sheet.
        doneBoxes.clear();
        doneColors.clear();
        clearCurrent();
        fit();
        invalidate();
    }

    Bitmap bitmap() {
        return bmp;
    }

    void setRingColor(int c) {
        this.color = c;
    }

    /** Keep a confirmed ring on screen in the given colour. */
    void addDone(RectF boxInBitmap, int c) {
        doneBoxes.add(new RectF(boxInBitmap));
        doneColors.add(c);
        invalidate();
    }

    void clearCurrent() {
        path.reset();
        points.clear();
        invalidate();
    }

    boolean hasCurrent() {
        return !points.isEmpty();
    }

    /** "Fit" means the whole image is visible at once — so zoom-out stops there. */
    private void fit() {
        toView.reset();
        toBitmap.reset();
        if (bmp == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float s = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        this.baseScale = s;
        float dx = (getWidth() - bmp.getWidth() * s) / 2f;
        float dy = (getHeight() - bmp.getHeight() * s) / 2f;
        toView.postScale(s, s);
        toView.postTranslate(dx, dy);
        toView.invert(toBitmap);
    }

    /** Zoom a factor around a point, clamped to [baseScale, baseScale * MAX_ZOOM]. */
    void zoomBy(float factor, float fx, float fy) {
        if (bmp == null) {
            return;
        }
        float cur = currentScale();
        float to = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, cur * factor));
        toView.postScale(to / cur, to / cur, fx, fy);
        settle();
    }

    /** Current zoom on the 1× (fit) to {@link #MAX_ZOOM}× scale, for the UI. */
    float zoomLevel() {
        return baseScale <= 0f ? 1f : currentScale() / baseScale;
    }

    private float currentScale() {
        float[] v = new float[9];
        toView.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private void panBy(float dx, float dy) {
        toView.postTranslate(dx, dy);
        settle();
    }

    /**
     * Never let the image wander off-screen. Too small to roam = centre it; larger
     * = its edges never leave a gap.
     */
    private void settle() {
        RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        toView.mapRect(r);

        float dx = 0;
        float dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }

        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }

        toView.postTranslate(dx, dy);
        toView.invert(toBitmap);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bmp == null) {
            return;
        }

        c.drawBitmap(bmp, toView, pic);

        for (int i = 0; i < doneBoxes.size(); i++) {
            RectF r = new RectF(doneBoxes.get(i));
            toView.mapRect(r);
            box.setColor(doneColors.get(i));
            float rad = Ui.dpFixed(getContext(), 10);
            c.drawRoundRect(r, rad, rad, box);
        }

        stroke.setColor(color);
        c.drawPath(path, stroke);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bmp == null) {
            return false;
        }

        scaler.onTouchEvent(e);

        int act = e.getActionMasked();

        if (act == MotionEvent.ACTION_POINTER_DOWN) {
            multi = true;
            clearCurrent(); // a second finger discards the trace in progress
            lastX = centroidX(e, -1);
            lastY = centroidY(e, -1);
            return true;
        }

        if (multi) {
            if (act == MotionEvent.ACTION_MOVE && e.getPointerCount() >= 2) {
                float cx = centroidX(e, -1);
                float cy = centroidY(e, -1);
                panBy(cx - lastX, cy - lastY);
                lastX = cx;
                lastY = cy;
            } else if (act == MotionEvent.ACTION_POINTER_UP) {
                // re-anchor on the fingers that remain, or the image jumps
                lastX = centroidX(e, e.getActionIndex());
                lastY = centroidY(e, e.getActionIndex());
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                multi = false;
            }
            return true;
        }

        float x = e.getX();
        float y = e.getY();

        switch (act) {

            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                clearCurrent();
                path.moveTo(x, y);
                points.add(new float[] {x, y});
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // plain line segments, no smoothing
                path.lineTo(x, y);
                points.add(new float[] {x, y});
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                points.add(new float[] {x, y});
                invalidate();
                finishRing();
                return true;

            case MotionEvent.ACTION_CANCEL:
                clearCurrent();
                return true;

            default:
                return true;
        }
    }

    private static float centroidX(MotionEvent e, int skip) {
        float s = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == skip) {
                continue;
            }
            s += e.getX(i);
            n++;
        }
        return n == 0 ? 0 : s / n;
    }

    private static float centroidY(MotionEvent e, int skip) {
        float s = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == skip) {
                continue;
            }
            s += e.getY(i);
            n++;
        }
        return n == 0 ? 0 : s / n;
    }

    /**
     * Turn the traced path into a box in bitmap coordinates and hand it out.
     * A trace that is too small, or too small or empty once clipped to the bitmap, is discarded.
     */
    private void finishRing() {
        RectF r = boxOfPoints();
        if (r == null || r.width() < minSide || r.height() < minSide / 2f) {
            clearCurrent();
            return;
        }

        RectF inBmp = new RectF();
        toBitmap.mapRect(inBmp, r);
        if (!inBmp.intersect(0, 0, bmp.getWidth(), bmp.getHeight())
                || inBmp.width() < 4 || inBmp.height() < 4) {
            clearCurrent();
            return;
        }

        if (listener != null) {
            listener.onRing(inBmp);
        }
    }

    /** The bounding box of everything traced so far, in view pixels. */
    private RectF boxOfPoints() {
        if (points.isEmpty()) {
            return null;
        }
        RectF r = new RectF(points.get(0)[0], points.get(0)[1], points.get(0)[0], points.get(0)[1]);
        for (float[] p : points) {
            r.union(p[0], p[1]);
        }
        return r;
    }

    // --- test hooks ------------------------------------------------------------

    void testZoom(float factor, float fx, float fy) {
        zoomBy(factor, fx, fy);
    }

    void testPan(float dx, float dy) {
        panBy(dx, dy);
    }

    /**
     * Drive a full ring through the real touch pipeline, so the threshold and
     * box maths are what the phone would run.
     */
    void testRing(float l, float t, float r, float b) {
        long now = SystemClock.uptimeMillis();

        onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, l, t, 0));
        onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, r, t, 0));
        onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, r, b, 0));
        onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, l, b, 0));
        onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, l, t, 0));
    }
}
