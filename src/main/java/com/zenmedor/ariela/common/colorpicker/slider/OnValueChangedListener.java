/*
 * Callback interface that receives a slider's new float value.
 */
package com.zenmedor.ariela.common.colorpicker.slider;

public interface OnValueChangedListener {
  void onValueChanged(float value);
}
