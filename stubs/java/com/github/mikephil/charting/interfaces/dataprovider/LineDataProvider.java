// Stands in for com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
// (MPAndroidChart v3.1): the chart as a fill formatter sees it.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {
    LineData getLineData();

    YAxis getAxis(YAxis.AxisDependency dependency);
}
