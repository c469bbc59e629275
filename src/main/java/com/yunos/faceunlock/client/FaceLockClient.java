/*
 * Binds FaceUnlockService. Once connected, it registers itself as the service's callback binder,
 * so the service's unlock, cancel, failed-attempt and fallback calls reach the listener. a()
 * binds. a(token, rect, params) and c() start and stop the service's UI, and b() unregisters and
 * unbinds. The UI calls do nothing until the connection exists.
 */
package com.yunos.faceunlock.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.faceunlock.FaceUnlockParams;
import com.yunos.faceunlock.FaceUnlockService;
import com.yunos.faceunlock.aidl.IYunosFaceLockCallback;
import com.yunos.faceunlock.aidl.IYunosFaceLockInterface;

/**
 * The app's connection to FaceUnlockService: binds it, registers itself as the callback and
 * passes the service's callbacks on to one listener.
 */
public final class FaceLockClient extends IYunosFaceLockCallback.Stub {
    private final Context context;
    /**
     * May be null; each callback checks it first, so callbacks arriving before a(a_2) is called
     * are dropped.
     */
    private a_2 listener;
    private IYunosFaceLockInterface service;
    /**
     * Prevents binding twice; it becomes true only when bindService returns true.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registered as soon as the connection exists, so the service can call back before the
            // listener's a() runs.
            service = IYunosFaceLockInterface.Stub.asInterface(binder);
            try {
                service.registerCallback(FaceLockClient.this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Copied to a local so the null check and the call use the same listener.
            a_2 l = listener;
            if (l != null) {
                l.a();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is dropped but bound stays true, so the system can reconnect the binding
            // and a() will not bind again.
            service = null;
            a_2 l = listener;
            if (l != null) {
                l.e();
            }
        }
    };

    public FaceLockClient(Context context) {
        this.context = context;
    }

    public final void a(a_2 listener) {
        this.listener = listener;
    }

    /** Binds the service; the listener hears a() once it is connected. */
    public final void a() {
        if (!bound) {
            // BIND_AUTO_CREATE starts the service if needed. A false return leaves bound false, so
            // a later call tries again.
            bound = context.bindService(new Intent(context, FaceUnlockService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Unregisters and unbinds. */
    public final void b() {
        // Unregisters while the binder is still held, before unbinding; a RemoteException is
        // printed and unbinding still goes ahead.
        if (service != null) {
            try {
                service.unregisterCallback(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Cleared even when not bound, so later UI calls do nothing.
        service = null;
    }

    public final void c() throws RemoteException {
        if (service != null) {
            service.stopUi();
        }
    }

    public final void a(IBinder token, Rect rect, FaceUnlockParams params) throws RemoteException {
        if (service != null) {
            // Sends left, top, width and height rather than right and bottom; for example,
            // Rect(10, 20, 110, 220) sends 10, 20, 100, 200.
            service.startUi(token, rect.left, rect.top, rect.width(), rect.height(), params);
        }
    }

    @Override
    public void unlock() throws RemoteException {
        if (listener != null) {
            listener.b();
        }
    }

    @Override
    public void cancel() throws RemoteException {
        if (listener != null) {
            listener.d();
        }
    }

    @Override
    public void reportFailedAttempt() throws RemoteException {
        if (listener != null) {
            listener.c();
        }
    }

    @Override
    public void fallback(int failReason) throws RemoteException {
        if (listener != null) {
            listener.a(failReason);
        }
    }

    /**
     * These three service callbacks are accepted and do nothing.
     */
    @Override
    public void pokeWakelock(int duration) throws RemoteException {
    }

    @Override
    public void started() throws RemoteException {
    }

    @Override
    public void stopped() throws RemoteException {
    }
}
