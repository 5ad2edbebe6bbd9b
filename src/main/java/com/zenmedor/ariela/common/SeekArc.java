package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular slider: a 270 degree arc open at the bottom, filled up to the progress, with a thumb
 * that follows the touch.
 */
public class SeekArc extends View {
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private float mThumbRadius;

    private int mMax = 100;
    private int mProgress = 0;
    private boolean mTouchInside = true;
    private OnSeekArcChangeListener mListener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(4 * density);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.LTGRAY);
        mProgressPaint.set(mArcPaint);
        mProgressPaint.setColor(Color.BLUE);
        mThumbPaint.setColor(Color.BLUE);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    /**
     * A negative max counts as 0; the progress is clamped to the new range.
     */
    public void setMax(int max) {
        mMax = Math.max(0, max);
        if (mProgress > mMax) mProgress = mMax;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /**
     * With false, touches well inside the ring are ignored.
     */
    public void setTouchInSide(boolean touchInside) {
        mTouchInside = touchInside;
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        mThumbPaint.setColor(color);
        invalidate();
    }

    private void updateProgress(int progress, boolean fromUser) {
        mProgress = Math.max(0, Math.min(mMax, progress));
        if (mListener != null) mListener.onProgressChanged(this, mProgress, fromUser);
        invalidate();
    }

    private float getRadius() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(w, h) / 2f - mThumbRadius);
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getCenterX(), cy = getCenterY(), r = getRadius();
        mArcRect.set(cx - r, cy - r, cx + r, cy + r);
        float sweep = mMax > 0 ? SWEEP_ANGLE * mProgress / mMax : 0;
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(cx + (float) (r * Math.cos(thumbAngle)), cy + (float) (r * Math.sin(thumbAngle)),
                mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getCenterX(), dy = event.getY() - getCenterY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mTouchInside && Math.hypot(dx, dy) < getRadius() / 2) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                updateOnTouch(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateOnTouch(float dx, float dy) {
        // Angle of the touch measured clockwise from the start of the arc.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720) % 360;
        if (angle > SWEEP_ANGLE) {
            // In the gap at the bottom: snap to the nearer end.
            angle = angle > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        updateProgress((int) Math.round(angle / SWEEP_ANGLE * mMax), true);
    }
}
