package com.zenmedor.ariela.common.colorpicker;

/**
 * Called with each new colour while the user drags on a ColorPickerView.
 */
public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
