package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge: a background arc from the start angle over the sweep angle, filled in proportion to
 * where the value lies between the start and end values.
 */
public class CustomGauge extends View {
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private int mStartAngle = 135;
    private int mSweepAngle = 270;
    private int mStartValue = 0;
    private int mEndValue = 100;
    private int mValue = 0;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float strokeWidth = 10 * getResources().getDisplayMetrics().density;
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(strokeWidth);
        mBackgroundPaint.setColor(Color.LTGRAY);
        mValuePaint.set(mBackgroundPaint);
        mValuePaint.setColor(Utils.getThemeColor(getContext(), android.R.attr.colorAccent));
    }

    public void setStartAngle(int degrees) {
        mStartAngle = degrees;
        invalidate();
    }

    public void setSweepAngle(int degrees) {
        mSweepAngle = degrees;
        invalidate();
    }

    public void setStartValue(int value) {
        mStartValue = value;
        invalidate();
    }

    public void setEndValue(int value) {
        mEndValue = value;
        invalidate();
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }

    /**
     * Takes a Paint.Cap name: "BUTT", "ROUND" or "SQUARE".
     */
    public void setStrokeCap(String cap) {
        mBackgroundPaint.setStrokeCap(Paint.Cap.valueOf(cap));
        mValuePaint.setStrokeCap(Paint.Cap.valueOf(cap));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mBackgroundPaint.getStrokeWidth() / 2;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float left = getPaddingLeft() + (w - size) / 2, top = getPaddingTop() + (h - size) / 2;
        mRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, mBackgroundPaint);

        // Equal start and end values leave the gauge empty; values outside the range are clamped.
        float fraction = mEndValue == mStartValue ? 0 : (mValue - mStartValue) / (float) (mEndValue - mStartValue);
        fraction = Math.max(0, Math.min(1, fraction));
        canvas.drawArc(mRect, mStartAngle, mSweepAngle * fraction, false, mValuePaint);
    }
}
