/*
 * Draws the dots itself in onDraw, spacing them evenly across the view's width. setViewPager
 * attaches a page-change listener that calls setCurrentPage, which stores the index and asks for a
 * redraw. The dot count is read from the pager's adapter on every draw.
 */
package com.lorriza.blelocks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the ViewPager it is given; the current page's dot is highlighted and follows
 * the pager.
 */
public class PageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    /**
     * Starts at 0 and changes only through setCurrentPage. It is not read from the pager when one
     * is attached.
     */
    private int currentPage;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Each call adds another listener to the given pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No pager or no adapter yet counts as zero pages, and nothing is drawn.
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Each dot gets a slot of width/count. The radius is at most a quarter of the slot and at
        // most half the height: for width 400, height 20 and 4 pages it is min(10, 25) = 10.
        float radius = Math.min(getHeight() / 2f, getWidth() / (count * 4f));
        float step = getWidth() / (float) count;
        for (int i = 0; i < count; i++) {
            // A currentPage outside 0 to count - 1 leaves every dot gray.
            paint.setColor(i == currentPage ? Color.rgb(0x2E, 0x7D, 0x32) : Color.LTGRAY);
            // Dots sit at the slot centres on the vertical middle. With a 100 px step the centres
            // are 50, 150, 250 and 350.
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
