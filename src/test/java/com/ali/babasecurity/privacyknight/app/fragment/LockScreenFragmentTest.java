/*
 * Drives the lock screen for a locked package through LockCompareActivity and its
 * LockScreenFragment, and reads the results from AppLockManager's lock state, the fragment's
 * fields, the preferences and the activities the shadows record as started. setUp runs before
 * every test: it wipes the preferences and then saves the passcode "1234" as type 1, so each test
 * starts from that PIN unless it saves another. lockScreen is the usual entry point, and it stores
 * the launched activity in the shared field that later assertions read. A test that calls
 * lockScreen twice replaces that field, so assertions after the second call see only the newer
 * activity.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuInflater;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPwdTipsActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCompareActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCreateActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockTipsActivity;
import com.ali.babasecurity.privacyknight.app.activity.SecurityQuestionActivity;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/** The lock screen (LockCompareActivity + LockScreenFragment). */
@RunWith(RobolectricTestRunner.class)
public class LockScreenFragmentTest {
    /**
     * Any package name works here, because the tests only pass it through the intent extra and
     * AppLockManager.
     */
    private static final String LOCKED = "com.example.locked";
    /**
     * Null until lockScreen runs, so a test must call lockScreen before reading it.
     */
    private LockCompareActivity activity;

    @Before
    public void setUp() {
        // Clearing comes before savePasscode so the saved passcode survives, while error counts,
        // security answers and pattern flags from an earlier test do not.
        PrefsUtils.getEditor().clear().commit();
        PasscodeState.savePasscode(1, "1234");
    }

