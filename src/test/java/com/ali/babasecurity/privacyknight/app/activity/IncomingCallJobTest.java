/*
 * Robolectric tests for the call lock. InComingCallReceiver gets a phone-state broadcast and,
 * after a short delay, starts IncomingCallActivity with the number as an extra. The activity
 * counts plain taps in its static unlockFailCount and finishes when the call state goes back to
 * idle. Setup installs IntruderTestHost, with its JpegCamera shadow registered through @Config. It
 * also turns "pref.call_lock" on, grants READ_PHONE_STATE and keeps the TelephonyManager, whose
 * shadow call state each test sets. Another case enters the lock through the feature guide in
 * guide mode. The last checks that brief ringing starts nothing.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.receiver.InComingCallReceiver;
import com.ali.babasecurity.privacyknight.intruder.IntruderTestHost;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * With the call lock on, a ringing phone brings up the lock screen with the
 * number; plain taps count as failed unlocks (the fifth asks for a photo), a long press acts
 * without counting, and the screen closes once the phone stops ringing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderTestHost.JpegCamera.class)
public class IncomingCallJobTest {

    /**
     * Shared by every test; its shadow holds the call state and ringing number that the receiver
     * and the lock screen read.
     */
    TelephonyManager phone;

    @Before
    public void setUp() {
        IntruderTestHost.install();
        PrefsUtils.putBoolean("pref.call_lock", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void ringingShowsTheLockTapsFailAndItClosesWhenRingingStops() throws Exception {
        // The shadow's call state and the broadcast's EXTRA_INCOMING_NUMBER both carry 5550100.
        // The test then expects that number in the started intent's "extra.incoming_call_number"
        // and in the nh text.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        new InComingCallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        // Advances main-looper time by 800 ms, enough for the receiver's delayed start.
        // ringingThatStopsWithinTheDelayShowsNoLock shows that ringing which stops within this
        // window starts nothing.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("5550100", started.getStringExtra("extra.incoming_call_number"));

        // The lock screen is built from the exact intent the receiver started, so it reads the
        // same number extra.
        IncomingCallActivity lock = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
        assertEquals("5550100", ((TextView) lock.findViewById(R.id.nh)).getText().toString());
        // unlockFailCount is static, so it outlives any one activity or test. It is reset here so
        // the four taps below count from zero.
        IncomingCallActivity.unlockFailCount = 0;
        // Each plain tap on nk adds one, leaving the count at 4, one short of the tap that asks
        // for a photo.
        for (int i = 0; i < 4; i++) {
            lock.findViewById(R.id.nk).performClick();
        }
        assertEquals(4, IncomingCallActivity.unlockFailCount);
        // a long press acts (and is not a failed tap)
        assertTrue(lock.findViewById(R.id.nm).performLongClick());
        assertEquals(4, IncomingCallActivity.unlockFailCount);
        // answering closes the screen after 2 s; that close is dropped so the ringing-stop close
        // is the one checked below
        lock.handler.removeCallbacks(lock.finishRunnable);
        // the fifth tap asks the camera for a photo
        lock.findViewById(R.id.nk).performClick();
        // The fifth tap resets the count to 0 and sets pictureTaken. The screen must still be
        // open, because the 2 s answer-close was removed above and only the ringing-stop close is
        // left.
        assertEquals(0, IncomingCallActivity.unlockFailCount);
        assertTrue(lock.pictureTaken);
        assertFalse(lock.isFinishing());

        // After the state turns idle, the loop sleeps in real time and then drains the main
        // looper. It stops as soon as the lock is finishing, or after 100 rounds of 30 ms (about 3
        // s).
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        for (int i = 0; i < 100 && !lock.isFinishing(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(lock.isFinishing());
    }

    /**
     * Starts with the call lock off and opens feature guide page 1; clicking iz starts
     * IncomingCallActivity, which must be in guideMode. A long press on nm must return true,
     * switch "pref.call_lock" on and open IncomingCallSettingsActivity.
     */
    @Test
    public void guideLongPressOnAnswerTurnsTheCallLockOn() {
        PrefsUtils.putBoolean("pref.call_lock", false).commit();
        FeatureGuideActivity guide = Robolectric.buildActivity(FeatureGuideActivity.class,
                new Intent().putExtra("feature", 1)).setup().get();
        guide.findViewById(R.id.iz).performClick();
        IncomingCallActivity lock = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        assertTrue(lock.guideMode);
        assertTrue(lock.findViewById(R.id.nm).performLongClick());
        assertTrue(PrefsUtils.getBoolean("pref.call_lock", false));
        assertEquals(IncomingCallSettingsActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The ringing and idle broadcasts arrive back to back, before any looper time passes. After
     * 800 ms nothing may have been started, so a call that stops within the receiver's delay never
     * shows the lock.
     */
    @Test
    public void ringingThatStopsWithinTheDelayShowsNoLock() {
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        new InComingCallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        new InComingCallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
