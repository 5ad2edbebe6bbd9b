package com.zenmedor.ariela.common.colorpicker;

/**
 * Called with the picked colour when the user lifts the finger from a ColorPickerView.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
