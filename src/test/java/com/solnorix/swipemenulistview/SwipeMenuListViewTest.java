/*
 * Drives SwipeMenuListView with synthetic touch events on a 480x800 layout. setUp gives every row
 * two 80 px menu items, 160 px in all, records the row and button of a menu click, and counts
 * header refreshes. Measuring and laying out the list explicitly is what creates the child views
 * the tests look up. The swipe and pull helpers send a down, a series of moves and an up at fixed
 * points, so each gesture's length is the difference between its first and last coordinates.
 */
package com.solnorix.swipemenulistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

    private SwipeMenuListView list;
    /**
     * Row position and button index of the last menu click; -1 until a click arrives.
     */
    private final int[] clicked = {-1, -1};
    private int refreshes;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new SwipeMenuListView(activity);
        list.setMenuCreator(new MenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                for (String title : new String[]{"edit", "delete"}) {
                    SwipeMenuItem item = new SwipeMenuItem();
                    item.setTitle(title);
                    item.setWidth(80);
                    menu.addMenuItem(item);
                }
            }
        });
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                clicked[0] = position;
                clicked[1] = index;
                return false;
            }
        });
        list.setOnHeaderRefreshListener(new HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                refreshes++;
            }
        });
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private void touch(int action, float x, float y) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void swipe(SwipeItemView row, float fromX, float toX) {
        // Gestures run along the row's vertical centre so every event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        touch(MotionEvent.ACTION_MOVE, fromX - 10, y);
        touch(MotionEvent.ACTION_MOVE, toX, y);
        touch(MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void swipeOpensTheRowMenuAndAClickReportsRowAndButton() {
        // child 0 is the pull header, child 2 the second data row
        SwipeItemView row = (SwipeItemView) list.getChildAt(2);

        // 300 to 240 is a 60 px drag, less than the 80 px halfway point.
        swipe(row, 300, 240);
        assertFalse("a drag shorter than half the 160px menu springs back", row.isOpen());

        // A 150 px drag passes the halfway point, and the row then snaps fully open, shifting the
        // content left by the whole 160 px.
        swipe(row, 300, 150);
        assertTrue(row.isOpen());
        assertEquals(-160, row.getContentView().getLeft());

        // Child 1 of the row is the menu and its child 1 is the second button, delete, so the
        // listener gets row 1 and index 1.
        MenuItem menu = (MenuItem) row.getChildAt(1);
        menu.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);
        assertEquals(1, clicked[1]);
        assertFalse("the listener returned false, so the menu closes", row.isOpen());
        assertEquals(0, row.getContentView().getLeft());
    }

    private void pull(float y0, float dy) {
        // The pull takes two 40 px steps before moving to the final offset dy.
        touch(MotionEvent.ACTION_DOWN, 100, y0);
        touch(MotionEvent.ACTION_MOVE, 100, y0 + 40);
        touch(MotionEvent.ACTION_MOVE, 100, y0 + 80);
        touch(MotionEvent.ACTION_MOVE, 100, y0 + dy);
        touch(MotionEvent.ACTION_UP, 100, y0 + dy);
    }

    @Test
    public void headerRefreshesOnlyWhenPulledPastThreeTimesItsHeight() {
        HeaderView header = (HeaderView) list.getChildAt(0);
        int threshold = header.pullThreshold;
        // Starts 5 px inside the first data row, just under the header.
        float y0 = list.getChildAt(1).getTop() + 5;

        // The two pulls land 3 px short of and 3 px past three times the threshold; for a
        // threshold of 50 that is 147 and 153 px against 150.
        pull(y0, threshold * 3 - 3);
        assertEquals(0, refreshes);
        assertEquals(3, list.headerState);

        pull(y0, threshold * 3 + 3);
        assertEquals(1, refreshes);
        assertEquals(2, list.headerState);
        assertEquals(0, header.getPaddingTop());

        list.collapseHeader();
        // Collapsing hides the header again with a negative top padding of one threshold.
        assertEquals(-threshold, header.getPaddingTop());
    }
}
