/*
 * Stands in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart v3.1): a View that
 * draws its LineData with the platform Canvas. Axis ranges follow the data (the value axes with 10%
 * space above and below; an axis without data of its own takes the other's range). Around the plot
 * it draws what the axes, borders, grid background and legend are set to show. No touch handling,
 * highlights, markers, animation or description text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View implements LineDataProvider {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private LineData mData;
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Markers show on a highlighted point, and the stand-in highlights none. */
    public void setDrawMarkers(boolean enabled) {
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        float[] x = range(), left = range(), right = range();
        for (ILineDataSet set : data.getDataSets()) {
            float[] y = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                include(x, e.getX());
                include(y, e.getY());
            }
        }
        if (left[0] > left[1]) left = right;
        if (right[0] > right[1]) right = left;
        calculate(mXAxis, x);
        calculate(mAxisLeft, left);
        calculate(mAxisRight, right);
        invalidate();
    }

    private static float[] range() {
        return new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
    }

    private static void include(float[] range, float value) {
        range[0] = Math.min(range[0], value);
        range[1] = Math.max(range[1], value);
    }

    private static void calculate(AxisBase axis, float[] range) {
        if (range[0] > range[1]) axis.calculate(0f, 0f);
        else axis.calculate(range[0], range[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) return;
        float pad = 4 * mDensity;
        float textHeight = mTextPaint.getTextSize();
        RectF content = new RectF(pad, pad, getWidth() - pad, getHeight() - pad);
        if (mLegend.isEnabled()) content.bottom -= textHeight + pad;
        if (showsLabels(mXAxis)) content.bottom -= textHeight + pad;
        if (showsLabels(mAxisLeft)) content.left += widestLabel(mAxisLeft) + pad;
        if (showsLabels(mAxisRight)) content.right -= widestLabel(mAxisRight) + pad;
        if (content.width() <= 0 || content.height() <= 0) return;

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawGrid(canvas, content, true);
        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : mData.getDataSets()) drawDataSet(canvas, content, set);
        canvas.restore();
        drawGrid(canvas, content, false);
        drawAxes(canvas, content, pad, textHeight);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(content, mPaint);
        }
        if (mLegend.isEnabled()) drawLegend(canvas, pad, textHeight);
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float labelValue(AxisBase axis, int i) {
        return axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / (axis.getLabelCount() - 1);
    }

    private float widestLabel(AxisBase axis) {
        float widest = 0;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            widest = Math.max(widest, mTextPaint.measureText(axis.getValueFormatter().getFormattedValue(labelValue(axis, i))));
        }
        return widest;
    }

    private float xToPixel(RectF content, float x) {
        return content.left + (x - mXAxis.getAxisMinimum()) / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * content.width();
    }

    private float yToPixel(RectF content, YAxis axis, float y) {
        return content.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
    }

    private void drawGrid(Canvas canvas, RectF content, boolean behindData) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(Color.LTGRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled() && mXAxis.isDrawGridLinesBehindDataEnabled() == behindData) {
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                float px = xToPixel(content, labelValue(mXAxis, i));
                canvas.drawLine(px, content.top, px, content.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled() || axis.isDrawGridLinesBehindDataEnabled() != behindData) continue;
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float py = yToPixel(content, axis, labelValue(axis, i));
                canvas.drawLine(content.left, py, content.right, py, mPaint);
            }
        }
    }

    private void drawAxes(Canvas canvas, RectF content, float pad, float textHeight) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, mPaint);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, mPaint);

        if (showsLabels(mXAxis)) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                String label = mXAxis.getValueFormatter().getFormattedValue(labelValue(mXAxis, i));
                float px = xToPixel(content, labelValue(mXAxis, i));
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mTextPaint.measureText(label) / 2;
                    px = Math.max(half, Math.min(getWidth() - half, px));
                }
                canvas.drawText(label, px, content.bottom + pad + textHeight, mTextPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!showsLabels(axis)) continue;
            boolean left = axis == mAxisLeft;
            mTextPaint.setColor(axis.getTextColor());
            mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float value = labelValue(axis, i);
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value),
                        left ? content.left - pad : content.right + pad, yToPixel(content, axis, value) + textHeight / 3, mTextPaint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, RectF content, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) return;
        YAxis axis = getAxis(set.getAxisDependency());
        PointF[] points = new PointF[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            points[i] = new PointF(xToPixel(content, e.getX()), yToPixel(content, axis, e.getY()));
        }
        Path line = new Path();
        line.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < count; i++) {
            PointF a = points[i - 1], b = points[i];
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                float midX = (a.x + b.x) / 2;
                line.cubicTo(midX, a.y, midX, b.y, b.x, b.y);
            } else {
                line.lineTo(b.x, b.y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            float fillY = yToPixel(content, axis, set.getFillFormatter().getFillLinePosition(set, this));
            Path fill = new Path(line);
            fill.lineTo(points[count - 1].x, fillY);
            fill.lineTo(points[0].x, fillY);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
        if (set.isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            for (PointF p : points) canvas.drawCircle(p.x, p.y, set.getCircleRadius() * mDensity, mPaint);
        }
    }

    private void drawLegend(Canvas canvas, float pad, float textHeight) {
        float x = pad;
        float baseline = getHeight() - pad;
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : mData.getDataSets()) {
            if (TextUtils.isEmpty(set.getLabel())) continue;
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - textHeight * 0.8f, x + textHeight * 0.8f, baseline, mPaint);
            x += textHeight + pad / 2;
            canvas.drawText(set.getLabel(), x, baseline, mTextPaint);
            x += mTextPaint.measureText(set.getLabel()) + 2 * pad;
        }
    }
}
