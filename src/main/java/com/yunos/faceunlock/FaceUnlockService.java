/*
 * Runs a bound service that shows a floating front-camera preview window, passes camera frames to
 * a native face detector and comparer, and reports the outcome to a remote client through
 * IYunosFaceLockCallback. FaceUnlockBinder's startUi posts message 1 to uiHandler, which opens the
 * camera, adds the preview window, starts a worker thread and schedules a timeout. onPreviewFrame
 * hands one luminance plane at a time to the worker as message 3. The worker detects, posts hint
 * updates as message 6 and calls tryUnlock; a score above the threshold plays an animation, then
 * message 4 calls callback.unlock. Errors and the timeout go through message 5 to
 * callback.fallback, and stopUi waits on uiStopped while message 2 tears the session down.
 */
package com.yunos.faceunlock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.nineoldandroids.animation.Animator;
import com.yunos.faceunlock.aidl.IYunosFaceLockCallback;
import com.yunos.faceunlock.aidl.IYunosFaceLockInterface;
import com.yunos.faceunlock.util.BitmapConverter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The service itself is the camera preview callback, set on each new Preview in message 1. Static
 * flags frozenFrame, unlockSucceeded and serviceAlive are shared by the binder, UI and worker
 * threads and carry over between sessions.
 */
@SuppressLint("HandlerLeak")
public class FaceUnlockService extends Service implements Camera.PreviewCallback {

    private static final String LOG_TAG = "FaceUnlockServiceLog";

    // frozen frame
    static boolean frozenFrame = true;

    // whether the service has reached unlocking-point
    static boolean unlockSucceeded = false;

    // whether the service is alive
    static boolean serviceAlive = false;

    // store info about the appointed camera
    private static int frontCameraId = 0;

    // will be inited to default instance if null
    FaceUnlockParams params;

    // trigger related settings
    long firstFaceTime = 0;

    /**
     * Time of the last hint change that was applied, used by message 6 to apply at most one
     * visible hint change per 500 ms.
     */
    private long lastUiUpdate = 0;

    // whether a frame is currently being detected
    boolean detecting = false;

    // std blink detection
    boolean blinkEnabled = false;

    /****************************************************
     * System Module
     ****************************************************/

    private WindowManager windowManager;

    /**
     * Created anew for each session in message 1 and set to null in onUnbind; onPreviewFrame does
     * nothing while it is null.
     */
    Preview preview;

    /**
     * Opened in message 1 and released and set to null in message 2, so a stop with no open camera
     * skips the release.
     */
    private Camera camera;

    /**
     * A new thread for each session, quit by message 2; workerHandler runs on its looper.
     */
    private HandlerThread worker;

    // for sdk calling
    IYunosFaceLockCallback callback;

    /**
     * stopUi holds this lock from before it posts message 2 until uiStopped fires. Case 2 also
     * takes it, so the stop cannot finish and signal before the caller is waiting.
     */
    private Lock uiLock = new ReentrantLock();

    /**
     * Signalled at the end of case 2 to wake a stopUi caller; with no waiter, as in the direct
     * calls from onUnbind and stopUi, the signal has no effect.
     */
    private final Condition uiStopped = uiLock.newCondition();

    /**
     * Source of the enrolled faces pushed to the native side by syncFaceModels, and of the face
     * count checked in onCreate.
     */
    private FaceDataStore faceDb;

    /**
     * Loads the model files and hands their path and id to the listener in initFaceLock.
     */
    private FaceModelLoader faceSync;

    // start time of the current session, for statistics
    long startTime = System.currentTimeMillis();

    /**
     * Written on each preview frame and read by the worker in tryUnlock. It holds the camera's
     * array itself, not a copy, which is why tryUnlock copies it out.
     */
    volatile byte[] latestFrame;

    /**
     * Allocated once, at the length of the first frame saved, and then reused for every later best
     * frame.
     */
    byte[] savedBestFrame;

