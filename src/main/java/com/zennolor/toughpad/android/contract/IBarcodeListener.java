/*
 * Defines a one-way Binder callback that delivers a barcode read, carrying the reader that
 * produced it and an optional BarcodeData. The Proxy side packs the reader as a binder, then a
 * presence flag and, only when it is 1, the parcelled data, and sends it without waiting for the
 * receiver. The Stub side reads the same fields in the same order, turns the binder back into an
 * IBarcodeReader and calls the abstract onRead. asInterface returns the local object for a
 * same-process binder, otherwise a Proxy; a process-wide fallback installed once with
 * setDefaultImpl serves calls the remote does not handle.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;

public interface IBarcodeListener extends IInterface {

    abstract class Stub extends Binder implements IBarcodeListener {

        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IBarcodeListener";

        static final int TRANSACTION_onRead = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBarcodeListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IBarcodeListener)
                return ((IBarcodeListener) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onRead: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must mirror Proxy.onRead's writes: binder first, then the flag; a
                    // flag of 0 yields null data and no parcel body is read.
                    onRead(IBarcodeReader.Stub.asInterface(data.readStrongBinder()),
                            data.readInt() != 0 ? BarcodeData.CREATOR.createFromParcel(data) : null);
                    // Nothing is written to reply because the call arrives one-way and the caller
                    // does not wait for a result.
                    return true;
                }

                // Answers the standard descriptor query, which carries no interface token to
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBarcodeListener {

            public static IBarcodeListener sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRead(IBarcodeReader reader, BarcodeData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null reader goes over as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    _data.writeStrongBinder(reader != null ? reader.asBinder() : null);
                    // The int flag tells the receiver whether a BarcodeData body follows, so null
                    // data can be sent.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for onRead to run, so no
                    // reply Parcel is used and exceptions thrown by the receiver do not come back
                    // here.
                    if (!mRemote.transact(TRANSACTION_onRead, _data, null, IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().onRead(reader, data);
                    }
                } finally {
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

        /**
         * Only the first non-null listener is kept; any later call returns false and leaves it in
         * place.
         */
        public static boolean setDefaultImpl(IBarcodeListener target) {
            if (Proxy.sDefaultImpl == null && target != null) {
                Proxy.sDefaultImpl = target;
                return true;
            }
            return false;
        }

        public static IBarcodeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

    void onRead(IBarcodeReader reader, BarcodeData data) throws RemoteException;

    /**
     * A listener that ignores every read and has no binder.
     */
    class Default implements IBarcodeListener {

        @Override
        public void onRead(IBarcodeReader reader, BarcodeData data) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
