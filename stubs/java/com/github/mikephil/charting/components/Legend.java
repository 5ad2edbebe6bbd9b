// Stands in for com.github.mikephil.charting.components.Legend (MPAndroidChart v3.1): when enabled,
// LineChart draws a colour box and the label of each labelled data set under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
