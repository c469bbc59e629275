/*
 * Splash screen that decides from preferences whether to show a remote image, then routes to
 * MainActivity if a passcode is set or to LockCreateActivity otherwise. Every decision step runs
 * inside a try. Its finally block either loads the image and schedules doFinish after splashTime,
 * or calls doFinish at once. Tapping the image also calls doFinish through the generated binding,
 * and doFinish and onDestroy both cancel the pending timer.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockCreateActivity;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WelcomeActivity extends FragmentActivity {

    @BindView(R.id.eq)
    ImageView splashImage;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public final void run() {
            doFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aj);
        ButterKnife.bind(this);
        
        // The preference is in seconds. Results at or below 1000 ms or above 10000 ms become 2500
        // ms. For example, 5 gives 5000 ms, 1 gives 1000 and so 2500, and 12 gives 12000 and so
        // 2500.
        int splashTime = PrefsUtils.getIntOrMinusOne("pref.splash.time") * 1000;
        if (splashTime > 10000 || splashTime <= 1000) {
            splashTime = 2500;
        }
        String splashUrl = PrefsUtils.getRawString("pref.splash.url");
        String splashStart = PrefsUtils.getRawString("pref.splash.start");
        String splashEnd = PrefsUtils.getRawString("pref.splash.end");
        boolean onceForever = PrefsUtils.getBoolean("pref.splash.display.once", true);
        boolean displayed = PrefsUtils.getBoolean("pref.splash.displayed", false);

        boolean shouldDisplay = true;
        try {
            // The display window is inclusive: the image shows only if start is not after now and
            // end is not before now. A missing bound means no splash. A string that does not match
            // yyyy/MM/dd/HH/mm/ss throws, and the catch below turns that into no splash.
            if (!TextUtils.isEmpty(splashStart) && !TextUtils.isEmpty(splashEnd)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                start.setTime(dateFormat.parse(splashStart));
                end.setTime(dateFormat.parse(splashEnd));
                shouldDisplay = !start.after(now);
                shouldDisplay = !(!shouldDisplay || end.before(now));
            } else {
                shouldDisplay = false;
            }

            if (splashTime <= 0 || TextUtils.isEmpty(splashUrl)) {
                shouldDisplay = false;
            }

            // display.once defaults to true. Once a load has succeeded and set
            // pref.splash.displayed, the image never shows again.
            if (onceForever && displayed) {
                shouldDisplay = false;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            shouldDisplay = false;
        } finally {
            // finally also runs after the catch, so every path either schedules doFinish or calls
            // it straight away.
            if (shouldDisplay) {
                Glide.with(this).load(splashUrl)
                        .dontAnimate()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public final boolean onResourceReady(GlideDrawable resource, String model,
                                    Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // The image counts as displayed only after a successful load. A
                                // failed load leaves the flag false, so the next launch tries
                                // again.
                                PrefsUtils.putBoolean("pref.splash.displayed", true).apply();
                                return false;
                            }
    
                            @Override
                            public final boolean onException(Exception e, String model,
                                    Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(splashImage);
                // The timer runs whether or not the image loads, so the splash always ends after
                // splashTime, for example 2500 ms.
                splashImage.postDelayed(finishRunnable, splashTime);
            } else {
                doFinish();
            }
        }
    }

    @OnClick(R.id.eq)
    void doFinish() {
        try {
            if (PasscodeState.isPasscodeSet()) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                // The explicit class picks the target, and the create.pin.code action tells
                // LockCreateActivity which flow is wanted.
                intent.setAction("create.pin.code");
                intent.setClass(this, LockCreateActivity.class);
                startActivity(intent);
            }
            splashImage.removeCallbacks(finishRunnable);
        } catch (Exception backupIgnored) {
            backupIgnored.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer, so doFinish cannot run after the activity is destroyed, for example
        // after a back press during the splash.
        splashImage.removeCallbacks(finishRunnable);
        super.onDestroy();
    }
}
