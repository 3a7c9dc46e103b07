/*
 * A custom view that draws one week as seven columns, each with a label, a possible circle and
 * event dots below. When enabled, labels are day-of-month numbers taken from weekDate, today's
 * column gets a filled circle, and touches move a selection circle that reports a date on release.
 * When disabled, labels are weekday names and the selected column is only shown in bold.
 * onSizeChanged sets the column widths used by onDraw and dayAt. Text size, colors and the enabled
 * flag are inherited from StyledView.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;

public class WeekView extends StyledView {
    /**
     * The week anchor; setWeekDate replaces it with a shifted date, and readAttributes starts it
     * as a new DateValue.
     */
    private DateValue weekDate;
    /**
     * Both are set in onSizeChanged; until then they are 0.
     */
    private float dayWidth, viewWidth;
    private int eventRadius, weekendColor, todayColor;
    private String timeZone;
    /**
     * Pixel defaults that readAttributes replaces with 5 dp each.
     */
    private int eventGap = 10, topPadding = 5;
    /**
     * selectedDay follows the finger, and committedDay is the last column reported to the
     * listener; -1 means none.
     */
    private int selectedDay = -1, committedDay = -1;
    /**
     * Each pair holds a column index from 0 to 6, which multiplies dayWidth to position the dot,
     * and a state that picks the paint.
     */
    private ArrayList<Pair<Integer, EventState>> events;
    private Paint weekdayPaint, weekendTextPaint, selectionCirclePaint, selectedTextPaint, activePaint,
            waitingPaint, absentPaint, todayTextPaint, adjustmentPaint;

    private OnSelectListener onSelectListener;

    /**
     * Defaults are set first so readAttributes can override eventRadius and todayColor;
     * weekendColor stays at this value.
     */
    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventRadius = 20;
        weekendColor = 0xFFB9B7B7;
        todayColor = 0xFF000000;
        readAttributes(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eventRadius = 20;
        weekendColor = 0xFFB9B7B7;
        todayColor = 0xFF000000;
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Maps a horizontal position to a column index from 0 to 6; y is not used. A position past the
     * last column boundary falls back to 6. Example: with viewWidth 700 and x 250, the result is
     * column 2, because 300 is the first boundary above 250.
     */
    private int dayAt(float x, float y) {
        int day = 6;
        for (int i = 0; i < 7; i++) {
            if (viewWidth / 7f * (i + 1) > x) {
                day = i;
                break;
            }
        }
        return day;
    }

    /**
     * The names are in Sunday-first order; for example, index 3 in disabled mode gives
     * R.string.wed.
     */
    private String dayLabel(int index) {
        int[] resIds = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};

        // when enabled, the label is taken from the date of that weekday instead of its name
        if (enabled) {
            DateValue dv = weekDate.copy();
            dv.addDays(1 - dv.getDayOfWeek());
            dv.addDays(index);
            return dv.getDay() + "";
        } else
            return getResources().getString(resIds[index]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the text size plus 5 dp; onMeasure uses the same formula, so both must change
        // together.
        float centerRadius = textSize / 2 + dpToPx(getContext(), 5);

        if (enabled) {
            if (selectedDay >= 0)
                canvas.drawCircle(dayWidth * selectedDay + dayWidth / 2, topPadding + centerRadius, centerRadius, selectionCirclePaint);
        }

        // Subtracting half of descent plus ascent, where ascent is negative, centers the text on
        // the circle's middle.
        float dayTextY = centerRadius - ((weekdayPaint.descent() + weekdayPaint.ascent()) / 2f) + topPadding;
        float eventY, eventCenterX;

        if (events != null) {
            for (Pair<Integer, EventState> event : events) {
                // For example, with topPadding 5, centerRadius 20, eventGap 10 and eventRadius 20,
                // the dots sit at y = 5 + 40 + 10 + 10 = 65.
                eventY = topPadding + (centerRadius * 2) + eventGap + (eventRadius / 2f);
                eventCenterX = event.first * dayWidth + dayWidth / 2;

                switch (event.second) {
                    case BOTH:
                        // draws the waiting half, then falls through to draw the active half beside it
                        canvas.drawCircle(eventCenterX - eventRadius / 2f, eventY, eventRadius, waitingPaint);
                        eventCenterX += eventRadius / 2f;
                    case ACTIVE:
                        canvas.drawCircle(eventCenterX, eventY, eventRadius, activePaint);
                        break;
                    case WAITING:
                        canvas.drawCircle(eventCenterX, eventY, eventRadius, waitingPaint);
                        break;
                    case ABSENT:
                        canvas.drawCircle(eventCenterX, eventY, eventRadius, absentPaint);
                        break;
                    case ADJUSTMENT:
                        canvas.drawCircle(eventCenterX, eventY, eventRadius, adjustmentPaint);
                }
            }
        }

        // Today is obtained once per draw from DateValue.parse(timeZone), with timeZone taken from
        // setWeekDate or setTimeZone.
        DateValue today = DateValue.parse(timeZone);
        for (int day = 0; day < 7; day++) {
            String dayText = dayLabel(day);
            Paint dayPaint;
            float x = dayWidth * day + dayWidth / 2;
            // Because day is below 7, only column 6 counts as a weekend.
            boolean isWeekend = (day % 7 == 6);

            dayPaint = isWeekend ? weekendTextPaint : weekdayPaint;

            if (enabled) {
                DateValue dTmp = weekDate.copy();
                dTmp.addDays(day);
                if (dTmp.isSameDay(today)) {
                    dayPaint = todayTextPaint;
                    // The paint is shared with the selection circle, so it is recolored only for
                    // this circle and then set back to hintColor.
                    selectionCirclePaint.setColor(todayColor);
                    canvas.drawCircle(x, topPadding + centerRadius, centerRadius, selectionCirclePaint);
                    selectionCirclePaint.setColor(hintColor);
                }
            } else if (selectedDay == day) {
                dayPaint = this.selectedTextPaint;
            }

            canvas.drawText(dayText, x, dayTextY, dayPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float centerRadius = textSize / 2 + (dpToPx(getContext(), 5));
        // For example, with textSize 40 and 5 dp equal to 10 px, centerRadius is 30; with
        // eventRadius 20, eventGap 10 and topPadding 10, the height is 60 + 40 + 10 + 20 = 130.
        int desiredHeight = (int) (2 * centerRadius) + 2 * eventRadius + eventGap + (2 * topPadding);

        int minWidth = 200;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;

//Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
//Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
//Can't be bigger than...
            width = Math.min(minWidth, widthSize);
        } else {
//Be whatever you want
            width = minWidth;
        }

//Measure Height
        int height;
        // When enabled, an exact height smaller than desiredHeight is raised to it.
        if (heightMode == MeasureSpec.EXACTLY) {
//Must be this size
            height = enabled ? Math.max(desiredHeight, heightSize) : heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
//Can't be bigger than...
            height = Math.min(desiredHeight, Math.max(heightSize, desiredHeight));
        } else {
//Be whatever you want
            height = desiredHeight;
        }

//MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // viewWidth drives hit-testing in dayAt. Like dayWidth, which drives drawing, it uses the
        // full width.
        viewWidth = w;
        float viewHeight = h - (getPaddingTop() + getPaddingBottom());
        dayWidth = w / 7f;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled views ignore touches for selection and leave them to the base class.
        if (!enabled) return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectedDay = dayAt(event.getX(), event.getY());
                invalidate();
                // Returning true on ACTION_DOWN is what makes the view receive the later
                // ACTION_MOVE and ACTION_UP events of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                selectedDay = dayAt(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Commits the column where the finger last was; notifySelection reports only a
                // change.
                notifySelection();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Reverts the highlight to the last committed column.
                selectedDay = committedDay;
                invalidate();
                CommonUtils.logError("WeekView ACTION_CANCEL");
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * With no listener, the selection is never committed, so committedDay keeps its old value.
     */
    private void notifySelection() {
        if (onSelectListener == null) return;

        // Tapping the committed column again sends nothing.
        if (committedDay == selectedDay) return;
        committedDay = selectedDay;
        DateValue dTmp = weekDate.copy();
        dTmp.addDays(1 - dTmp.getDayOfWeek());
        // Rebuilds the date as the week anchor shifted by 1 - getDayOfWeek() days plus the column
        // index; for example, column 2 is two days after that shifted date.
        dTmp.addDays(selectedDay);
        onSelectListener.onDaySelected(dTmp.getYear(), dTmp.getMonth(), dTmp.getDay());
    }

    /**
     * A null argument keeps the current list but still forces a redraw.
     */
    public void setEvents(ArrayList<Pair<Integer, EventState>> events) {
        if (events != null)
            this.events = events;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public void setSelectedDay(int day) {
        // Takes a 1-based day and stores it 0-based, so 3 becomes column 2; setting committedDay
        // as well stops the next tap on that column from notifying.
        this.committedDay = this.selectedDay = day - 1;
        invalidate();
    }

    /**
     * Must run after the StyledView constructor, because it reads the inherited text size and
     * colors into the paints.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        this.eventGap = (int) dpToPx(context, 5);
        this.topPadding = (int) dpToPx(context, 5);
        this.weekDate = new DateValue();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeekView, defStyle, 0);

        int absentColor = context.getColor(R.color.absentColor);
        int adjustmentColor = context.getColor(R.color.adjustmentColor);
        int waitingColor = context.getColor(R.color.waiting_color);

        try {
            // eventRadius always comes from the styled attributes, defaulting to 20 px, while
            // todayColor changes only when the string attribute is present.
            eventRadius = a.getDimensionPixelSize(1, 20);

            String tmp = a.getString(0);
            if (tmp != null) todayColor = Color.parseColor(tmp);

        } finally {
            // Recycled in finally, so the styled array is released even if parseColor throws.
            a.recycle();
        }

        weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        weekdayPaint.setTextAlign(Paint.Align.CENTER);
        weekdayPaint.setColor(textColor);
        weekdayPaint.setTextSize(textSize);

        weekendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        weekendTextPaint.setTextAlign(Paint.Align.CENTER);
        weekendTextPaint.setColor(weekendColor);
        weekendTextPaint.setTextSize(textSize);

        selectionCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionCirclePaint.setColor(hintColor);


        selectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setColor(textColor);
        selectedTextPaint.setTextSize(textSize);
        selectedTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(accentColor);

        waitingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waitingPaint.setColor(waitingColor);

        absentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        absentPaint.setColor(absentColor);

        adjustmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        adjustmentPaint.setColor(adjustmentColor);

        todayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        todayTextPaint.setColor(0xFFFFFFFF);
        todayTextPaint.setTextSize(textSize);
        todayTextPaint.setTextAlign(Paint.Align.CENTER);
        todayTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Starts empty so onDraw can iterate before setEvents is called.
        events = new ArrayList<>();
    }

    /**
     * Null is ignored. Otherwise the zone is taken from the date, and copy() is shifted by 1 -
     * getDayOfWeek() days, so a day-of-week of 4 moves back 3 days.
     */
    public void setWeekDate(DateValue weekDate) {
        if (weekDate == null) return;
        timeZone = weekDate.getZoneId();
        DateValue wDate = weekDate.copy();
        wDate.addDays(1 - wDate.getDayOfWeek());
        this.weekDate = wDate;
        invalidate();
    }

    /**
     * Does not invalidate; the new zone only changes the today highlight at the next redraw.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public interface OnSelectListener {
        void onDaySelected(int year, int month, int dayOfMonth);
    }

    public enum EventState {
        /**
         * BOTH draws two overlapping dots, waiting and active; each other state draws one dot in
         * its own paint.
         */
        BOTH, ACTIVE, WAITING, ABSENT, ADJUSTMENT
    }
}
