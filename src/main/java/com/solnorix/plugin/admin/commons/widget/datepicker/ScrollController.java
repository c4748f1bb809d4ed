/*
 * Turns vertical touch drags, flings and timed scrolls into a stream of pixel deltas for a
 * ScrollListener. handleTouch passes finger movement straight to the listener. A GestureDetector
 * fling or startScroll instead drives a Scroller, which a Handler steps by re-posting itself until
 * the Scroller finishes. Message 0 drives the main scroll; when it ends, onScrollComplete notifies
 * onScrollFinish and runs a second pass as message 1, and the end of that pass reports
 * onScrollEnd. The scrolling flag makes onScrollStart and onScrollEnd fire once per scroll.
 */
package com.solnorix.plugin.admin.commons.widget.datepicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollController {
    private Scroller scroller;
    /**
     * Scroller position already reported to the listener; reset to 0 before each fling or
     * startScroll so the handler's first delta is measured from the start.
     */
    private int lastY;
    private GestureDetector gestureDetector;
    private boolean scrolling;
    private ScrollListener listener;
    private Context context;

    private float touchStartY;

    public interface ScrollListener {
        void onScrollStart();

        void onScrollBy(int deltaY);

        void onScrollEnd();

        void onScrollFinish();
    }

    private GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Do scrolling in ACTION_MOVE handling

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastY = 0;
            // Velocity is negated so deltas match drag direction: a downward fling with velocityY
            // 1000 runs toward negative Y, currY drops below lastY, and lastY - currY comes out
            // positive, like a downward drag in handleTouch.
            scroller.fling(0, lastY, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);

            onScrollBy(0);
            return true;
        }
    };

    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Scroller scroller = ScrollController.this.scroller;
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = lastY - currY;
            lastY = currY;

            if (delta != 0) {
                listener.onScrollBy(delta);
            }

            // Check to see if more scrolls are required
            if (Math.abs(currY - scroller.getFinalY()) < 1) {
                currY = scroller.getFinalY();
                scroller.forceFinished(true);
            }
            // Re-posting with the same what keeps the phase; a finished message 0 goes to
            // onScrollComplete and a finished message 1 ends the scroll.
            if (!scroller.isFinished()) {
                scrollHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == 0) {
                onScrollComplete();
            } else {
                onScrollEnd();
            }
        }

    };

    public ScrollController(Context context, ScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        scroller = new Scroller(context);

        this.listener = listener;
        this.context = context;
    }

    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(context, interpolator);
    }

    public void startScroll(int distance, int time) {
        scroller.forceFinished(true);
        lastY = 0;
        // A time of 0 falls back to 400 ms.
        scroller.startScroll(0, 0, 0, distance, time != 0 ? time : 400);
        onScrollBy(0);

        notifyScrollStart();
    }

    public void onScrollStart() {
        scroller.forceFinished(true);
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();

                scroller.forceFinished(true);
                onScrollFinish();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // The cast truncates, and touchStartY moves only when a whole pixel is reported,
                // so a 0.6 px move gives 0 and sub-pixel motion builds up until it reaches 1 px.
                int delta = (int) (event.getY() - touchStartY);
                if (delta != 0) {
                    notifyScrollStart();

                    listener.onScrollBy(delta);
                    touchStartY = event.getY();
                }
                break;
        }

        // GestureDetector returns true on ACTION_UP when it started a fling, which then ends
        // through the handler; any other release completes at once.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            onScrollComplete();
        }

        return true;
    }

    //===========================
    // Helpers
    //===========================
    private void onScrollBy(int delay) {
        onScrollFinish();
        scrollHandler.sendEmptyMessage(delay);
    }

    private void onScrollFinish() {
        scrollHandler.removeMessages(0);
        scrollHandler.removeMessages(1);
    }

    private void onScrollComplete() {
        listener.onScrollFinish();

        // Because onScrollBy clears pending messages, a scroll the listener starts from
        // onScrollFinish is driven as message 1 and ends in onScrollEnd instead of looping back
        // here.
        onScrollBy(1);
    }

    private void notifyScrollStart() {
        if (!scrolling) {
            scrolling = true;
            listener.onScrollStart();
        }
    }

    void onScrollEnd() {
        if (scrolling) {
            listener.onScrollEnd();
            scrolling = false;
        }
    }
}
