// Stands in for com.github.mikephil.charting.data.LineData (MPAndroidChart v3.1): the data sets of
// a line chart, as they were when it was made.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = Collections.unmodifiableList(new ArrayList<>(dataSets));
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }
}
