/*
 * Defines the binder protocol for the single call that lists smart card readers. The Stub on the
 * service writes the reader binders into the reply, and the Proxy that asInterface returns for a
 * remote binder reads them back as a new list. Each entry is meant for
 * ISmartCardReader.Stub.asInterface.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract that lists the service's smart card readers, each as the binder of an
 * ISmartCardReader.
 */
public interface ISmartCardReaderManager extends IInterface {

    abstract class Stub extends Binder implements ISmartCardReaderManager {

        /**
         * The proxy writes this first and enforceInterface checks it, so a request built for
         * another interface is refused.
         */
        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.ISmartCardReaderManager";

        static final int TRANSACTION_getSmartCardReaders = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process returns its local object directly, and any
         * other binder is wrapped in a Proxy.
         */
        public static ISmartCardReaderManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof ISmartCardReaderManager)
                return ((ISmartCardReaderManager) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getSmartCardReaders: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list is obtained before writeNoException, so an implementation that
                    // throws leaves the reply without a success header.
                    List<IBinder> readers = getSmartCardReaders();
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

        private static class Proxy implements ISmartCardReaderManager {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<IBinder> getSmartCardReaders() throws RemoteException {
                // Both parcels are recycled in finally, whether or not the call throws; by then
                // createBinderArrayList has already copied the binders into a new list.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSmartCardReaders, data, reply, 0);
                    // Rethrows an exception the service wrote before any list is read.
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

    List<IBinder> getSmartCardReaders() throws RemoteException;

}
