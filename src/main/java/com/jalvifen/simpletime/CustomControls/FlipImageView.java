/*
 * Draws a filled circle with an icon centred on it, which flips between a work state (active
 * colour, work icon) and a confirm state (inactive grey, confirm icon). setSelectedAnimated
 * toggles the state. When animated, it squashes the drawing to zero width and back, and swaps the
 * colour and icon at the midpoint. The "scaleX" animation drives the overridden setScaleX, which
 * stores a horizontal factor that onDraw applies to the canvas, instead of View's own scale.
 * onSizeChanged rescales both icons to 80% of the inner square, and onMeasure keeps the view
 * square.
 */
package com.jalvifen.simpletime.CustomControls;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Keep;

import com.jalvifen.simpletime.R;

public class FlipImageView extends StyledView {

    private Paint paint;
    private Bitmap workBitmap;
    private Bitmap confirmBitmap;
    private Bitmap currentBitmap;

    private int viewWidth;
    private int viewHeight;
    private int animDuration;
    /**
     * Holds the system animator duration scale; together with animDuration it times the icon swap.
     */
    private float durationScale = 1f;
    private int activeColor = 0xff0000ff;
    private int inactiveColor = 0xff888888;

    private float scaleFactor = 1f;
    private boolean flipped = false;
    private boolean selectable = true;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Styleable indexes: 0 is the active colour string, 1 the duration in ms (default 200), 2 the
     * horizontal scale factor (default 1) and 3 the work icon.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipImageView, defStyleAttr, 0);

        try {
            final String activeColorS = a.getString(0);
            Drawable workableDrawable  = a.getDrawable(3);
            animDuration = a.getInt(1, 200);
            durationScale = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);

            if (durationScale > 0.0f && durationScale != 1.0f) {
                // Divides by the system scale so that the animator, which the system scales again,
                // runs near the nominal length. Example: 200 ms at scale 0.5 becomes 400 here, and
                // 400 × 0.5 gives 200 real ms. A scale of 0 leaves the value unchanged.
                animDuration = (int)((float) animDuration * (1 / durationScale));
            }

            if (activeColorS != null) {
                activeColor = Color.parseColor(activeColorS);
            }

            // Only a BitmapDrawable supplies the work icon; any other drawable falls back to the
            // ic_work resource below.
            if (workableDrawable != null && workableDrawable instanceof BitmapDrawable) {
                workBitmap = ((BitmapDrawable) workableDrawable).getBitmap();
            }

            scaleFactor = a.getFloat(2, 1f);
        } finally {
            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(activeColor);

        if (workBitmap == null) {
            workBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_work);
        }

        // Enlarges the work icon by 20%, truncated: 48 px becomes (int) 57.6 = 57. onSizeChanged
        // rescales it again once the view has a size.
        int newHeight = (int)(workBitmap.getHeight() * 0.2 + workBitmap.getHeight());
        int newWidth = (int)(workBitmap.getWidth() * 0.2 + workBitmap.getWidth());
        workBitmap = Bitmap.createScaledBitmap(workBitmap, newWidth, newHeight, false);

        confirmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm);
        currentBitmap = workBitmap;
    }

    /**
     * The flag toggles at once, so isSelected reports the new state during the animation, while
     * the colour and icon change later.
     */
    private void flip(boolean isAnimated) {
        flipped = !flipped;

        if (!isAnimated) {
            paint.setColor(flipped ? inactiveColor : activeColor);
            currentBitmap = flipped ? confirmBitmap : workBitmap;
            invalidate();
            return;
        }

        // The delay equals the animator's real half-length after system scaling, so the swap lands
        // when the width reaches zero. Example: animDuration 400 × durationScale 0.5 = 200 ms. The
        // no-argument Handler needs a thread with a Looper.
        new Handler().postDelayed(() -> {
            paint.setColor(flipped ? inactiveColor : activeColor);
            currentBitmap = flipped ? confirmBitmap : workBitmap;
            invalidate();
        }, (long) (animDuration * durationScale));

        animateScaleX();
    }

    private void animateScaleX() {
        // Runs from 1 to 0, then repeats once in reverse back to 1, so a full flip lasts twice
        // animDuration. The property name resolves to the overridden setScaleX.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(animDuration);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
    }

    public void setSelectedAnimated(boolean isSelected, boolean isAnimated) {
        // Returns early when the requested state is already set, so repeated calls do not flip the
        // view back.
        if (flipped == isSelected) {
            return;
        }

        flip(isAnimated);
    }

    @Override
    public boolean isSelected() {
        return flipped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scaling the canvas first about its centre squashes everything drawn after it
        // horizontally, which produces the flip effect.
        canvas.scale(scaleFactor, 1f, getWidth() / 2f, getHeight() / 2f);

        super.onDraw(canvas);

        final float radius = Math.min(viewHeight, viewWidth) / 2f;
        // Adding half the total padding to half the inner size puts the centre at the middle of
        // the whole view. Example: width 120 with padding 10 on each side gives 50 + 10 = 60.
        final float centerX = viewWidth / 2f + (getPaddingStart() + getPaddingEnd()) / 2f;
        final float centerY = viewHeight / 2f + (getPaddingTop() + getPaddingBottom()) / 2f;

        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.drawBitmap(currentBitmap, centerX - currentBitmap.getWidth() / 2f,
                centerY - currentBitmap.getHeight() / 2f, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the smaller of the measured sides for both dimensions: 200 × 150 becomes 150 ×
        // 150.
        int height = Math.min(getMeasuredWidth(), getMeasuredHeight());
        int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w - (getPaddingStart() + getPaddingEnd());
        viewHeight = h - (getPaddingTop() + getPaddingBottom());

        final int newSize = (int)(Math.min(viewHeight, viewWidth) * 0.8);
        // The size check matters because createScaledBitmap throws for a width or height of zero
        // or less, which happens when padding fills the view.
        if (newSize > 0) {
            workBitmap = Bitmap.createScaledBitmap(workBitmap, newSize, newSize, false);
            confirmBitmap = Bitmap.createScaledBitmap(confirmBitmap, newSize, newSize, false);
        }

        // The bitmaps were just replaced, so currentBitmap must point at the new one for the
        // current state.
        currentBitmap = flipped ? confirmBitmap : workBitmap;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-selectable view falls back to View's default touch handling.
        if (!selectable) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();

        switch (action) {
            // Consuming ACTION_DOWN is what makes the view receive the ACTION_UP that triggers the
            // click.
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_UP:
                // The click does not flip the view by itself; whoever handles the click must call
                // setSelectedAnimated.
                performClick();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    public void setColor(int color) {
        activeColor = color;
        // A new active colour shows at once only while the view is not flipped.
        paint.setColor(flipped ? inactiveColor : activeColor);
        invalidate();
    }

    // Target of the "scaleX" flip animation; scales only the drawing
    @Override
    @Keep
    public void setScaleX(float scaleXFactor) {
        // Stores the factor for onDraw instead of calling super, so View's own scaleX stays
        // unchanged.
        scaleFactor = scaleXFactor;
        invalidate();
        requestLayout();
    }

    public void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
    }

}
