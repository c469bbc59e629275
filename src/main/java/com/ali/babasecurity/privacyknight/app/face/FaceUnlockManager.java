/*
 * Wraps a FaceLockClient in a lazily created process-wide singleton that callers drive through
 * start, startDetection, pause and stop, and relays the client's callbacks to registered
 * FaceUnlockListener objects. The state shared under the instance lock is the faceReady flag and
 * at most one parked view. startDetection either starts recognition at once when faceReady is set
 * or parks the view. The callback's no-argument a() sets faceReady and, if it was not already set,
 * starts recognition for the parked view. Its e() clears the flag so a later start() registers the
 * callback again, while b, c, d and a(int) each notify every listener of success, failure,
 * cancellation or error.
 */
package com.ali.babasecurity.privacyknight.app.face;

import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.yunos.faceunlock.FaceUnlockParams;
import com.yunos.faceunlock.client.FaceLockClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <pre>
 *     人脸识别Manager
 * </pre>
 */

public final class FaceUnlockManager {

    private static final String TAG = FaceUnlockManager.class.getSimpleName();
    private FaceLockClient faceLockClient;
    private PendingView pendingView;
    /**
     * Volatile, but every read and write after construction happens under the instance lock. It is
     * true from the callback's a() until either its e() or stop().
     */
    private volatile boolean faceReady;

    /**
     * Exposed directly with no add or remove methods. The callbacks iterate it while holding the
     * instance lock, so code that changes it should hold that same lock. Being a HashSet, a
     * listener added twice is notified once.
     */
    public Set<FaceUnlockListener> faceListeners;

    private FaceUnlockManager() {
        // Built from the application instance rather than an Activity, so the long-lived singleton
        // does not keep a screen alive.
        faceLockClient = new FaceLockClient(PrivacyShieldApplication.getInstance());
        pendingView = null;
        faceReady = false;
        faceListeners = new HashSet<>(1);
    }

    /**
     * Holds the one view waiting for readiness; a second startDetection before readiness replaces
     * the first, so only the latest view is started.
     */
    private static final class PendingView {
        public View view;

        public PendingView(View v) {
            view = v;
        }
    }

    private com.yunos.faceunlock.client.a_2 faceCallback = new com.yunos.faceunlock.client.a_2() {
        @Override
        public void a() {
            synchronized (FaceUnlockManager.this) {
                // Only the transition from not ready to ready consumes the parked view.
                // getInstance() returns this same object, and the reference is cleared so the view
                // is not started a second time.
                if (!faceReady) {
                    if (pendingView != null) {
                        View v = pendingView.view;
                        getInstance().startFaceUnlock(v);
                        pendingView = null;
                    }
                }
                faceReady = true;
            }
        }

        @Override
        public void b() {
            synchronized (FaceUnlockManager.this) {
                Iterator<FaceUnlockListener> it = faceListeners.iterator();
                while (it.hasNext()) {
                    FaceUnlockListener faceUnlockListener = it.next();
                    faceUnlockListener.onFaceUnlockSucceeded();
                }
            }
        }

        @Override
        public void c() {
            synchronized (FaceUnlockManager.this) {
                Iterator<FaceUnlockListener> it = faceListeners.iterator();
                while (it.hasNext()) {
                    FaceUnlockListener faceUnlockListener = it.next();
                    faceUnlockListener.onFaceUnlockFailed();
                }
            }
        }

        @Override
        public void d() {
            synchronized (FaceUnlockManager.this) {
                Iterator<FaceUnlockListener> it = faceListeners.iterator();
                while (it.hasNext()) {
                    FaceUnlockListener faceUnlockListener = it.next();
                    faceUnlockListener.onFaceUnlockCancelled();
                }
            }
        }

        @Override
        public void a(int errorCode) {
            synchronized (FaceUnlockManager.this) {
                Iterator<FaceUnlockListener> it = faceListeners.iterator();
                while (it.hasNext()) {
                    FaceUnlockListener faceUnlockListener = it.next();
                    faceUnlockListener.onFaceUnlockError();
                }
            }
        }

        @Override
        public void e() {
            synchronized (FaceUnlockManager.this) {
                faceReady = false;
            }
        }
    };

    public final void start() {
        synchronized (FaceUnlockManager.this) {
            if (!faceReady) {
                // Registers faceCallback before calling the client's a(), so the client's calls
                // reach it; nothing happens while already ready.
                faceLockClient.a(faceCallback);
                faceLockClient.a();
            }
        }
    }

    public final void stop() {
        synchronized (FaceUnlockManager.this) {
            if (faceReady) {
                // The flag is cleared here directly because a(null) swaps the callback out right
                // after, and a later start() re-registers it. A parked view is not cleared.
                faceReady = false;
                faceLockClient.a(null);
                faceLockClient.b();
            }
        }
    }

    /**
     * Same lock as the synchronized blocks, since a synchronized instance method locks this. A
     * null view is ignored.
     */
    public final synchronized void startDetection(View v) {
        if (v != null) {
            if (faceReady) {
                startFaceUnlock(v);
            } else {
                pendingView = new PendingView(v);
            }
        }
    }

    /**
     * Not synchronized; a RemoteException is logged and swallowed.
     */
    public final void pause() {
        try {
            faceLockClient.c();
        } catch (RemoteException e) {
            LogUtil.error(TAG, "RemoteException", e);
        }
    }

    /**
     * Asks for recognition in v's window, over the rectangle from (0,0) to v's right and bottom
     * edges in its parent's coordinates. For example, a view at left 20 and top 100 that is 300 by
     * 400 gives Rect(0, 0, 320, 500). Both exceptions are only logged, so neither callers nor
     * listeners are told when a request is rejected.
     */
    private void startFaceUnlock(View v) {
        int[] locations = new int[2];
        v.getLocationOnScreen(locations);
        FaceUnlockParams param = new FaceUnlockParams();
        param.c(5);
        param.b(3);
        param.a(2);
        param.a(0.7f);
        param.b(1.0f);
        try {
            faceLockClient.a(v.getWindowToken(), new Rect(0, 0, v.getRight(), v.getBottom()), param);
        } catch (IllegalArgumentException e) {
            Log.e("dyb_face", "IllegalArgumentException", e);
        } catch (RemoteException e) {
            Log.e("dyb_face", "RemoteException", e);
        }
    }


    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, with no
     * explicit locking.
     */
    private interface SingletonHolder {
        FaceUnlockManager instance = new FaceUnlockManager();
    }

    public static FaceUnlockManager getInstance() {
        return SingletonHolder.instance;
    }

    public interface FaceUnlockListener {
        void onFaceUnlockSucceeded();

        void onFaceUnlockFailed();

        void onFaceUnlockCancelled();

        void onFaceUnlockError();
    }
}
