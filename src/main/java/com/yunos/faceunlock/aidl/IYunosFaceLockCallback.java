/*
 * Defines the Binder contract a face-unlock service uses to report events back to its client:
 * unlock, cancel, failed attempts, fallback with a reason code, wakelock pokes, and
 * started/stopped notices. Stub is the receiving side: it checks each incoming parcel's interface
 * token and calls the matching abstract method. CallbackProxy is the sending side: it writes the
 * token and any int argument, then fires a one-way transaction. Both sides share the descriptor
 * string and the transaction-code constants, so the parcel layout and numbering of each call must
 * stay identical on the two ends.
 */
package com.yunos.faceunlock.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IYunosFaceLockCallback extends android.os.IInterface {

    public abstract void unlock() throws RemoteException;

    public abstract void cancel() throws RemoteException;

    public abstract void reportFailedAttempt() throws RemoteException;

    public abstract void fallback(int failReason) throws RemoteException;

    public abstract void pokeWakelock(int duration) throws RemoteException;

    public abstract void started() throws RemoteException;

    public abstract void stopped() throws RemoteException;

    public static abstract class Stub extends Binder implements
            IYunosFaceLockCallback {
        /**
         * Written as the first item of every parcel by the proxy and checked by enforceInterface
         * in onTransact, so both processes must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.yunos.faceunlock.aidl.IYunosFaceLockCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are numbered in a different order from
         * the method declarations above. Proxy and stub both dispatch on these constants, so
         * renumbering one would route calls from any separately built peer to the wrong method.
         */
        static final int TRANSACTION_started = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unlock = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopped = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_reportFailedAttempt = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pokeWakelock = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_fallback = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly when a caller in the same process asks for this interface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the local object itself when the binder lives in
         * this process, so calls skip parceling. Otherwise it wraps the binder in a CallbackProxy
         * that parcels each call.
         */
        public static IYunosFaceLockCallback asInterface(android.os.IBinder obj) {
            if (obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IYunosFaceLockCallback)
                return (IYunosFaceLockCallback) iface;
            return new CallbackProxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Shared by the two cases that carry an int argument, pokeWakelock and fallback.
            int _arg0;
            switch (code) {
            case INTERFACE_TRANSACTION:
                // Answers the framework's descriptor query without calling any callback method.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_started:
                // Rejects the parcel if its leading token does not match DESCRIPTOR, before any
                // callback runs.
                data.enforceInterface(DESCRIPTOR);
                // Nothing is written to reply, because the proxy sends every call one-way and
                // passes no reply parcel.
                this.started();
                return true;

            case TRANSACTION_unlock:
                data.enforceInterface(DESCRIPTOR);
                this.unlock();
                return true;

            case TRANSACTION_cancel:
                data.enforceInterface(DESCRIPTOR);
                this.cancel();
                return true;

            case TRANSACTION_stopped:
                data.enforceInterface(DESCRIPTOR);
                this.stopped();
                return true;

            case TRANSACTION_reportFailedAttempt:
                data.enforceInterface(DESCRIPTOR);
                this.reportFailedAttempt();
                return true;

            case TRANSACTION_pokeWakelock:
                data.enforceInterface(DESCRIPTOR);
                // Reads the single int the proxy wrote right after the token. The read order must
                // mirror the write order in CallbackProxy.pokeWakelock.
                _arg0 = data.readInt();
                this.pokeWakelock(_arg0);
                return true;

            case TRANSACTION_fallback:
                data.enforceInterface(DESCRIPTOR);
                _arg0 = data.readInt();
                this.fallback(_arg0);
                return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Runs in the caller's process and turns each interface call into a transaction on the
         * remote binder.
         */
        private static class CallbackProxy implements IYunosFaceLockCallback {
            private android.os.IBinder remote;

            CallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void started() throws RemoteException {
                // The parcel is taken from the platform pool and returned in finally, so it is
                // recycled even when transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting for the remote method to
                    // run. No reply parcel exists, so an exception thrown by the receiver never
                    // comes back to this caller.
                    remote.transact(TRANSACTION_started, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void stopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopped, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_cancel, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unlock() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_unlock, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void reportFailedAttempt() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reportFailedAttempt, data,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void fallback(int failReason) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reason code goes after the token, the same order in which onTransact
                    // reads it back.
                    data.writeInt(failReason);
                    remote.transact(TRANSACTION_fallback, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void pokeWakelock(int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_pokeWakelock, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }
    }
}
