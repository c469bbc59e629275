/*
 * Shows a fake crash screen naming the locked app and unlocks on a rightward swipe across most of
 * the width of a text view. The touch listener keeps the x position from ACTION_DOWN, and on
 * ACTION_UP the distance decides between an unlock, a hint or letting the tap through. A tap on
 * the close icon, or a tap on the swipe view outside guide mode, goes to captureIntruderPicture.
 * Guide mode shows the close icon, the subtitle and a pulsing view, which onResume hides
 * otherwise. Each path logs a fakecover_unlock event outside guide mode before deferring to the
 * base class.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;

public class FakeCoverCrashActivity extends AbstractLockActivity {

    private static final String TAG = FakeCoverCrashActivity.class
            .getSimpleName();

    /**
     * Stays empty when the locked package cannot be found, so the title view then shows nothing.
     */
    private String title = "";


    private TextView subtitleView;
    private ImageView closeIcon;
    private View pulseView;
    private Animation hintAnimation;
    private TextView swipeView;


    @Override
    final int getLayoutResId() {
        return R.layout.br;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long beginTime = System.currentTimeMillis();

        try {
            String appName = getPackageManager().getPackageInfo(lockedPackageName, 0).applicationInfo
                    .loadLabel(getPackageManager()).toString();
            // formatSafely fills the app's label into the template string.
            title = StringUtils.formatSafely(getString(R.string.dw), appName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.il)).setText(title);
        findViewById(R.id.ij).setBackgroundColor(0xFF000000);
        subtitleView = (TextView) findViewById(R.id.ik);
        closeIcon = (ImageView) findViewById(R.id.ig);

        pulseView = findViewById(R.id.in);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureIntruderPicture();
            }
        });

        if (guideMode) {
            closeIcon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                BitmapUtils.tintImageView(closeIcon);
            }
            subtitleView.setVisibility(View.VISIBLE);
            pulseView.setVisibility(View.VISIBLE);
            Animation pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.al);
            pulseView.startAnimation(pulseAnimation);
            hintAnimation = AnimationUtils.loadAnimation(this, R.anim.a5);
        }
        swipeView = (TextView) findViewById(R.id.im);


        // The click fires only when the touch listener returns false on ACTION_UP, which it does
        // for short taps.
        if (!guideMode) {
            swipeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureIntruderPicture();
                }
            });
        }

        swipeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = (int) event.getX();
                        LogUtil.debug(TAG, "startX=" + touchStartX);
                        // Returning false on down lets the view keep tracking the press, so a
                        // later click can still fire.
                        result = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchEndX = (int) event.getX();
                        LogUtil.debug(TAG, "startX=" + touchStartX + "endX = " + touchEndX + " width=" + (2 * swipeView.getWidth()/3));
                        // a swipe over two thirds of the width unlocks, a shorter one only shows the hint
                        if (touchEndX - touchStartX > 2 * swipeView.getWidth()/3) {

                            handleUnlockResult(false);
                        } else if(touchEndX - touchStartX > (swipeView.getWidth()/10)){
                            if (guideMode) {
                                Toasts.showShort(FakeCoverCrashActivity.this,
                                        getString(R.string.dx));
                            }
                            // The press is cleared because the consumed ACTION_UP no longer
                            // reaches the view's own handling.
                            if (swipeView.isPressed()) {
                                swipeView.setPressed(false);
                            }

                        }else{
                            // Passing the event on lets the click listener treat the tap as an
                            // intruder outside guide mode.
                            result = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) event.getX();
                        LogUtil.debug(TAG, "x=" + moveX);
                        result = false;
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        LogUtil.info(TAG, "activity onCreate time is: " + (System.currentTimeMillis() - beginTime) + "ms");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guide-only views are hidden again on every resume outside guide mode.
        if (!guideMode) {
            closeIcon.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            pulseView.clearAnimation();
            pulseView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected final void captureIntruderPicture() {
        if (!guideMode) {
            // The shared statsParams map is cleared so keys from an earlier event don't carry into
            // this one.
            statsParams.clear();
            statsParams.put("fakecover_type", "crash");
            statsParams.put("fakecover_unlock_key", "false");
            statsParams.put("package_name", lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", statsParams);
        }
        super.captureIntruderPicture();
    }

    @Override
    protected final void handleUnlockResult(boolean captureIntruder) {
        if (guideMode) {
            Toasts.showShortRes(this, R.string.e1);
            // In guide mode, unlocking stores 0 under this preference key.
            PrefsUtils.putInt("pref.fakecover.switch_which", 0)
                    .apply();
            StatisticsFacade.trackEvent("fakecover_switch_on");
        } else {
            statsParams.clear();
            statsParams.put("fakecover_type", "crash");
            statsParams.put("fakecover_unlock_key", "true");
            statsParams.put("package_name", lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", statsParams);
        }
        super.handleUnlockResult(captureIntruder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * In the swipe view's own coordinates; set at ACTION_DOWN and read at ACTION_UP of the same
     * gesture.
     */
    private int touchStartX = 0;
    private int touchEndX = 0;

}
