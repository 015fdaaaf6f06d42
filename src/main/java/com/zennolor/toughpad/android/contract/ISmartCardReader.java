/*
 * Defines the binder wire protocol for one smart card reader. Stub, extended by the service,
 * unpacks each transaction into a call on itself. Proxy, returned by asInterface for a remote
 * binder, packs each call into a transaction through a few shared helpers that differ only in what
 * they read from the reply. Both sides must agree on the descriptor, the codes and the order of
 * values; booleans travel as the ints 1 or 0 and byte arrays with their length. Exceptions written
 * by the service reach the client through readException.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of one smart card reader. The service reports checked failures as
 * IllegalStateException through CheckedExceptionWrapper.
 */
public interface ISmartCardReader extends IInterface {

    abstract class Stub extends Binder implements ISmartCardReader {

        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.ISmartCardReader";

        /**
         * The codes are contiguous from FIRST_CALL_TRANSACTION to TRANSACTION_isEnabled, and
         * onTransact relies on that range. A new code past isEnabled needs the upper bound of that
         * check moved too, or the code is passed to Binder.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isCardPresent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getProtocol = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_beginExclusive = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_endExclusive = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getReaderName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives its local object with no
         * parcels involved, and any other binder gets a Proxy.
         */
        public static ISmartCardReader asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof ISmartCardReader)
                return ((ISmartCardReader) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This is checked before the range test and before enforceInterface, because the
            // descriptor query carries no interface token and its code lies outside the call
            // range.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // For example, code FIRST_CALL_TRANSACTION + 11 is above TRANSACTION_isEnabled and
            // goes to Binder's handling, as does any code below TRANSACTION_connect.
            if (code < TRANSACTION_connect || code > TRANSACTION_isEnabled) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check serves every code in the range, so each case below can read its
            // arguments straight away.
            data.enforceInterface(DESCRIPTOR);
            // Each call's result is computed before the no-exception header is written.
            switch (code) {
                case TRANSACTION_connect: {
                    // readString returns what the proxy wrote, null included. The returned bytes
                    // are written with their length, and a null array is carried as null.
                    byte[] atr = connect(data.readString());
                    reply.writeNoException();
                    reply.writeByteArray(atr);
                    break;
                }
                case TRANSACTION_disconnect:
                    // Non-zero means reset; the proxy sends 1 or 0.
                    disconnect(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_isCardPresent: {
                    int present = isCardPresent() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(present);
                    break;
                }
                case TRANSACTION_getProtocol: {
                    String protocol = getProtocol();
                    reply.writeNoException();
                    reply.writeString(protocol);
                    break;
                }
                case TRANSACTION_transmit: {
                    // createByteArray rebuilds the caller's buffer, and a null buffer arrives as
                    // null.
                    byte[] received = transmit(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(received);
                    break;
                }
                case TRANSACTION_beginExclusive:
                    beginExclusive();
                    reply.writeNoException();
                    break;
                case TRANSACTION_endExclusive:
                    endExclusive();
                    reply.writeNoException();
                    break;
                case TRANSACTION_enable:
                    enable();
                    reply.writeNoException();
                    break;
                case TRANSACTION_disable:
                    disable();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getReaderName: {
                    String name = getReaderName();
                    reply.writeNoException();
                    reply.writeString(name);
                    break;
                }
                case TRANSACTION_isEnabled: {
                    int enabled = isEnabled() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(enabled);
                    break;
                }
            }
            // Every code that reaches the switch is in range and has a case, so true is returned
            // for each one.
            return true;
        }

        private static class Proxy implements ISmartCardReader {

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
                // On success the caller owns the reply and recycles it; on failure it is recycled
                // here. data is recycled in every case. Flag 0 makes the call wait for the reply.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote, such as an IllegalStateException
                    // from CheckedExceptionWrapper.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * For calls with no result: the reply holds only its header, so it is recycled once
             * readException has passed it.
             */
            private void sendVoid(int code, Parcel data) throws RemoteException {
                send(code, data).recycle();
            }

            /**
             * sendBoolean and sendString serve calls without arguments, so they build their own
             * request holding only the token.
             */
            private boolean sendBoolean(int code) throws RemoteException {
                Parcel reply = send(code, obtainData());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private String sendString(int code) throws RemoteException {
                Parcel reply = send(code, obtainData());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Takes a prepared request because both of its callers write an argument after the
             * token. The result array is copied out before the reply is recycled.
             */
            private byte[] sendBytes(int code, Parcel data) throws RemoteException {
                Parcel reply = send(code, data);
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public byte[] connect(String protocol) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(protocol);
                return sendBytes(TRANSACTION_connect, data);
            }

            @Override
            public void disconnect(boolean reset) throws RemoteException {
                Parcel data = obtainData();
                // Written after the token, matching the readInt that the service does after
                // enforceInterface.
                data.writeInt(reset ? 1 : 0);
                sendVoid(TRANSACTION_disconnect, data);
            }

            @Override
            public boolean isCardPresent() throws RemoteException {
                return sendBoolean(TRANSACTION_isCardPresent);
            }

            @Override
            public String getProtocol() throws RemoteException {
                return sendString(TRANSACTION_getProtocol);
            }

            @Override
            public byte[] transmit(byte[] sendBuffer) throws RemoteException {
                Parcel data = obtainData();
                // For example, a 5-byte buffer goes out as the length 5 followed by its bytes, and
                // the service reads it back with createByteArray.
                data.writeByteArray(sendBuffer);
                return sendBytes(TRANSACTION_transmit, data);
            }

            @Override
            public void beginExclusive() throws RemoteException {
                sendVoid(TRANSACTION_beginExclusive, obtainData());
            }

            @Override
            public void endExclusive() throws RemoteException {
                sendVoid(TRANSACTION_endExclusive, obtainData());
            }

            @Override
            public void enable() throws RemoteException {
                sendVoid(TRANSACTION_enable, obtainData());
            }

            @Override
            public void disable() throws RemoteException {
                sendVoid(TRANSACTION_disable, obtainData());
            }

            @Override
            public String getReaderName() throws RemoteException {
                return sendString(TRANSACTION_getReaderName);
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return sendBoolean(TRANSACTION_isEnabled);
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

    byte[] connect(String protocol) throws RemoteException;

    void disconnect(boolean reset) throws RemoteException;

    boolean isCardPresent() throws RemoteException;

    String getProtocol() throws RemoteException;

    byte[] transmit(byte[] sendBuffer) throws RemoteException;

    void beginExclusive() throws RemoteException;

    void endExclusive() throws RemoteException;

    void enable() throws RemoteException;

    void disable() throws RemoteException;

    String getReaderName() throws RemoteException;

    boolean isEnabled() throws RemoteException;

}
