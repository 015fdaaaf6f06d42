package com.zennolor.toughpad.android.api.barcode;

import java.util.concurrent.TimeoutException;

/**
 * Handle to one barcode reader exposed by the service. In the binder-backed implementation, a
 * failed binder call comes back as RuntimeException and not as BarcodeException.
 */
public interface BarcodeReader {
  /**
   * @return The device name of the barcode reader.
   */
  public String getDeviceName();

  /**
   * Enables this barcode reader.
   * @param timeoutMs    How long to wait for the reader to be enabled.
   * @throws BarcodeException - Error communicating with the reader
   * @throws TimeoutException - The reader was not enabled in time
   */
  public void enable(long timeoutMs) throws BarcodeException, TimeoutException;

  /**
   * Disables this barcode reader.
   * @throws BarcodeException - Error communicating with the reader
   */
  public void disable() throws BarcodeException;

  /**
   * Adds a listener for the reads of this reader. A listener that is added already is kept once.
   */
  public void addBarcodeListener(BarcodeListener listener);

  /**
   * Presses or releases the software trigger.
   * @param pressed    True to press, false to release.
   * @throws BarcodeException - Error communicating with the reader
   */
  public void pressSoftwareTrigger(boolean pressed) throws BarcodeException;

  /**
   * @return The barcode type that the service reports for this reader.
   */
  public int getBarcodeType();
}
