/*
 * Defines the Binder contract a client uses to drive a face-unlock service: start its UI over a
 * window token in a given rectangle with optional parameters, stop it, and register or unregister
 * an IYunosFaceLockCallback for events. Stub unpacks each incoming parcel in a fixed order and
 * calls the abstract method. InterfaceProxy packs the same fields in the same order and makes a
 * synchronous call. The proxy then rethrows any exception the service reported. Unlike the
 * callback interface, every call here waits for a reply.
 */
package com.yunos.faceunlock.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yunos.faceunlock.FaceUnlockParams;

public interface IYunosFaceLockInterface extends android.os.IInterface {
    public void startUi(IBinder windowToken, int x, int y, int w, int h,
    		FaceUnlockParams params) throws RemoteException;

    public void stopUi() throws RemoteException;

    public void registerCallback(IYunosFaceLockCallback callback)
            throws RemoteException;

    public void unregisterCallback(IYunosFaceLockCallback callback)
            throws RemoteException;

    public static abstract class Stub extends Binder implements
            IYunosFaceLockInterface {
        private static final String DESCRIPTOR = "com.yunos.faceunlock.aidl.IYunosFaceLockInterface";
        /**
         * Both sides dispatch on these constants, so any peer must use the same numbering.
         */
        static final int TRANSACTION_startUi = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stopUi = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process gives the local object. Any other
         * binder is wrapped in an InterfaceProxy.
         */
        public static IYunosFaceLockInterface asInterface(android.os.IBinder obj) {
            if (obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IYunosFaceLockInterface)
                return (IYunosFaceLockInterface) iface;
            return new InterfaceProxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_startUi:
                data.enforceInterface(DESCRIPTOR);
                IBinder windowToken;
                // Reads must follow the exact write order in InterfaceProxy.startUi: window token,
                // x, y, w, h, a presence flag, then the params body.
                windowToken = data.readStrongBinder();
                int x;
                x = data.readInt();
                int y;
                y = data.readInt();
                int w;
                w = data.readInt();
                int h;
                h = data.readInt();
                FaceUnlockParams params;
                // A nonzero flag means a FaceUnlockParams body follows. For example, the proxy
                // writes 1 and then the params, or writes 0 alone when params is null, which gives
                // null here.
                if (0 != data.readInt()) {
                    params = FaceUnlockParams.CREATOR.createFromParcel(data);
                } else {
                    params = null;
                }
                this.startUi(windowToken, x, y, w, h, params);
                // Writes the success header that the proxy's reply.readException consumes before
                // returning.
                reply.writeNoException();
                return true;

            case TRANSACTION_stopUi:
                data.enforceInterface(DESCRIPTOR);
                this.stopUi();
                reply.writeNoException();
                return true;

            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                IYunosFaceLockCallback callback;
                // The received binder is turned back into a callback object. It is the local
                // object when the callback lives in this process, a CallbackProxy otherwise, or
                // null if a null binder was sent.
                callback = IYunosFaceLockCallback.Stub.asInterface(data
                        .readStrongBinder());
                this.registerCallback(callback);
                reply.writeNoException();
                return true;

            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                IYunosFaceLockCallback callbackToRemove;
                callbackToRemove = IYunosFaceLockCallback.Stub.asInterface(data
                        .readStrongBinder());
                this.unregisterCallback(callbackToRemove);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class InterfaceProxy implements IYunosFaceLockInterface {
            private android.os.IBinder remote;

            InterfaceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void startUi(IBinder windowToken, int x, int y, int w, int h,
                    FaceUnlockParams params) throws RemoteException {
                Parcel data = Parcel.obtain();
                // A reply parcel is needed because these calls use flags 0, so transact blocks
                // until the service has handled the call.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(windowToken);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(w);
                    data.writeInt(h);
                    if (params != null) {
            			// Presence marker read by onTransact. 1 means a params body follows.
            			data.writeInt(1);
            			// Flag 0 requests a plain write of the params with no special write
            			// options.
            			params.writeToParcel(data, 0);
            		} else {
            			data.writeInt(0);
            		}
                    remote.transact(TRANSACTION_startUi, data, reply, 0);
                    // Rethrows on this side any exception the service recorded in the reply. A
                    // reply with no exception passes silently.
                    reply.readException();
                } finally {
                    // Both pooled parcels are recycled in finally, whether transact succeeds or
                    // throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void stopUi() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopUi, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IYunosFaceLockCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    data.writeStrongBinder((callback != null) ? callback
                            .asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply,
                            0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IYunosFaceLockCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null) ? callback
                            .asBinder() : null);
                    remote.transact(TRANSACTION_unregisterCallback, data,
                            reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
