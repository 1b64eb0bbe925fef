/*
 * Sees every touch event of the RecyclerView before its rows do and feeds it to a GestureDetector.
 * A tap is reported when the detector returns true for an event, and the single-tap callback makes
 * that happen on the tap's up event. A long press is reported from the detector's own callback
 * instead.
 */
package com.lorriza.blelocks.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap on a row into onItemClick and a long press into onItemLongClick, with the row's
 * adapter position. The touch itself is left to the row.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final ItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes gestureDetector.onTouchEvent return true for
                // the up event of a tap. The other callbacks keep their false defaults.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up again from the press point. A long press between rows finds
                // no row and reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a row
                    // whose position is not known, and that value is passed on unchanged.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child), e.getX(), e.getY());
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Events outside any row never reach the detector, because && skips the call when child is
        // null.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false never claims the gesture, so rows keep their own touch handling and the
        // list can still scroll. For the same reason the RecyclerView never calls onTouchEvent
        // below.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
