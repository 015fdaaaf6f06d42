/*
 * Defines the binder protocol for the single call that lists barcode readers. The Stub on the
 * service writes the list of reader binders into the reply, and the Proxy that asInterface returns
 * for a remote binder reads them back as a new list. BarcodeReaderManager turns each of those
 * binders into a reader through IBarcodeReader.Stub.asInterface.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract that lists the service's barcode readers, each as the binder of an
 * IBarcodeReader.
 */
public interface IBarcodeReaderManager extends IInterface {

    abstract class Stub extends Binder implements IBarcodeReaderManager {

        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IBarcodeReaderManager";

        static final int TRANSACTION_getBarcodeReaders = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The lookup order is null to null, a local object returned directly, and otherwise a new
         * Proxy.
         */
        public static IBarcodeReaderManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IBarcodeReaderManager)
                return ((IBarcodeReaderManager) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getBarcodeReaders: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list is obtained before writeNoException, so an implementation that
                    // throws leaves no success header written.
                    List<IBinder> readers = getBarcodeReaders();
                    reply.writeNoException();
                    reply.writeBinderList(readers);
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBarcodeReaderManager {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<IBinder> getBarcodeReaders() throws RemoteException {
                // Unlike the reader proxies, this proxy handles its parcels inline. Both parcels
                // are recycled in finally, after createBinderArrayList has copied the binders into
                // a new list.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBarcodeReaders, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply before any list is
                    // read.
                    reply.readException();
                    return reply.createBinderArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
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

    List<IBinder> getBarcodeReaders() throws RemoteException;

}
