/*
 * Base lock screen that a subclass fills with its own unlock UI: it reads the guide-mode flag and
 * the locked package name from the launching intent, then, outside guide mode, prepares a hidden
 * camera preview for intruder photos and listens for fingerprints. Subclasses call
 * captureIntruderPicture on a failed attempt and handleUnlockResult on success, and the
 * fingerprint callback also calls handleUnlockResult. A failed attempt takes one photo per resume;
 * a 3-second fallback closes the screen unless the image-saved callback cancels it first. Success
 * may show a one-time tips screen, then showIntruderRecordAndFinish updates lock state, opens the
 * exposure page if there is one, and resets the stored error count. guideMode, lockedPackageName
 * and intruderPictureTaken are shared by all of these paths.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.applock.fingerprint.FingerprintManager;
import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsHelper;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderErrorTimeTable;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.IntruderLogger;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.util.StorageUtils;

import java.util.HashMap;

/**
 * 锁屏页抽象基类
 * 
 */
abstract class AbstractLockActivity extends BaseActivity {

    private static final String TAG = AbstractLockActivity.class.getSimpleName();

    /**
     * 是否为开启向导
     */
    protected boolean guideMode = false;
    /** 锁定应用的包名 */
    protected String lockedPackageName;

    /**
     * Counts fingerprint errors since listening last started in onStart, where it is reset to 0;
     * it is only written to log lines.
     */
    private int fingerprintErrorCount = 0;

    /**
     * Loaded from preferences in onCreate, rechecked in onStart against hardware and enrollment,
     * and cleared by onErrorTooManyTimes for this instance only.
     */
    protected boolean fingerprintEnabled;
    protected boolean intruderDetectionEnabled;
    /**
     * Limits capture to one photo per resumed session: set before takePicture is called and reset
     * in onResume.
     */
    protected boolean intruderPictureTaken;
    private CameraController intruderCamera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FingerprintManager fingerprintManager;
    protected IntruderLogger intruderGuard;
    /**
     * Posts the delayed finishRunnable; onDestroy removes everything still pending on it.
     */
    protected Handler handler = new Handler();

    protected HashMap<String, String> statsParams = new HashMap<String, String>(3);

    /**
     * Passed to startListening in onStart, so a fingerprint match goes through the same
     * handleUnlockResult(true) path as any other unlock.
     */
    private FingerprintManager.FingerprintCallback fingerprintCallback = new FingerprintManager.FingerprintCallback() {

        @Override
        public void onAuthenticated() {
            LogUtil.debug("AuthenticateFingerprintManager", "onAuthenticated");
            StatisticsFacade.trackEvent("fingerprint_unlock_succeed");
            handleUnlockResult(true);
        }

        @Override
        public void onError(String errString) {
            LogUtil.debug("AuthenticateFingerprintManager", "onErroronErrorCountInFingerprint="
                    + fingerprintErrorCount);
            // Incremented after the log call, so the logged value is the count before this error.
            fingerprintErrorCount++;
            // A null or empty message falls back to a resource string, so the toast never shows
            // blank text.
            if ((TextUtils.isEmpty(errString))) {
                errString = getResources().getString(R.string.eq);
            }
            Toasts.showLong(AbstractLockActivity.this, errString);
        }

        @Override
        public void onErrorTooManyTimes(int errMsgId, String errString) {
            LogUtil.debug("AuthenticateFingerprintManager", "errorTooManyTimes onErrorCountInFingerprint="
                    + fingerprintErrorCount);
            // Only the field is cleared; the stored preference is left alone, so the next onStart
            // reads it again.
            fingerprintEnabled = false;
            Toasts.showLong(AbstractLockActivity.this, errString);
            // 指纹因多次失败被锁定
            if (errMsgId == 7) {
                StatisticsFacade.trackEvent("disable_fingerprint_after_multiple_failures");
            }
        }
    };

