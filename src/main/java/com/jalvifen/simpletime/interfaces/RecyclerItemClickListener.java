/*
 * Turns touches on a RecyclerView into item click and long-click callbacks carrying the touched
 * child view and its adapter position. Taps are detected in onInterceptTouchEvent by feeding each
 * event to a GestureDetector, while long presses reach the listener from the detector's own
 * onLongPress callback.
 */
package com.jalvifen.simpletime.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context,
                                     final RecyclerView recyclerView,
                                     OnItemClickListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {

            // Returning true makes gestureDetector.onTouchEvent report the tap-up, which is what
            // triggers onItemClick below.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // The position can be RecyclerView.NO_POSITION when the child is not bound to
                    // an adapter item.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());

        if (child != null && listener != null &&
            gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Always false, so the RecyclerView keeps handling the events itself, scrolling and child
        // touches included.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
