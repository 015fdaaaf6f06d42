/*
 * Binder plumbing for a two-call protocol. hello hands over a client callback and exchanges
 * protocol information, and invoke names a function and passes its parameters as a string. Stub
 * decodes each transaction and calls the local implementation, and Proxy encodes calls for a
 * remote binder. A Parcelable argument travels as a presence int (1 or 0) followed by the object.
 * HelloResult is the exception: it is an out parameter, so the service fills a fresh object, and
 * its fields are read back into the instance the caller passed.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

/**
 * Binder contract that a client app calls: hello once, then invoke by function name. Both sides
 * must agree on DESCRIPTOR and on the transaction codes below.
 */
public interface IExternalService extends IInterface {

    abstract class Stub extends Binder implements IExternalService {

        /**
         * Token checked by enforceInterface on every call; client and service must carry the same
         * string.
         */
        private static final String DESCRIPTOR = "jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, and both sides must number
         * them the same way.
         */
        static final int TRANSACTION_hello = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IExternalService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IExternalService)
                return ((IExternalService) i);
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_hello: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder becomes the object itself when the client is in this
                    // process, becomes a proxy otherwise, and gives null for a null binder.
                    IExternalServiceClientCallback clientCallback =
                            IExternalServiceClientCallback.Stub.asInterface(data.readStrongBinder());
                    // The presence int comes before the request; 0 means the client passed null,
                    // and the implementation then receives null.
                    HelloRequest helloRequest = data.readInt() != 0 ? HelloRequest.CREATOR.createFromParcel(data) : null;
                    // helloResult is an out parameter: the implementation fills a new object,
                    // which goes back in the reply.
                    HelloResult helloResult = new HelloResult();
                    hello(clientCallback, helloRequest, helloResult);
                    reply.writeNoException();
                    // No presence int is written, and Proxy.hello reads the object unconditionally
                    // with readFromParcel, so the field order here and in
                    // HelloResult.readFromParcel must match exactly.
                    helloResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case TRANSACTION_invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the strings in the order Proxy.invoke writes them, function name and
                    // then parameters; either one may be null.
                    InvokeResult result = invoke(data.readString(), data.readString());
                    reply.writeNoException();
                    // A null result is sent as 0 with no body, and Proxy.invoke maps that back to
                    // null.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IExternalService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void hello(IExternalServiceClientCallback clientCallback,
                              HelloRequest helloRequest,
                              HelloResult helloResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback crosses as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongBinder(clientCallback != null ? clientCallback.asBinder() : null);
                    if (helloRequest != null) {
                        data.writeInt(1);
                        helloRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Synchronous: the calling thread waits until the service's hello has
                    // returned.
                    mRemote.transact(TRANSACTION_hello, data, reply, 0);
                    reply.readException();
                    // The service's answer is read back into the object the caller passed.
                    helloResult.readFromParcel(reply);
                } finally {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public InvokeResult invoke(String functionName, String parameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(functionName);
                    data.writeString(parameters);
                    mRemote.transact(TRANSACTION_invoke, data, reply, 0);
                    reply.readException();
                    // Mirrors the stub's presence int: 0 yields null, otherwise an InvokeResult is
                    // built from the rest of the reply.
                    return reply.readInt() != 0 ? InvokeResult.CREATOR.createFromParcel(reply) : null;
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

    /**
     * On the proxy side, helloResult is the object that receives the service's answer, and it must
     * not be null.
     */
    void hello(IExternalServiceClientCallback clientCallback,
               HelloRequest helloRequest,
               HelloResult helloResult) throws RemoteException;

    /**
     * May return null, which crosses the binder as a single 0 marker.
     */
    InvokeResult invoke(String functionName, String parameters) throws RemoteException;

}
