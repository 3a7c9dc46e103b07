/*
 * A view that shows an elapsed time as HH:MM:SS, centred horizontally and vertically. start posts
 * a Runnable on the view's message queue that adds one second and posts itself again every second
 * while running. stop clears the flag so the chain ends on its next run. setSecondPast and setText
 * replace the shown value directly, and onMeasure sizes the view from the text size.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.jalvifen.simpletime.R;

public class TimerView extends View {
    private String timeText = "00:00:00";
    private Paint backgroundPaint;
    private Paint textPaint;
    private int backgroundColor = 0xFF0000AA;
    private int textColor = 0xFF000000;
    private int textSize = 20;
    /**
     * The counter that ticks add to; setSecondPast overwrites it, so later ticks continue from the
     * new value.
     */
    private long elapsedSeconds = 0;
    private boolean running = false;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerView, defStyle, 0);
        try {
            // Index 1 is the text size in pixels, with 60 used when it is absent. Index 0 is a
            // colour string for Color.parseColor.
            int size = a.getDimensionPixelSize(1, 60);
            String color = a.getString(0);
            if (size > 0)
                textSize = size;
            if (color != null)
                textColor = Color.parseColor(color);
        } finally {
            a.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    private int[] measureText(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Returns {right edge, height} of the text's bounds; onDraw uses only the height.
        return new int[]{bounds.left + bounds.width(), bounds.height()};
    }

    /**
     * The guard stops a second start from posting a parallel tick chain that would count twice per
     * second. A tick still pending from before a stop is removed for the same reason.
     */
    public void start() {
        if (running == false) {
            running = true;
            removeCallbacks(ticker);
            post(ticker);
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * After stop, the pending tick still runs once: it leaves the count alone, does not post
     * again, and just redraws.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running)
                elapsedSeconds++;
            // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
            // "01:02:05". Hours of 100 or more simply print more digits.
            int hours = (int) (elapsedSeconds / 3600);
            int minutes = (int) ((elapsedSeconds / 60) % 60);
            int seconds = (int) (elapsedSeconds % 60);
            timeText = String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
            if (running)
                postDelayed(this, 1000);
            invalidate();
        }
    };

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int[] boundaries = measureText(timeText, textPaint);
        canvas.drawText(timeText, cx, cy + boundaries[1] / 2f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desireWidth = 200;
        // Height is the text size plus 5dp above and below. With a text size of 60 and a density
        // of 2 that is (30 + 10) * 2 = 80 px.
        int desireHeight = (int) ((textSize / 2f + dpToPx(getContext(), 5)) * 2);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;

        if (wMode == MeasureSpec.EXACTLY)
            width = wSize; //Must be w size
        else if (wMode == MeasureSpec.AT_MOST)
            width = Math.min(desireWidth, wSize);//Can't be bigger than w size
        else
            width = desireWidth;

        if (hMode == MeasureSpec.EXACTLY)
            height = hSize; //Must be h size
        else if (hMode == MeasureSpec.AT_MOST)
            height = Math.min(desireHeight, Math.max(hSize, desireHeight));
        else
            height = desireHeight;

        setMeasuredDimension(width, height);
    }

    /**
     * The sign is dropped, so -90 shows "00:01:30". The value also becomes the count that later
     * ticks continue from.
     */
    public void setSecondPast(long seconds) {
        long absSeconds = Math.abs(seconds);
        elapsedSeconds = absSeconds;
        int hours = (int) (absSeconds / 3600);
        int minutes = (int) ((absSeconds / 60) % 60);
        int sec = (int) (absSeconds % 60);
        timeText = String.format("%1$02d:%2$02d:%3$02d", hours, minutes, sec);
        invalidate();
    }

    /**
     * Shows any text as given; the next tick, if running, replaces it with the formatted counter.
     */
    public void setText(String text) {
        timeText = text;
        invalidate();
    }
}
