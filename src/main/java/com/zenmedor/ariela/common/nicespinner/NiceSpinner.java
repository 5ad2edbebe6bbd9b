package com.zenmedor.ariela.common.nicespinner;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenmedor.ariela.common.Utils;

/**
 * Text view that shows the selected item and opens a popup list of the other items when tapped.
 * Positions given to and reported by it are indexes into the adapter's data.
 */
public class NiceSpinner extends AppCompatTextView {
  private final SpinnerTextFormatter spinnerTextFormatter = new SimpleSpinnerTextFormatter();
  private NiceSpinnerBaseAdapter adapter;
  private OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;
  private PopupWindow popupWindow;

  public NiceSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    setCompoundDrawablesWithIntrinsicBounds(null, null,
        getContext().getDrawable(android.R.drawable.arrow_down_float), null);
    setOnClickListener(v -> showDropDown());
  }

  /**
   * Selects and shows item 0; an empty adapter leaves no selection (-1) and no text. The listener
   * is not called.
   */
  public void setAdapter(ListAdapter listAdapter) {
    adapter = new NiceSpinnerAdapterWrapper(getContext(), listAdapter, getCurrentTextColor(), 0,
        spinnerTextFormatter, PopUpTextAlignment.CENTER);
    adapter.setSelectedIndex(-1);
    setText("");
    setSelectedIndex(0);
  }

  /**
   * An index outside the data (such as -1) is ignored and the previous selection stays. The
   * listener is not called.
   */
  public void setSelectedIndex(int position) {
    if (adapter == null || position < 0 || position > adapter.getCount()) return;
    adapter.setSelectedIndex(position);
    setText(spinnerTextFormatter.format(adapter.getItemInDataset(position)));
  }

  public int getSelectedIndex() {
    return adapter == null ? -1 : adapter.getSelectedIndex();
  }

  public Object getItemAtPosition(int position) {
    return adapter.getItemInDataset(position);
  }

  public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
    onSpinnerItemSelectedListener = listener;
  }

  private void showDropDown() {
    if (adapter == null || adapter.getCount() <= 0) return;
    ListView listView = new ListView(getContext());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((parent, view, position, id) -> {
      // The popup leaves out the selected item, so later positions move up by one.
      int index = position >= adapter.getSelectedIndex() ? position + 1 : position;
      setSelectedIndex(index);
      popupWindow.dismiss();
      if (onSpinnerItemSelectedListener != null) {
        onSpinnerItemSelectedListener.onItemSelected(this, view, index, id);
      }
    });
    popupWindow = new PopupWindow(listView, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setBackgroundDrawable(
        new ColorDrawable(Utils.getThemeColor(getContext(), android.R.attr.colorBackground)));
    popupWindow.showAsDropDown(this);
  }
}
