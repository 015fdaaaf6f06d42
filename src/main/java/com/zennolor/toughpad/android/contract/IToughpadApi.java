/*
 * Binder plumbing for the tablet API service and the managers it hands out. Stub turns incoming
 * transactions into calls on a local implementation, and Proxy turns interface calls into
 * transactions on a remote binder. asInterface chooses between the two: a binder that lives in
 * this process yields its own object, and any other binder is wrapped in a Proxy. Each request
 * starts with the descriptor token, which onTransact checks before it reads anything, and each
 * reply starts with an exception header followed by the result. Manager getters return binders,
 * and the proxy side turns them back into manager interfaces with each manager's own
 * Stub.asInterface.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the Toughpad API service: its version and the managers it hands out. The
 * managers travel as binders. ToughpadApi binds it with this interface's class name as action.
 */
public interface IToughpadApi extends IInterface {

    abstract class Stub extends Binder implements IToughpadApi {

        /**
         * Interface token written first into every request and checked by enforceInterface; both
         * ends must use the same string, or every call is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IToughpadApi";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and a peer must use the
         * same numbering, so inserting or reordering a code changes which method the other end
         * runs.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAppButtonManager = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSmartCardReaderManager = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getBarcodeReaderManager = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, so asInterface on
            // this binder inside the process returns it directly with no marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IToughpadApi asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // queryLocalInterface is non-null only for a binder in this process, in which case
            // calls go straight to the object; otherwise they go through a Proxy.
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IToughpadApi)
                return ((IToughpadApi) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getVersion: {
                    // Rejects a request whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int version = getVersion();
                    // The exception header must come before the value, because Proxy.call consumes
                    // it with readException before the result is read.
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }

                case TRANSACTION_getAppButtonManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IAppButtonManager manager = getAppButtonManager();
                    reply.writeNoException();
                    // A null manager is sent as a null binder, which Stub.asInterface on the proxy
                    // side maps back to null.
                    reply.writeStrongBinder(manager != null ? manager.asBinder() : null);
                    return true;
                }

                case TRANSACTION_getSmartCardReaderManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ISmartCardReaderManager manager = getSmartCardReaderManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(manager != null ? manager.asBinder() : null);
                    return true;
                }

                case TRANSACTION_getBarcodeReaderManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IBarcodeReaderManager manager = getBarcodeReaderManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(manager != null ? manager.asBinder() : null);
                    return true;
                }

                // Answers the framework's descriptor query, which a remote binder's
                // getInterfaceDescriptor relies on; this path enforces no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            // Other codes go to Binder, which handles the framework's own codes and returns false
            // for any code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IToughpadApi {

            /**
             * Remote binder that every proxy call transacts on.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends a call without arguments and returns the reply, read past its exception
             * header. The caller recycles the reply.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: transact returns only once the reply
                    // parcel is filled.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply, and otherwise
                    // leaves the read position at the result.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    // On failure the reply is recycled here because the caller never receives it;
                    // on success the caller takes ownership and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, whether the call succeeds or
                    // fails.
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_getVersion);
                try {
                    // The finally block recycles the reply even if reading the value throws.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IAppButtonManager getAppButtonManager() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAppButtonManager);
                try {
                    // readStrongBinder gives null when the service returned no manager, and
                    // asInterface then returns null as well.
                    return IAppButtonManager.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ISmartCardReaderManager getSmartCardReaderManager() throws RemoteException {
                Parcel reply = call(TRANSACTION_getSmartCardReaderManager);
                try {
                    return ISmartCardReaderManager.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IBarcodeReaderManager getBarcodeReaderManager() throws RemoteException {
                Parcel reply = call(TRANSACTION_getBarcodeReaderManager);
                try {
                    return IBarcodeReaderManager.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Not part of the interface; lets code ask a proxy for its descriptor without making a
             * transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, and Proxy.asBinder returns the remote one.
            return this;
        }

    }

    int getVersion() throws RemoteException;

    /**
     * Each manager getter may return null, which crosses the binder as a null binder and stays
     * null for the caller.
     */
    IAppButtonManager getAppButtonManager() throws RemoteException;

    ISmartCardReaderManager getSmartCardReaderManager() throws RemoteException;

    IBarcodeReaderManager getBarcodeReaderManager() throws RemoteException;

}
