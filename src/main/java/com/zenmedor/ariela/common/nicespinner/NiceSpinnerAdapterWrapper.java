/*
 * Selection-skipping spinner adapter backed by any ListAdapter; getItemInDataset reads the wrapped
 * adapter without shifting.
 */
package com.zenmedor.ariela.common.nicespinner;

import android.content.Context;
import android.widget.ListAdapter;

public class NiceSpinnerAdapterWrapper extends NiceSpinnerBaseAdapter {
  private final ListAdapter baseAdapter;

  NiceSpinnerAdapterWrapper(Context context, ListAdapter spinnerAdapter, int textColor,
                            int backgroundSelector,
                            SpinnerTextFormatter spinnerTextFormatter,
                            PopUpTextAlignment horizontalAlignment) {
    super(context, textColor, backgroundSelector, spinnerTextFormatter, horizontalAlignment);
    this.baseAdapter = spinnerAdapter;
  }

  @Override public int getCount() {
    return baseAdapter.getCount() - 1;
  }

  @Override public Object getItem(int position) {
    // Positions at or after selectedIndex move up by one, so selectedIndex 0 makes position 0 read
    // wrapped item 1; getCount is one less to match.
    return baseAdapter.getItem(position >= selectedIndex ? position + 1 : position);
  }

  @Override public Object getItemInDataset(int position) {
    return baseAdapter.getItem(position);
  }
}
