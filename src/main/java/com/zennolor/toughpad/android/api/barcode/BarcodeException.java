package com.zennolor.toughpad.android.api.barcode;

/**
 * An error with the barcode reader occurred
 */
public class BarcodeException extends Exception {
  /**
   * Checked, so callers of BarcodeReader methods must handle reader failures explicitly.
   */
  public BarcodeException (String msg) {
    super(msg) ;
  }

  public BarcodeException (Throwable cause) {
    super(cause) ;
  }

  public BarcodeException (String msg, Throwable cause) {
    super(msg, cause) ;
  }
}
