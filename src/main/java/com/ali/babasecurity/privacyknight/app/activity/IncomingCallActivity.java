package com.ali.babasecurity.privacyknight.app.activity;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.IntruderLogger;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.BitmapLoader;
import com.ali.babasecurity.util.IntentChecker;
import com.skyfishjy.library.RippleBackground;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 来电锁：全屏覆盖在来电界面上面，多次解锁失败时支持来电闯入者拍照。
 */
public class IncomingCallActivity extends BaseActivity {

    static final String TAG = IncomingCallActivity.class.getSimpleName();

    /** 上一次解锁失败的时间, 避免重复上报 */
    static long lastFailedUnlockTime = 0;

    /** 显示电话号码的控件 */
    private TextView numberText;

    /** 显示联系人姓名的控件 */
    private TextView nameText;

    private ImageView closeButton;
    private View rootView;

    /** 接电话按钮 */
    private ImageView answerButton;

    /** 挂电话按钮 */
    private ImageView rejectButton;

    /** 要响应的电话号码 */
    private String incomingNumber;

    protected String dialerPackage;

    protected boolean guideMode = false;

    protected boolean intruderDetectionEnabled;

    /**
     * Set only when intruder detection is on and guide mode is off. Every use in the tap handlers
     * sits behind the same test, and the lifecycle methods null-check it.
     */
    CameraController cameraManager;
    Handler handler;
    /**
     * Allows at most one intruder photo per resume. It is set when a photo is requested and
     * cleared in onResume.
     */
    protected boolean pictureTaken;

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Ties the camera to the preview surface. Preview starts once the surface exists, and the
     * camera is released when the surface goes away.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            cameraManager.startPreview(previewHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraManager.releaseCamera();
        }
    };

    private SurfaceHolder previewHolder;
    private SurfaceView previewSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() in onCreate skips onStart and onResume. Fields set later
        // in this method may therefore still be null in onStop and onDestroy.
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        incomingNumber = getIntent().getStringExtra("extra.incoming_call_number");
        guideMode = getIntent().getBooleanExtra("INITIAL_VALUE_GUIDE_MODE", false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Guide mode may show without a call. Otherwise the screen only stays open while the phone
        // is ringing.
        if (!guideMode && !isRinging(this)) {
            finish();
            return;
        }

        setContentView(R.layout.c9);

        rootView = findViewById(R.id.nf);
        // The listener removes itself on the first layout, so the wallpaper is loaded once. The
        // API split exists because removeOnGlobalLayoutListener is only available from Jelly Bean
        // on. Any load failure keeps the layout's own background.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                try {
                    Bitmap wallpaper = BitmapLoader.loadBitmap(IncomingCallActivity.this);
                    Drawable background = BitmapUtils.bitmapToDrawable(IncomingCallActivity.this, wallpaper);
                    BitmapUtils.setViewBackground(rootView, background);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        answerButton = (ImageView) findViewById(R.id.nm);
        rejectButton = (ImageView) findViewById(R.id.nk);

        numberText = (TextView) findViewById(R.id.nh);
        nameText = (TextView) findViewById(R.id.ng);
        closeButton = (ImageView) findViewById(R.id.ig);

        numberText.setText(incomingNumber);

        if (guideMode) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IncomingCallActivity.this.finish();
                }
            });
        }

        // A long press performs the real action, while a plain tap counts as a failed unlock.
        answerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (guideMode) {
                    Toasts.showShortRes(IncomingCallActivity.this, R.string.ao);
                    // In guide mode a long press turns the call lock on, hides the guide and opens
                    // its settings instead of answering.
                    PrefsUtils.putBoolean("pref.call_lock", true);
                    PrefsUtils.putBoolean("pref.call_lock_show_guide", false);
                    PrefsUtils.commitPending();

                    // 首次通过引导开启时上报
                    if (PrefsUtils.getBoolean("enable_incoming_call_lock_initial", true)) {
                        StatisticsFacade.trackEvent("enable_incoming_call_lock_initial");
                        PrefsUtils.putBoolean("enable_incoming_call_lock_initial", false).apply();
                    }

                    startActivity(new Intent(IncomingCallActivity.this, IncomingCallSettingsActivity.class));
                    IncomingCallActivity.this.finish();
                } else {
                    StatisticsFacade.trackEvent("accept_incoming_call");
                    try {
                        // 79 is KeyEvent.KEYCODE_HEADSETHOOK, the same key the fallback sends.
                        // Only an IOException from exec leads to the fallback; a command that
                        // starts but has no effect does not.
                        int keycode = 79;
                        Runtime.getRuntime().exec("input keyevent " + Integer.toString(keycode));
                    } catch (IOException e) {
                        try {
                            // broadcast the headset connect event
                            Intent headSetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                            // These broadcasts only reach registered receivers holding
                            // CALL_PRIVILEGED. They are sent in order: plug in, key down, key up,
                            // unplug.
                            headSetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                            int state = 1;
                            headSetPlugIntent.putExtra("state", state);
                            headSetPlugIntent.putExtra("microphone", 1);// mic 1/0 has mic
                            headSetPlugIntent.putExtra("name", "Headset");
                            sendOrderedBroadcast(headSetPlugIntent, "android.permission.CALL_PRIVILEGED");

                            // broadcast the key press
                            Intent meidaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                            meidaIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                            sendOrderedBroadcast(meidaIntent, "android.permission.CALL_PRIVILEGED");

                            meidaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            meidaIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                            sendOrderedBroadcast(meidaIntent, "android.permission.CALL_PRIVILEGED");

                            // broadcast the headset disconnect event
                            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            headSetUnPluggedIntent.putExtra("state", 0);
                            headSetUnPluggedIntent.putExtra("microphone", 1);
                            headSetUnPluggedIntent.putExtra("name", "Headset");
                            sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Removing first keeps a single pending finish, so repeated long presses push
                    // the close out to 2 s after the last one.
                    handler.removeCallbacks(finishRunnable);
                    handler.postDelayed(finishRunnable, 2000);
                }
                // Consumed, so the long press is not also counted as a failed tap.
                return true;
            }
        });

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideMode) {
                    Toasts.showShortRes(IncomingCallActivity.this, R.string.ar);
                    return;
                }
                // isSucceed is true only when this tap requested a photo. Every other tap,
                // including counted ones, inserts a log row.
                boolean isSucceed = false;
                if (intruderDetectionEnabled && !guideMode) {
                    unlockFailCount++;
                    // The counter is static, so it carries across instances and only resets on the
                    // fifth counted tap. Taps 1-4 only log; tap 5 takes a photo if none was taken
                    // since the last resume, then counting restarts at 0.
                    if (unlockFailCount == 5) {
                        if (!pictureTaken) {
                            pictureTaken = true;
                            cameraManager.takePicture(pictureCallback, dialerPackage, System.currentTimeMillis());
                            StatisticsFacade.trackEvent("take_intruder_picture");
                            isSucceed = true;
                        }
                        unlockFailCount = 0;
                    }
                }

                if (!isSucceed) {
                    intruderDetector.insertIntruderLog();
                }

                // lastFailedUnlockTime is static, so the event is throttled across instances. For
                // example, taps at 0, 400 and 1200 ms report only at 0 and 1200.
                if (!guideMode && System.currentTimeMillis() - lastFailedUnlockTime > 1000) {
                    StatisticsFacade.trackEvent("failed_unlock_incoming_call");
                    lastFailedUnlockTime = System.currentTimeMillis();
                }
            }
        });

        rejectButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!guideMode) {
                    StatisticsFacade.trackEvent("refuse_incoming_call");

                    try {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // endCall is reached through reflection on the object returned by
                        // getITelephony. Any failure, such as a missing method or denied access,
                        // is only logged, and the screen still finishes.
                        Class<?> c = Class.forName(telephonyManager.getClass().getName());
                        Method m = c.getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        Object telephonyService = m.invoke(telephonyManager);

                        c = Class.forName(telephonyService.getClass().getName());
                        m = c.getDeclaredMethod("endCall");
                        m.invoke(telephonyService);
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "PhoneStateReceiver **" + e.toString());
                    }

                    finish();
                }
                // Consumed, so the long press is not also counted as a failed tap.
                return true;
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideMode) {
                    Toasts.showShortRes(IncomingCallActivity.this, R.string.ar);
                    return;
                }
                boolean isSucceed = false;
                if (intruderDetectionEnabled && !guideMode) {
                    unlockFailCount++;
                    if (unlockFailCount == 5) {
                        if (!pictureTaken) {
                            pictureTaken = true;
                            cameraManager.takePicture(pictureCallback, dialerPackage, System.currentTimeMillis());
                            StatisticsFacade.trackEvent("take_intruder_picture");
                            isSucceed = true;
                        }
                        unlockFailCount = 0;
                    }
                }

                if (!isSucceed) {
                    intruderDetector.insertIntruderLog();
                }

                if (!guideMode && System.currentTimeMillis() - lastFailedUnlockTime > 1000) {
                    StatisticsFacade.trackEvent("failed_unlock_incoming_call");
                    lastFailedUnlockTime = System.currentTimeMillis();
                }
            }
        });

        // This is read after the listeners are attached, which is fine because they only use it
        // once taps arrive.
        intruderDetectionEnabled =
                PrefsUtils.getBoolean("pref.intruder_detection", true);
        if (intruderDetectionEnabled && !guideMode) {
            previewSurface = (SurfaceView) findViewById(R.id.l9);
            cameraManager = CameraManager.getInstance();
            previewHolder = previewSurface.getHolder();
            previewHolder.addCallback(surfaceCallback);
        }

        if (guideMode) {
            findViewById(R.id.nn).setVisibility(View.VISIBLE);
            findViewById(R.id.ni).setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                BitmapUtils.tintImageView(closeButton);
            }
            nameText.setText(R.string.nb);
            RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.nl);
            if (!rippleBackground.isRippleAnimationRunning()) {
                rippleBackground.startRippleAnimation();
            }
        } else {
            findViewById(R.id.nn).setVisibility(View.INVISIBLE);
            findViewById(R.id.np).setVisibility(View.GONE);
            findViewById(R.id.no).setVisibility(View.GONE);
            findViewById(R.id.ni).setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            new Thread(new ContactNameLoader(this, nameText, incomingNumber)).start();
        }

        // Resolves the package that handles ACTION_CALL; it stays null if nothing resolves. It is
        // passed to the camera, the logger and the stored intruder rows, so it must be set before
        // IntruderLogger is built.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000"));
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        if (info != null) {
            dialerPackage = info.activityInfo.applicationInfo.packageName;
        }

        if (!guideMode) {
            // 来电结束后自动退出
            new Thread(new CallEndWatcher(this)).start();
        }

        // Created last, because the handlers that post to it only run after onCreate returns.
        handler = new Handler();
        intruderDetector = new IntruderLogger(this, dialerPackage);
    }

    static int unlockFailCount;

    @Override
    protected void onResume() {
        super.onResume();
        // This runs each time the screen comes back, so both the photo limit and the log row are
        // per resume.
        intruderDetector.resetLogRowId();
        pictureTaken = false;
    }

    protected IntruderLogger intruderDetector;

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is released here and again in onDestroy, and surfaceDestroyed also releases
        // it.
        if (cameraManager != null) {
            cameraManager.clearListener();
            cameraManager.releaseCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewHolder != null) {
            previewHolder.removeCallback(surfaceCallback);
        }
        if (cameraManager != null) {
            cameraManager.clearListener();
            cameraManager.releaseCamera();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * This is an exact-match query on the stored number, so a number saved in another format finds
     * nothing, and a null number is queried as the text "null". It returns the first row's name,
     * or null on no row, a null cursor or any error. The cursor is always closed.
     */
    private static String lookupContactName(Context context, String number) {
        Cursor cursor = null;

        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                    new String[]{String.valueOf(number)}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        } catch (Throwable e) {
            LogUtil.warn(TAG, "read contacts error." + e.toString());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only for CALL_STATE_RINGING. An answered (off-hook) or idle phone both count as not
     * ringing.
     */
    public static boolean isRinging(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (TelephonyManager.CALL_STATE_RINGING == telManager.getCallState()) {
            return true;
        }
        return false;
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a real call and only works in guide mode.
        if (guideMode) {
            super.onBackPressed();
        }
    }

    /**
     * Looks the name up off the UI thread and posts the result back. If no contact matches, it
     * shows the same text as guide mode.
     */
    private final class ContactNameLoader implements Runnable {
        WeakReference<TextView> nameViewRef;
        WeakReference<Context> contextRef;
        String contactName;
        String number;

        ContactNameLoader(Context context, TextView nameView, String number) {
            nameViewRef = new WeakReference<>(nameView);
            contextRef = new WeakReference<>(context);
            this.number = number;
        }

        @Override
        public void run() {
            if (contextRef.get() != null) {
                contactName = lookupContactName(contextRef.get(), number);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nameViewRef.get() != null) {
                            if (contactName != null) {
                                nameViewRef.get().setText(contactName);
                            } else {
                                nameViewRef.get().setText(R.string.nb);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Polls once a second and finishes the activity once the phone stops ringing, whether the call
     * was answered, rejected or missed. An interrupt only cuts one sleep short, and the loop
     * carries on.
     */
    private final class CallEndWatcher implements Runnable {

        WeakReference<Context> contextRef;

        CallEndWatcher(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            // 每秒一次，判定手机是否处于 ringing 状态，
            // 否则，手机无来电，强制结束此Activity
            while (contextRef.get() != null && isRinging(contextRef.get())) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // force finish
            if (contextRef.get() != null && contextRef.get() instanceof IncomingCallActivity) {
                ((IncomingCallActivity) contextRef.get()).finish();
                LogUtil.info(TAG, "finish self");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 强制恢复栈顶
        if (Build.VERSION.SDK_INT > 10) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                    android.content.Context.ACTIVITY_SERVICE);
            activityManager.moveTaskToFront(getTaskId(), 0);
        }
    }

    CameraController.ImageSavedListener pictureCallback = new CameraController.ImageSavedListener() {
        @Override
        public final void onImageSaved(String filePath) {
            // The capacity of 4 matches the four columns stored.
            ContentValues intruderValue = new ContentValues(4);
            intruderValue.put("package_name", dialerPackage);
            intruderValue.put("has_exposure", 0);
            intruderValue.put("intruder_time", System.currentTimeMillis());
            intruderValue.put("image_path", filePath);
            IntruderDataContainer.getInstance()
                    .insertAsync(IncomingCallActivity.this, intruderValue, new IntruderDataContainer.ResultCallback() {
                        @Override
                        public void onResult(Object uri) {
                            if (uri != null) {
                                LogUtil.debug(TAG, "insert succeed");
                            }
                        }
                    });
            IntruderDataContainer.getInstance().recordIntrusion(IncomingCallActivity.this, dialerPackage);

            pictureTaken = true;
            StatisticsFacade.trackEvent("take_intruder_picture_success");
            LogUtil.debug(TAG, "ready to finish after photo");
            intruderDetector.updateIntruderLog(filePath);
        }
    };
}
