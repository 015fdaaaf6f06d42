package com.zennolor.toughpad.android.api.barcode;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.apitocontract.BarcodeReaderApiToContract;
import com.zennolor.toughpad.android.contract.IBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A manager for accessing barcode readers.
 */
public class BarcodeReaderManager {

  public BarcodeReaderManager() {
    // Nothing to do
  }

  /** Get a list of barcode devices available.
   */
  public static List<BarcodeReader> getBarcodeReaders() {
    // Each call builds new wrappers from the binders the service returns. The list is read-only,
    // and an empty list means the service reported no reader.
    try {
      List<IBinder> binders = ToughpadApi.getToughpadApi().getBarcodeReaderManager().getBarcodeReaders();
      List<BarcodeReader> readers = new ArrayList<BarcodeReader>(binders.size());
      for (IBinder binder : binders) {
        IBarcodeReader iBarcodeReader = IBarcodeReader.Stub.asInterface(binder);
        readers.add(new BarcodeReaderApiToContract(iBarcodeReader));
      }
      return Collections.unmodifiableList(readers);
    }
    catch (RemoteException e) {
      throw new RuntimeException(e);
    }
  }
}
