/*
 * Draws one circle outline, 4dp thick in the primary colour, as large as the shorter side of the
 * view allows; it keeps no state beyond its paint.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvifen.simpletime.R;

/**
 * Round dial drawn behind the dashboard's play button (DashboardFragment only shows or hides it).
 */
public class SectorProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(context.getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the radius, so subtracting its width keeps the outline inside the
        // view; a 100 px view with an 8 px stroke gives r = 46, outer edge at 50.
        float r = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2f;
        if (r > 0)
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
