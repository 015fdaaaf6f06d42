/*
 * Checked exception carrying a message, a cause or both; it extends Exception directly, so
 * catching SmartCardException does not catch it.
 */
package com.zennolor.toughpad.android.api.smartcard;

/**
 * No smartcard is present in the reader
 */
public class SmartCardNotPresentException extends Exception {
    public SmartCardNotPresentException (String msg) {
        super(msg);
    }

    public SmartCardNotPresentException (Throwable cause) {
        super(cause);
    }

    public SmartCardNotPresentException (String msg, Throwable cause) {
        super(msg, cause);
    }
}
