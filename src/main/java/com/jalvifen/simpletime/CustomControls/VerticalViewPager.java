package com.jalvifen.simpletime.CustomControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * This class allows swiping between pages vertically
 * It swap the x and y axis while forwarding the events to the real `ViewPager`
 */
@SuppressLint("ViewConstructor")
public class VerticalViewPager extends ViewPager {
    /**
     * Kept separate from ViewPager's own current item; only setCurrentItem(int) and
     * setCurrentPosition change it here.
     */
    private int currentPosition = -1;

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Maps each axis onto the other in proportion, so a vertical drag reads as a horizontal one.
     * On a 1000x2000 view, (500, 1500) becomes (750, 1000). Applying it twice gives back the
     * original point.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        float updatedY = (ev.getX() / width) * height;
        float updatedX = (ev.getY() / height) * width;
        ev.setLocation(updatedX, updatedY);
        return ev;
    }

    private void init() {
        // The transformer cancels the built-in horizontal slide and moves pages vertically;
        // over-scroll effects are turned off.
        setPageTransformer(true, new FadeSlideTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The axes are swapped for the pager's own check, then swapped back so the event, if it is
        // not intercepted, reaches child views in its real coordinates.
        swapAxes(ev);
        boolean intercepted = super.onInterceptTouchEvent(ev);
        swapAxes(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Left swapped, because the pager itself handles this event.
        return super.onTouchEvent(swapAxes(ev));
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        currentPosition = item;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    private class FadeSlideTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page away, or with a NaN position, are hidden.
            if (position < -1 || !(position <= 1))
                page.setAlpha(0);
            else {
                page.setAlpha(1);
                // Cancels the pager's horizontal offset and moves the page vertically by the same
                // fraction: at position 0.5 it sits half a page height below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
