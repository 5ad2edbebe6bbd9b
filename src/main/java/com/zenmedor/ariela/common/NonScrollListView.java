/*
 * Lays a ListView out at the full height of all its rows instead of a scrolling window, by
 * measuring against an effectively unbounded height limit and then writing the measured height
 * into its own layout params.
 */
package com.zenmedor.ariela.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView{

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //MeasureSpec.AT_MOST is important. It says that child (ListView) can be AS LARGE AS POSSIBLE
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Shifting MAX_VALUE right by two keeps the size within the bits a MeasureSpec leaves free
        // beside its mode bits.
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = this.getMeasuredHeight();
    }
}
