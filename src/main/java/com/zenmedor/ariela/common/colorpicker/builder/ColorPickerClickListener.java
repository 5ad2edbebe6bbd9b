package com.zenmedor.ariela.common.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Button callback of a colour picker dialog, given the picked colour.
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
