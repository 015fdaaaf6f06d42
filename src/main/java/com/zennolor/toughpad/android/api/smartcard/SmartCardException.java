package com.zennolor.toughpad.android.api.smartcard;

/**
 * An error with the smart card reader occurred
 */
public class SmartCardException extends Exception {
  /**
   * Checked, so callers of SmartCardReader methods must handle reader failures explicitly.
   */
  public SmartCardException (String msg) {
    super(msg) ;
  }

  public SmartCardException (Throwable cause) {
    super(cause) ;
  }

  public SmartCardException (String msg, Throwable cause) {
    super(msg, cause) ;
  }
}
