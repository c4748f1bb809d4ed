/*
 * Lays out a content view and a menu view side by side in one frame and shifts both left by one
 * clamped offset as touch events arrive. onSwipe records the down x, turns each move into a
 * leftward distance (adding the menu width when the row is already open) and on release either
 * opens or closes the row. openMenu and closeMenu set the open flag and reuse swipe. onMeasure
 * gives the menu its natural width at the row's height, and layoutChildren places both children
 * from offset on every layout pass and every swipe.
 */
package com.solnorix.swipemenulistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * One row of SwipeMenuListView: the adapter's content with the row's menu to its right. A
 * horizontal drag moves both left; a release past half the menu width leaves the menu open.
 */
public class SwipeItemView extends FrameLayout {

    private final View contentView;
    private final MenuItem menuView;
    private int downX;
    /**
     * Horizontal shift of both children, kept between minus the menu width and 0; only swipe sets
     * it.
     */
    private int offset;
    private boolean open;

    public SwipeItemView(View contentView, MenuItem menuView) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    public void setPosition(int position) {
        menuView.setPosition(position);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean onSwipe(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved left since ACTION_DOWN; for example, down at
                // 300 and now at 220 gives 80.
                int dis = (int) (downX - event.getX());
                if (open) {
                    // An open row starts fully shifted, so the drag is measured from the menu
                    // width, and dragging right brings it back toward 0.
                    dis += menuView.getWidth();
                }
                swipe(dis);
                break;
            case MotionEvent.ACTION_UP:
                // Opens only when more than half the menu shows and the finger moved beyond touch
                // slop; with a 200-pixel menu, offset -120 passes the first test. Otherwise the
                // row snaps closed and false is returned to the caller.
                if (-offset > menuView.getWidth() / 2
                        && Math.abs(downX - event.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    openMenu();
                } else {
                    closeMenu();
                    return false;
                }
                break;
        }
        return true;
    }

    public void openMenu() {
        open = true;
        swipe(menuView.getWidth());
    }

    public void closeMenu() {
        open = false;
        swipe(0);
    }

    private void swipe(int dis) {
        // Clamps dis to 0 through the menu width and negates it: with a 200-pixel menu, 250 gives
        // -200 and -30 gives 0.
        offset = -Math.max(0, Math.min(dis, menuView.getWidth()));
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Unspecified width lets the menu take its own width, while its height is forced to the
        // row's measured height.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        contentView.layout(offset, 0, offset + width, height);
        // The menu's left edge sits at the content's right edge, so it slides into view as offset
        // goes negative.
        menuView.layout(width + offset, 0, width + offset + menuView.getMeasuredWidth(), height);
    }
}