    // best compare score, its frame is kept in savedBestFrame
    float bestScore = 0;

    static {
        // Keeps the index of the last front-facing camera found; with no front camera,
        // frontCameraId stays 0.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            }
        }

        // A failed library load is swallowed, so the class still initializes and the failure only
        // shows when native calls are made.
        try {
            System.loadLibrary("yunosfacelock_jni");
        } catch (Throwable e) {}
    }


    /**
     * Builds parallel person and feature-file arrays from every stored face row and passes them,
     * with the row count, to the native model. An empty table gives zero-length arrays and a count
     * of 0. Runs on each bind and on each sync broadcast.
     */
    private void syncFaceModels() {
        Cursor c = faceDb.queryFaces();
        // Both arrays are sized from the row count before iterating, so index i never passes their
        // end.
        String[] featureFiles = new String[c.getCount()];
        String[] persons = new String[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            persons[i] = c.getString(c.getColumnIndex(FaceDataStore.COLUMN_PERSON));
            featureFiles[i] = c.getString(c.getColumnIndex(FaceDataStore.COLUMN_FEATURE));
            i++;
        }

        // The cursor stays open until the native call returns and is closed only afterwards.
        FaceLockUtil.unlockSetFaceModel(featureFiles, persons, c.getCount());

        c.close();
    }

    /**
     * Binder handed to each client in onBind; its methods run on binder threads and pass all view
     * and camera work to uiHandler.
     */
    class FaceUnlockBinder extends IYunosFaceLockInterface.Stub {

        @Override
        public void registerCallback(IYunosFaceLockCallback params) throws RemoteException {
            // Replaces any earlier callback; the previous one gets no further calls.
            callback = params;
            // A startup error found in onCreate is posted again here, so a client that registers
            // after onCreate still receives its fallback code (11 or 3).
            if (createError != 0) {
                postMessage(5, createError);
            }
        }

        @Override
        public void unregisterCallback(IYunosFaceLockCallback params) throws RemoteException {
            // Clears whichever callback is set, regardless of the argument passed.
            callback = null;
        }

        /**
         * Blocks the caller until case 2 has removed the window, released the camera, called
         * callback.stopped and quit the worker.
         */
        @Override
        public void stopUi() throws RemoteException {
            Log.d(LOG_TAG, "startUi start");
            if (Looper.myLooper() == uiHandler.getLooper()) {
                // Called on the handler's own thread (in one process a callback such as cancel()
                // or fallback() leads here through pause()): posting and waiting would never end,
                // so the stop runs here at once.
                Message stop = Message.obtain();
                stop.what = 2;
                // Runs case 2 inline; the ReentrantLock lets case 2 take uiLock again on this
                // thread, and its signal finds no waiter.
                uiHandler.handleMessage(stop);
                return;
            }
            // Taken before posting, so the handler's own lockUi in case 2 blocks until await below
            // releases the lock.
            lockUi();
            postMessage(2, 0);
            try {
                // await releases uiLock while waiting and takes it back before it returns or
                // throws, so the unlock below is valid in both cases.
                uiStopped.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uiLock.unlock();
            Log.d(LOG_TAG, "startUi end");
        }

        @SuppressLint("NewApi")
        @Override
        public void startUi(IBinder token, int x, int y, int width, int height,
                FaceUnlockParams param) throws RemoteException {
            // Reset on every call, including calls ignored as duplicates.
            startTime = System.currentTimeMillis();
            // frozenFrame is true only when no session is running, and it is cleared here at once,
            // so a second startUi during a live or pending session is ignored.
            boolean idle;
            // The test-and-clear is done under the class lock so that two binder threads calling
            // startUi at once cannot both see idle.
            synchronized (FaceUnlockService.class) {
                idle = FaceUnlockService.frozenFrame;
                FaceUnlockService.frozenFrame = false;
            }
            if (idle) {
                // read the user preference and report it
                SharedPreferences prefs = getSharedPreferences("prefs.default",
                        MODE_MULTI_PROCESS);
                // Read fresh for each session; when true, the worker compares only faces the
                // detector reports as live.
                blinkEnabled = prefs
                        .getBoolean("facelockBlinkSwitch", false);
                HashMap<String, String> sdkStartEventMap = new HashMap<String, String>();
                if (blinkEnabled) {
                    sdkStartEventMap.put("show_face_unlock_page",
                            "on");
                } else {
                    sdkStartEventMap.put("show_face_unlock_page",
                            "off");
                }
                StatisticsFacade.trackEvent(
                        "show_face_unlock_page", sdkStartEventMap);

                // The model is loaded again and the native state reset at the start of each
                // session.
                initFaceLock();
                FaceLockUtil.reset();

                // Cleared so that the first preview frame of this session calls callback.started
                // once.
                startNotified = false;
                Message msg = new Message();
                msg.what = 1; // start ui

                Bundle b = new Bundle();
                // putIBinder is called via reflection
                try {
                    // If reflection fails, no token is stored; the handler then reads null and the
                    // window gets no token.
                    Method m = Class.forName("android.os.Bundle").getMethod("putIBinder",
                            new Class[] {
                                    String.class, IBinder.class
                            });
                    m.invoke(b, "token", token);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                b.putInt("x", x);
                b.putInt("y", y);
                b.putInt("width", width);
                b.putInt("height", height);
                // A null param is replaced with defaults here. Message 1 also defaults params if
                // the parcel read returns null.
                param = param == null ? new DefaultFaceUnlockParams(FaceUnlockService.this) : param;
                b.putParcelable("params", param);
                msg.setData(b);
                // uiHandler was built with the looper of the thread that constructed the service,
                // so message 1 runs there rather than on the binder thread.
                uiHandler.sendMessage(msg);
            }
        }
    }

    private void lockUi() {
        uiLock.lock();
    }

    @SuppressLint("NewApi")
    Handler uiHandler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!serviceAlive) {
                Log.d(LOG_TAG, "handle message of " + msg.what + " not alive");
                return;
            }

            switch (msg.what) {
                case 1: { // start ui
                    Bundle bundle = msg.getData();

                    // unlockSucceeded is cleared per session so that message 5 reports errors
                    // again until the next successful match.
                    frozenFrame = false;
                    unlockSucceeded = false;
                    Log.d(LOG_TAG, "startUi");
                    windowManager = (WindowManager) FaceUnlockService.this
                            .getSystemService(WINDOW_SERVICE);
                    // A new view for each session; the service is registered as its preview
                    // callback so frames reach onPreviewFrame.
                    preview = new Preview(FaceUnlockService.this, null);
                    preview.setWindowManager(windowManager);
                    preview.setPreviewCallback(FaceUnlockService.this);

                    preview.cancelUnlock.setVisibility(View.VISIBLE);

                    // clear logo, set to invisible
                    preview.findViewById(R.id.yunos_cettificate).setVisibility(View.GONE);

                    // The cancel button only forwards to callback.cancel(); the client is expected
                    // to stop the session through stopUi.
                    preview.cancelUnlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callback != null) {
                                try {
                                    Log.d(LOG_TAG, "remote callback cancel");
                                    callback.cancel();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    preview.transitionViews.setVisibility(View.VISIBLE);

                    preview.showBackground();

                    // set camera.
                    try {
                        // If the open fails, error 5 is sent to the client through message 5, and
                        // setup of the window, worker and timeout still goes on.
                        camera = Camera.open(frontCameraId);
                        preview.setCamera(camera, frontCameraId);

                        // Camera info is passed to the preview along with the camera, for the same
                        // front camera id.
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(frontCameraId, info);
                        preview.setCameraInfo(info);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        postMessage(5, 5);
                    }

                    IBinder wb = null;
                    try {
                        // Reads back the token stored by startUi; on failure wb stays null.
                        Method m = Class.forName("android.os.Bundle").getMethod("getIBinder",
                                new Class[] {
                                    String.class
                                });
                        wb = (IBinder) m.invoke(bundle, "token");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int bx = bundle.getInt("x");
                    int by = bundle.getInt("y");
                    int bw = bundle.getInt("width");
                    int bh = bundle.getInt("height");

                    // A width or height of 0 from the client means the full display size in that
                    // dimension.
                    if (bw == 0) {
                        bw = windowManager.getDefaultDisplay().getWidth();
                    }

                    if (bh == 0) {
                        bh = windowManager.getDefaultDisplay().getHeight();
                    }

                    params = bundle.getParcelable("params");

                    WindowManager.LayoutParams lp;
                    // One device brand gets an attached-dialog window type; all others get a
                    // system alert window. Both are not focusable, hardware-accelerated and
                    // translucent.
                    if ("Xiaomi".equalsIgnoreCase(Build.BRAND)) {
                        lp = new WindowManager.LayoutParams(
                                bw, bh,
                                bx, by,
                                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        lp = new WindowManager.LayoutParams(
                                bw, bh, bx, by,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                    }
                    // With top-left gravity, bx and by are offsets from the top-left corner of the
                    // screen.
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    // Attaches the window to the client's window token, or to none when the
                    // reflection above failed.
                    lp.token = wb;
                    Log.d(LOG_TAG, "addWindow using " + bw + ", " + bh + ", " + bx + ", " + by);
                    try {
                        preview.setAlpha(params.getAlpha());
                        windowManager.addView(preview, lp);
                    } catch (WindowManager.BadTokenException e) {
                        Log.e(LOG_TAG, e.getMessage() + " : LZL");
                    }

                    // Per-session state is reset here. Clearing detecting lets the first frame
                    // through, firstFaceTime of 0 restarts the deny window, and bestScore of 0
                    // makes the first compared frame the best so far.
                    detecting = false;

                    firstFaceTime = 0;
                    bestScore = 0;

                    if (params == null) {
                        params = new DefaultFaceUnlockParams(FaceUnlockService.this);
                    }

                    // A fresh thread each session, since case 2 quits the previous one.
                    worker = new HandlerThread("local");
                    worker.start();

                    // Runs message 3 (detect and compare one frame) and message 4 (call
                    // callback.unlock after the unlock animation). Frames are processed one at a
                    // time because onPreviewFrame posts only while detecting is false.
                    workerHandler = new Handler(worker.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            int what = msg.what;
                            if (what == 3) { // detect face
                                try {
                                    Log.d(LOG_TAG, "detect face");
                                    // The luminance-only copy made in onPreviewFrame, width*height
                                    // bytes.
                                    byte[] dataCopy = (byte[])msg.obj;
                                    FaceLockUtil.setFaceImage(dataCopy);
                                    // face detect
                                    FaceDetectResult ret = FaceLockUtil.detectFace();

                                     if (ret != null) {
                                     Log.d(LOG_TAG, "face illumination is " + ret.getIllumination());
                                     }

                                    // For each frame with a face, the statistics event records the
                                    // milliseconds since startUi.
                                    if (ret != null && ret.hasFace()) {
                                        HashMap<String, String> sdkStartEventMap = new HashMap<String, String>();
                                        sdkStartEventMap.put("face_unlock_focus_on",
                                                String.valueOf(System.currentTimeMillis()
                                                        - startTime));
                                        StatisticsFacade.trackEvent(
                                                "face_unlock_focus_on", sdkStartEventMap);

                                        // Without blink mode any detected face is compared; with
                                        // it, a face must also be reported live before tryUnlock
                                        // runs.
                                        if (!blinkEnabled) {
                                            uiHandler
                                                    .obtainMessage(6,
                                                            View.VISIBLE, R.string.rec_hint)
                                                    .sendToTarget();
                                            // True means the session reached a result: a match
                                            // above the threshold, or a denial after the deny
                                            // timeout.
                                            boolean unlockTried = tryUnlock();
                                            if (unlockTried) {
                                                uiHandler
                                                        .obtainMessage(
                                                                6,
                                                                View.GONE, R.string.rec_hint)
                                                        .sendToTarget();
                                                // keeps 'detecting' set, no further frames are analyzed
                                                return;
                                            } else {
                                                // The compare did not conclude, so the failure hint
                                                // is shown and the next frame is tried.
                                                uiHandler
                                                        .obtainMessage(
                                                                6,
                                                                View.VISIBLE, R.string.rec_fail_hint)
                                                        .sendToTarget();
                                            }
                                        } else {
                                            if (ret.isLive()) {
                                                uiHandler
                                                        .obtainMessage(
                                                                6,
                                                                View.VISIBLE, R.string.rec_hint)
                                                        .sendToTarget();
                                                boolean unlockTried = tryUnlock();

                                                if (unlockTried) {
                                                    uiHandler
                                                            .obtainMessage(
                                                                    6,
                                                                    View.GONE, R.string.blink_hint)
                                                            .sendToTarget();
                                                    // keeps 'detecting' set, no further frames are analyzed
                                                    return;
                                                } else {
                                                    uiHandler
                                                            .obtainMessage(
                                                                    6,
                                                                    View.VISIBLE,
                                                                    R.string.rec_fail_hint)
                                                            .sendToTarget();
                                                }
                                            } else {
                                                // A face that is not live only gets the blink
                                                // prompt; no compare is made and the deny window
                                                // does not start.
                                                uiHandler
                                                        .obtainMessage(
                                                                6,
                                                                View.VISIBLE, R.string.blink_hint)
                                                        .sendToTarget();
                                            }
                                        }
                                    } else {
                                        // No face, or no result from the detector, shows the face
                                        // hint.
                                        uiHandler.obtainMessage(
                                                6, View.VISIBLE,
                                                R.string.face_hint).sendToTarget();
                                    }
                                    // Clearing the flag lets onPreviewFrame post the next frame.
                                    detecting = false;
                                } catch (RemoteException e) {
                                    // A RemoteException from reportFailedAttempt in tryUnlock also
                                    // reopens detection, so frames keep flowing.
                                    detecting = false;
                                    e.printStackTrace();
                                }
                            } else if (what == 4) { // do unlock
                                // Sent from onAnimationEnd in tryUnlock, so the client is told to
                                // unlock only after the animation has finished.
                                if(callback !=null){
                                    try {
                                        callback.unlock();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    };
                    Log.d(LOG_TAG,
                            "timeout message should be sent at " + System.currentTimeMillis());
                    // uiTimeout is in seconds; for example, 10 gives a 10000 ms delay before
                    // message 5 with code 9 reaches the client.
                    long delay = params.uiTimeout * 1000;
                    Message timeoutMsg = new Message();
                    timeoutMsg.what = 5; // report error
                    timeoutMsg.arg1 = 9; // timeout error
                    timeoutMsg.arg2 = 0; // not using
                    timeoutMsg.obj = null; // not using
                    // Removed in case 2 by removeMessages(5). After a successful match it is still
                    // delivered but ignored, because unlockSucceeded is set.
                    uiHandler.sendMessageDelayed(timeoutMsg, delay);

                    break;
                }
                case 2: { // stop ui
                    lockUi();
                    long now = System.currentTimeMillis();
                    Log.d(LOG_TAG, "stopui at " + now);
                    // Setting frozenFrame lets the next startUi through and makes any late preview
                    // frame stop the preview instead of being analyzed.
                    frozenFrame = true;
                    // The view is removed only when it is attached, so a session whose addView
                    // failed stops without a removeView error.
                    if (windowManager != null && preview != null && preview.getParent() != null) {
                        windowManager.removeView(preview);
                    }
                    if (camera != null) {
                        // The preview callback is cleared before release so that no frame reaches
                        // onPreviewFrame for a released camera.
                        camera.setPreviewCallback(null);
                        preview.setCamera(null, frontCameraId);
                        camera.release();
                        camera = null;
                    }
                    if (callback != null) {
                        try {
                            callback.stopped();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cancels the pending timeout, along with any error report not yet delivered.
                    uiHandler.removeMessages(5);

                    // Quitting the looper drops any queued detect or unlock messages for this
                    // session.
                    if (worker != null)
                        worker.quit();
                    Log.d(LOG_TAG, "stopui const " + (System.currentTimeMillis() - now));
                    uiStopped.signal();
                    uiLock.unlock();
                    break;
                }
                case 6: { // reset hint text
                    // Hiding is always applied; a visible hint is applied only if more than 500 ms
                    // have passed since the last applied one. Skipped updates are dropped, not
                    // deferred. For example, updates at 0, 300 and 600 ms apply the first and the
                    // third.
                    if (msg.arg1 == View.GONE || System.currentTimeMillis() - lastUiUpdate > 500) {
                        lastUiUpdate = System.currentTimeMillis();
                        preview.hintText.setVisibility(msg.arg1);
                        preview.hintText.setText(msg.arg2);
                    }
                    break;
                }
                case 5: { // report error
                    // Once a match has set unlockSucceeded, no fallback is reported, so the
                    // timeout and any late error cannot undo a successful unlock.
                    if (serviceAlive && callback != null && !unlockSucceeded) {
                        Log.d(LOG_TAG, "unlock_type in reporterr = " + params.unlockType);
                        try {
                            // arg1 is the error code: 11 facelock disabled, 3 no faces stored, 5
                            // camera failed to open, 9 timeout.
                            callback.fallback(msg.arg1);
                            if (msg.arg1 == 9) {
                                Log.d(LOG_TAG,
                                        "timeout message received at " + System.currentTimeMillis()
                                                + ", and fallback");
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    };

    // compares the current face, then unlocks or records a failed attempt
    private boolean tryUnlock() throws RemoteException {
        // Stays false when the compare gives no result or its error flag is not 1, so the caller
        // treats the frame as no attempt.
        boolean handled = false;
        // compare face
        FaceCompareResult ret = FaceLockUtil.unlockCompareFace();
        
        if (ret != null) {
            Log.d(LOG_TAG, "ret.getScore() = " + ret.getScore());
        }
        // if tried, but no face came out, just treat as no try
        if (ret != null && ret.getError_flag() == 1) {
            // The first completed compare of the session starts the deny window; later compares do
            // not move it.
            if (firstFaceTime == 0) {
                firstFaceTime = System.currentTimeMillis();
            }
            Log.d(LOG_TAG, "firstFaceAt = " + firstFaceTime);
            if (FaceUnlockService.serviceAlive) {
                Log.d(LOG_TAG, ret.toString());
                // Keeps the highest score of the session and copies the current latestFrame into
                // the reused savedBestFrame buffer.
                if(ret.getScore() > bestScore &&  latestFrame!=null){
                    bestScore = ret.getScore();
                    if(savedBestFrame==null){
                        savedBestFrame=new byte[latestFrame.length];
                    }
                    System.arraycopy(latestFrame, 0, savedBestFrame, 0, latestFrame.length);
                }
                boolean stop = false;
                // The score must be strictly greater than the native threshold; an equal score
                // counts as a miss.
                float std = FaceLockUtil.getCompareThreshold();
                Log.d(LOG_TAG, "unlock threshold is " + std);
                if (ret.getScore() > std) {
                    stop = true;
                    Log.d(LOG_TAG, "tryUnlock ok");
                    // With no callback, a match still returns true but freezes nothing and plays
                    // no animation.
                    if (callback != null) {
                        // frozenFrame makes the next preview frame stop the preview and show a
                        // still image; unlockSucceeded blocks later fallback reports.
                        FaceUnlockService.frozenFrame = true;
                        FaceUnlockService.unlockSucceeded = true;
                        // unlock once the animation has ended

                        // This runs on the worker thread; the animation touches views, so it is
                        // started on the UI thread.
                        final Preview unlockPreview = preview;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only onAnimationEnd acts; a cancelled animation sends no unlock.
                                unlockPreview.playUnlockAnimation(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // Message 4 runs on the worker, which makes the remote
                                        // unlock call off the UI thread.
                                        workerHandler.sendEmptyMessage(4);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }
                                });
                            }
                        });
                        HashMap<String, String> sdkStartEventMap = new HashMap<String, String>();
                        sdkStartEventMap.put("face_unlock_succeed",
                                String.valueOf(System.currentTimeMillis() - startTime));
                        StatisticsFacade.trackEvent(
                                "face_unlock_succeed", sdkStartEventMap);
                    }
                    handled = true;
                }
                if (!stop) {
                    boolean timeout = false;
                    // denyTimeout is in seconds. For example, with 3 and the first compare at 1000
                    // ms, a miss at 4001 ms gives 3001 > 3000, so the attempt is denied.
                    if (System.currentTimeMillis() - firstFaceTime > params.denyTimeout * 1000) {
                        timeout = true;
                        Log.d(LOG_TAG, "stop = true; System.currentTimeMillis() = "
                                + System.currentTimeMillis());
                    }
                    if (timeout) {
                        // timeout, record a failed attempt
                        Log.d(LOG_TAG, "tryUnlock deny");
                        if (callback != null) {
                            // A RemoteException here propagates to the worker handler, which
                            // clears detecting.
                            callback.reportFailedAttempt();
                            HashMap<String, String> sdkStartEventMap = new HashMap<String, String>();
                            sdkStartEventMap.put("face_unlock_failed",
                                    String.valueOf(System.currentTimeMillis() - startTime));
                            StatisticsFacade.trackEvent(
                                    "face_unlock_failed", sdkStartEventMap);

                        }
                        // Set even with no callback, so the worker stops analyzing frames once the
                        // deny window has passed.
                        handled = true;
                    }
                }

            }
        }
        return handled;
    }

    /**
     * Cleared by each startUi and set by the first preview frame, so callback.started is called
     * once per session.
     */
    private boolean startNotified = false;

    // error found in onCreate (11 or 3), 0 if none
    private int createError = 0;

    /**
     * Always queues on uiHandler rather than acting directly, so the message is dropped if
     * serviceAlive is false when it is handled.
     */
    public final void postMessage(int what, int arg1) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = 0;
        message.obj = null;
        uiHandler.sendMessage(message);
    }

    /**
     * Registered only in onCreate's branch where facelock is enabled and faces exist; each
     * broadcast reloads the face list into the native model.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "need sync");
            syncFaceModels();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        FaceUnlockService.serviceAlive = true;
        FaceUnlockService.unlockSucceeded = false;
        syncFaceModels();
        return new FaceUnlockBinder();
    }

    public void onCreate() {
        // Startup checks run in order: facelock disabled gives 11; otherwise an empty face store
        // gives 3; otherwise the model is loaded and the sync receiver registered.
        super.onCreate();

        Log.d(LOG_TAG, "onCreate");

        faceDb = FaceDataStore.getInstance(this);
        faceSync = new FaceModelLoader(this);
        // Gives params a value before any session, since message 5 reads params.unlockType.
        params = new DefaultFaceUnlockParams(this);

        // Errors 11 and 3 are posted to the handler rather than sent directly, and are kept in
        // createError so that each callback registration posts them again.
        if (!FaceLockUtil.isFacelockEnabled(this)) {
            createError = 11;
            postMessage(5, 11);
        } else {
            if (faceDb.getFaceCount() == 0) {
                createError = 3;
                postMessage(5, 3);
            } else {

                // initiate facelock
                initFaceLock();

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.yunos.faceunlock.NEDD_SYNC");

                registerReceiver(syncReceiver, filter);
                Log.d(LOG_TAG, "registerReceiver ACTION_NEED_SYNC");
            }
        }
    }

    /**
     * Loads the model files into the algorithm. onCreate and every startUi call it, as the face
     * setup and the similarity game finalize the same engine while this service stays bound.
     */
    private void initFaceLock() {
        // The listener passes the loaded model's path and id to FaceLockUtil.initialize.
        faceSync.loadModelFiles(new FaceModelLoader.ModelReadyListener() {

            @Override
            public void onModelReady(String modelPath, String modelId) {
                FaceLockUtil.initialize(FaceUnlockService.this, 480, 640, modelPath, modelId);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering is wrapped because the receiver is registered only in one branch of
        // onCreate; the error raised for an unregistered receiver is swallowed.
        super.onDestroy();

        Log.d(LOG_TAG, "onDestroy");
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (preview != null) {
            // startNotified for calling of started
            if(!startNotified){
                startNotified = true;
                if(callback!=null){
                    try {
                        callback.started();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Once a session is frozen by a match or a stop, the preview is stopped and this frame
            // is converted to a bitmap and shown in place of the live image.
            if (FaceUnlockService.frozenFrame) {
                this.camera.stopPreview();
                Bitmap img = BitmapConverter.toBitmap(data, preview.getPreviewSize(), this.camera
                        .getParameters().getPreviewFormat());
                preview.setFaceImage(img, false);

            } else if (!FaceUnlockService.frozenFrame) {
                // copy pixels into buffer

                this.latestFrame = data;

                // for performance, if 'detecting' status is true, just skip
                // curr frame

                Camera.Size size = preview.getPreviewSize();
                // A 4:2:0 frame needs width*height luminance bytes plus half that again for
                // chroma; for example, 640x480 needs 460800 bytes. Shorter buffers are skipped.
                if (data.length < size.width * size.height * 1.5)
                    return;

                // Only the luminance plane goes to the worker, in a new array for each posted
                // frame; 307200 bytes for 640x480.
                byte[] pixelArr = new byte[size.width * size.height];

                System.arraycopy(data, 0, pixelArr, 0, size.width * size.height);

                // Only unlock types 0 and 2 run detection; for any other type the preview just
                // runs until stop or timeout.
                if (params.unlockType == 0
                        || params.unlockType == 2) {
                    // face detect
                    if (!detecting) {
                        // Set before posting so that at most one frame is in flight; the worker
                        // clears it when done, or leaves it set when the session has concluded.
                        detecting = true;
                        Message message = new Message();
                        message.obj = pixelArr;
                        message.what = 3;
                        workerHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "unbind");
        if(!"SM-A5009".equalsIgnoreCase(Build.MODEL)){
            // Tear down a running session before its references are dropped.
            Message stop = Message.obtain();
            stop.what = 2;
            // Runs case 2 directly while serviceAlive is still true, because the handler ignores
            // every message once it is false.
            uiHandler.handleMessage(stop);
            // From here on, any queued uiHandler message, including a pending timeout, is ignored.
            FaceUnlockService.serviceAlive = false;
            callback = null;
            windowManager = null;
            camera = null;
            preview = null;
            params = null;
            faceDb = null;
            faceSync = null;
            latestFrame = null;
        }
        // Only a request; the runtime may ignore it.
        System.gc();
        return super.onUnbind(intent);
    }

    /**
     * Replaced by each session's message 1 and null before the first one. onPreviewFrame and the
     * unlock animation post to whichever handler is current.
     */
    Handler workerHandler = null;
}
