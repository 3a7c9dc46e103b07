/*
 * Base view for the app's custom controls. At construction it reads text size, text and hint
 * colors, and the enabled flag from the BaseView styleable attributes. It also takes the accent
 * color from the theme's primary color. Subclasses read these protected fields after construction
 * and use the helpers for dp conversion, layout direction and text measurement.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.jalvifen.simpletime.R;

public class StyledView extends View {

    protected int textSize = 60;
    protected int textColor = Color.BLACK;
    protected int hintColor = 0xffd7d7d7;
    protected int accentColor = 0xff3fc70e;
    protected boolean enabled = false;

    public StyledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public StyledView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleRes is 0, so only the XML attrs, the theme and defStyleAttr supply values; the
        // two-argument constructor also passes 0 as defStyleAttr.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BaseView, defStyleAttr, 0);
        try {
            // Indexes follow the order of the BaseView styleable attributes
            int textSize = arr.getDimensionPixelSize(3, 60);
            // Colors are read as strings and go through Color.parseColor, which throws
            // IllegalArgumentException for text it cannot parse; an absent attribute gives null
            // and keeps the field default.
            String textColor = arr.getString(2);
            String hintColor = arr.getString(1);
            boolean enabled = arr.getBoolean(0, false);

            this.enabled = enabled;
            this.textSize = textSize;
            if (textColor != null)
                this.textColor = Color.parseColor(textColor);
            if (hintColor != null)
                this.hintColor = Color.parseColor(hintColor);

            // accentColor is always replaced here, so its field initializer never survives
            // construction.
            this.accentColor = context.getColor(R.color.colorPrimary);

        } finally {
            // Recycling in finally returns the TypedArray even when parseColor throws.
            arr.recycle();
        }
    }

    protected float dpToPx(Context context, final float dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    protected boolean isRtl() {
        return (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL);
    }

    protected int[] measureText(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The width is bounds.left plus bounds.width(), which is the right edge measured from the
        // drawing origin, so any leading offset is included; for left 2 and width 40 the result is
        // 42.
        return new int[]{bounds.left + bounds.width(), bounds.height()};
    }
}
