/*
 * Robolectric tests of creating a passcode through LockCreateActivity with the create.pin.code
 * action. create launches it and returns the LockSetupFragment in container cx. typePin and
 * drawPattern feed input to the fragment's PIN pad or pattern view. Each test enters a code twice,
 * then checks pref.passcode, pref.lock_type, the result code and the next activity. launch is
 * public static and SecurityQuestionActivityTest uses it too.
 */
package com.ali.babasecurity.privacyknight.app.codecreater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.newuser.NewUserAnimActivity;
import com.ali.babasecurity.privacyknight.app.view.PasswordView;
import com.ali.babasecurity.privacyknight.app.view.PatternView;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Creating the passcode on first launch (codecreater.LockCreateActivity, create.pin.code). */
@RunWith(RobolectricTestRunner.class)
public class LockSetupFragmentTest {

    /**
     * Set by create, so the tests can read the result code and started intents of the activity
     * that holds the fragment.
     */
    private LockCreateActivity activity;

    @Before
    public void clearPrefs() {
        PrefsUtils.getEditor().clear().commit();
    }

    /**
     * setup runs the activity to the visible state, then one idle of the main looper runs whatever
     * setup posted, so the caller sees settled views.
     */
    public static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private LockSetupFragment create() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockCreateActivity.class).setAction("create.pin.code");
        activity = launch(LockCreateActivity.class, intent);
        return (LockSetupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cx);
    }

    /** Presses the keys of the PIN pad. */
    public static void typePin(PasswordView pad, String digits) {
        for (char c : digits.toCharArray()) {
            // Each key is found by a tag equal to its digit character. A character with no
            // matching tag makes findViewWithTag return null, and the click then throws.
            pad.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** Draws through the centres of the given cells (row * 3 + column). */
    public static void drawPattern(PatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        // Each cell centre is column * w + w / 2, row * h + h / 2. For a 300x300 view, cell 7 (row
        // 2, column 1) lands at x 150, y 250. The view must already be laid out, or width and
        // height are zero and every point lands at 0,0.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3) * w + w / 2, y = (cells[i] / 3) * h + h / 2;
            // The first point is ACTION_DOWN and the rest are ACTION_MOVE, one millisecond apart
            // with down time t. An ACTION_UP at the last point, one millisecond later, ends the
            // gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void pinTwiceIsStoredAndLeadsOn() {
        LockSetupFragment fragment = create();
        fragment.actionButton.performClick(); // pattern -> PIN
        // The stored pref.lock_type values below pair 1 with the PIN pad and 2 with the pattern
        // view.
        assertEquals(1, fragment.lockSettings.lockType);
        typePin(fragment.passwordView, "1357");
        typePin(fragment.passwordView, "1357");
        // Two equal entries store the digits as the passcode with type 1, finish with result code
        // 1, and start NewUserAnimActivity.
        assertEquals("1357", PrefsUtils.getString("pref.passcode"));
        assertEquals(1, PrefsUtils.getIntOrMinusOne("pref.lock_type"));
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(NewUserAnimActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void patternTwiceIsStored() {
        LockSetupFragment fragment = create();
        assertEquals(2, fragment.lockSettings.lockType);
        drawPattern(fragment.patternView, 0, 3, 6, 7);
        drawPattern(fragment.patternView, 0, 3, 6, 7);
        // The pattern is stored as its cell indices in drawing order, so cells 0, 3, 6, 7 give
        // 0367.
        assertEquals("0367", PrefsUtils.getString("pref.passcode"));
        assertEquals(2, PrefsUtils.getIntOrMinusOne("pref.lock_type"));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void mismatchedSecondEntryIsRefused() {
        LockSetupFragment fragment = create();
        fragment.actionButton.performClick();
        typePin(fragment.passwordView, "1357");
        typePin(fragment.passwordView, "2468");
        // A differing second entry leaves pref.passcode unset and shows string iv in the message
        // view.
        assertNull(PrefsUtils.getRawString("pref.passcode"));
        assertEquals(activity.getString(R.string.iv), ((TextView) fragment.messageView).getText().toString());
        // Runs inside this test rather than as its own @Test. It launches a fresh activity, which
        // replaces the activity field.
        drawShortPatternIsRefused();
    }

    private void drawShortPatternIsRefused() {
        LockSetupFragment fragment = create();
        // A three-cell pattern is refused: the message shows string ij, the view switches to
        // Wrong, and nothing is stored.
        drawPattern(fragment.patternView, 0, 1, 2);
        assertEquals(activity.getString(R.string.ij), fragment.messageView.getText().toString());
        assertEquals(PatternView.DisplayMode.Wrong, fragment.patternView.getDisplayMode());
        assertNull(PrefsUtils.getRawString("pref.passcode"));
    }
}
