/*
 * Puts a cover image over the lock screen and lets a hard shake break it. In onResume an
 * accelerometer listener is registered. Its shake detector captures the cover view into a
 * GlassShard and starts it once enough sharp movements are seen. BreakListener is registered with
 * BreakManager in onCreate; it hides the controls when the break starts and calls
 * handleUnlockResult when the fall ends. In guide mode an overlay, dismiss and settings buttons, a
 * slide animation, vibration and hint toasts teach the gesture; otherwise a tap on the cover
 * schedules captureIntruderPicture after 300 ms. Both result paths log analytics before handing
 * over to the parent class.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.effect.BreakCallback;
import com.ali.babasecurity.privacyknight.app.view.effect.BreakManager;
import com.ali.babasecurity.privacyknight.app.view.effect.EffectUtils;
import com.ali.babasecurity.privacyknight.app.view.effect.GlassShard;
import com.ali.babasecurity.privacyknight.app.view.effect.ShardEndListener;
import com.ali.babasecurity.privacyknight.app.view.effect.ShardWorld;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.BitmapLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FakeCoverGlassActivity extends AbstractLockActivity {
    private static final String TAG = FakeCoverGlassActivity.class.getSimpleName();
    private BreakManager breakManager;
    private View clickArea;
    private ImageView coverImage;
    private GlassShard currentShard;
    private ImageView dismissButton;
    private ImageView fallbackImage;
    private ImageView image;
    private View overlayView;
    private Animation slideAnimation;
    private SoundPool soundPool;
    private boolean soundEnabled;
    private int soundStreamId;
    /**
     * Maps key 1 to the sound id that SoundPool.load returned for the break sound; play looks it
     * up under that same key.
     */
    private Map<Integer, Integer> soundIds = new HashMap();
    private ImageView ivSetting;
    private ShardWorld shardWorld;
    private int shakeCount = 0;
    private SensorManager sensorManager;
    /**
     * Epoch-millisecond times of the last break attempt and the last scheduled hint. They limit
     * breaks to one per 1000 ms and hints to one per 3000 ms.
     */
    private long lastBreakTime = 0L;
    private long lastHintTime = 0L;
    private Vibrator vibrator;
    /**
     * Per-axis gravity estimate kept by the low-pass filter; accelDelta holds each raw reading
     * minus this estimate.
     */
    private float[] smoothedAccel = new float[3];
    private float[] accelDelta = new float[3];
    /**
     * Last three linear-acceleration magnitudes, newest at index 0. averageHistory keeps the last
     * three moving averages in the same order, so comparing index 1 with 2 and with 0 shows
     * whether the previous average was a peak or a trough.
     */
    private double[] accelMagnitudes = new double[3];
    private double[] averageHistory = new double[3];
    /**
     * Nine most recent turning-point amplitudes, newest at index 0, and each push drops the
     * oldest. All slots start at zero, so the first shakes are measured against a mostly zero
     * window.
     */
    private double[] amplitudeWindow = new double[9];

    @Override
    final int getLayoutResId() {
        return R.layout.bs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Used only for the timing log at the end of onCreate.
        long startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        this.breakManager = BreakManager.create(this);
        this.sensorManager = ((SensorManager)this.getSystemService(Context.SENSOR_SERVICE));
        this.vibrator = ((Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE));
        this.coverImage = ((ImageView)this.findViewById(R.id.ip));
        this.image = ((ImageView)this.findViewById(R.id.is));
        this.fallbackImage = ((ImageView)this.findViewById(R.id.iq));
        this.clickArea = this.findViewById(R.id.io);
        // The bitmap load is posted, so it runs later on the UI thread instead of inside onCreate.
        // Any exception is only printed, which leaves the cover without an image.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                try {
                    Bitmap bitmap = BitmapLoader.loadBitmap((Context) FakeCoverGlassActivity.this);
                    FakeCoverGlassActivity.this.coverImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        this.shardWorld = new ShardWorld();
        this.overlayView = this.findViewById(R.id.ir);
        this.dismissButton = (ImageView) this.findViewById(R.id.ig);
        this.ivSetting = (ImageView) this.findViewById(R.id.it);
        // The dismiss button is visible only in guide mode; it calls captureIntruderPicture
        // directly, without a shake.
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FakeCoverGlassActivity.this.captureIntruderPicture();
            }
        });
        this.ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(FakeCoverGlassActivity.this, FakeCoverGlassSettingsActivity.class);
                FakeCoverGlassActivity.this.startActivity(intent);
            }
        });
        if (this.guideMode) {
            this.overlayView.setVisibility(View.VISIBLE);
            // Below API 21 the dismiss button is tinted through BitmapUtils; from 21 on it is left
            // unchanged.
            if (Build.VERSION.SDK_INT < 21) {
                BitmapUtils.tintImageView(this.dismissButton);
            }

            this.dismissButton.setVisibility(View.VISIBLE);
            this.ivSetting.setVisibility(View.VISIBLE);
            // The animation is loaded only in guide mode, and onResume starts it on image 500 ms
            // later.
            this.slideAnimation = AnimationUtils.loadAnimation(this, R.anim.af);
        } else {
            this.overlayView.setVisibility(View.GONE);
            this.dismissButton.setVisibility(View.GONE);
            this.ivSetting.setVisibility(View.GONE);
            // A tap shows the fallback image and restarts a 300 ms timer for dismissRunnable. The
            // earlier callback is removed first, so repeated taps fire it once, 300 ms after the
            // last tap.
            this.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FakeCoverGlassActivity.this.fallbackImage.setVisibility(View.VISIBLE);
                    FakeCoverGlassActivity.this.handler.removeCallbacks(FakeCoverGlassActivity.this.dismissRunnable);
                    FakeCoverGlassActivity.this.handler.postDelayed(FakeCoverGlassActivity.this.dismissRunnable, 300L);
                }
            });
        }

        // Routes the break events raised from the shake listener to BreakListener.
        BreakListener listener = new BreakListener();
        this.breakManager.setCallback(listener);
        // Allows at most five streams at once on the system stream; the last argument is
        // SoundPool's source-quality value.
        this.soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);

        try {
            // The loaded sound id is stored under key 1 of soundIds; if opening the asset fails,
            // soundEnabled is cleared.
            AssetFileDescriptor descriptor = this.getAssets().openFd("cfokwowbfv.mp3");
            this.soundIds.put(1, this.soundPool.load(descriptor, 1));
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.soundEnabled = false;
        }

        LogUtil.info("FakeCoverGlassActivity", "activity onCreate time is: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.guideMode) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (FakeCoverGlassActivity.this.image != null && FakeCoverGlassActivity.this.slideAnimation != null) {
                            FakeCoverGlassActivity.this.image.startAnimation(FakeCoverGlassActivity.this.slideAnimation);
                        }
                    } catch (Exception e) {
                        LogUtil.error("FakeCoverGlassActivity", e.getMessage());
                    }

                }
            }, 500L);
        } else {
            // Outside guide mode the tap listener is installed again because
            // BreakListener.onBreakStart removes it when a break begins, so coming back re-arms
            // the tap path.
            this.overlayView.setVisibility(View.GONE);
            this.dismissButton.setVisibility(View.GONE);
            this.ivSetting.setVisibility(View.GONE);
            this.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FakeCoverGlassActivity.this.fallbackImage.setVisibility(View.VISIBLE);
                    FakeCoverGlassActivity.this.handler.removeCallbacks(FakeCoverGlassActivity.this.dismissRunnable);
                    FakeCoverGlassActivity.this.handler.postDelayed(FakeCoverGlassActivity.this.dismissRunnable, 300L);
                }
            });
        }

        // Hidden on every resume, which undoes a fallback image shown by a tap before leaving.
        this.fallbackImage.setVisibility(View.GONE);
        // The listener is removed again in onPause.
        this.sensorManager.registerListener(this.shakeListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        // Re-read on each resume with a default of true, so a change made in the settings screen
        // applies once the user returns.
        this.soundEnabled = PrefsUtils.getBoolean("pref.fake_glass_sound", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing resets shakeCount, stops sensor delivery and drops any queued hint so no toast
        // appears while paused.
        this.shakeCount = 0;
        this.sensorManager.unregisterListener(this.shakeListener);
        this.handler.removeCallbacks(this.hintRunnable);
    }

    /**
     * Shake detector. It removes gravity and averages the linear magnitude over three samples. At
     * each peak or trough it records that average into amplitudeWindow, then counts the entries
     * that stand out. More than two starts a break; one or two may schedule a hint.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            Sensor sensor = sensorEvent.sensor;
            float[] values = sensorEvent.values;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // Low-pass filter estimates gravity; the remainder is the linear acceleration
                FakeCoverGlassActivity.this.smoothedAccel[0] = 0.8F * FakeCoverGlassActivity.this.smoothedAccel[0] + (1.0F - 0.8F) * sensorEvent.values[0];
                FakeCoverGlassActivity.this.smoothedAccel[1] = 0.8F * FakeCoverGlassActivity.this.smoothedAccel[1] + (1.0F - 0.8F) * sensorEvent.values[1];
                FakeCoverGlassActivity.this.smoothedAccel[2] = 0.8F * FakeCoverGlassActivity.this.smoothedAccel[2] + (1.0F - 0.8F) * sensorEvent.values[2];
                // Example: with a gravity estimate of 0 and a reading of 10 on one axis, the
                // estimate becomes 0.8*0 + 0.2*10 = 2 and the delta 10 - 2 = 8.
                FakeCoverGlassActivity.this.accelDelta[0] = sensorEvent.values[0] - FakeCoverGlassActivity.this.smoothedAccel[0];
                FakeCoverGlassActivity.this.accelDelta[1] = sensorEvent.values[1] - FakeCoverGlassActivity.this.smoothedAccel[1];
                FakeCoverGlassActivity.this.accelDelta[2] = sensorEvent.values[2] - FakeCoverGlassActivity.this.smoothedAccel[2];
                // Euclidean length of the delta vector. The history then shifts one place so index
                // 0 always holds the newest value.
                double delta = Math.sqrt(Math.pow(FakeCoverGlassActivity.this.accelDelta[0], 2.0D) + Math.pow(FakeCoverGlassActivity.this.accelDelta[1], 2.0D) + Math.pow(FakeCoverGlassActivity.this.accelDelta[2], 2.0D));
                FakeCoverGlassActivity.this.accelMagnitudes[2] = FakeCoverGlassActivity.this.accelMagnitudes[1];
                FakeCoverGlassActivity.this.accelMagnitudes[1] = FakeCoverGlassActivity.this.accelMagnitudes[0];
                FakeCoverGlassActivity.this.accelMagnitudes[0] = delta;
                // Moving average of three; until three events have arrived, the initial zeros pull
                // it down.
                double averageMagnitude = (FakeCoverGlassActivity.this.accelMagnitudes[0] + FakeCoverGlassActivity.this.accelMagnitudes[1] + FakeCoverGlassActivity.this.accelMagnitudes[2]) / 3.0D;
                FakeCoverGlassActivity.this.averageHistory[2] = FakeCoverGlassActivity.this.averageHistory[1];
                FakeCoverGlassActivity.this.averageHistory[1] = FakeCoverGlassActivity.this.averageHistory[0];
                FakeCoverGlassActivity.this.averageHistory[0] = averageMagnitude;
                // On a turning point of the smoothed magnitude, push it into the amplitude window
                int amplitude;
                // If the previous average rose above the one before it and the newest falls below
                // it, index 1 was a peak. The else branch takes a trough, where the previous did
                // not rise and the newest rises. Either way the value pushed is the current
                // average truncated to int, not the extreme itself.
                if (FakeCoverGlassActivity.this.averageHistory[1] > FakeCoverGlassActivity.this.averageHistory[2]) {
                    amplitude = (int)averageMagnitude;
                    if (FakeCoverGlassActivity.this.averageHistory[0] - FakeCoverGlassActivity.this.averageHistory[1] < 0.0D) {
                        // Works from the end so each slot takes its left neighbour before slot 0
                        // receives the new amplitude; slot 8's old value is discarded.
                        for (int i = FakeCoverGlassActivity.this.amplitudeWindow.length - 1; i >= 0; --i) {
                            if (i == 0) {
                                FakeCoverGlassActivity.this.amplitudeWindow[0] = amplitude;
                            } else {
                                FakeCoverGlassActivity.this.amplitudeWindow[i] = FakeCoverGlassActivity.this.amplitudeWindow[i - 1];
                            }
                        }
                    }
                } else if (FakeCoverGlassActivity.this.averageHistory[0] - FakeCoverGlassActivity.this.averageHistory[1] > 0.0D) {
                    amplitude = (int)averageMagnitude;

                    for (int i = FakeCoverGlassActivity.this.amplitudeWindow.length - 1; i >= 0; --i) {
                        if (i == 0) {
                            FakeCoverGlassActivity.this.amplitudeWindow[0] = amplitude;
                        } else {
                            FakeCoverGlassActivity.this.amplitudeWindow[i] = FakeCoverGlassActivity.this.amplitudeWindow[i - 1];
                        }
                    }
                }

                int peakCount = 0;
                double windowSum = 0.0D;

                for (int i = FakeCoverGlassActivity.this.amplitudeWindow.length - 1; i >= 0; --i) {
                    windowSum += FakeCoverGlassActivity.this.amplitudeWindow[i];
                }

                // Population mean and standard deviation over all nine slots, including zeros not
                // yet replaced.
                double mean = windowSum / (double)FakeCoverGlassActivity.this.amplitudeWindow.length;
                double stdDev = 0.0D;

                for (int i = FakeCoverGlassActivity.this.amplitudeWindow.length - 1; i >= 0; --i) {
                    stdDev += Math.pow(FakeCoverGlassActivity.this.amplitudeWindow[i] - mean, 2.0D);
                }

                stdDev = Math.sqrt(stdDev / (double)FakeCoverGlassActivity.this.amplitudeWindow.length);

                // Count amplitudes standing out more than one standard deviation above the mean
                for (int i = FakeCoverGlassActivity.this.amplitudeWindow.length - 1; i >= 0; --i) {
                    // The stdDev > 5 gate keeps a tightly grouped window from counting anything.
                    // Example: three 20s and six zeros give mean 6.67 and stdDev 9.43; each 20
                    // exceeds the mean by 13.33, so peakCount is 3. With only two 20s the mean is
                    // 4.44, stdDev 8.31 and peakCount 2.
                    if (stdDev > 5.0D && FakeCoverGlassActivity.this.amplitudeWindow[i] - mean > stdDev) {
                        ++peakCount;
                    }
                }

                LogUtil.debug(FakeCoverGlassActivity.TAG, "va=" + stdDev + " avg=" + mean + " breakPoint=" + peakCount);
                // More than two stand-out amplitudes break the cover, at most once per 1000 ms
                // after the previous attempt.
                if (peakCount > 2) {
                    if (System.currentTimeMillis() - FakeCoverGlassActivity.this.lastBreakTime > 1000L) {
                        if (FakeCoverGlassActivity.this.guideMode) {
                            // Guide mode vibrates for 500 ms and cancels any queued hint, since
                            // the gesture has just succeeded.
                            FakeCoverGlassActivity.this.vibrator.vibrate(500L);
                            FakeCoverGlassActivity.this.handler.removeCallbacks(FakeCoverGlassActivity.this.hintRunnable);
                        }

                        View mFinalView = FakeCoverGlassActivity.this.coverImage;
                        // The break origin is half the cover's right and bottom edges, which is
                        // its centre when the view sits at its parent's left-top corner.
                        Point point = new Point(mFinalView.getRight() / 2, mFinalView.getBottom() / 2);
                        GlassShard shard = FakeCoverGlassActivity.this.breakManager.shardsByView.get(mFinalView);
                        // An existing shard for the cover is reused unless its state is 3;
                        // otherwise a new one is built below.
                        FakeCoverGlassActivity.this.currentShard = shard != null && shard.state != 3 ? shard : null;
                        if (FakeCoverGlassActivity.this.currentShard == null) {
                            BreakManager breakManager = FakeCoverGlassActivity.this.breakManager;
                            ShardWorld shardWorld = FakeCoverGlassActivity.this.shardWorld;
                            Bitmap bitmap = EffectUtils.captureView(mFinalView);
                            GlassShard shard1;
                            // If the capture returns null, no shard is created, currentShard stays
                            // null and nothing starts; the debounce time is still updated below.
                            if (bitmap == null) {
                                shard1 = null;
                            } else {
                                shard1 = new GlassShard(breakManager, mFinalView, bitmap, point, shardWorld);
                                shard1.setListener(new ShardEndListener(breakManager, mFinalView));
                                // The new shard is queued and indexed by view, so the next shake
                                // finds it through shardsByView.
                                breakManager.shardQueue.addLast(shard1);
                                breakManager.shardsByView.put(mFinalView, shard1);
                            }

                            FakeCoverGlassActivity.this.currentShard = shard1;
                        }

                        // Only an unfinished shard is started; the callback's onBreakStart and
                        // then the sound follow.
                        if (FakeCoverGlassActivity.this.currentShard != null && !FakeCoverGlassActivity.this.currentShard.finished) {
                            FakeCoverGlassActivity.this.currentShard.start();
                            BreakManager breakManager = FakeCoverGlassActivity.this.breakManager;
                            if (breakManager.callback != null) {
                                breakManager.callback.onBreakStart();
                            }

                            if (FakeCoverGlassActivity.this.soundEnabled) {
                                // Plays at full volume on both channels, priority 0, no loop and
                                // normal rate; the returned stream id is kept in soundStreamId.
                                FakeCoverGlassActivity.this.soundStreamId = FakeCoverGlassActivity.this.soundPool.play(FakeCoverGlassActivity.this.soundIds.get(1), 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                        }

                        // Runs whenever the debounce passed, whether or not a shard started.
                        FakeCoverGlassActivity.this.shakeCount = 0;
                        FakeCoverGlassActivity.this.lastBreakTime = System.currentTimeMillis();
                    }
                } else if (peakCount > 0 && System.currentTimeMillis() - FakeCoverGlassActivity.this.lastHintTime > 3000L && FakeCoverGlassActivity.this.guideMode) {
                    // In guide mode, one or two stand-out amplitudes schedule the hint toast 500
                    // ms later, at most once every 3000 ms.
                    FakeCoverGlassActivity.this.handler.postDelayed(FakeCoverGlassActivity.this.hintRunnable, 500L);
                    FakeCoverGlassActivity.this.lastHintTime = System.currentTimeMillis();
                }

            }
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Checks guideMode again when it runs, so a hint queued earlier shows only while guide mode
     * still holds.
     */
    private Runnable hintRunnable = new Runnable() {
        @Override
        public final void run() {
            if (FakeCoverGlassActivity.this.guideMode) {
                Toasts.showShortRes(FakeCoverGlassActivity.this, R.string.l6);
            }

        }
    };
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public final void run() {
            FakeCoverGlassActivity.this.captureIntruderPicture();
        }
    };

    @Override
    protected final void captureIntruderPicture() {
        // Outside guide mode a dismissal logs fakecover_unlock with unlock key false before the
        // parent's capture runs. statsParams is cleared first because handleUnlockResult reuses
        // the same map.
        if (!this.guideMode) {
            this.statsParams.clear();
            this.statsParams.put("fakecover_type", "glass");
            this.statsParams.put("fakecover_unlock_key", Boolean.toString(false));
            this.statsParams.put("package_name", this.lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", this.statsParams);
        }

        super.captureIntruderPicture();
    }

    @Override
    protected final void handleUnlockResult(boolean unlocked) {
        // In guide mode a completed break shows a toast, stores 1 under
        // pref.fakecover.switch_which and logs shake_switch_on; otherwise the unlock is logged
        // with unlock key true. The parent handler then runs with the flag unchanged.
        if (this.guideMode) {
            Toasts.showShortRes(this, R.string.e2);
            PrefsUtils.putInt("pref.fakecover.switch_which", 1).apply();
            StatisticsFacade.trackEvent("shake_switch_on");
        } else {
            this.statsParams.clear();
            this.statsParams.put("fakecover_type", "glass");
            this.statsParams.put("fakecover_unlock_key", Boolean.toString(true));
            this.statsParams.put("package_name", this.lockedPackageName);
            StatisticsFacade.trackEvent("fakecover_unlock", this.statsParams);
        }

        super.handleUnlockResult(unlocked);
    }

    @Override
    protected void onDestroy() {
        // The pool created in onCreate is released before the parent's teardown.
        this.soundPool.release();
        super.onDestroy();
    }

    /**
     * Receives BreakManager events for this activity. Only the start and fall-end events change
     * state; the other two just log.
     */
    private final class BreakListener extends BreakCallback {
        private BreakListener() {
        }

        @Override
        public final void onBreakStart() {
            LogUtil.debug(FakeCoverGlassActivity.TAG, "on Broken Start");
            // Guide mode hides the teaching controls. Otherwise the tap listener is removed, so no
            // tap made during the break schedules dismissRunnable.
            if (FakeCoverGlassActivity.this.guideMode) {
                FakeCoverGlassActivity.this.overlayView.setVisibility(View.GONE);
                FakeCoverGlassActivity.this.dismissButton.setVisibility(View.GONE);
                FakeCoverGlassActivity.this.ivSetting.setVisibility(View.GONE);
            } else {
                FakeCoverGlassActivity.this.clickArea.setOnClickListener(null);
                FakeCoverGlassActivity.this.fallbackImage.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onBreakFalling() {
            LogUtil.debug(FakeCoverGlassActivity.TAG, "on Broken Falling");
        }

        @Override
        public final void onBreakFallingEnd() {
            // The end of the fall is the completion path; it is passed to handleUnlockResult with
            // false, which the override above forwards to the parent unchanged.
            FakeCoverGlassActivity.this.handleUnlockResult(false);
            LogUtil.debug(FakeCoverGlassActivity.TAG, "on Broken FallingEnd");
        }

        @Override
        public final void onBreakCancelEnd() {
            LogUtil.debug(FakeCoverGlassActivity.TAG, "on Broken CancelEnd");
        }
    }
}
