// Stands in for com.github.mikephil.charting.components.YAxis (MPAndroidChart v3.1): the left or
// right value axis, with 10% of the data's range added as space above and below it.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency dependency) {
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax);
        float space = (getAxisMaximum() - getAxisMinimum()) * 0.1f;
        super.calculate(getAxisMinimum() - space, getAxisMaximum() + space);
    }
}
