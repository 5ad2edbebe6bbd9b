/*
 * Turns a spinner item into the Spannable text shown for it.
 */
package com.zenmedor.ariela.common.nicespinner;

import android.text.Spannable;

public interface SpinnerTextFormatter<T> {

    Spannable format(T item);

}
