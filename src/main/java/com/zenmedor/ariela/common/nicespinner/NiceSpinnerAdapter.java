/*
 * Spinner adapter over a list that leaves the selected item out of the drop-down, so shown
 * positions skip selectedIndex.
 */
package com.zenmedor.ariela.common.nicespinner;

import android.content.Context;

import java.util.List;

public class NiceSpinnerAdapter<T> extends NiceSpinnerBaseAdapter {
  private final List<T> items;

  NiceSpinnerAdapter(Context context, List<T> items, int textColor, int backgroundSelector,
                     SpinnerTextFormatter spinnerTextFormatter,
                     PopUpTextAlignment horizontalAlignment) {
    super(context, textColor, backgroundSelector, spinnerTextFormatter, horizontalAlignment);
    this.items = items;
  }

  @Override public int getCount() {
    return items.size() - 1;
  }

  /**
   * For example, with items [A, B, C] and selectedIndex 1, getCount is 2, position 0 gives A and
   * position 1 gives C.
   */
  @Override public T getItem(int position) {
    if (position >= selectedIndex) return items.get(position + 1);
    else return items.get(position);
  }

  @Override public T getItemInDataset(int position) {
    return items.get(position);
  }
}