    /**
     * Returns the guide-mode flag from the intent; a null intent keeps whatever value the field
     * already had.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        if (intent != null) {
            guideMode = intent.getBooleanExtra("INITIAL_VALUE_GUIDE_MODE", false);
        }
        return guideMode;
    }

    /**
     * Re-reads the same extras as onCreate and rebuilds intruderGuard for the new package; camera
     * and fingerprint setup are not redone here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            guideMode = intent.getBooleanExtra("INITIAL_VALUE_GUIDE_MODE", false);
            if (guideMode) {
                // In guide mode the locked package is this app itself.
                lockedPackageName = this.getPackageName();
            } else {
                lockedPackageName = intent.getStringExtra("intent_extra_key_lock_packagename");
            }
            intruderGuard = new IntruderLogger(this, lockedPackageName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 校验传入的Intent，不合法则直接关闭
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }

        Intent extraIntent = getIntent();
        // Defaults to this app's package; outside guide mode an intent without the package extra
        // leaves it null.
        lockedPackageName = this.getPackageName();
        if (extraIntent != null) {
            guideMode = extraIntent.getBooleanExtra("INITIAL_VALUE_GUIDE_MODE", false);
            if (guideMode) {
                lockedPackageName = this.getPackageName();
            } else {
                lockedPackageName = extraIntent.getStringExtra("intent_extra_key_lock_packagename");
            }
            LogUtil.warn(TAG, "currentPackageName:" + lockedPackageName);
        }

        // 设置布局
        setContentView(getLayoutResId());

        // Intruder detection counts as on when the preference has never been set.
        intruderDetectionEnabled = PrefsUtils.getBoolean("pref.intruder_detection", true);

        // The camera is set up only outside guide mode; otherwise intruderCamera stays null, which
        // onStop and onDestroy check for.
        if (intruderDetectionEnabled && !guideMode) {
            // 用于拍照的SurfaceView
            surfaceView = (SurfaceView) findViewById(R.id.ii);
            intruderCamera = CameraManager.getInstance();
            surfaceHolder = surfaceView.getHolder();
            // The preview starts only once the surface exists, through surfaceCallback.
            surfaceHolder.addCallback(surfaceCallback);
        }

        fingerprintEnabled = PrefsUtils.getBoolean("pref.fingerprint.switch", false);

        if (fingerprintEnabled && !guideMode) {
            // The manager is created only here; onStart starts listening only when it is non-null.
            fingerprintManager = FingerprintManager.getInstance(getApplication());
        }

        intruderGuard = new IntruderLogger(this, lockedPackageName);

        // 统计伪装页展示
        HashMap<String, String> map = new HashMap<String, String>();
        // Maps the stored cover choice to a label, e.g. 1 gives "glass" and the missing-preference
        // default -1 gives "unknow".
        int fakeType = PrefsUtils.getInt("pref.fakecover.switch_which", -1);
        String type;
        switch (fakeType) {
            case 0:
                type = "crash";
                break;
            case 1:
                type = "glass";
                break;
            case 2:
                type = "blow";
                break;
            default:
                type = "unknow";
                break;
        }
        map.put("fakecover_type", type);
        StatisticsFacade.trackEvent("show_fake_cover_page");
    }

    @Override
    protected void onStart() {
        // The check runs on every start, so preference or enrollment changes made while the screen
        // was hidden take effect. Example: hardware present but no fingerprints enrolled disables
        // it and shows a toast; no hardware disables it silently.
        if (!guideMode) {
            // 是否支持指纹解锁
            fingerprintEnabled = PrefsUtils.getBoolean("pref.fingerprint.switch", false);
            if (fingerprintEnabled && FingerprintSupport.isHardwareDetected(this)
                    && !FingerprintSupport.hasEnrolledFingerprints(this)) {
                fingerprintEnabled = false;
                Toasts.showLongRes(this, R.string.ep);
            } else if (fingerprintEnabled && !FingerprintSupport.isHardwareDetected(this)) {
                fingerprintEnabled = false;
            }

            // The error count restarts each time listening restarts.
            if (fingerprintManager != null && fingerprintEnabled) {
                fingerprintManager.startListening(fingerprintCallback);
                fingerprintErrorCount = 0;
            }
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重置拍照状态
        intruderPictureTaken = false;
        // Resets the logger's row id together with the picture flag, so each resumed session
        // starts a fresh log entry.
        intruderGuard.resetLogRowId();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {

        // The sensor and camera are released on every stop; onDestroy repeats the camera release
        // in case the activity is destroyed without this running.
        if (fingerprintManager != null) {
            fingerprintManager.stopListening();
        }

        if (intruderCamera != null) {
            intruderCamera.stopPreview();
            intruderCamera.releaseCamera();
        }
        super.onStop();

    }

    /**
     * 拍摄照片
     */
    protected void captureIntruderPicture() {
        // 是否已发起拍照，未发起时记录日志
        boolean captureStarted = false;
        if (!guideMode) {
            // 如果开启了拍照开关，而且有SD卡，则拍照
            if (intruderDetectionEnabled && StorageUtils.isExternalStorageMounted()) {
                // 强行捕获NullPointerException
                try {
                    // Setting the flag before the call means repeated failures during one capture
                    // never start a second photo.
                    if (!intruderPictureTaken) {
                        intruderPictureTaken = true;
                        // 拍摄照片
                        intruderCamera.takePicture(intruderCaptureCallback, lockedPackageName,
                                System.currentTimeMillis());
                        StatisticsFacade.trackEvent("take_intruder_picture");
                        captureStarted = true;

                        // Fallback exit: if onImageSaved has not arrived within 3000 ms,
                        // finishRunnable leaves anyway; onImageSaved cancels it.
                        handler.postDelayed(finishRunnable, 3000);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    if (this != null) {
                        finish();
                    }
                }
            } else {
                // 如果没有开启拍照开关或没有SD卡则直接关闭
                IntentChecker.exitLockedApp(this);
                finish();
            }
            // Also true when a photo was already taken this session, so each later failure still
            // gets its own log row, without a picture.
            if (!captureStarted) {
                intruderGuard.insertIntruderLog();
            }
        } else {
            // 如果是开启向导，则直接关闭掉当前界面
            finish();
        }
    }

    /**
     * 关闭自身流程的runnable
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {

            // The isFinishing check below avoids a second finish when the activity is already
            // closing.
            IntentChecker.exitLockedApp(AbstractLockActivity.this);

            LogUtil.debug(TAG, "ready to finish");
            if (!isFinishing()) {
                AbstractLockActivity.this.finish();
            }
        }
    };

    /**
     * 处理解锁结果
     * 
     * @param isSuccess
     */
    protected void handleUnlockResult(boolean isSuccess) {
        // In guide mode a failure restores the setup preferences and a success simply closes the
        // screen.
        if (guideMode) {
            // 首次使用重新重置开关
            if (!isSuccess) {
                // 重置一遍之前的值
                int oldPasswordErrorTime = PrefsUtils.getInt("pref.error_times", 3);
                PrefsUtils.putBoolean("pref.fakecover.switch", true);
                PrefsUtils.putBoolean("pref.fakecover.show.new.tag", false);
                PrefsUtils.putInt("pref.error_times", 1);
                PrefsUtils.putInt("pref.error_times", oldPasswordErrorTime);
                PrefsUtils.putBoolean("pref.fingerprint.switch", false);
                // Pending writes are flushed before the face-lock flag is cleared.
                PrefsUtils.commitPending();
                PrefsUtils.clearBoolean(this, "facelockSwitch");

            }
            finish();
            return;
        } else {
            boolean isNeedLockTip = PrefsUtils.getBoolean("need_lock_tip", true);
            String currentClickExp = "";
            try {
                currentClickExp = PrefsUtils.getRawString("click_first_exp");
            } catch (Exception e) {
                LogUtil.error(TAG, e.getMessage());
            }
            // True when the package stored under click_first_exp is the one just unlocked.
            boolean isSame = !TextUtils.isEmpty(currentClickExp) && currentClickExp.equals(lockedPackageName);
            boolean isLockAtTime = PrefsUtils.getBoolean("lock_at_time", false);
            // Example: unlocking another app with lock_at_time off, the tip never shown and
            // click_first_exp empty opens LockTipsActivity once, because need_lock_tip is cleared
            // first. Unlocking this app itself always goes straight to
            // showIntruderRecordAndFinish.
            if (!isLockAtTime && isNeedLockTip && !isSame && !TextUtils.isEmpty(lockedPackageName)
                    && !lockedPackageName.equals(getPackageName())) {
                PrefsUtils.putBoolean("need_lock_tip", false).apply();
                // The result comes back in onActivityResult under request code 1001.
                startActivityForResult(new Intent(this, LockTipsActivity.class), 1001);
                StatisticsFacade.trackEvent("display_unlock_success_dialog");
            } else {
                showIntruderRecordAndFinish();
            }
        }
    }

    /**
     * Registered in onCreate only when the camera was set up, and removed in onDestroy.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Starts the preview on the surfaceHolder field, which is the holder this callback was
            // added to.
            intruderCamera.startPreview(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            intruderCamera.releaseCamera();
        }
    };

    /**
     * 保存照片回调
     */
    private CameraController.ImageSavedListener intruderCaptureCallback = new CameraController.ImageSavedListener() {

        // Stores the photo as an unexposed record (has_exposure 0), records the intrusion, cancels
        // the fallback exit, attaches the path to the log row, then leaves.
        @Override
        public void onImageSaved(String filePath) {

            ContentValues values = new ContentValues(4);
            values.put("package_name", lockedPackageName);
            values.put("has_exposure", Integer.valueOf(0));
            values.put("intruder_time", Long.valueOf(System.currentTimeMillis()));
            values.put("image_path", filePath);

            // 将拍摄的照片作为一条未曝光记录插入数据表中
            IntruderDataContainer.getInstance().insertAsync(AbstractLockActivity.this, values,
                    new IntruderDataContainer.ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            // The insert result is only logged; a failed insert does not stop the
                            // exit below.
                            if ((Uri) result != null) {
                                LogUtil.debug(TAG, "insert succeed");
                            }
                        }
                    });

            IntruderDataContainer.getInstance().recordIntrusion(AbstractLockActivity.this,
                    lockedPackageName);

            intruderPictureTaken = true;
            StatisticsFacade.trackEvent("take_intruder_picture_success");

            LogUtil.debug(TAG, "ready to finish after photo");
            // 取消延时关闭
            handler.removeCallbacks(finishRunnable);
            // 更新拍照流程走完之后的日志
            intruderGuard.updateIntruderLog(filePath);
            IntentChecker.exitLockedApp(AbstractLockActivity.this);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // The callback is removed so no surfaceCreated arrives after the camera is released; the
        // pending finishRunnable is dropped so it cannot run on a destroyed activity.
        super.onDestroy();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }

