/*
 * Draws a ring shaded with a sweep gradient, a pointer at the current hue and a centre disc split
 * in two, and turns touches on the ring into a fully saturated, full-value colour. Touch handling
 * and drawing share color: onTouchEvent rewrites it from the touch angle and invalidates, and
 * onDraw reads it back through HSV to place the pointer. The ring radius is recomputed from the
 * view size on every draw and every touch, so both agree after a resize.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue wheel used by ColorPickerFragment. A touch on the ring picks the hue under it (full
 * saturation and value); the centre shows the picked colour, and its left half the colour given to
 * setColor while setShowOldCenterColor is on. The listener hears the colour when the touch ends.
 */
public class ColorPicker extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Seven stops, red back to red, so the gradient closes without a seam; the order (magenta,
     * blue, cyan, green, yellow) is hue falling from 300 to 60, matching a clockwise sweep.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Stroke width of the ring, 24dp in pixels; it is also the distance from the ring's centre
     * line within which a touch counts, and the pointer's diameter.
     */
    private float ringWidth;
    /**
     * color follows the finger, while oldColor changes only through setColor, so the left half
     * keeps the starting colour during a drag.
     */
    private int color = Color.RED, oldColor = Color.RED;
    private boolean showOldCenterColor = true;
    private boolean tracking;
    private OnColorSelectedListener listener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 24 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(ringWidth / 6);
        pointerPaint.setColor(Color.WHITE);
    }

    /**
     * Sets both colours, so the two halves of the centre match until the next touch.
     */
    public void setColor(int color) {
        this.color = color;
        this.oldColor = color;
        invalidate();
    }

    public void setShowOldCenterColor(boolean show) {
        showOldCenterColor = show;
        invalidate();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Radius of the ring's centre line: half the shorter side less one stroke width, which leaves
     * half a stroke of margin outside the ring; a 300x200 view with ringWidth 48 gives 100 - 48 =
     * 52.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - ringWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is centred on the view, so it has to be rebuilt on every size change.
        ringPaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        // A view too small for the ring draws nothing, pointer and centre included.
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, ringPaint);

        // pointer on the ring at the colour's hue (the sweep runs clockwise from 3 o'clock, hue downwards)
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, hue 120 (green) gives -120 degrees, so cos is -0.5 and sin about -0.87: up
        // and to the left of the centre.
        double angle = Math.toRadians(-hsv[0]);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), ringWidth / 2, pointerPaint);

        // The disc ends one and a half strokes inside the centre line, a full stroke clear of the
        // ring's inner edge.
        float inner = r - ringWidth * 1.5f;
        if (inner <= 0) return;
        bounds.set(cx - inner, cy - inner, cx + inner, cy + inner);
        centerPaint.setColor(showOldCenterColor ? oldColor : color);
        // drawArc angles start at 3 o'clock and run clockwise, so 90 to 270 is the left half and
        // 270 to 450 the right.
        canvas.drawArc(bounds, 90, 180, true, centerPaint);
        centerPaint.setColor(color);
        canvas.drawArc(bounds, 270, 180, true, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the ring starts picking
                float d = (float) Math.hypot(dx, dy);
                // A touch counts when its distance from the centre lies within one stroke width of
                // the centre line, a band twice as wide as the drawn ring.
                tracking = Math.abs(d - radius()) <= ringWidth;
                if (!tracking) return super.onTouchEvent(event);
            // A down on the ring falls through to here, so the first touch already sets the
            // colour.
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // atan2 gives the clockwise screen angle from -180 to 180; 360 minus it, taken
                    // modulo 360, gives a hue in [0, 360). A touch straight below the centre gives
                    // 90 degrees and hue 270.
                    float hue = (float) ((360 - Math.toDegrees(Math.atan2(dy, dx))) % 360);
                    color = Color.HSVToColor(new float[]{hue, 1f, 1f});
                    invalidate();
                }
                return tracking;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    if (listener != null) listener.onColorSelected(color);
                    // Reporting the handled release as a click keeps accessibility click handling
                    // working for this custom touch code.
                    performClick();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the colour reached so far but reports nothing to the
                // listener.
                tracking = false;
                break;
        }
        return super.onTouchEvent(event);
    }
}
