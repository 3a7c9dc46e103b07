/*
 * Draws a filled circle the width of the view with a short text centred inside it, both read from
 * layout attributes. Text colour, text size and the measureText helper come from the superclass
 * StyledView. setText and setCircleColor change what is drawn and trigger a redraw.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.jalvifen.simpletime.R;

public class RoundImageView extends StyledView {
    private int circleColor = 0xFF0000AA;
    private String text = "?";
    private Paint circlePaint;
    private Paint textPaint;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Styleable index 0 is the text and index 1 is a colour string for Color.parseColor, such as
     * "#FF0000". Each is applied only when present, so missing attributes keep the field defaults.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyle, 0);
        try {
            String circleColor = a.getString(1);
            String text = a.getString(0);
            if (text != null)
                this.text = text;
            if (circleColor != null)
                this.circleColor = Color.parseColor(circleColor);
        } finally {
            // Recycled in finally so the TypedArray is released even when parsing the colour
            // throws.
            a.recycle();
        }
        // Set up the circle and text paints
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int[] boundaries = measureText(text, textPaint);

        // The radius is half the width, so a view taller than it is wide leaves space above and
        // below, and a wider one clips the circle at top and bottom.
        canvas.drawCircle(cx, cy, getWidth() / 2f, circlePaint);
        if (!text.equals(""))
            canvas.drawText(text, cx, cy + boundaries[1] / 2f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Changes only the paint, and invalidate makes the next onDraw use the new colour.
     */
    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
