/*
 * Runs the app-lock screen. It checks a numeric password or a pattern against the stored value,
 * and it also accepts fingerprint and face unlock. On success it lets the locked app through and
 * closes the host activity. Lifecycle callbacks start and stop the fingerprint listener, face
 * detection and the intruder camera, and the menu offers skin change, forgotten-passcode recovery,
 * pattern hiding, vibration and a switch from fingerprint to passcode. Passcode, fingerprint and
 * face success normally meet in completeUnlock, guarded by the shared unlockReady and
 * takePictureFinished flags so that an intruder photo still being saved is not cut off.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.applock.fingerprint.FingerprintManager;
import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCreateActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockSkinActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockTipsActivity;
import com.ali.babasecurity.privacyknight.app.activity.SecurityQuestionActivity;
import com.ali.babasecurity.privacyknight.app.face.FaceUnlockManager;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsHelper;
import com.ali.babasecurity.privacyknight.app.view.PatternView;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.manager.skin.SkinTypeListener;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.SecurityQuestionUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.widget.DragLinearLayout;
import com.ali.babasecurity.util.BitmapLoader;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.StorageUtils;
import com.yunos.faceunlock.FaceLockUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * 锁屏页面
 */
public class LockScreenFragment extends LockFragment implements SkinTypeListener {
    static final String TAG = LockScreenFragment.class.getSimpleName();

    /**
     * Root of the lock layout; onStart posts the delayed face overlay through it when the overlay
     * is not shown in onViewCreated.
     */
    protected View lockRoot;

    /**
     * Hidden while the face overlay covers the screen, and shown again by UnlockUiRunnable.
     */
    protected View contentPanel;

    TextView titleText;

    DragLinearLayout dragLayout;
    /**
     * Built once in onCreate and shown from the forget-passcode menu item when both an account and
     * a security answer exist; its two choices lead to account confirmation or the security
     * question screen.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * The dialog shown from dialogBuilder; the choice listener dismisses it, and onDestroy
     * dismisses it if it is still showing.
     */
    private AlertDialog dialog;

    /**
     * Failed passcode entries during the current visit, set back to 0 in onStop. It decides when
     * the overflow menu opens after three failures and limits the intruder photo to the first
     * round of errors.
     */
    private int passcodeFailCount;

    /**
     * Preview surface for the intruder camera, wired to surfaceCallback in onViewCreated.
     */
    private SurfaceView cameraSurface;

    /**
     * Shared CameraManager instance, fetched in onViewCreated and again in checkPassword if it is
     * still null; the camera is released in onStop, onDestroy and when the surface is destroyed.
     */
    CameraController intruderCamera;
    SurfaceHolder surfaceHolder;

    /**
     * Cached value of the pref_invisible_pattern preference, read when the menu is built and again
     * in the toggle listener; it picks the toggle's title.
     */
    private boolean invisiblePattern;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.debug("gzw", "oncreate fragment");
        super.onCreate(savedInstanceState);
        // Face unlock state is read once per fragment creation. When it is on, the shared
        // FaceUnlockManager is started and faceLockCallback is registered, to be removed in
        // onDestroy. show_lock_screen is tracked here only when face unlock is off.
        faceLockEnabled = FaceLockUtil.isFacelockEnabled(getContext());

        if (faceLockEnabled) {
            FaceUnlockManager.getInstance().start();
            FaceUnlockManager faceUnlockManager = FaceUnlockManager.getInstance();
            if (faceLockCallback != null) {
                faceUnlockManager.faceListeners.add(faceLockCallback);
            }
        } else {
            StatisticsFacade.trackEvent("show_lock_screen");
        }

        LogUtil.debug(
                "AuthenticateFingerprintManager",
                "LocalCompareFragment created=" + hashCode());

