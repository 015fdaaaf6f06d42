/*
 * Defines the binder wire protocol for one barcode reader. Stub is extended by the service and
 * unpacks each incoming transaction into a call on itself. Proxy is what a client gets from
 * asInterface for a remote binder, and it packs each call into a transaction. Both sides must
 * agree on the descriptor token, the transaction code and the order of values written and read; a
 * boolean travels as an int and a listener as a strong binder. Exceptions that the service writes
 * into the reply are rethrown on the client by readException.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of one barcode reader. Reads go to the IBarcodeListener binders added to it. The
 * service reports checked failures as IllegalStateException through CheckedExceptionWrapper.
 */
public interface IBarcodeReader extends IInterface {

    abstract class Stub extends Binder implements IBarcodeReader {

        /**
         * The proxy writes this first in every request and the service checks it with
         * enforceInterface, so a parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IBarcodeReader";

        /**
         * Codes run upward from FIRST_CALL_TRANSACTION in method order. Client and service must
         * use the same numbering, so renumbering or inserting a code breaks calls between sides
         * built with different numbering.
         */
        static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addBarcodeListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pressSoftwareTrigger = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getBarcodeType = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // callers in the same process skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives its local object, which is
         * called directly with no parcels, and any other binder gets a Proxy.
         */
        public static IBarcodeReader asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IBarcodeReader)
                return ((IBarcodeReader) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // In each case the result is obtained before writeNoException, so if the
            // implementation throws, no success header has been written yet.
            switch (code) {
                case TRANSACTION_getDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                }

                case TRANSACTION_enable: {
                    data.enforceInterface(DESCRIPTOR);
                    enable(data.readLong());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_disable: {
                    data.enforceInterface(DESCRIPTOR);
                    disable();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_addBarcodeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the proxy becomes a null listener here, since asInterface
                    // returns null for null.
                    addBarcodeListener(IBarcodeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_pressSoftwareTrigger: {
                    data.enforceInterface(DESCRIPTOR);
                    // The proxy sends 1 or 0, and any non-zero value counts as pressed.
                    pressSoftwareTrigger(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getBarcodeType: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = getBarcodeType();
                    reply.writeNoException();
                    reply.writeInt(type);
                    return true;
                }

                // Answers the descriptor query without enforceInterface, since that request
                // carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBarcodeReader {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel obtainData() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and recycles {@code data}; returns the reply, read past its exception
             * header, which the caller recycles.
             */
            private Parcel send(int code, Parcel data) throws RemoteException {
                // Here the reply is recycled only on failure; on success it passes to the caller.
                // Flag 0 makes this a two-way call that waits for the reply.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows any exception the service wrote, such as the IllegalStateException
                    // that carries a wrapped checked exception.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getDeviceName() throws RemoteException {
                Parcel reply = send(TRANSACTION_getDeviceName, obtainData());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void enable(long timeoutMs) throws RemoteException {
                Parcel data = obtainData();
                // The long goes after the token, matching the readLong on the service side; the
                // empty reply is recycled at once.
                data.writeLong(timeoutMs);
                send(TRANSACTION_enable, data).recycle();
            }

            @Override
            public void disable() throws RemoteException {
                send(TRANSACTION_disable, obtainData()).recycle();
            }

            @Override
            public void addBarcodeListener(IBarcodeListener listener) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_addBarcodeListener, data).recycle();
            }

            @Override
            public void pressSoftwareTrigger(boolean pressed) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(pressed ? 1 : 0);
                send(TRANSACTION_pressSoftwareTrigger, data).recycle();
            }

            @Override
            public int getBarcodeType() throws RemoteException {
                Parcel reply = send(TRANSACTION_getBarcodeType, obtainData());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

    String getDeviceName() throws RemoteException;

    /**
     * Enables the reader, waiting up to {@code timeoutMs}.
     */
    void enable(long timeoutMs) throws RemoteException;

    void disable() throws RemoteException;

    void addBarcodeListener(IBarcodeListener listener) throws RemoteException;

    void pressSoftwareTrigger(boolean pressed) throws RemoteException;

    int getBarcodeType() throws RemoteException;

}
