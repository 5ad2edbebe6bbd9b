/*
 * Callback for a NiceSpinner selection, given view, position and row id.
 */
package com.zenmedor.ariela.common.nicespinner;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
  void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
