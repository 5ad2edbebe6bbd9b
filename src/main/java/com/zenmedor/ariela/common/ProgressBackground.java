/*
 * Fills a rectangle in the theme's sensor tint colour over a share of the view equal to value
 * divided by max value, growing either rightward from the left edge or upward from the bottom
 * edge.
 */
package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenmedor.ariela.R;

public class ProgressBackground extends View {

    private int mMaxValue = 100;
    private int mValue = 100;

    private Paint mPaint;
    private Rect mRect;


    private DRAW_TYPE mDrawType = DRAW_TYPE.LEFT;
    public ProgressBackground(Context context) {
        super(context);
        init();
    }

    public ProgressBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Utils.getThemeColor(getContext(), R.attr.sensor_tint_on));
        setDrawType(DRAW_TYPE.LEFT);
    }


    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Recomputes the rectangle on each draw, because the one built during construction used a
        // width and height of zero before layout.
        setDrawType(mDrawType);
        canvas.drawRect(mRect, mPaint);
    }

    public int getValue(){
        return mValue;
    }

    /**
     * Clamps into 0..max, so with max 100 a value of 150 becomes 100 and -5 becomes 0.
     */
    public void setValue(int value){
        mValue = value;
        if(value >= mMaxValue)
            mValue = mMaxValue;
        if(mValue < 0)
            mValue = 0;

        invalidate();
    }

    public void setMaxValue(int value){
        mMaxValue = value;
        invalidate();
    }

    public void setDrawType(DRAW_TYPE type){
        mDrawType = type;
        switch (mDrawType){
            case LEFT:
                // Integer arithmetic, so width 200 with value 30 of 100 gives a right edge of 60.
                mRect = new Rect(0,0, getWidth()*mValue/mMaxValue,getHeight());
                break;
            case BOTTOM:
                // Height 50 with value 30 of 100 gives a top of 50 - 15 = 35, filling upward.
                mRect = new Rect(0,getHeight() - (getHeight()*mValue/mMaxValue),getWidth(),getHeight());
                break;
        }

    }

    public enum DRAW_TYPE{
        LEFT,
        BOTTOM
    }
}
