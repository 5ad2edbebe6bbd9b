package com.zenmedor.ariela.common.nicespinner;

/**
 * Horizontal alignment of the rows in a NiceSpinner's popup list.
 */
public enum PopUpTextAlignment {
  CENTER
}
