/*
 * Exercises the three fake covers, each opened in guide mode and fed its trigger: a horizontal
 * swipe, alternating accelerometer readings, or a microphone returning loud samples. Each must
 * finish after storing its index, 0, 1 or 2, in pref.fakecover.switch_which. The crash test then
 * brings a LockActivity forward and follows the cover it starts. The glass tests toggle the sound
 * preference through the settings screen and read back the stream id the cover kept. Preferences
 * written in one step are read by the next, so steps within a test must keep their order.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Each fake cover, opened in guide mode from the cover list, turns itself on by
 * its own gesture (crash: swipe, glass: shake, blow: a loud microphone); a locked app then gets
 * the chosen cover, where a tap leaves for home.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCoverJobTest {

    /**
     * Adds the guide-mode extra; the crash test shows the same class, started from LockActivity's
     * intent instead, answering a tap by leaving for home.
     */
    static Intent guide(Class<?> cover) {
        return new Intent(RuntimeEnvironment.getApplication(), cover).putExtra("INITIAL_VALUE_GUIDE_MODE", true);
    }

    /**
     * Only a down and an up 50 ms apart at y=5, with no moves between; the crash cover takes this
     * as a swipe.
     */
    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void crashCoverSwipeTurnsItOnAndALockedAppGetsIt() {
        FakeCoverCrashActivity crash = Robolectric.buildActivity(FakeCoverCrashActivity.class,
                guide(FakeCoverCrashActivity.class)).setup().get();
        View swipe = crash.findViewById(R.id.im);
        // The width is known only because setup() laid the activity out; a width of 0 would make
        // this a tap in place.
        swipe(swipe, 0, swipe.getWidth());
        // The crash cover stores index 0, turns the switch on and finishes.
        assertEquals(0, PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which"));
        assertTrue(PrefsUtils.getBoolean("pref.fakecover.switch", false));
        assertTrue(crash.isFinishing());

        // a locked app coming forward gets the crash cover
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, new Intent()
                .putExtra("intent_extra_key_lock_packagename", "com.example.locked")).setup().get();
        // LockActivity starts the chosen cover during setup, so the first started intent is the
        // cover.
        Intent cover = shadowOf(lock).getNextStartedActivity();
        assertEquals(FakeCoverCrashActivity.class.getName(), cover.getComponent().getClassName());

        // there, a tap (no photo: detection off) leaves for home
        PrefsUtils.putBoolean("pref.intruder_detection", false).commit();
        // Built from the intent LockActivity produced, so it runs as a locked app's cover rather
        // than in guide mode.
        FakeCoverCrashActivity locked = Robolectric.buildActivity(FakeCoverCrashActivity.class, cover).setup().get();
        locked.findViewById(R.id.im).performClick();
        Intent home = shadowOf(locked).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(locked.isFinishing());
    }

    /**
     * Alternates x between 0 and 40 with z at 9.8, so each reading differs sharply from the one
     * before; stops after 40 readings or once the cover finishes.
     */
    static void shake(FakeCoverGlassActivity glass) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 40 && !glass.isFinishing(); i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(i).setValues(new float[]{i % 2 == 0 ? 0f : 40f, 0f, 9.8f}).build());
            // 100 ms of looper time between readings; the final 5 seconds let delayed work queued
            // by the shake, such as finishing, run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @Before
    public void addAccelerometer() {
        // The shadow SensorManager starts with no sensors; adding an accelerometer before each
        // test lets getDefaultSensor return one, both in shake and in the glass cover.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void glassCoverShakeBreaksTheGlassAndTurnsItOn() {
        FakeCoverGlassActivity glass = Robolectric.buildActivity(FakeCoverGlassActivity.class,
                guide(FakeCoverGlassActivity.class)).setup().get();
        shake(glass);
        assertTrue(glass.isFinishing());
        // The glass cover stores index 1.
        assertEquals(1, PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which"));
    }

    @Test
    public void glassSoundSwitchIsStoredAndDecidesTheBreakSound() {
        // the guide cover's settings icon opens the sound switch; its row turns the sound off
        ActivityController<FakeCoverGlassActivity> silent = Robolectric.buildActivity(FakeCoverGlassActivity.class,
                guide(FakeCoverGlassActivity.class)).setup();
        // Its click starts the intent captured next, which opens FakeCoverGlassSettingsActivity.
        silent.get().findViewById(R.id.it).performClick();
        Intent settings = shadowOf(silent.get()).getNextStartedActivity();
        View row = Robolectric.buildActivity(FakeCoverGlassSettingsActivity.class, settings).setup().get().findViewById(R.id.iu);
        // Each click toggles the preference: this first one turns the sound off, the one further
        // down turns it on again.
        row.performClick();
        assertFalse(PrefsUtils.getBoolean("pref.fake_glass_sound", true));
        // The cover was created before the preference changed; pausing and resuming it lets it
        // pick up the new setting before the shake.
        silent.pause().resume();
        shake(silent.get());
        assertTrue(silent.get().isFinishing());
        // soundStreamId holds what SoundPool.play returned: 0 = nothing played (ShadowSoundPool answers 1)
        assertEquals(0, (int) ReflectionHelpers.getField(silent.get(), "soundStreamId"));

        // Back on; a fresh cover is built so it starts with the sound enabled.
        row.performClick();
        assertTrue(PrefsUtils.getBoolean("pref.fake_glass_sound", false));
        FakeCoverGlassActivity loud = Robolectric.buildActivity(FakeCoverGlassActivity.class,
                guide(FakeCoverGlassActivity.class)).setup().get();
        shake(loud);
        assertEquals(1, (int) ReflectionHelpers.getField(loud, "soundStreamId"));
    }

    @Test
    public void blowCoverHearsABlowAndTurnsItOn() throws Exception {
        // Every AudioRecord read fills the whole requested range with byte 100 and reports it all
        // read, so the detector hears a constant loud signal.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 100);
                return sizeInBytes;
            }
        });
        // not made visible: the cover's endless sway would keep the idle main looper drawing frames
        FakeCoverBlowActivity blow = Robolectric.buildActivity(FakeCoverBlowActivity.class,
                guide(FakeCoverBlowActivity.class)).create().start().resume().get();
        // Up to 100 rounds: a 20 ms real sleep gives the detector thread time to read, then 100 ms
        // of looper time lets its result reach the main thread.
        for (int i = 0; i < 100 && !blow.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(blow.isFinishing());
        // The blow cover stores index 2.
        assertEquals(2, PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which"));
    }

    /**
     * Matches live threads by the class-name suffix $BlowDetectThread.
     */
    static java.util.Set<Thread> blowDetectors() {
        java.util.Set<Thread> alive = new java.util.HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().endsWith("$BlowDetectThread")) {
                alive.add(t);
            }
        }
        return alive;
    }

    @Test
    public void blowCoverLeavesTheMicrophoneWhenPaused() throws Exception {
        // Detector threads still alive from earlier tests form a baseline that is removed below,
        // so only threads left by this test count.
        java.util.Set<Thread> before = blowDetectors();
        ActivityController<FakeCoverBlowActivity> blow = Robolectric.buildActivity(FakeCoverBlowActivity.class,
                guide(FakeCoverBlowActivity.class)).create().start().resume();
        // Real time for the detector thread to start before the first pause.
        Thread.sleep(100);
        // A second resume starts detection again, so the final pause must also stop that thread,
        // not just the first.
        blow.pause().resume().pause();
        java.util.Set<Thread> left = blowDetectors();
        // Waits up to about a second for this test's detector threads to end.
        for (int i = 0; i < 50 && !left.isEmpty(); i++) {
            Thread.sleep(20);
            left = blowDetectors();
            left.removeAll(before);
        }
        assertTrue(left.isEmpty());
    }
}
