/*
 * Draws a month as a 6-row by 7-column grid whose first column is Sunday, marks today and up to
 * one selected day with filled circles, draws small colored dots under days listed in the events,
 * and turns taps into day numbers. readAttributes sets up the paints and starts on the current
 * month; setDisplayedMonth recomputes firstDayOffset and daysInMonth, and onSizeChanged sets the
 * cell sizes that onDraw and the touch code share. onDraw also rebuilds the list of cells outside
 * the month, which updatePressedCell consults. A press becomes a selection only when it is
 * released in the same cell.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarView extends StyledView {

    /**
     * Receives the day number of a tap; without a listener, taps still show the pressed highlight
     * but never set a fixed selection.
     */
    private OnDaySelectListener selectDayListener;

    public interface OnDaySelectListener {
        void onDaySelected(int day);
    }

    /**
     * Kinds of dot drawn under a day; BOTH draws a waiting and an active dot side by side, while
     * ABSENT and ADJUSTMENT each draw one dot in their own color.
     */
    public enum DayMark {
        BOTH,
        ACTIVE,
        WAITING,
        ABSENT,
        ADJUSTMENT
    }


    /**
     * Cell under the finger while pressing; it is reset to -1 on release or cancel.
     */
    private int selectedColumn;
    private int selectedRow;

    /**
     * Persistent selection set by setSelectedDay or a completed tap; drawn only while the view is
     * enabled and no press is in progress.
     */
    private int fixedColumn;
    private int fixedRow;


    /**
     * Kept on day 1 of the displayed month; onDraw walks a clone, not this instance.
     */
    private Calendar displayCalendar;

    private Paint dayPaint;
    private Paint todayPaint;
    private Paint sundayPaint;
    private Paint circlePaint;
    private Paint activePaint;
    private Paint waitingPaint;
    private Paint absentPaint;
    private Paint adjustmentPaint;

    private int circleColor = 0xFF00FF00;
    private int todayColor = 0xFF000000;
    private int sundayColor = 0xFFB9B7B7;

    /**
     * Dot radius in pixels; the highlight circles in onDraw add half the text size to it.
     */
    private int circleRadius = 20;

    private int daysInMonth;
    /**
     * Column of day 1, from 0 for Sunday to 6 for Saturday, which is also the number of leading
     * cells before the month starts.
     */
    private int firstDayOffset;

    private float contentHeight;
    private float contentWidth;

    private float cellHeight;
    private float cellWidth;

    /**
     * Pairs of a 1-based day of month and its mark, drawn in list order, so later marks paint over
     * earlier ones on the same day.
     */
    private ArrayList<Pair<Integer,DayMark>> events;
    /**
     * Zero-based grid indexes holding no day of the displayed month, rebuilt on every draw.
     */
    private ArrayList<Integer> disabledCells;
    private String timeZoneId;
    /**
     * Grid index at ACTION_DOWN, compared on ACTION_UP so that dragging into another cell does not
     * select.
     */
    private int downCell;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads colors and radius from the CalendarView styleable by attribute index; color strings go
     * through Color.parseColor, which throws on text it cannot parse, and the finally block
     * recycles the TypedArray either way. It then builds one Paint per role and shows the current
     * month in the default time zone.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0);

        int activeColor = context.getColor(R.color.colorPrimary);
        int absentColor = context.getColor(R.color.absentColor);
        int adjustmentColor = context.getColor(R.color.adjustmentColor);
        int waitingColor = context.getColor(R.color.waiting_color);

        try {
            String activeColorStr = a.getString(1);
            String todayColorStr = a.getString(0);
            String cricleColorStr = a.getString(3);
            int circleRadius = a.getDimensionPixelSize(2, 20);

            if (activeColorStr != null) {
                activeColor = Color.parseColor(activeColorStr);
            }

            if (todayColorStr != null) {
                todayColor = Color.parseColor(todayColorStr);
            }

            if (cricleColorStr != null) {
                circleColor = Color.parseColor(cricleColorStr);
            }

            this.circleRadius = circleRadius;

        } finally {
            a.recycle();
        }

        displayCalendar = Calendar.getInstance();
        timeZoneId = displayCalendar.getTimeZone().getID();
        displayCalendar.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives the
        // Sunday-first column of day 1.
        firstDayOffset = displayCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        daysInMonth = displayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dayPaint.setColor(textColor);
        dayPaint.setTextSize(textSize);
        dayPaint.setTextAlign(Paint.Align.CENTER);

        todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        todayPaint.setColor(0xFFFFFFFF);
        todayPaint.setTextSize(textSize);
        todayPaint.setTextAlign(Paint.Align.CENTER);
        todayPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(activeColor);

        absentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        absentPaint.setColor(absentColor);

        adjustmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        adjustmentPaint.setColor(adjustmentColor);

        waitingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waitingPaint.setColor(waitingColor);

        sundayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sundayPaint.setColor(sundayColor);
        sundayPaint.setTextSize(textSize);
        sundayPaint.setTextAlign(Paint.Align.CENTER);

        // -1 in both row and column means no pressed cell and no fixed selection.
        selectedColumn = -1;
        selectedRow = -1;
        fixedColumn = -1;
        fixedRow = -1;

        disabledCells = new ArrayList<>();
        events = new ArrayList<Pair<Integer, DayMark>>();

    }

    /**
     * Returns the first column whose right edge lies past xPos; with contentWidth 700 and xPos 250
     * the edges are 100, 200, 300, so column 2. Positions at or past the last edge fall through to
     * column 0.
     */
    private int getXCell(float xPos)
    {
        for (int i = 0; i < 7; i++) {
            if ((contentWidth / 7) * (i + 1) > xPos)
                return i;
        }
        return 0;
    }

    /**
     * Same search over six rows of contentHeight / 6.
     */
    private int getYCell(float yPos)
    {
        for (int i = 0; i < 6; i++) {
            if ((contentHeight / 6) * (i + 1) > yPos)
                return i;
        }
        return 0;
    }

    /**
     * Row-major index; for example row 2, column 4 gives 18.
     */
    private int getCellIndexAt(float xPos, float yPos) {
        int xCell = getXCell(xPos);
        int yCell = getYCell(yPos);
        return 7 * yCell + xCell;
    }

    /**
     * Takes a 1-based month, stored as month - 1 in Calendar.MONTH. The day count comes from
     * DateValue and the first-day column from the Calendar, then the view is redrawn; events and
     * the fixed selection are not touched here.
     */
    public void setDisplayedMonth(String timeZone, int year, int month) throws Exception {

        timeZoneId = timeZone;
        TimeZone tz = TimeZone.getTimeZone(timeZone);

        if (tz == null || month < 0 || year < 0 || month > 12) {
            throw new Exception("Invalid data");
        }

        DateValue dummy = new DateValue(timeZone, year, month, 1);

        displayCalendar = Calendar.getInstance();
        displayCalendar.set(Calendar.MONTH, month - 1);
        displayCalendar.set(Calendar.DATE, 1);
        displayCalendar.set(Calendar.YEAR, year);
        displayCalendar.setTimeZone(tz);
        displayCalendar.set(Calendar.DATE, 1);


        // For a month starting on a Wednesday this is 3, so day 1 sits in column 3 of row 0.
        firstDayOffset = displayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        daysInMonth = dummy.getDaysInMonth();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Highlight radius: with the default 20 px and a 40 px text size it is 40, so the circle
        // surrounds the digits.
        float circleRadius = this.circleRadius + textSize / 2.0F;


        // The highlight is drawn before the numbers so the text lands on top; a live press takes
        // precedence over the fixed selection.
        if ((selectedColumn > -1 && selectedRow > -1) || (enabled && fixedColumn > -1 && fixedRow > -1)) {
            int actualColumn = selectedColumn < 0 || selectedRow < 0 ? fixedColumn : selectedColumn;
            int actualRow = selectedColumn < 0 || selectedRow < 0 ? fixedRow : selectedRow;

            canvas.drawCircle(
                cellWidth * actualColumn + cellWidth / 2,
                cellHeight * actualRow + cellHeight / 2,
                circleRadius,
                circlePaint
            );
        }

        // Starts at the date of grid cell 0, day 1 moved back by firstDayOffset, and advances one
        // day per cell so each cell's date stays in step even where nothing is drawn.
        Calendar currentDay = (Calendar)displayCalendar.clone();
        currentDay.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Calendar today = Calendar.getInstance();
        today.setTimeZone(TimeZone.getTimeZone(timeZoneId));

        currentDay.add(Calendar.DATE, -firstDayOffset);

        disabledCells.clear();

        boolean currentMonth;

        int cellCount = 0;

        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 7; column++) {
                float stalpX = cellWidth * column + cellWidth / 2;
                // Subtracting half of ascent plus descent moves the baseline so the digits are
                // centered vertically in the cell.
                float rowY = cellHeight * row + cellHeight / 2 - ((dayPaint.descent() + dayPaint.ascent()) / 2);

                cellCount++;

                // cellCount is 1-based, so with firstDayOffset 3 and 30 days the cells counted 4
                // through 33 are in the month, which are zero-based indexes 3 through 32.
                currentMonth = (firstDayOffset < cellCount && cellCount - firstDayOffset <= daysInMonth);

                // Only days of the displayed month are drawn; other cells cannot be selected
                if (currentMonth) {
                    boolean isToday = (currentDay.get(Calendar.DATE) == today.get(Calendar.DATE)
                            && currentDay.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                            && currentDay.get(Calendar.YEAR) == today.get(Calendar.YEAR));


                    // Today uses the bold white paint over its circle; otherwise column 0, Sunday,
                    // gets the grey paint.
                    Paint selectedPaint = isToday ? todayPaint : column % 7 == 0 ? sundayPaint : dayPaint;


                    if (isToday) {
                        // The shared circle paint is recolored for today and restored right after,
                        // so the selection highlight keeps circleColor on later draws.
                        circlePaint.setColor(todayColor);
                        canvas.drawCircle(stalpX, cellHeight * row + cellHeight / 2, circleRadius, circlePaint);
                        circlePaint.setColor(circleColor);
                    }

                    canvas.drawText("" + currentDay.get(Calendar.DATE), stalpX, rowY, selectedPaint);
                } else {
                    // Stored zero-based to match the indexes computed from touch positions.
                    disabledCells.add(cellCount - 1);
                }

                currentDay.add(Calendar.DATE, 1);
            }
        }

        if (events != null) {
            for (Pair<Integer, DayMark> pair: events) {
                // BOTH puts the waiting dot half a radius left and the active dot half a radius
                // right of the cell center.
                switch (pair.second) {
                    case BOTH:
                        drawDayMark(canvas, pair.first, false, -this.circleRadius / 2);
                        drawDayMark(canvas, pair.first, true, this.circleRadius / 2);
                        break;
                    case ACTIVE:
                        drawDayMark(canvas, pair.first, true, 0);
                        break;
                    case WAITING:
                        drawDayMark(canvas, pair.first, false, 0);
                        break;
                    case ABSENT:
                        drawCircleOnDay(canvas, pair.first, absentPaint, 0);
                        break;
                    case ADJUSTMENT:
                        drawCircleOnDay(canvas, pair.first, adjustmentPaint, 0);
                        break;
                }
            }
        }

    }

    /**
     * Maps a 1-based day to its cell: with firstDayOffset 3, day 10 is index 12, so column 5, row
     * 1, shifted sideways by offsetX.
     */
    private void drawCircleOnDay(Canvas canvas, int day, Paint paint, int offsetX) {
        int dayOffset = firstDayOffset + day - 1;
        float circleX = cellWidth * (dayOffset % 7) + cellWidth / 2 + offsetX;
        // Below the cell center by half the text size, one dot diameter and 5 px, so the dot sits
        // under the digits.
        float circleY = cellHeight * (dayOffset / 7) + (cellHeight / 2) + (textSize / 2.0F) + circleRadius + circleRadius + 5;
        canvas.drawCircle(circleX, circleY, circleRadius, paint);
    }

    private void drawDayMark(Canvas canvas, int day, boolean active, int offset) {
        drawCircleOnDay(canvas, day, active ? activePaint : waitingPaint, offset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The padding-free content size drives touch mapping, while drawing uses cells from the
        // full size; w / 7 and h / 6 are integer divisions, so a 1000 px width gives cells of 142.
        contentWidth = w - (getPaddingLeft() + getPaddingRight());
        contentHeight = h - (getPaddingTop() + getPaddingBottom());
        cellHeight = h / 6;
        cellWidth = w / 7;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                selectedColumn = -1;
                selectedRow = -1;

                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:


                // Returning true on ACTION_DOWN keeps the later MOVE, UP and CANCEL events coming
                // to this view.
                downCell = getCellIndexAt(event.getX(), event.getY());
                updatePressedCell(event.getX(), event.getY());
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // A day is reported only when the release is in the same cell as the press and a
                // listener is set; getDayByPos returns -1 when the pressed cell was dropped as
                // outside the month.
                if ((getCellIndexAt(event.getX(), event.getY()) == downCell) && selectDayListener != null) {
                    if (getDayByPos() > -1) {
                        selectDayListener.onDaySelected(getDayByPos());

                        // Only an enabled view turns the tap into the persistent selection.
                        if (enabled) {
                            fixedColumn = selectedColumn;
                            fixedRow = selectedRow;
                        }
                    }
                }

                // The press highlight is cleared on every release, whether or not a day was
                // reported.
                selectedColumn = -1;
                selectedRow = -1;

                invalidate();

                return true;

            case MotionEvent.ACTION_MOVE:
                updatePressedCell(event.getX(), event.getY());

                invalidate();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Maps the touch point to a cell, then drops the press if the last draw recorded that cell as
     * outside the month.
     */
    private void updatePressedCell(float x, float y) {
        selectedColumn = getXCell(x);
        selectedRow = getYCell(y);
        int cell = selectedRow * 7 + selectedColumn;

        if (disabledCells.contains(cell)) {
            selectedColumn = -1;
            selectedRow = -1;
        }
    }

    /**
     * Inverse of the day-to-cell mapping: row 1, column 5 with firstDayOffset 3 gives 12 - 3 + 1,
     * day 10.
     */
    private int getDayByPos() {
        if (selectedRow != -1 && selectedColumn != -1) {
            int dayOffset = selectedRow * 7 + selectedColumn;
            return dayOffset - firstDayOffset + 1;
        }

        return -1;
    }

    /**
     * A null list is ignored and the previous marks stay; otherwise this list itself is kept, so
     * later changes to it show on the next redraw.
     */
    public void setEvents(ArrayList<Pair<Integer, DayMark>> events) {
        if (events != null) {
            this.events = events;
        }

        invalidate();
    }

    public void setSelectDayListener(OnDaySelectListener selectDayListener) {
        this.selectDayListener = selectDayListener;
    }

    /**
     * Writes the inherited enabled flag that gates drawing and setting the fixed selection; it
     * does not redraw.
     */
    public void setSelectable(boolean selectable) {
        this.enabled = selectable;
    }

    /**
     * Sets the selected day. Must be called after {@link #setDisplayedMonth} to ensure correct date handling and day alignment.
     * @param day The day to be marked as selected.
     */
    public void setSelectedDay(int day) {
        // Does nothing when the view is not enabled or the day is outside 1 to daysInMonth; with
        // firstDayOffset 3, day 1 maps to column 3, row 0.
        if (enabled && day >= 1 && day <= daysInMonth) {
            int dayOffset = firstDayOffset + day - 1;
            fixedColumn = dayOffset % 7;
            fixedRow = dayOffset / 7;
            invalidate();
        }
    }
}
