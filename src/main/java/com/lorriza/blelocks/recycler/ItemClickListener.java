/*
 * Each callback gets the row view and its adapter position. A long press also gets the press point
 * in the RecyclerView's coordinates.
 */
package com.lorriza.blelocks.recycler;

import android.view.View;

/**
 * Receives the taps and long presses RecyclerItemTouchListener finds on a row.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position, float x, float y);
}
