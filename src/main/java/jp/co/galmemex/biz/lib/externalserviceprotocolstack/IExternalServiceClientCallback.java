/*
 * Binder plumbing for a single client-side callback, postEvent, which carries one EventInfo. Stub
 * decodes the event and hands it to the local implementation, and Proxy sends it. Proxy transacts
 * with FLAG_ONEWAY and no reply parcel, so the sender does not wait for the client and gets
 * nothing back. For that reason the stub writes no reply header for this call.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/**
 * Callback contract that the client app implements to receive events. The proxy sends its call
 * one-way.
 */
public interface IExternalServiceClientCallback extends IInterface {

    abstract class Stub extends Binder implements IExternalServiceClientCallback {

        /**
         * Token that enforceInterface checks on each event; it must match on both ends.
         */
        private static final String DESCRIPTOR = "jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback";

        static final int TRANSACTION_postEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IExternalServiceClientCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IExternalServiceClientCallback)
                return ((IExternalServiceClientCallback) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_postEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // The presence int chooses between null and an EventInfo, and no reply is
                    // written, to match the one-way send.
                    postEvent(data.readInt() != 0 ? EventInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IExternalServiceClientCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void postEvent(EventInfo eventInfo) throws RemoteException {
                // Only a request parcel is obtained, because a one-way call has no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (eventInfo != null) {
                        _data.writeInt(1);
                        eventInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY, transact returns without waiting for the client, and
                    // exceptions thrown by the client's postEvent are not reported back to this
                    // caller.
                    mRemote.transact(TRANSACTION_postEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled on every path, including when transact throws.
                    _data.recycle();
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

    /**
     * Runs on the client side for each posted event; eventInfo may be null when the sender passed
     * null.
     */
    void postEvent(EventInfo eventInfo) throws RemoteException;

}
