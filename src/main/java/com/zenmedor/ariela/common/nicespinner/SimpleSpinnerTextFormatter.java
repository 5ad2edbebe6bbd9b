/*
 * Formats any item as an unstyled SpannableString of its toString().
 */
package com.zenmedor.ariela.common.nicespinner;

import android.text.Spannable;
import android.text.SpannableString;

public class SimpleSpinnerTextFormatter implements SpinnerTextFormatter {

  @Override public Spannable format(Object item) {
    return new SpannableString(item.toString());
  }

}
