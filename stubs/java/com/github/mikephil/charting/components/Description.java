// Stands in for com.github.mikephil.charting.components.Description (MPAndroidChart v3.1): the
// callers only switch it off and set no text, so LineChart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
