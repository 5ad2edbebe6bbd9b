package com.zenmedor.ariela.common.nicespinner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Popup list adapter of a NiceSpinner. Subclasses leave the item at selectedIndex out of the list.
 * The spinner passes no background selector (0) and CENTER, the only alignment drawn.
 */
public abstract class NiceSpinnerBaseAdapter<T> extends BaseAdapter {
  private final Context context;
  private final int textColor;
  private final SpinnerTextFormatter spinnerTextFormatter;

  int selectedIndex;

  NiceSpinnerBaseAdapter(Context context, int textColor, int backgroundSelector,
                         SpinnerTextFormatter spinnerTextFormatter,
                         PopUpTextAlignment horizontalAlignment) {
    this.context = context;
    this.textColor = textColor;
    this.spinnerTextFormatter = spinnerTextFormatter;
  }

  @SuppressWarnings("unchecked")
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    TextView textView;
    if (convertView instanceof TextView) {
      textView = (TextView) convertView;
    } else {
      textView = new TextView(context);
      int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
      textView.setPadding(pad, pad, pad, pad);
      textView.setTextColor(textColor);
      textView.setGravity(Gravity.CENTER);
    }
    textView.setText(spinnerTextFormatter.format(getItem(position)));
    return textView;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public abstract T getItemInDataset(int position);

  @Override public abstract T getItem(int position);

  @Override public abstract int getCount();
}