    private LockScreenFragment lockScreen(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockCompareActivity.class)
                .putExtra("intent_extra_key_lock_packagename", packageName);
        activity = LockSetupFragmentTest.launch(LockCompareActivity.class, intent);
        // The cast expects the fragment in container R.id.cx to be a LockScreenFragment; any other
        // fragment there would throw ClassCastException.
        return (LockScreenFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cx);
    }

    @Test
    public void lockActivityOpensTheLockScreenForThePackage() {
        // LockActivity hands off to the lock screen: it has to start LockCompareActivity with the
        // same package extra and finish itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.ali.babasecurity.privacyknight.app.activity.LockActivity.class)
                .putExtra("intent_extra_key_lock_packagename", LOCKED);
        com.ali.babasecurity.privacyknight.app.activity.LockActivity lock =
                Robolectric.buildActivity(com.ali.babasecurity.privacyknight.app.activity.LockActivity.class, intent).create().get();
        // getNextStartedActivity takes the oldest recorded start; if nothing was started it
        // returns null and the next line fails with a NullPointerException.
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(LockCompareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOCKED, next.getStringExtra("intent_extra_key_lock_packagename"));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void rightPinUnlocksThePackage() {
        // The package starts in state 3, and the right PIN must move it to 4; a wrong PIN must
        // leave it at 3.
        AppLockManager.getInstance().setLockState(LOCKED, 3);
        LockScreenFragment fragment = lockScreen(LOCKED);
        LockSetupFragmentTest.typePin(fragment.passwordView, "1234");
        // first unlock of another app: the one-time tip, whose result ends the unlock
        Intent tips = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LockTipsActivity.class.getName(), tips.getComponent().getClassName());
        // The unlock ends only after this result (code 1, no data) reaches the activity; before it
        // the state is not asserted as 4 and the activity is not expected to finish.
        shadowOf(activity).receiveResult(tips, 1, null);
        assertEquals(4, AppLockManager.getInstance().getLockState(LOCKED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinShakesAndIsCounted() {
        // Both tests that type a wrong or short PIN mount external storage before the screen
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the limit set to 2, the first wrong PIN brings errorTimes to 1 and the second
        // reaches the limit, after which the count restarts at 0, as the last assertion checks.
        PrefsUtils.getEditor().putInt("pref.error_times", 2).commit();
        AppLockManager.getInstance().setLockState(LOCKED, 3);
        LockScreenFragment fragment = lockScreen(LOCKED);
        LockSetupFragmentTest.typePin(fragment.passwordView, "9999");
        assertEquals(activity.getString(R.string.ge), fragment.messageView.getText().toString());
        // A wrong PIN shows message R.string.ge and gives the message view the fragment's own
        // shake animation object.
        assertSame(fragment.shakeAnimation, fragment.messageView.getAnimation());
        assertEquals(1, fragment.errorTimes);
        assertEquals(3, AppLockManager.getInstance().getLockState(LOCKED));
        assertFalse(activity.isFinishing());

        // after the shake the pad is cleared; at pref.error_times (2 here) the intruder path
        // starts the count again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("", fragment.passwordView.getPassword());
        assertEquals(activity.getString(R.string.iu), fragment.messageView.getText().toString());
        LockSetupFragmentTest.typePin(fragment.passwordView, "9998");
        assertEquals(0, fragment.errorTimes);
    }

    @Test
    public void aShortPinIsNeitherAcceptedNorCounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LockScreenFragment fragment = lockScreen(LOCKED);
        // Three digits are one fewer than the saved "1234", and such input is neither counted as
        // an error nor does it change the prompt.
        LockSetupFragmentTest.typePin(fragment.passwordView, "123");
        assertEquals(0, fragment.errorTimes);
        assertEquals(activity.getString(R.string.iu), fragment.messageView.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesHome() {
        lockScreen(LOCKED);
        // Back starts a CATEGORY_HOME intent and finishes the activity, so it leaves the package
        // locked rather than returning to it.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selfLockShowsTheLockScreenAndTheRightCodeLetsIn() {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // The app's own package starts in state 1; notifySelfForeground has to start the lock
        // screen and move the state to 3.
        AppLockManager.getInstance().setLockState(self, 1);
        HiddenDoorPwdTipsActivity screen = Robolectric.buildActivity(HiddenDoorPwdTipsActivity.class).create().get();
        screen.notifySelfForeground();
        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockCompareActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(3, AppLockManager.getInstance().getLockState(self));

        LockScreenFragment fragment = lockScreen(self);
        // Unlike another app's unlock, no tips result is delivered here: typing the PIN alone
        // brings the state to 4 and finishes the activity.
        LockSetupFragmentTest.typePin(fragment.passwordView, "1234");
        assertEquals(4, AppLockManager.getInstance().getLockState(self));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotPasscodeGoesThroughTheSecurityQuestionToCreation() {
        // With a question id and an encrypted answer stored, the forgot-passcode item R.id.vs must
        // be visible in the fragment's menu.
        PrefsUtils.getEditor().putInt("pref.security_question_id", 0).commit();
        PrefsUtils.putEncryptedString("pref.security_question_answer", "rex").commit();
        LockScreenFragment fragment = lockScreen(LOCKED);
        RoboMenu menu = new RoboMenu(activity);
        fragment.inflateMenu(new MenuInflater(activity), menu);
        assertTrue(menu.findItem(R.id.vs).isVisible());
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.vs)).click();
        Intent question = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SecurityQuestionActivity.class.getName(), question.getComponent().getClassName());
        // The question screen is started for a result and gets 3 in the securityQuestionCode
        // extra.
        assertEquals(3, question.getIntExtra("securityQuestionCode", -1));

        // A result with ConfirmResult true must lead straight on to LockCreateActivity with
        // LOCK_CREATE_CODE 1.
        shadowOf(activity).receiveResult(question, 1, new Intent().putExtra("ConfirmResult", true));
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1, create.getIntExtra("LOCK_CREATE_CODE", -1));
    }

    @Test
    public void menuTogglesInvisiblePatternAndVibrate() {
        // Saving type 2 with "0367" replaces the setUp passcode; the lock screen then has a
        // patternView and offers the pattern items R.id.vu and R.id.vt.
        PasscodeState.savePasscode(2, "0367");
        LockScreenFragment fragment = lockScreen(LOCKED);
        RoboMenu menu = new RoboMenu(activity);
        fragment.inflateMenu(new MenuInflater(activity), menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.vu)).click();
        // R.id.vu turns pref_invisible_pattern from its absent default false to true.
        assertTrue(PrefsUtils.getBoolean("pref_invisible_pattern", false));
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.vt)).click();
        assertFalse(PrefsUtils.getBoolean("pref.pattern.vibrate", true));
        // R.id.vt turns vibration off both in the pref.pattern.vibrate preference and in the
        // running fragment's vibrateOnTouch field.
        assertFalse(fragment.vibrateOnTouch);

        // a new lock screen draws the pattern invisibly
        LockScreenFragment next = lockScreen(LOCKED);
        // The second lock screen reads the saved invisible-pattern choice into
        // lockSettings.stealthMode when it is built.
        assertTrue(next.lockSettings.stealthMode);
        assertNotNull(next.patternView);
    }
}
