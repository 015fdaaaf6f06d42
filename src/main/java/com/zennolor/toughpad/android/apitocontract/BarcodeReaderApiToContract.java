/*
 * Wraps one IBarcodeReader binder so it can be used through BarcodeReader, forwarding each call
 * directly and turning binder-level failures into the exceptions the BarcodeReader methods
 * declare. addBarcodeListener keeps a set of the listeners already passed on and gives each one
 * its own IBarcodeListener stub. Reads from the service then reach the caller with this adapter as
 * the reader.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Adapts the binder IBarcodeReader to BarcodeReader. RemoteException becomes RuntimeException,
 * and an IllegalStateException from the call is passed to CheckedExceptionWrapper to be mapped
 * onto the declared checked types.
 */
public class BarcodeReaderApiToContract implements BarcodeReader {

    private final IBarcodeReader contract;

    /**
     * The listeners added to the service already, so that one listener is added once.
     */
    private final Set<BarcodeListener> listeners = new HashSet<>();

    public BarcodeReaderApiToContract(IBarcodeReader contract) {
        this.contract = contract;
    }

    @Override
    public String getDeviceName() {
        try {
            return contract.getDeviceName();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void enable(long timeoutMs) throws BarcodeException, TimeoutException {
        try {
            contract.enable(timeoutMs);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // TimeoutException is tried first: a message such as
            // "java.util.concurrent.TimeoutException: not ready" throws a TimeoutException with
            // the message "not ready". Otherwise the BarcodeException check runs, and any other
            // message rethrows the original exception, so none is swallowed.
            if(!CheckedExceptionWrapper.resolveException(e, TimeoutException.class)) {
                CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
            }
        }
    }

    @Override
    public void disable() throws BarcodeException {
        try {
            contract.disable();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    /**
     * Synchronized because the contains check and the later add must happen together; otherwise
     * two threads could both pass the check and register the same listener twice.
     */
    @Override
    public synchronized void addBarcodeListener(final BarcodeListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        // A new stub is made per listener. The IBarcodeReader that the service passes to the
        // callback is ignored in favour of this adapter, so the listener sees the object it
        // registered on. The callback runs on a binder thread.
        IBarcodeListener binderListener = new IBarcodeListener.Stub() {
            @Override
            public void onRead(IBarcodeReader reader, BarcodeData data) {
                listener.onRead(BarcodeReaderApiToContract.this, data);
            }
        };
        try {
            contract.addBarcodeListener(binderListener);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        // Recorded only after the remote add succeeds, so a failed call leaves the listener
        // unrecorded and a later call can try again.
        listeners.add(listener);
    }

    @Override
    public void pressSoftwareTrigger(boolean pressed) throws BarcodeException {
        try {
            contract.pressSoftwareTrigger(pressed);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public int getBarcodeType() {
        try {
            return contract.getBarcodeType();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
