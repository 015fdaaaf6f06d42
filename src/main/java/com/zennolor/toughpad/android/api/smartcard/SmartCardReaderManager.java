/*
 * Asks the connected Toughpad service for its reader binders and wraps each one in
 * SmartCardReaderApiToContract, returning a read-only list in the order the service gave.
 * ToughpadApi must be connected first, since getToughpadApi throws otherwise.
 */
package com.zennolor.toughpad.android.api.smartcard;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.apitocontract.SmartCardReaderApiToContract;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.ISmartCardReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A manager for accessing and manipulating smart card readers.
 */
public class SmartCardReaderManager {
  /** Get a list of smart card devices available.
   * @throws SmartCardException
   */
  @SuppressWarnings("unchecked")
  public static List<SmartCardReader> getSmartCardReaders() throws SmartCardException {
    try {
      List<IBinder> binders = ToughpadApi.getToughpadApi().getSmartCardReaderManager().getSmartCardReaders();
      // Sized to the binder count; an empty binder list yields an empty, unmodifiable list.
      List<SmartCardReader> readers = new ArrayList<SmartCardReader>(binders.size());
      for (IBinder binder : binders) {
        ISmartCardReader iSmartCardReader = ISmartCardReader.Stub.asInterface(binder);
        readers.add(new SmartCardReaderApiToContract(iSmartCardReader));
      }
      return Collections.unmodifiableList(readers);
    }
    catch (IllegalStateException e) {
      // An IllegalStateException from these calls is handed to the wrapper with SmartCardException
      // as target; the cast only fits the method's return type.
      return (List<SmartCardReader>) CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardException.class);
    }
    catch (RemoteException e) {
      throw new RuntimeException(e);
    }
  }
}
