package com.zenmedor.ariela.common;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touch events it is fed and reports horizontal flings as swipes. Vertical flings are
 * not reported.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /** Only observes: events are never changed. */
    public static final int MODE_TRANSPARENT = 0;
    /** An event that completes a swipe is turned into a cancel. */
    public static final int MODE_SOLID = 1;

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }

    private final GestureDetector mDetector;
    private final SimpleGestureListener mListener;
    private final float mMinDistance;
    private int mMode = MODE_TRANSPARENT;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        mDetector = new GestureDetector(context, this);
        mListener = listener;
        mMinDistance = 50 * context.getResources().getDisplayMetrics().density;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Returns true when the event completed a swipe.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean swiped = mDetector.onTouchEvent(event);
        if (swiped && mMode == MODE_SOLID) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return swiped;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly horizontal and long enough: finger moving left is SWIPE_LEFT.
        if (Math.abs(dx) < mMinDistance || Math.abs(dx) < 2 * Math.abs(dy)) {
            return false;
        }
        mListener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
        return true;
    }
}
