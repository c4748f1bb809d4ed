/*
 * Builds one TextView per adapter page and keeps currentPosition and currentOffset in step with
 * the ViewPager's scroll callbacks, and onDraw uses those two values to slide the underline
 * between tabs. Tabs are only built once a pager with an adapter is set, and the expand and
 * padding setters rebuild them through notifyDataSetChanged. A tap calls setCurrentItem, which
 * comes back through the page listener to move the line and scroll the strip.
 */
package com.solnorix.etc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab row for a ViewPager: one tab per page title, a line under the selected tab, a tap selects
 * the page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private boolean shouldExpand;
    private int tabPadding;
    /**
     * Page index and the fraction, from 0 up to but not including 1, scrolled past it; onDraw
     * reads both to place the line.
     */
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // Needed because a ViewGroup skips onDraw by default, and the line is drawn there.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xFF666666);
        // 24 dp in pixels, truncated: at density 2.75 this is 66.
        tabPadding = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes effect on the next rebuild; before a pager with an adapter is set, only the flag is
     * stored.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        notifyDataSetChanged();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTabPaddingLeftRight(int padding) {
        this.tabPadding = padding;
        notifyDataSetChanged();
    }

    /**
     * The pager must already have its adapter, or no tabs exist until a later setter call rebuilds
     * them.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                currentOffset = 0;
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the selected tab starts tabPadding pixels from the strip's left
                    // edge; HorizontalScrollView clamps targets below 0 or past the end.
                    smoothScrollTo(tab.getLeft() - tabPadding, 0);
                }
                invalidate();
            }
        });
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Without a pager or adapter there is nothing to build, so the current tabs stay.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        // Old tabs are dropped first so a rebuild never leaves duplicates.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local for the click listener to capture.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With shouldExpand each tab gets zero width and weight 1, so tabs share the width
            // equally; otherwise each is as wide as its text plus padding.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Realigns the line with the pager's page after a rebuild.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No tab at currentPosition, as before tabs are built, means no line is drawn.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Interpolates toward the next tab: left 0 and right 100, with the next tab spanning 100
        // to 250 and offset 0.5, gives a line from 50 to 175.
        if (next != null && currentOffset > 0f) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        int height = getHeight();
        // 2 dp tall, drawn along the bottom edge of the strip.
        float lineHeight = 2 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, height - lineHeight, right, height, indicatorPaint);
    }
}