        if (intruderCamera != null) {
            intruderCamera.stopPreview();
            intruderCamera.releaseCamera();
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Outside guide mode, Back also exits the locked app instead of returning to it.
        if (!guideMode) {
            IntentChecker.exitLockedApp(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Layout resource for the subclass; see the SurfaceView requirement in onCreate.
     */
    abstract int getLayoutResId();

    /**
     * Runs after a successful unlock: updates the lock state, clears the click_first_exp marker,
     * opens the exposure page or a follow-up prompt, resets the stored error count, then finishes.
     */
    private void showIntruderRecordAndFinish() {
        String currentClickExp = "";
        try {
            currentClickExp = PrefsUtils.getRawString("click_first_exp");
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }

        AppLockManager.getInstance().setLockState(lockedPackageName, 4);
        // A match with click_first_exp keeps that package locked; otherwise the package is marked
        // unlocked unless lock_at_time is on.
        if (!TextUtils.isEmpty(currentClickExp) && currentClickExp.equals(lockedPackageName)) {
            AppLockManager.getInstance().setLocked(currentClickExp, true);
        } else {
            if (!PrefsUtils.getBoolean("lock_at_time", false)) {
                AppLockManager.getInstance().setLocked(lockedPackageName, false);
            }
        }

        // 清空当前跳转的锁定包名
        try {
            // Cleared so the next unlock does not match the same package again.
            PrefsUtils.putString("click_first_exp", "");
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // 跳转到入侵者展示页
        Intent noPhotoIntent = new Intent(AbstractLockActivity.this, IntruderDisplayActivity.class);
        // The error-count setting (default 3) goes into buildExposureIntent; a null result means
        // there is nothing to show.
        int times = PrefsUtils.getInt("pref.error_times", 3);
        noPhotoIntent = IntruderDataContainer.getInstance().buildExposureIntent(this,
                noPhotoIntent, lockedPackageName, times);
        if (noPhotoIntent != null) {
            noPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(noPhotoIntent);
        } else {
            // With nothing to show, unlocking this app may open TipsActivity, while unlocking any
            // other app shows the five-stars prompt.
            if (getPackageName().equals(lockedPackageName) && TipsActivity.shouldShowTips()) {
                TipsActivity.start(AbstractLockActivity.this);
            }
            if (!lockedPackageName.equals(getPackageName())) {
                FiveStarsHelper.showFiveStars(AbstractLockActivity.this, 4);
            }
        }
        // error_time is reset to 0 only when the table already has a row for this package; the
        // query comes first so no update is sent for a missing row.
        ContentValues values = new ContentValues(1);
        values.put("error_time", Integer.valueOf(0));
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    IntruderErrorTimeTable.getContentUri(), null,
                    "package_name=?",
                    new String[] {
                        lockedPackageName
                    }, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    int result = getContentResolver().update(
                            IntruderErrorTimeTable.getContentUri(),
                            values,
                            "package_name=?",
                            new String[] {
                                lockedPackageName
                            });
                    LogUtil.warn(TAG, "result: " + result);
                }
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:
                // Only result code 1 from the tips screen continues to the record page; any other
                // result leaves this activity open.
                if (resultCode == 1) {
                    showIntruderRecordAndFinish();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed entry is always added before super saves the rest of the state, so the saved
        // bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

}
