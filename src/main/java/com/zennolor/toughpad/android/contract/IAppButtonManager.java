/*
 * Defines a Binder interface with two boolean queries, whether a given button number is available
 * and whether button control is held, usable within one process or across processes. Stub is the
 * receiving side: its onTransact checks the interface token, dispatches each transaction code to
 * the abstract methods and writes the result as an int 1 or 0. asInterface hands back the local
 * object when the binder lives in this process, otherwise a Proxy that packs each call into
 * Parcels and sends it through the binder. When the remote does not handle a call, Proxy falls
 * back to a process-wide implementation installed once with setDefaultImpl.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppButtonManager extends IInterface {

    abstract class Stub extends Binder implements IAppButtonManager {

        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IAppButtonManager";

        /**
         * Proxy sends these codes and onTransact switches on them, so both sides must agree on the
         * numbering; changing the order breaks existing callers.
         */
        static final int TRANSACTION_isButtonAvailable = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_hasButtonControl = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppButtonManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // This returns non-null only for a binder created in this process whose Stub
            // constructor attached the same descriptor, so same-process calls skip parceling
            // entirely.
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IAppButtonManager)
                return ((IAppButtonManager) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_isButtonAvailable: {
                    // Throws SecurityException when the token written by writeInterfaceToken on
                    // the calling side does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    int isAvailable = isButtonAvailable(data.readInt()) ? 1 : 0;
                    // The no-exception header has to come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(isAvailable);
                    return true;
                }

                case TRANSACTION_hasButtonControl: {
                    data.enforceInterface(DESCRIPTOR);
                    int hasControl = hasButtonControl() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(hasControl);
                    return true;
                }

                // Answers the standard descriptor query that Binder sends without an interface
                // token, so no enforceInterface here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            // Any unknown code goes to Binder's own handling, which reports it as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppButtonManager {

            /**
             * Static, so every Proxy in the process shares one fallback.
             */
            public static IAppButtonManager sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isButtonAvailable(int button) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(button);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only if a default is installed, the call is served locally. With no
                    // default the reply is still read.
                    if (!mRemote.transact(TRANSACTION_isButtonAvailable, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isButtonAvailable(button);
                    }
                    // Rethrows an exception the remote wrote in place of writeNoException, before
                    // the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // The finally block returns both Parcels to the pool on every path, including
                    // the early fallback return and thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasButtonControl() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_hasButtonControl, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().hasButtonControl();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

        /**
         * The first non-null target wins: a first call with A returns true, a later call with B
         * returns false and A stays installed.
         */
        public static boolean setDefaultImpl(IAppButtonManager target) {
            if (Proxy.sDefaultImpl == null && target != null) {
                Proxy.sDefaultImpl = target;
                return true;
            }
            return false;
        }

        public static IAppButtonManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

    boolean isButtonAvailable(int button) throws RemoteException;

    boolean hasButtonControl() throws RemoteException;

    /**
     * A no-op implementation that reports false for both queries and has no binder.
     */
    class Default implements IAppButtonManager {

        @Override
        public boolean isButtonAvailable(int button) throws RemoteException {
            return false;
        }

        @Override
        public boolean hasButtonControl() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

    }

}
