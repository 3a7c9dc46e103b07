/*
 * Draws a compact summary of the selected filter entries, in one of two modes chosen by the type
 * field. In MEMBER mode it draws avatar circles: one entry shows a coloured initial and its full
 * label; several show a count circle followed by the first two entries' initials; none shows a
 * single plain circle. In any other mode it draws a row of rounded bars, each labelled with an
 * entry's first string. setItems and setType replace the state and call invalidate, and onDraw
 * picks the mode on every draw. The paints are built in readAttributes, which both constructors
 * call before any draw can happen.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;

public class EmployeesFilterView extends StyledView {

    private int mainColor = 0xff0000aa;
    private int circleRadius = 20;

    private Paint mainPaint;
    private Paint circlePaint;
    private Paint textPaint;

    /**
     * Each entry's first string is its label and initial, and its third value is its circle
     * colour; the second value is not read in this class.
     */
    private ArrayList<Triple<String, String, Integer>> items;

    /**
     * Chooses the drawing mode in onDraw: MEMBER draws avatars, and every other value draws bars.
     */
    private CommonUtils.MemberType type;

    public EmployeesFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public EmployeesFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Styleable index 0 is read as a colour string and index 2 as the circle radius in pixels,
     * defaulting to 20 when unset.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmployeesFilterView, defStyleAttr, 0);

        try {
            final String mainColorS = a.getString(0);
            circleRadius = a.getDimensionPixelSize(2, 20);

            // A colour string that Color.parseColor cannot read makes it throw here, so the
            // attribute must hold a colour it accepts.
            if (mainColorS != null) {
                mainColor = Color.parseColor(mainColorS);
            }
        } finally {
            // Recycling in finally returns the TypedArray even when parsing throws.
            a.recycle();
        }

        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setColor(mainColor);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Both draw methods later overwrite this colour and size, so these values only matter
        // until the first draw.
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        items = new ArrayList<>();

        // A new view therefore starts in avatar mode.
        type = CommonUtils.MemberType.MEMBER;
    }

    /**
     * Lays the bars out one after another from the start edge, mirrored in RTL, so each bar is as
     * wide as its label plus one margin on each side, with a textMargin gap between bars.
     */
    private void drawBars(Canvas canvas) {
        final float textMargin = dpToPx(getContext(), 4);
        final float textSize = dpToPx(getContext(), 14);

        // Bars use a fixed 14dp text size; drawAvatars sets textSize again, so switching modes
        // restores it.
        textPaint.setTextSize(textSize);

        final boolean isRtl = isRtl();
        final float margin = dpToPx(getContext(), 8);
        final float start = isRtl ? getWidth() - margin : 0;
        final float middleY = getHeight() / 2f;
        final float barHeight = dpToPx(getContext(), 16);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(isRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);

        float currentOffset = 0;

        float maxHeight = 0;
        ArrayList<Integer> textWidths = new ArrayList<>();

        // Measures every label once first, so all bars can share the height of the tallest label.
        // measureText's result is used as width at index 0 and height at index 1.
        for (Triple<String, String, Integer> item : items) {
            final int[] sizes = measureText(item.first, textPaint);
            textWidths.add(sizes[0]);
            if (maxHeight < sizes[1]) {
                maxHeight = sizes[1];
            }
        }

        for (int i = 0; i < items.size(); i++) {
            final Triple<String, String, Integer> item = items.get(i);
            final float textWidth = textWidths.get(i);
            final float previousOffset = currentOffset;
            // Bars are centred vertically. Example with height 100, maxHeight 20 and barHeight 16:
            // startOffset = (100 - 28) / 2 = 36 and endOffset = 100 - 36 + 5 = 69.
            final float startOffset =
                    (getHeight() - (maxHeight + (barHeight / 2f))) / 2f;
            final float endOffset = getHeight() - startOffset + maxHeight / 4f;
            final RectF rect;

            // In RTL the bar's right edge sits at getWidth() - currentOffset and the bar grows
            // leftward, so bars stack from the right edge.
            if (isRtl) {
                rect = new RectF(getWidth() - (textWidth + margin * 2 + currentOffset),
                        startOffset,
                        getWidth() - (textWidth + margin * 2 + currentOffset) + (textWidth + margin * 2), endOffset);
                currentOffset = textWidth + margin * 2 + currentOffset + textMargin;
            } else {
                // Example with margin 8, textMargin 4 and label widths 50 and 30: the first bar
                // spans 0 to 66 and currentOffset becomes 70; the second spans 70 to 116 and
                // currentOffset becomes 120.
                rect = new RectF(currentOffset, startOffset, currentOffset + (textWidth + margin * 2), endOffset);
                currentOffset = textWidth + margin * 2 + textMargin + currentOffset;
            }

            canvas.drawRoundRect(rect, dpToPx(getContext(), 60), dpToPx(getContext(), 60), mainPaint);
            // Text starts where the bar that was just drawn starts
            final float textX = isRtl ? start - previousOffset : previousOffset + start + margin;
            // The baseline sits half the tallest label height below the vertical middle, so every
            // label shares one baseline.
            canvas.drawText(item.first, textX, middleY + maxHeight / 2, textPaint);
        }
    }

    /**
     * Places the main circle at the start edge, shifted by the start padding plus one radius and
     * mirrored in RTL. Each initial is centred in its circle by offsetting half its measured width
     * against the side-dependent text alignment.
     */
    private void drawAvatars(Canvas canvas) {
        // Resets the colour every time, because the single-entry branch leaves the paint black
        // after drawing the name.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        final boolean isRtl = isRtl();
        textPaint.setTextAlign(isRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);

        // At 40dp wide or narrower, the extra circles are stacked downward from the top instead of
        // being placed side by side.
        final boolean isSmall = getWidth() <= dpToPx(getContext(), 40);
        final float margin = dpToPx(getContext(), 8);

        float currentX = getPaddingStart() + circleRadius;
        final float topY = isSmall ? circleRadius : getHeight() / 2f;
        // The name begins one margin past the circle's far edge: to its right in LTR, and
        // right-aligned to its left in RTL.
        final float textX = isRtl ? getWidth() - circleRadius * 2 - getPaddingStart() - margin : currentX + circleRadius + margin;

        if (isRtl) {
            currentX = getWidth() - (getPaddingStart() + circleRadius);
        }

        if (items.size() == 1) {
            circlePaint.setColor(items.get(0).third);
            canvas.drawCircle(currentX, topY, circleRadius, circlePaint);

            // The first label must be non-empty, otherwise substring(0, 1) throws.
            final int[] sizes = measureText(items.get(0).first.substring(0, 1), textPaint);
            final float x = isRtl ? currentX + sizes[0] / 2f : currentX - sizes[0] / 2f;
            canvas.drawText(items.get(0).first.substring(0, 1), x, topY + sizes[1] / 2f, textPaint);

            // The full name is drawn in black next to the white initial.
            textPaint.setColor(Color.BLACK);
            final int[] sizes2 = measureText(items.get(0).first, textPaint);
            canvas.drawText(items.get(0).first, textX, topY + sizes2[1] / 2f, textPaint);
        } else if (items.size() > 1) {
            canvas.drawCircle(currentX, topY, circleRadius, mainPaint);
            final int[] sizes = measureText(String.format("%s", items.size()), textPaint);
            final float y = topY + sizes[1] / 2f;
            // The count leaves out the two entries that get their own circles: five entries show
            // "3 +". Only the height of the other measured string is used, for the baseline.
            final int[] sizes2 = measureText(String.format("%s +", items.size() - 2), textPaint);
            final float x = isRtl ? currentX + sizes2[0] / 2f : currentX - sizes2[0] / 2f;
            canvas.drawText(String.format("%s +", items.size() - 2), x, y, textPaint);

            final int[] sizesName = measureText(items.get(0).first.substring(0, 1), textPaint);

            // Stacked case, where topY equals the radius: each circle's centre is one diameter
            // plus one margin below the last. With radius 20 and margin 8 the centres are at y =
            // 20, 68 and 116.
            if (isSmall) {
                float absolutY = topY + (topY * 2 + margin);
                circlePaint.setColor(items.get(0).third);
                canvas.drawCircle(currentX, absolutY, circleRadius, circlePaint);
                canvas.drawText(items.get(0).first.substring(0, 1), currentX + (isRtl ? sizesName[0] / 2f : sizesName[0] / -2f), absolutY + sizesName[1] / 2f, textPaint);

                absolutY += (topY * 2 + margin);
                circlePaint.setColor(items.get(1).third);
                canvas.drawCircle(currentX, absolutY, circleRadius, circlePaint);
                final int[] sizesName1 = measureText(items.get(1).first.substring(0, 1), textPaint);
                canvas.drawText(items.get(1).first.substring(0, 1), currentX + (isRtl ? sizesName1[0] / 2f : sizesName1[0] / -2f), absolutY + sizesName[1] / 2f, textPaint);
            } else {
                // Row case: the centres step by one diameter plus one margin. With start padding
                // 0, radius 20 and margin 8 they are at x = 20, 68 and 116, mirrored from the
                // right edge in RTL.
                float absoluteX = currentX + circleRadius * 2 + margin;

                if (isRtl) {
                    absoluteX = currentX - (circleRadius * 2) - margin;
                }

                circlePaint.setColor(items.get(0).third);
                canvas.drawCircle(absoluteX, topY, circleRadius, circlePaint);

                final String s = items.get(0).first.substring(0, 1);
                final int[] n = measureText(s, textPaint);
                canvas.drawText(s, absoluteX + (isRtl ? n[0] / 2f : n[0] / -2f), topY + sizesName[1] / 2f, textPaint);

                absoluteX = currentX + circleRadius * 4 + margin * 2;

                if (isRtl) {
                    absoluteX = currentX - circleRadius * 4 - margin * 2;
                }

                circlePaint.setColor(items.get(1).third);
                canvas.drawCircle(absoluteX, topY, circleRadius, circlePaint);

                final String s1 = items.get(1).first.substring(0, 1);
                final int[] n1 = measureText(s1, textPaint);
                canvas.drawText(s1, absoluteX + (isRtl ? n1[0] / 2f : n1[0] / -2f), topY + sizesName[1] / 2f, textPaint);
            }
        } else {
            // With no entries, only an empty circle in the main colour is drawn.
            canvas.drawCircle(currentX, topY, circleRadius, mainPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (type == CommonUtils.MemberType.MEMBER) {
            drawAvatars(canvas);
        } else {
            drawBars(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height is the circle diameter in pixels, plus vertical padding.
        int h = circleRadius * 2 +
                getPaddingTop() + getPaddingBottom();

        int w;
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int ws = MeasureSpec.getSize(widthMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);
        int hs = MeasureSpec.getSize(heightMeasureSpec);

        // Width follows the spec, and 200 px is used as the preferred width when the parent leaves
        // it open or allows more.
        if (wm == MeasureSpec.EXACTLY) {
            w = ws;
        } else if (wm == MeasureSpec.AT_MOST) {
            w = Math.min(200, ws);
        } else {
            w = 200;
        }

        // An exact height is used as given, except that a clickable view keeps at least its
        // preferred height. Example: preferred 48 against an exact 30 gives 48 when clickable and
        // 30 otherwise.
        if (hm == MeasureSpec.EXACTLY) {
            h = (isClickable()) ? (Math.max(h, hs)) : hs;
        } else if (hm == MeasureSpec.AT_MOST) {
            // min(h, max(hs, h)) always evaluates to h, so AT_MOST keeps the preferred height.
            // UNSPECIFIED keeps it as well.
            h = (Math.min(h, Math.max(hs, h)));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Copies the entries into the view's own list, so later changes to the caller's list do not
     * show. A null argument makes addAll throw after the list has already been cleared.
     */
    public void setItems(ArrayList<Triple<String, String, Integer>> items) {
        this.items.clear();
        this.items.addAll(items);
        invalidate();
    }

    /**
     * Changes only the paint; mainColor itself is read only while the attributes are set up.
     */
    public void setMainColor(int color) {
        mainPaint.setColor(color);
        invalidate();
    }

    /**
     * Returns early when the type is unchanged, which avoids a needless redraw.
     */
    public void setType(CommonUtils.MemberType type) {
        if (this.type == type) {
            return;
        }

        this.type = type;
        invalidate();
    }
}
