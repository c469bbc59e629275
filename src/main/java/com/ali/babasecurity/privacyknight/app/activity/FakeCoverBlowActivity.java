/*
 * Shows a fake cover over a locked app and unlocks when the microphone picks up a loud enough
 * sound, such as a blow. On each resume a BlowDetectThread reads the mic and posts to blowHandler,
 * which runs on the thread that built the activity. The handler starts the animator set built by
 * setupAnimations, and the end of that set reports the unlock through handleUnlockResult(false). A
 * tap on the close icon, or on the cover outside guide mode, goes to captureIntruderPicture
 * instead. The volatile flags recording and detectThread tell the detect loop when to stop, and
 * blowDetected blocks cover taps once a blow has registered.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.ArrayList;
import java.util.Random;

@SuppressWarnings("deprecation")
public class FakeCoverBlowActivity extends AbstractLockActivity {

    private static final String TAG = FakeCoverBlowActivity.class
            .getSimpleName();

    /**
     * Tried in ascending order; the first rate that gives an initialized recorder is the only one
     * recorded from.
     */
    private static int[] SAMPLE_RATES = {8000, 11025, 16000, 22050, 44100};
    private RelativeLayout container;
    private ImageView coverImage;
    private ImageView closeIcon;
    private View hintView;
    /**
     * Written by the main thread and the detect thread; volatile so the read loop sees a stop
     * request on its next pass.
     */
    private volatile boolean recording;
    /**
     * The read loop runs only while this field still points to its own thread, so replacing it or
     * nulling it ends that thread's loop.
     */
    private volatile BlowDetectThread detectThread;
    /**
     * Set by blowHandler and reset in onResume; while true, cover taps no longer count as an
     * intruder.
     */
    private boolean blowDetected;

    /**
     * Shared by all ten flying images so each starts centered in the container before its
     * translation is applied.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private long screenWidth;
    private long screenHeight;

    /**
     * Posted by the detect thread one second after a near-threshold sound, and removed again
     * whenever a later reading lands above the hint band; it toasts only in guide mode.
     */
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            if (guideMode) {
                Toasts.showShortRes(FakeCoverBlowActivity.this, R.string.aj);
            }
        }
    };

    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            captureIntruderPicture();
        }
    };


    @Override
    final int getLayoutResId() {
        return R.layout.bq;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long beginTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        container = (RelativeLayout) findViewById(R.id.fr);
        coverImage = (ImageView) findViewById(R.id.g4);
        // Outside guide mode, tapping the cover counts as a failed attempt, unless a blow has
        // already been detected.
        if (!guideMode) {
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!blowDetected) {
                        captureIntruderPicture();
                    }
                }
            });
        }
        closeIcon = (ImageView) findViewById(R.id.ig);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureIntruderPicture();
            }
        });

        hintView = findViewById(R.id.ih);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        animators = new ArrayList<>();

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Must come after container, coverImage, layoutParams, animators and animatorSet are set,
        // since it uses all of them.
        setupAnimations();
        if (guideMode) {
            hintView.setVisibility(View.VISIBLE);
            // The close icon is tinted by hand only below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                BitmapUtils.tintImageView(closeIcon);
            }
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
            closeIcon.setVisibility(View.GONE);
        }

        LogUtil.info(TAG, "activity onCreate time is: " + (System.currentTimeMillis() - beginTime) + "ms");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread each resume; assigning it makes any older thread's loop condition false,
        // so only one keeps reading.
        detectThread = new BlowDetectThread(blowHandler);
        detectThread.start();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        // Rocks the cover between 0 and 3 degrees and back every 4 s, forever, after a 1 s delay.
        objectAnimator = ObjectAnimator.ofFloat(coverImage, "rotation", new float[]{0.0f, 3.0f});
        // pivot at the bottom-left corner, through the proxy where the platform needs one
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(coverImage).setPivotX(0.0f);
        } else {
            coverImage.setPivotX(0.0f);
        }
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(coverImage).setPivotY((float) screenHeight);
        } else {
            coverImage.setPivotY((float) screenHeight);
        }
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setDuration(4000);
        objectAnimator.setStartDelay(1000);
        objectAnimator.start();
        // Cleared so cover taps count again after the activity comes back.
        blowDetected = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The running loop sees this on its next check, then stops and releases the recorder.
        detectThread = null;
    }

    @Override
    protected final void captureIntruderPicture() {
        // Stops the detect loop before the capture runs.
        recording = false;
        if (!guideMode) {
            // statsParams is a shared map, so it is cleared first to keep keys from an earlier
            // event out of this one.
            statsParams.clear();
            statsParams.put("fakecover_type", "blow");
            statsParams.put("fakecover_unlock_key", "false");
            statsParams.put("package_name", lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", statsParams);
        }
        super.captureIntruderPicture();
    }

    @Override
    protected final void handleUnlockResult(boolean captureIntruder) {
        if (guideMode) {
            Toasts.showShortRes(this, R.string.e0);
            // In guide mode, unlocking stores 2 under this preference key.
            PrefsUtils.putInt("pref.fakecover.switch_which", 2).apply();
            StatisticsFacade.trackEvent("shake_blow_on");

        } else {
            statsParams.clear();
            statsParams.put("fakecover_type", "blow");
            statsParams.put("fakecover_unlock_key", "true");
            statsParams.put("package_name", lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", statsParams);
        }
        super.handleUnlockResult(captureIntruder);
    }

    /**
     * Builds ten image views that fly up and to the right while fading in and spinning, plus a
     * shrink of the cover to 85% in 1.8 s. The flights start after a random delay below 1.5 s and
     * run 3 s, so the set ends at most about 4.5 s after it starts.
     */
    private void setupAnimations() {
        Random random = new Random();
        // Integer division happens before the conversion to float, so an odd width loses its half
        // pixel.
        float halfWidth = getResources().getDisplayMetrics().widthPixels / 2;
        float halfHeight = getResources().getDisplayMetrics().heightPixels / 2;
        final int photoCount = 10;
        for (int i = 0; i < photoCount; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(getResources().getDrawable(R.drawable.he));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ViewHelper.setAlpha(iv, 0.0f);
            container.addView(iv, layoutParams);

            // Random start delay in [0, 1500) ms, shared by all four animators of one image so
            // they move together.
            float delayOffset = random.nextFloat() * 3000 / 2.0f;
            // Start offset within ±40% of the half width; on a 1080 px wide screen that is [-216,
            // 216) px, and every image ends at translationX 1080.
            float offsetX = 2.0f * (random.nextFloat() - 0.5f) * halfWidth * 0.4f;
            float offsetY = 2.0f * (random.nextFloat() - 0.5f) * halfHeight * 0.4f;
            float rotation = random.nextFloat() * 360;
            // The end value of twice the half width moves the image one full screen width right of
            // center.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv, "translationX", new float[]{offsetX, halfWidth + halfWidth});
            objectAnimator.setDuration(3000);
            objectAnimator.setStartDelay((long) delayOffset);
            animators.add(objectAnimator);
            // Ends one full screen height above center, so each image leaves through the top.
            objectAnimator = ObjectAnimator.ofFloat(iv, "translationY", new float[]{offsetY, -halfHeight * 2});
            objectAnimator.setDuration(3000);
            objectAnimator.setStartDelay((long) delayOffset);
            animators.add(objectAnimator);
            // Fades in over the first second; the move continues for two more seconds at full
            // opacity.
            objectAnimator = ObjectAnimator.ofFloat(iv, "alpha", new float[]{0f, 1f});
            objectAnimator.setDuration(1000);
            objectAnimator.setStartDelay((long) delayOffset);
            animators.add(objectAnimator);
            objectAnimator = new ObjectAnimator();
            // Spins from 90 degrees to a random angle in [0, 360).
            objectAnimator = ObjectAnimator.ofFloat(iv, "rotation", new float[]{90f, rotation});
            objectAnimator.setDuration(3000);
            objectAnimator.setStartDelay((long) delayOffset);
            animators.add(objectAnimator);
        }
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator = ObjectAnimator.ofFloat(coverImage, "scaleX", new float[]{1.0f, 0.85f});
        objectAnimator.setDuration(1800);
        objectAnimator.setStartDelay(0);
        animators.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator = ObjectAnimator.ofFloat(coverImage, "scaleY", new float[]{1.0f, 0.85f});
        objectAnimator.setDuration(1800);
        objectAnimator.setStartDelay(0);
        animators.add(objectAnimator);

        // All animators start together, and each still waits out its own start delay.
        animatorSet.playTogether(animators);
        // Only the end callback acts. It reports the unlock with handleUnlockResult(false).
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                handleUnlockResult(false);
            }


            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the detect loop, then drops pending blow messages and the hint runnable, which
        // share this handler, so none fire after destroy.
        recording = false;
        if (blowHandler != null) {
            blowHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reads the microphone as 16-bit mono PCM and compares each buffer's mean square, taken over
     * its bytes, against threshold. A reading above threshold sends message 0 to the handler. A
     * reading in the top fifth below threshold schedules the hint instead.
     */
    private final class BlowDetectThread extends Thread {
        private Handler handler;
        /**
         * Compared with the mean of squared signed byte values, each square being at most 16384.
         */
        private int threshold;

        public BlowDetectThread(Handler handler) {
            this.handler = handler;
            threshold = 4000;
        }

        @Override
        public void run() {
            // Set here rather than in the constructor, so it is true again on each run even after
            // an earlier stop.
            recording = true;
            try {

                int sampleRate;
                for (int i = 0; i < SAMPLE_RATES.length; i++) {
                    sampleRate = SAMPLE_RATES[i];
                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // getMinBufferSize returns zero or a negative error code for an unsupported
                    // rate, and that rate is skipped.
                    if (minBufferSize <= 0) {
                        continue;
                    }
                    AudioRecord aRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSize);
                    try {
                    // A recorder that failed to initialize is released in the finally block, and
                    // the next rate is tried.
                    if (aRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        byte[] buffer = new byte[minBufferSize];
                        aRecorder.startRecording();
                        while (recording && detectThread == this) {
                            try {
                                // A 10 ms pause between reads keeps the loop from spinning.
                                sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            int bufferReadResult = aRecorder.read(buffer, 0, minBufferSize);
                            // A negative read result is an error code, so that pass is skipped.
                            if (bufferReadResult < 0) {
                                continue;
                            }
                            int sumOfSquare = 0;
                            for (int j = 0; j < bufferReadResult; j++) {
                                sumOfSquare += buffer[j] * buffer[j];
                            }
                            // The +1 avoids dividing by zero when a read returns nothing. For
                            // example, 1000 bytes each ±70 give 4,900,000 / 1001 ≈ 4895, which is
                            // above 4000 and counts as a blow; 60 gives 3596, which falls in the
                            // hint band above 3200.
                            int realAmplitude = sumOfSquare / (bufferReadResult + 1);
                            // loud enough counts as a blow, a little quieter only shows the hint
                            if (realAmplitude > threshold) {
                                handler.removeCallbacks(hintRunnable);
                                // The handler ignores the message's what, so only the arrival
                                // counts; blowHandler throttles repeats.
                                handler.sendEmptyMessage(0);
                            } else if (realAmplitude > threshold * 4 / 5) {
                                handler.removeCallbacks(hintRunnable);
                                handler.postDelayed(hintRunnable, 1000);
                            }
                        }
                        aRecorder.stop();
                        // no further sample rates once one has been recorded from
                        i = SAMPLE_RATES.length;
                    }
                    } finally {
                    // Runs for every rate that got a recorder, initialized or not.
                    aRecorder.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                recording = false;
                FakeCoverBlowActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasts.showShort(FakeCoverBlowActivity.this, "Mic Error!");
                    }
                });
            }
        }
    }

    /**
     * Throttles blow messages to at most one handled message per second. The first handled one
     * starts the fly-away animation and stops detection. Each handled message vibrates for 100 ms.
     */
    private Handler blowHandler = new Handler(new Handler.Callback() {

        // Kept in the anonymous callback, so it persists across messages; starting at 0 lets the
        // first message through.
        private long lastTime = 0;

        @Override
        public boolean handleMessage(Message msg) {
            boolean done = false;
            long now = System.currentTimeMillis();
            // With messages at t, t+500 and t+1000 ms, the second is dropped and the third is
            // handled.
            if (now - lastTime >= 1000) {
                blowDetected = true;
                // The set starts and detection stops only when animatorSet.isRunning() is false. The
                // vibration happens either way.
                if (!animatorSet.isRunning()) {
                    animatorSet.start();
                    recording = false;
                }
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                done = true;
                lastTime = now;
            }
            // Returning false for a throttled message lets Handler fall through to its own
            // handleMessage, which does nothing for a plain Handler.
            return done;
        }
    });
}
