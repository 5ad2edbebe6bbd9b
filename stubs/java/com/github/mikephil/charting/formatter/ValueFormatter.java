// Stands in for com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart v3.1): turns
// an axis value into its label; by default whole numbers without decimals, others with one.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.getDefault(), "%.1f", value);
    }
}
