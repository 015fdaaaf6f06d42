package com.zennolor.toughpad.android.api.barcode;

/**
 * Receives the reads of the barcode readers it is added to.
 */
public interface BarcodeListener {
  /**
   * A barcode was read.
   * @param reader    The reader that read it.
   * @param data    The read barcode.
   */
  public void onRead(BarcodeReader reader, BarcodeData data);
}