        // The choices keep this order: index 0 re-confirms the account through AccountManager, and
        // index 1 opens the security question screen with code 3 for request 10001, whose result 1
        // leads to getErrorTimes.
        CharSequence[] mChoices = {getString(R.string.ez),
                getString(R.string.ke)};
        dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(R.string.ba);
        dialogBuilder.setSingleChoiceItems(mChoices, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                LockScreenFragment.this.dialog.dismiss();
                                accountManager.confirmCredentials(account,
                                        null, getActivity(),
                                        new ConfirmCredentialsCallback(), null);
                                break;
                            }
                            case 1: {
                                LockScreenFragment.this.dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), SecurityQuestionActivity.class);
                                intent.putExtra("securityQuestionCode", 3);
                                startActivityForResult(intent, 10001);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
        // The negative button only closes the dialog; its listener does nothing else.
        dialogBuilder.setNegativeButton("cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Registered here and removed in onDestroy so that skin changes recolor the views through
        // onSkinTypeChanged.
        SkinManager.getInstance().addTypeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in fragmentView, which later view lookups, the face overlay
        // and the window-token lookup in onResume use.
        fragmentView = inflater.inflate(R.layout.c2, container, false);
        LogUtil.debug("AuthenticateFingerprintManager",
                "onCreateView view = " + fragmentView.hashCode());
        return fragmentView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentPanel = view.findViewById(R.id.l0);
        // With face unlock on, a white overlay covers the screen right away, except when
        // Build.BRAND equals the one brand excluded by name; for that brand onStart posts the
        // overlay instead. faceLockOverlayShown tells the first onStart not to show the overlay a
        // second time.
        if (faceLockEnabled && !"Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            showFaceLockOverlay(fragmentView);
            faceLockOverlayShown = true;
        }
        lockIcon = (ImageView) fragmentView.findViewById(R.id.l1);
        lockRoot = view.findViewById(R.id.kz);

        titleText = (TextView) fragmentView.findViewById(R.id.l7);
        dragLayout = (DragLinearLayout) fragmentView.findViewById(R.id.l6);

        PrefsUtils.getIntOrMinusOne("pref.security_question_id");
        getActivity().getIntent().getBooleanExtra("intoQuestionPage", false);
        // Pattern and keypad colors are given as skin color indices; onSkinTypeChanged reapplies
        // the same indices when the skin changes.
        patternView.inputEnabled = true;
        patternView.setColors(1, 2, 3, 1, 2);
        passwordView.setKeyColors(5, 6, 7, 8, 6, 7);
        messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(4));

        // The surface callback starts the intruder camera preview once the surface exists and
        // releases the camera when the surface is destroyed.
        cameraSurface = (SurfaceView) view.findViewById(R.id.l9);
        intruderCamera = CameraManager.getInstance();
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    @Override
    public void onStart() {
        // The fingerprint switch preference picks the layout. When it is on, the passcode
        // container and dot row are hidden and the fingerprint header shows. When it is off, the
        // header is hidden and the prompt depends on lockType: 2 gets one text and every other
        // value gets another.
        fingerLockOn = PrefsUtils.getBoolean("pref.fingerprint.switch", false);
        if (fingerLockOn) {
            lockContainer.setVisibility(View.GONE);
            dotTable.setVisibility(View.GONE);
            messageView.setText(R.string.eo);
            headerView.setVisibility(View.VISIBLE);

            StatisticsFacade.trackEvent("show_fingerprint_lock_screen");
        } else {
            lockContainer.setVisibility(View.VISIBLE);
            dotTable.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            if (lockSettings.lockType == 2) {
                messageView.setText(R.string.gb);
            } else {
                messageView.setText(R.string.iu);
            }
        }
        LogUtil.debug("AuthenticateFingerprintManager", "ready to listen in onResume fingerLockOn="
                + fingerLockOn);

        // The switch is turned off with a toast when the device has a sensor but no enrolled
        // finger, and silently when no sensor is detected. Listening starts only if mFingerMgr
        // exists, and onActivityCreated creates it only when the preference was on.
        if (fingerLockOn && FingerprintSupport.isHardwareDetected(getActivity()) &&
                !FingerprintSupport.hasEnrolledFingerprints(getActivity())) {
            fingerLockOn = false;
            Toasts.showLongRes(getActivity(), R.string.ep);
        } else if (fingerLockOn && !FingerprintSupport.isHardwareDetected(getActivity())) {
            fingerLockOn = false;
        }

        if (mFingerMgr != null && fingerLockOn) {
            mFingerMgr.startListening(fingerprintCallback);
            // Each time listening starts, the fingerprint error count begins again at 0.
            // onErrorTooManyTimes and the reset menu item overwrite the prompt only while that
            // count is 0.
            fingerprintErrorCount = 0;
        }

        // On the first onStart after onViewCreated has already shown the overlay, only the flag is
        // cleared. Later onStart calls, after the screen was stopped, then show the overlay again.
        if (faceLockEnabled && !faceLockOverlayShown && !"Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            showFaceLockOverlay(fragmentView);
        } else if (faceLockOverlayShown) {
            faceLockOverlayShown = false;
        }

        super.onStart();

        // The page view is tracked only for a known package. statsParams is reused, so each call
        // overwrites the same two keys.
        if (!TextUtils.isEmpty(packageName)) {
            statsParams.put("package_name", packageName);
            statsParams.put("device_id", deviceId);
            StatisticsFacade.trackEvent("lock_page_show", statsParams);
        }

        // The locked app's icon replaces the lock icon when PackageContainer has an icon for the
        // package; onResume repeats this.
        Pair<String, Drawable> pair =
                PackageContainer.getInstance().getLabelAndIcon(packageName);
        if (pair != null && pair.second != null) {
            lockIcon.setImageDrawable(pair.second);
        }
        // For the excluded brand, the overlay is posted to lockRoot, so it runs after onStart
        // returns, on a later pass of the main message loop.
        if (faceLockEnabled && "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            lockRoot.post(new Runnable() {
                @Override
                public void run() {
                    showFaceLockOverlay(fragmentView);
                }
            });
        }
    }

    /**
     * Covers the content with a full-size white view. The view is created and added to the
     * activity's content root on the first call, and made visible again on later calls. A one-shot
     * layout listener hides it 1000 ms after the next layout, while the content panel stays
     * invisible and the action bar stays hidden until UnlockUiRunnable restores them. Face
     * detection starts even when the fragment is not added.
     */
    private void showFaceLockOverlay(View view) {
        if (isAdded()) {
            ViewGroup contentRoot = getActionBarActivity().getContentRoot();
            if (faceLockOverlay == null) {
                faceLockOverlay = new View(getContext());
                faceLockOverlay.setBackgroundColor(Color.WHITE);
                if (contentRoot != null) {
                    contentRoot.addView(
                            faceLockOverlay,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                faceLockOverlay.setVisibility(View.VISIBLE);
            }
            // A new LayoutListener is attached on every call; each one removes itself on its first
            // layout callback.
            faceLockOverlay.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutListener()
            );
            contentPanel.setVisibility(View.INVISIBLE);
            getActionBarActivity().getSupportActionBar().hide();
        }
        FaceUnlockManager.getInstance().startDetection(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        LogUtil.debug("gzw", "onActivityCreated fragment");
        super.onActivityCreated(savedInstanceState);
        // The fingerprint manager is created only when the switch preference is on; otherwise
        // mFingerMgr stays null, and onStart and onStop skip it.
        fingerLockOn = PrefsUtils.getBoolean("pref.fingerprint.switch", false);
        if (fingerLockOn) {
            mFingerMgr = FingerprintManager.getInstance(
                    getActivity().getApplication());
        }
        LogUtil.debug(
                "AuthenticateFingerprintManager",
                "fingerLockOn? " + fingerLockOn
                        + " mFingerMgr created in onActivityCreated mFingerMgr not null?"
                        + (mFingerMgr != null));
    }

    @Override
    public void onResume() {
        LogUtil.debug("gzw", "onresume fragment");
        // Both flags are reset before super.onResume so each visit starts with no photo pending
        // and no unlock waiting; checkPassword and the unlock callbacks set them again.
        takePictureFinished = true;
        unlockReady = false;
        super.onResume();
        Pair<String, Drawable> pair =
                PackageContainer.getInstance().getLabelAndIcon(packageName);
        if (pair != null && pair.second != null) {
            lockIcon.setImageDrawable(pair.second);
        }
        // Hides the soft keyboard for fragmentView's window and rebuilds the options menu so
        // inflateMenu reflects the current fingerprint and lock type state.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        LogUtil.debug("gzw", "onPause fragment");
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10001 is the security question screen and 10002 is the lock tips screen. Only
        // result code 1 acts: the first leads to getErrorTimes and the second finishes the unlock.
        switch (requestCode) {
            case 10001: {
                if (resultCode == 1) {
                    getErrorTimes();
                }
                break;
            }
            case 10002: {
                if (resultCode == 1) {
                    unlockAppAndFinish();
                }
                break;
            }
            default:
                break;

        }
    }

    @Override
    protected final void updateLockView() {
        super.updateLockView();
        if (!fingerLockOn) {
            dotTable.setVisibility(View.VISIBLE);
        } else {
            dotTable.setVisibility(View.INVISIBLE);
        }

        if (lockSettings.lockType != 1) {
            dotTable.setVisibility(View.INVISIBLE);
        }

        checkPassword(true);
    }

    @Override
    public final void onPasswordUpdated(String password) {
        super.onPasswordUpdated(password);
        checkPassword(false);
    }

    @Override
    public final void onLockReset() {
        super.onLockReset();
        messageView.setText(R.string.gb);

        messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(4));
    }

    @Override
    public final void onPatternCellAdded(int cellNumber) {
        super.onPatternCellAdded(cellNumber);
        checkPassword(false);
    }

    // lock type 1 is a numeric password, otherwise a pattern
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void checkPassword(boolean afterConfigChange) {
        // checkPassword first sets the prompt for the current mode and stops there when
        // afterConfigChange is true. Otherwise it compares the current entry with
        // lockSettings.storedPassword and either unlocks or runs the failure path: statistics,
        // vibration, the overflow menu, the intruder error count and photo, the intruder log and a
        // shake animation.
        boolean isTakePicture = false;
        // (called lockContainerInner here before; l7 is the one view of c2 nothing else uses)
        titleText.setVisibility(View.INVISIBLE);

        if (fingerLockOn) {
            messageView.setText(R.string.eo);
        } else if (lockSettings.lockType == 1) {
            messageView.setText(R.string.iu);
        } else {
            messageView.setText(R.string.gb);
        }
        // The early return keeps a view refresh from running the comparison and its failure path.
        if (afterConfigChange) {
            return;
        }

        String password = null;
        // A numeric entry shorter than four characters returns with no failure counted. For
        // example, typing "12" does nothing, and the fourth digit triggers the comparison.
        if (lockSettings.lockType == 1) {
            password = passwordView.getPassword();
            if (password.length() < 4) {
                return;
            }
        } else {
            password = patternView.getPatternString();
        }
        // An empty entry never matches, even if the stored value is also empty.
        boolean matchStorePassword = TextUtils.isEmpty(password)
                ? false : password.equals(lockSettings.storedPassword);
        if (matchStorePassword) {

            // When the host intent asks for the question page, a correct entry opens the security
            // question screen (code 1, place 5) and unlocks at once, with no wait for a photo and
            // without clearing the error count.
            boolean intoQuestionPage = getActivity().getIntent().getBooleanExtra("intoQuestionPage", false);
            if (intoQuestionPage) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SecurityQuestionActivity.class);
                intent.putExtra("securityQuestionCode", 1);
                intent.putExtra("securityQuestionPlace", 5);
                startActivity(intent);
                completeUnlock();
            } else {
                // A normal success clears the saved error count and marks the unlock as ready. If
                // an intruder photo is still being saved, the unlock waits: onImageSaved completes
                // it as soon as the photo is stored, or finishRunnable does after 500 ms,
                // whichever comes first.
                clearErrorTimes();
                unlockReady = true;
                if (takePictureFinished) {
                    completeUnlock();
                } else {
                    handler.postDelayed(finishRunnable, 500);
                }
            }
        } else {
            // Each failure is reported with the package name.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("package_name", packageName);
            StatisticsFacade.trackEvent("unlock_passcode_failed", params);
            if (intruderCamera == null) {
                intruderCamera = CameraManager.getInstance();
            }

            // Vibrates for 400 ms only when a vibrator exists and touch vibration is on.
            if (vibrator != null && vibrateOnTouch) {
                vibrator.vibrate(400);
            }
            passcodeFailCount++;
            // From the third failure in this visit onward the toolbar overflow opens, but only
            // when a recovery route exists: both account name and account type set, or a security
            // answer present.
            if (passcodeFailCount >= 3 && ((!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) || !TextUtils.isEmpty(securityAnswer))) {
                ActionBarActivity actionBarActivity = getActionBarActivity();
                if (actionBarActivity != null) {
                    actionBarActivity.toolbar.showOverflowMenu();
                }
            }

            Log.e("lil", this.getClass().getSimpleName() + ".doCompare:isIntruderDetectionOpen" +
                    intruderDetectionEnabled + " StorageUtils.hasSdcard()=" + StorageUtils.isExternalStorageMounted());
            // errorTimes is a saved count that outlives the visit, unlike passcodeFailCount. With
            // maxErrorTimes of 3, for example, failures one to three bring errorTimes to 3, the
            // photo is taken because passcodeFailCount is 3, and errorTimes drops to 0. Failures
            // four to six reach 3 again, but passcodeFailCount is then 6, so no photo is taken. A
            // negative stored count is treated as 0.
            if (intruderDetectionEnabled && StorageUtils.isExternalStorageMounted()) {
                if (errorTimes < 0) errorTimes = 0;
                errorTimes++;

                if (errorTimes == maxErrorTimes) {

                    if (passcodeFailCount <= maxErrorTimes) {
                        // takePictureFinished stays false until onImageSaved sets it back, which
                        // makes a following successful unlock wait for the photo.
                        takePictureFinished = false;

                        intruderCamera.takePicture(
                                intruderCallback,
                                packageName,
                                System.currentTimeMillis()
                        );

                        StatisticsFacade.trackEvent("take_intruder_picture");

                        isTakePicture = true;
                    }
                    errorTimes = 0;
                }

                // The count is saved only when intruder detection is on and external storage is
                // mounted; otherwise the saved value is left as it was.
                saveErrorTimes(errorTimes);
                Log.e("lil", this.getClass().getSimpleName() + ".doCompare.fail:isIntruderDetectionOpen && StorageUtils.hasSdcard----isTakePicture=" + isTakePicture);
            }

            // When no photo was taken on this failure, the failure is logged without a photo.
            if (!isTakePicture) {
                intruderTracker.insertIntruderLog();
            }

            // A numeric failure resets the dots, and a pattern failure marks the pattern wrong.
            // Both show the failure text in skin color index 5, shake it, pass the normal prompt
            // for the current mode to prepareErrorMessage and then call bindAnimationListener.
            if (lockSettings.lockType == 1) {
                setDefaultDotColor();
                messageView.setText(R.string.ge);
                messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(5));
                messageView.startAnimation(shakeAnimation);
                if (fingerLockOn) {
                    prepareErrorMessage(R.string.eo);
                } else {
                    prepareErrorMessage(R.string.iu);
                }
                bindAnimationListener();
            } else {
                messageView.setText(R.string.gd);
                messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(5));
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                messageView.startAnimation(shakeAnimation);
                if (fingerLockOn) {
                    prepareErrorMessage(R.string.eo);
                } else {
                    prepareErrorMessage(R.string.gb);
                }
                bindAnimationListener();
            }
        }
    }

    /**
     * Opens LockCreateActivity with LOCK_CREATE_CODE 1 and finishes the host activity; it runs
     * after a verified account or a passed security question. A NullPointerException, such as when
     * the fragment has no activity, is only logged.
     */
    protected final void getErrorTimes() {
        try {
            Intent intent = new Intent();
            intent.putExtra("LOCK_CREATE_CODE", 1);
            intent.setClass(getActivity(), LockCreateActivity.class);

            startActivity(intent);
            getActivity().finish();
        } catch (NullPointerException e) {
            LogUtil.error(TAG, e.toString());
        }
    }

    @Override
    public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        invisiblePattern = PrefsUtils.getBoolean("pref_invisible_pattern", false);

        inflater.inflate(R.menu.e, menu);
        // skin
        MenuItem skinItem = menu.findItem(R.id.vr);
        // The skin icon changes once the user has opened the skin screen from here; the flag is
        // written and committed only on the first such click.
        final boolean skinIconClicked = PrefsUtils.getBoolean("skin_icon_is_click", false);
        if (skinIconClicked) {
            skinItem.setIcon(R.drawable.k7);
        } else {
            skinItem.setIcon(R.drawable.c1);
        }
        skinItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), LockSkinActivity.class);
                intent.putExtra("LOCK_SCREEN_CHANGE_SKIN", true);
                startActivity(intent);
                if (!skinIconClicked) {
                    PrefsUtils.putBoolean("skin_icon_is_click", true);
                    PrefsUtils.commitPending();
                }
                StatisticsFacade.trackEvent("click_lock_screen_change_skin_icon");
                return false;
            }
        });
        MenuItem forgetItem = menu.findItem(R.id.vs);
        // The forget item is hidden unless a security question is set or an account is available.
        if (!SecurityQuestionUtils.isSecurityQuestionSet() &&
                AppStoreUtils.getGoogleAccount() == null) {
            forgetItem.setVisible(false);
        } else {
            forgetItem.setVisible(true);
            forgetItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    StatisticsFacade.trackEvent("forget_passcode");
                    // An account together with an answer opens the choice dialog. An account alone
                    // goes straight to credential confirmation. Otherwise the security question
                    // screen opens with code 3 for request 10001.
                    if (account != null && !TextUtils.isEmpty(securityAnswer)) {
                        dialog = dialogBuilder.show();
                    } else if (account != null) {
                        accountManager.confirmCredentials(account, null, getActivity(),
                                new ConfirmCredentialsCallback(), null);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SecurityQuestionActivity.class);
                        intent.putExtra("securityQuestionCode", 3);
                        startActivityForResult(intent, 10001);
                    }
                    return false;
                }

            });
        }

        MenuItem menu_invisiblepattern = menu.findItem(R.id.vu);
        if (lockSettings.lockType == 1) {
            menu_invisiblepattern.setVisible(false);
        } else {
            // The params map is created once per menu build and shared with the listener, so each
            // click replaces its single hide_pattern entry.
            HashMap<String, String> params = new HashMap<String, String>(1);
            menu_invisiblepattern.setVisible(true);
            menu_invisiblepattern.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The preference is read again at click time and flipped. The toast reflects
                    // the old value, and rebuilding the menu refreshes the item's title.
                    invisiblePattern = PrefsUtils.getBoolean("pref_invisible_pattern", false);
                    int toastString = invisiblePattern ? R.string.lm : R.string.fl;
                    Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
                    PrefsUtils.putBoolean("pref_invisible_pattern", !invisiblePattern).apply();
                    getActivity().supportInvalidateOptionsMenu();
                    params.put("hide_pattern", String.valueOf(!invisiblePattern));
                    StatisticsFacade.trackEvent("click_hide_pattern", params);
                    return false;
                }

            });
        }

        if (invisiblePattern) {
            menu_invisiblepattern.setTitle(getString(R.string.ll));
        } else {
            menu_invisiblepattern.setTitle(getString(R.string.fj));
        }
        MenuItem menu_vibrate = menu.findItem(R.id.vt);
        if (lockSettings.lockType == 1) {
            menu_vibrate.setVisible(false);
        } else {
            // The title reflects the preference at build time. The listener reads it again, flips
            // it, and also updates vibrateOnTouch, so the next failure uses the new setting at
            // once.
            boolean vibrateOn = PrefsUtils.getBoolean("pref.pattern.vibrate", true);
            menu_vibrate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean vibrateOn = PrefsUtils.getBoolean("pref.pattern.vibrate", true);
                    PrefsUtils.putBoolean("pref.pattern.vibrate", !vibrateOn).apply();

                    int toastString = vibrateOn ? R.string.nt : R.string.nu;
                    Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
                    getActivity().supportInvalidateOptionsMenu();
                    vibrateOnTouch = !vibrateOn;
                    StatisticsFacade.trackEvent("click_toggle_vibrate");
                    return false;
                }
            });
            if (vibrateOn) {
                menu_vibrate.setTitle(getString(R.string.b0));
            } else {
                menu_vibrate.setTitle(getString(R.string.np));
            }
        }


        MenuItem menu_reset = menu.findItem(R.id.vv);
        // Switches from fingerprint to passcode entry for this visit, in the same way as
        // onErrorTooManyTimes: it marks the error as shown, turns fingerLockOn off, shows the
        // passcode container and hides the fingerprint header. The prompt text is overwritten only
        // when no fingerprint error has been counted yet, and the dot row shows only for a numeric
        // password.
        menu_reset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                errorShown = true;
                fingerLockOn = false;
                lockContainer.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
                if (lockSettings.lockType == 1) {
                    if (fingerprintErrorCount == 0) {
                        messageView.setText(R.string.iu);
                    }
                    prepareErrorMessage(R.string.iu);
                    dotTable.setVisibility(View.VISIBLE);
                    Toasts.showLong(getActivity(), null);
                } else {
                    if (fingerprintErrorCount == 0) {
                        messageView.setText(R.string.gb);
                    }
                    prepareErrorMessage(R.string.gb);
                    Toasts.showLong(getActivity(), null);
                    dotTable.setVisibility(View.INVISIBLE);
                }
                // Rebuilding the menu on newer SDKs hides the reset item, since fingerLockOn is
                // now false.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().invalidateOptionsMenu();
                }
                return false;
            }
        });
        // This block runs last, so it overrides the visibility set for the vibrate and
        // hide-pattern items above.
        if (fingerLockOn) {
            menu_reset.setVisible(true);
            if (lockSettings.lockType == 2) {
                menu_reset.setTitle(R.string.mv);
            } else {
                menu_reset.setTitle(R.string.mw);
            }
            menu_vibrate.setVisible(false);
            menu_invisiblepattern.setVisible(false);
        } else {
            menu_reset.setVisible(false);
            if (lockSettings.lockType == 2) {
                menu_vibrate.setVisible(true);
                menu_invisiblepattern.setVisible(true);
            }
        }
        return menu;
    }

    @Override
    public final String getTitle() {
        return getString(R.string.aa);
    }

    @Override
    public final void onPatternProgress(int index, int state) {
        GradientDrawable lockKeybackground = null;
        int bgKey = -1;
        switch (state) {
            case 0:
                lockKeybackground = (GradientDrawable) getDrawable2(R.drawable.dz);
                lockKeybackground.setStroke((int) DensityUtil.dpToPx(
                        PrivacyShieldApplication.getInstance().getResources(), 1.0F),
                        SkinManager.getInstance().getSkinLoader().getColor(8));
                bgKey = 8;
                break;
            case 1:
                lockKeybackground = (GradientDrawable) getDrawable2(R.drawable.e1);
                lockKeybackground.setColor(SkinManager.getInstance().getSkinLoader().getColor(9));
                bgKey = 9;
                break;
            default:
                break;
        }
        // For state values other than 0 and 1 no background is set. index indexes a child of the
        // first TableRow in dotTable.
        if (bgKey != -1 && lockKeybackground != null) {
            BitmapUtils.setViewBackground(((TableRow) dotTable.getChildAt(0)).getChildAt(
                    index), lockKeybackground);
        }
    }

    @Override
    public final void onPatternStarted() {
        // Resets the password view as soon as a new entry starts.
        resetPasswordView(R.color.bl);
    }

    @Override
    public final void onLockCancelled() {
        // After a cancelled entry, restores the numeric prompt and the normal message color, index
        // 4.
        super.onLockCancelled();
        messageView.setText(R.string.iu);
        resetPasswordView(8);
        messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(4));
    }


    @Override
    public void onStop() {
        LogUtil.debug("gzw", "onStop fragment");
        LogUtil.debug("AuthenticateFingerprintManager", "ready to stopListeningin onPause");
        if (mFingerMgr != null) {
            mFingerMgr.stopListening();
        }
        super.onStop();
        if (faceLockEnabled) {
            FaceUnlockManager.getInstance().pause();
        }
        passcodeFailCount = 0;
        if (intruderCamera != null) {
            intruderCamera.clearListener();
            LogUtil.debug("gzw2", "release camera on stop");
            intruderCamera.releaseCamera();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("gzw", "onDestroy fragment");
        super.onDestroy();
        handler.removeCallbacks(finishRunnable);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        SkinManager.getInstance().removeTypeListener(this);
        surfaceHolder.removeCallback(surfaceCallback);
        if (intruderCamera != null) {
            intruderCamera.clearListener();
            LogUtil.debug("gzw2", "release camera on destroy");
            intruderCamera.releaseCamera();
        }
        if (faceLockEnabled) {
            FaceUnlockManager faceUnlockManager = FaceUnlockManager.getInstance();
            if (faceLockCallback != null) {
                faceUnlockManager.faceListeners.remove(faceLockCallback);
            }
        }
    }

    @Override
    public final void onSkinTypeChanged(int skinType) {
        patternView.setColors(1, 2, 3, 1, 2);
        passwordView.setKeyColors(5, 6, 7, 8, 6, 7);
        messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(4));
    }


    private void unlockAppAndFinish() {
        // Returns without finishing if the fragment is detached or has no activity. Otherwise it
        // sets the package's lock state to 4. If click_first_exp names this package, the package
        // stays locked; otherwise it is unlocked unless lock_at_time is on. The click_first_exp
        // marker is then cleared and the host activity finished.
        Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        String clickFirstExp = "";
        // A failed preference read keeps the empty default and is only logged.
        try {
            clickFirstExp = PrefsUtils.getString("click_first_exp");
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        AppLockManager.getInstance().setLockState(packageName, 4);
        if (!TextUtils.isEmpty(clickFirstExp)
                && clickFirstExp.equals(packageName)) {
            AppLockManager.getInstance().setLocked(clickFirstExp, true);
        } else if (!PrefsUtils.getBoolean("lock_at_time", false)) {
            AppLockManager.getInstance().setLocked(packageName, false);
        }
        try {
            PrefsUtils.putString("click_first_exp", "");
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }

        activity.finish();
    }

    private void completeUnlock() {
        // The lock tips screen appears at most once. On the first qualifying unlock, need_lock_tip
        // is written false and the tips activity starts for request 10002, whose result 1 calls
        // unlockAppAndFinish. An unlock qualifies only with lock_at_time off, the fragment
        // attached, the package not named by click_first_exp, and a non-empty package other than
        // this app's own.
        boolean needLockTip = PrefsUtils.getBoolean("need_lock_tip", true);
        String clickFirstExp = "";
        try {
            clickFirstExp = PrefsUtils.getString("click_first_exp");
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // checkEnable is false only when the click_first_exp preference names this package.
        boolean checkEnable =
                !TextUtils.isEmpty(clickFirstExp) && clickFirstExp.equals(packageName) ? false
                        : true;
        final Activity activity = getActivity();
        if (!PrefsUtils.getBoolean("lock_at_time", false) && isAdded() && activity != null && needLockTip && checkEnable && !TextUtils.isEmpty(packageName)
                && !packageName.equals(activity.getPackageName())) {
            PrefsUtils.putBoolean("need_lock_tip", false).apply();
            Intent intent = new Intent(activity, LockTipsActivity.class);
            startActivityForResult(intent, 10002);
            StatisticsFacade.trackEvent("display_unlock_success_dialog");
        } else {

            // No rating prompt is shown for this app's own package or after the intruder display was opened (intruderShown).
            if (!intruderShown && !TextUtils.isEmpty(packageName)
                    && !packageName.equals(getActivity().getPackageName())) {
                FiveStarsHelper.showFiveStars(getActivity(), 4);
            }

            unlockAppAndFinish();
        }
    }

    /**
     * Runs when the intruder photo file is saved. It stores an intruder row with four values
     * (package, has_exposure 0, time and file path) asynchronously, records the intrusion,
     * attaches the file to the intruder log entry and marks the photo finished. If the user
     * unlocked while the photo was pending, the delayed finish is cancelled and the unlock
     * completes now.
     */
    private CameraController.ImageSavedListener intruderCallback =
            new CameraController.ImageSavedListener() {

                @Override
                public void onImageSaved(String intruderFile) {
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        LogUtil.debug(TAG, "getActivity is null");
                        return;
                    }

                    ContentValues cv = new ContentValues(4);
                    cv.put("package_name", packageName);
                    cv.put("has_exposure", 0);
                    cv.put("intruder_time", System.currentTimeMillis());
                    cv.put("image_path", intruderFile);

                    IntruderDataContainer.getInstance().insertAsync(
                            activity,
                            cv,
                            new IntruderDataContainer.ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    Uri newCreatedUri = (Uri) result;
                                    if (newCreatedUri != null) {
                                        LogUtil.debug(TAG, "insert succeed");
                                    }
                                }
                            });

                    IntruderDataContainer
                            .getInstance().recordIntrusion(getActionBarActivity(), packageName);

                    intruderTracker.updateIntruderLog(intruderFile);

                    StatisticsFacade.trackEvent("take_intruder_picture_success");

                    takePictureFinished = true;
                    if (unlockReady) {
                        LogUtil.debug(TAG, "take Picture finish close activity");
                        handler.removeCallbacks(finishRunnable);
                        completeUnlock();
                    }
                }
            };

    /**
     * Bound to the Looper of the thread that constructs the fragment; it carries the 500 ms
     * delayed unlock and the face unlock UI posts.
     */
    private Handler handler = new Handler();
    /**
     * Fallback that completes the unlock 500 ms after success even if the photo is not yet saved.
     * unlockReady is cleared first so onImageSaved cannot complete the unlock a second time.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.debug(TAG, "after delay ready to finish takePictureFinished=" + takePictureFinished);
            unlockReady = false;
            completeUnlock();
        }
    };
    private HashMap<String, String> statsParams = new HashMap<String, String>(1);

    /**
     * Computed once, when the fragment object is constructed, from the application instance.
     */
    private String deviceId = DeviceUtils.getDeviceUniqueId(PrivacyShieldApplication.getInstance());

    /**
     * White full-screen cover in the activity's content root, created by showFaceLockOverlay and
     * hidden by HideOverlayRunnable or UnlockUiRunnable.
     */
    View faceLockOverlay;

    private FingerprintManager.FingerprintCallback fingerprintCallback = new FingerprintManager
            .FingerprintCallback() {
        // A fingerprint match follows the same photo-aware unlock path as a correct passcode.
        @Override public void onAuthenticated() {
            LogUtil.debug("AuthenticateFingerprintManager", "onAuthenticated");
            StatisticsFacade.trackEvent("fingerprint_unlock_succeed");
            clearErrorTimes();
            unlockReady = true;
            if (takePictureFinished) {
                completeUnlock();
            } else {
                handler.postDelayed(finishRunnable, 500);
            }
        }

        @Override public void onError(String error) {
            if (TextUtils.isEmpty(error)) {
                error = getContext().getResources().getString(R.string.eq);
            }
            LogUtil.debug("AuthenticateFingerprintManager", "onError" + lockSettings.lockType
                    + "onErrorCountInFingerprint=" + fingerprintErrorCount);
            // Each failed read raises fingerprintErrorCount, resets the dots for a numeric lock,
            // shows and shakes the failure text in skin color index 5, and queues the fingerprint
            // prompt again.
            fingerprintErrorCount++;
            if (lockSettings.lockType == 1) {
                setDefaultDotColor();
            }
            messageView.setText(R.string.eq);
            messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(5));
            messageView.startAnimation(shakeAnimation);
            prepareErrorMessage(R.string.eo);
            bindAnimationListener();

            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("package_name", packageName);
            StatisticsFacade.trackEvent("fingerprint_unlock_failed", params);
        }

        @Override public void onErrorTooManyTimes(int errMsgId, String msg) {
            LogUtil.debug("AuthenticateFingerprintManager", "errorTooManyTimes onErrorCountInFingerprint=" +
                    fingerprintErrorCount);
            // After too many failures, fingerprint entry is dropped for this visit and the
            // passcode screen returns, with the sensor's message in a long toast. The prompt is
            // overwritten only if no earlier error was counted.
            errorShown = true;
            fingerLockOn = false;
            lockContainer.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            if (lockSettings.lockType == 1) {
                if (fingerprintErrorCount == 0) {
                    messageView.setText(R.string.iu);
                }
                prepareErrorMessage(R.string.iu);
                dotTable.setVisibility(View.VISIBLE);
                Toasts.showLong(getActivity(), msg);
            } else {
                if (fingerprintErrorCount == 0) {
                    messageView.setText(R.string.gb);
                }
                prepareErrorMessage(R.string.gb);
                Toasts.showLong(getActivity(), msg);
                dotTable.setVisibility(View.INVISIBLE);
            }

            // 7 is the fingerprint lockout error code
            if (errMsgId == 7) {
                StatisticsFacade.trackEvent("disable_fingerprint_after_multiple_failures");
            }
        }
    };

    /**
     * Counts fingerprint failures since listening last started in onStart.
     */
    private int fingerprintErrorCount = 0;
    /**
     * Whether fingerprint entry is active. It is read from the preference in onActivityCreated and
     * onStart, and turned off by missing hardware, no enrolled finger, too many errors or the
     * reset menu item.
     */
    private boolean fingerLockOn;
    private FingerprintManager mFingerMgr;

    /**
     * Set when fingerprint entry gives way to the passcode, through the reset item or too many
     * errors.
     */
    private boolean errorShown = false;

    /**
     * The preview starts on surface creation only with face unlock off. With face unlock on,
     * UnlockUiRunnable starts it once face unlock fails, is cancelled or reports an error.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!faceLockEnabled && null != intruderCamera) {
                intruderCamera.startPreview(surfaceHolder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (intruderCamera != null) {
                LogUtil.debug("gzw2", "release camera on surface destory");
                intruderCamera.releaseCamera();
            }
        }
    };
    private boolean faceLockEnabled = false;
    /**
     * True from a successful unlock until completion or the delayed fallback; it lets onImageSaved
     * finish an unlock that was waiting for the photo.
     */
    private boolean unlockReady = false;
    /**
     * False only while an intruder photo is being taken and saved; onResume and onImageSaved set
     * it back to true.
     */
    private boolean takePictureFinished = true;
    /**
     * Set in onViewCreated when the overlay was shown there, so the next onStart does not show it
     * again.
     */
    private boolean faceLockOverlayShown = false;

    /**
     * Success follows the same photo-aware unlock path as passcode and fingerprint. Cancel,
     * failure and error all pause detection and post UnlockUiRunnable to reveal the passcode
     * screen; cancel and error also set showFaceUploadPrompt.
     */
    private FaceUnlockManager.FaceUnlockListener faceLockCallback = new FaceUnlockManager
            .FaceUnlockListener() {
        @Override
        public void onFaceUnlockSucceeded() {
            FaceUnlockManager.getInstance().pause();
            clearErrorTimes();
            unlockReady = true;
            if (takePictureFinished) {
                completeUnlock();
            } else {
                handler.postDelayed(finishRunnable, 500);
            }
        }

        @Override
        public void onFaceUnlockCancelled() {
            showFaceUploadPrompt = true;

            FaceUnlockManager.getInstance().pause();
            handler.post(new UnlockUiRunnable());
        }

        @Override
        public void onFaceUnlockFailed() {
            FaceUnlockManager.getInstance().pause();
            handler.post(new UnlockUiRunnable());
        }

        @Override
        public void onFaceUnlockError() {
            showFaceUploadPrompt = true;
            FaceUnlockManager.getInstance().pause();
            handler.post(new UnlockUiRunnable());
        }
    };

    /**
     * Treats the account check as passed if any Boolean value in the result bundle is true; the
     * first such value ends the scan and leads to getErrorTimes. Otherwise a toast is shown on the
     * current activity, or on hostActivity when the fragment has none. A null bundle shows
     * nothing, and cancellation, authenticator errors and I/O errors are only logged.
     */
    final class ConfirmCredentialsCallback implements
            AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle result = future.getResult();
                boolean verified = false;
                if (result != null) {
                    Set<String> keys = result.keySet();
                    if (keys != null) {
                        for (String key : keys) {
                            Object value = result.get(key);
                            if (value instanceof Boolean) {
                                Boolean validated = (Boolean) value;
                                if (validated != null && validated) {
                                    verified = true;
                                    StatisticsFacade.trackEvent("validate_gmail");
                                    getErrorTimes();
                                    break;
                                }
                            }
                        }
                    }

                    if (!verified) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            activity = hostActivity;
                        }
                        if (activity != null) {
                            Toast.makeText(activity, R.string.gc, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                LogUtil.error(TAG, e.toString());
            }
        }

    }

    /**
     * Removes itself on the first global layout, using the older method name below SDK 16, then
     * hides the overlay 1000 ms later.
     */
    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                faceLockOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                faceLockOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            faceLockOverlay.postDelayed(new HideOverlayRunnable(), 1000);
        }
    }

    /**
     * Hides the overlay only while the fragment is still added and the overlay exists.
     */
    private class HideOverlayRunnable implements Runnable {
        @Override
        public void run() {
            if (isAdded() && faceLockOverlay != null) {
                faceLockOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reveals the passcode screen after face unlock gives up: it hides the overlay, shows the
     * content panel and action bar, and starts the intruder camera preview. It does nothing once
     * the fragment is detached.
     */
    private class UnlockUiRunnable implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            if (faceLockOverlay != null) {
                faceLockOverlay.setVisibility(View.GONE);
            }
            if (contentPanel != null) {
                contentPanel.setVisibility(View.VISIBLE);
            }
            if (getActionBarActivity() != null && getActionBarActivity().getSupportActionBar() != null) {
                getActionBarActivity().getSupportActionBar().show();
            }
            if (intruderCamera != null) {
                intruderCamera.startPreview(surfaceHolder);
            }

            try {
                // Skin type 0 layers the loaded bitmap under the R.color.v drawable as the content
                // root background, and other skins use skin drawable 4. Any exception falls back
                // to skin drawable 4 when the content root exists.
                if (SkinManager.getInstance().getCurrentSkinType() == 0) {

                    Bitmap bitmap = BitmapLoader.loadBitmap(getActionBarActivity());
                    Drawable[] arrayDrawable = new Drawable[2];
                    arrayDrawable[0] = BitmapUtils.bitmapToDrawable(getActionBarActivity(), bitmap);
                    arrayDrawable[1] = getActionBarActivity().getResources().getDrawable(R.color.v);
                    LayerDrawable drawable = new LayerDrawable(arrayDrawable);
                    BitmapUtils.setViewBackground(getActionBarActivity().getContentRoot(), drawable);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getActionBarActivity().getContentRoot().setBackground(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                    } else {
                        getActionBarActivity().getContentRoot().setBackgroundDrawable(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                if (getActionBarActivity() != null && getActionBarActivity().getContentRoot() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getActionBarActivity().getContentRoot().setBackground(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                    } else {
                        getActionBarActivity().getContentRoot().setBackgroundDrawable(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                    }
                }
            }
        }
    }

}
