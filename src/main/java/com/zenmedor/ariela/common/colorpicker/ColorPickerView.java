package com.zenmedor.ariela.common.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour wheel of dots: hue goes round the circle and saturation grows from white in the centre
 * to full colour at the rim, over as many rings as the density. Touching picks the nearest dot.
 */
public class ColorPickerView extends View {
    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorChangedListener> mColorChangedListeners = new ArrayList<>();
    private final List<OnColorSelectedListener> mColorSelectedListeners = new ArrayList<>();

    private WHEEL_TYPE mWheelType = WHEEL_TYPE.FLOWER;
    private int mDensity = 10;
    // Selected dot: ring (0 = centre) and its angle in degrees.
    private int mSelectedRing = 0;
    private float mSelectedAngle = 0;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSelectionPaint.setStyle(Paint.Style.STROKE);
        mSelectionPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mSelectionPaint.setColor(Color.DKGRAY);
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        mColorChangedListeners.add(listener);
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mColorSelectedListeners.add(listener);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        mWheelType = wheelType;
        invalidate();
    }

    /**
     * Number of rings, at least 2.
     */
    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        mSelectedRing = Math.min(mSelectedRing, mDensity - 1);
        invalidate();
    }

    public int getSelectedColor() {
        return colorOf(mSelectedRing, mSelectedAngle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        int size = Math.min(w, h);
        if (size == 0) size = (int) (250 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float getRingStep() {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Leaves room for the outer dots.
        return maxRadius / (mDensity - 0.5f);
    }

    private int dotsOnRing(int ring) {
        return ring == 0 ? 1 : (int) (2 * Math.PI * ring);
    }

    private int colorOf(int ring, float angle) {
        return Color.HSVToColor(new float[]{angle, ring / (float) (mDensity - 1), 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, step = getRingStep();
        for (int ring = 0; ring < mDensity; ring++) {
            int dots = dotsOnRing(ring);
            float saturation = ring / (float) (mDensity - 1);
            // Flower dots grow towards the rim; circle dots are all the same size.
            float dotRadius = step * (mWheelType == WHEEL_TYPE.FLOWER ? 0.25f + 0.25f * saturation : 0.4f);
            for (int i = 0; i < dots; i++) {
                float angle = i * 360f / dots;
                mDotPaint.setColor(colorOf(ring, angle));
                double rad = Math.toRadians(angle);
                canvas.drawCircle(cx + (float) (ring * step * Math.cos(rad)), cy + (float) (ring * step * Math.sin(rad)),
                        dotRadius, mDotPaint);
            }
        }
        double rad = Math.toRadians(mSelectedAngle);
        canvas.drawCircle(cx + (float) (mSelectedRing * step * Math.cos(rad)),
                cy + (float) (mSelectedRing * step * Math.sin(rad)), step / 2, mSelectionPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                int oldColor = getSelectedColor();
                selectAt(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
                int color = getSelectedColor();
                if (color != oldColor) {
                    for (OnColorChangedListener l : mColorChangedListeners) l.onColorChanged(color);
                }
                return true;
            case MotionEvent.ACTION_UP:
                for (OnColorSelectedListener l : mColorSelectedListeners) l.onColorSelected(getSelectedColor());
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void selectAt(float dx, float dy) {
        float step = getRingStep();
        int ring = step <= 0 ? 0 : Math.min(mDensity - 1, Math.round((float) Math.hypot(dx, dy) / step));
        int dots = dotsOnRing(ring);
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        mSelectedRing = ring;
        mSelectedAngle = (Math.round(angle * dots / 360) % dots) * 360f / dots;
        invalidate();
    }
}
