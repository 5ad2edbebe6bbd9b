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

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }

    private final GestureDetector mDetector;
    private final SimpleGestureListener mListener;
    private final float mMinDistance;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        mDetector = new GestureDetector(context, this);
        mListener = listener;
        mMinDistance = 50 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The only mode used is 0: events are only observed, never changed.
     */
    public void setMode(int mode) {
    }

    /**
     * Returns true when the event completed a swipe.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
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
