/*
 * Adapts a remote ISmartCardReader binder to the SmartCardReader interface by forwarding each call
 * unchanged. Binder transport failures (RemoteException) become unchecked RuntimeExceptions.
 * IllegalStateExceptions raised by the remote side are passed to CheckedExceptionWrapper together
 * with the checked exception type the interface declares. Methods whose signature declares no
 * checked exception only map RemoteException.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.smartcard.SmartCardException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardNotPresentException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.ISmartCardReader;

public class SmartCardReaderApiToContract implements SmartCardReader {

    /**
     * Proxy obtained from a binder; each method here makes a cross-process call through it.
     */
    private final ISmartCardReader contract;

    public SmartCardReaderApiToContract(ISmartCardReader contract) {
        this.contract = contract;
    }

    @Override
    public byte[] connect(String protocol) throws SmartCardException, SmartCardNotPresentException {
        try {
            return contract.connect(protocol);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // First asks whether the exception resolves to SmartCardException; if not, the
            // SmartCardNotPresentException route is taken, otherwise the SmartCardException route.
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardNotPresentException.class);
            }
            return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardException.class);
        }
    }

    @Override
    public void disconnect(boolean reset) throws SmartCardException {
        try {
            contract.disconnect(reset);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // No return value is needed here, so the wrapper's result is discarded.
            CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardException.class);
        }
    }

    @Override
    public boolean isCardPresent() throws SmartCardException {
        try {
            return contract.isCardPresent();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // The Boolean cast unboxes to the boolean return type.
            return (Boolean) CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardException.class);
        }
    }

    @Override
    public String getProtocol() {
        try {
            // Declares no checked exception, so only transport failures are mapped.
            return contract.getProtocol();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] transmit(byte[] sendBuffer) throws SmartCardException {
        try {
            return contract.transmit(sendBuffer);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // Unlike connect, an exception that does not resolve to SmartCardException is rethrown
            // as the original IllegalStateException.
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                throw e;
            }
            return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(e, SmartCardException.class);
        }
    }

    @Override
    public void beginExclusive() throws SmartCardException {
        try {
            contract.beginExclusive();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            // When resolveException returns false the original IllegalStateException propagates;
            // otherwise the method returns normally.
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                throw e;
            }
        }
    }

    @Override
    public void endExclusive() throws SmartCardException {
        try {
            contract.endExclusive();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                throw e;
            }
        }
    }

    @Override
    public void enable() throws SmartCardException {
        // Checked through a separate service call before the try block, so this locally thrown
        // IllegalStateException reaches the caller directly and is never handed to the wrapper.
        if(isEnabled()) {
            throw new IllegalStateException("SmartCardReader is already enabled.");
        }
        try {
            contract.enable();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                throw e;
            }
        }
    }

    @Override
    public void disable() throws SmartCardException {
        // Mirror of enable: the remote disable is made only when the service reports the reader as
        // enabled.
        if(!isEnabled()) {
            throw new IllegalStateException("SmartCardReader is already disabled.");
        }
        try {
            contract.disable();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            if(!CheckedExceptionWrapper.resolveException(e, SmartCardException.class)) {
                throw e;
            }
        }
    }

    @Override
    public String getReaderName() {
        try {
            return contract.getReaderName();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            // Also used by enable and disable as their precondition check, costing one extra
            // remote call each.
            return contract.isEnabled();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
