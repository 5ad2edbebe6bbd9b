// Stands in for com.github.mikephil.charting.components.XAxis (MPAndroidChart v3.1): the axis
// under the chart; with avoidFirstLastClipping its end labels are kept inside the view.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private boolean mAvoidFirstLastClipping;

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
