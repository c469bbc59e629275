/*
 * Robolectric tests for the two unlock inputs. PatternView is given a real 300 by 300 size first,
 * so a drawn path of cells becomes a digit string that also holds the cells passed over, with no
 * cell taken twice. PasswordView is checked for what its listener sees: one entry event and a full
 * event at the fourth digit, nothing for a fifth, one digit removed by delete, and a clear
 * reported on a long delete.
 */
package com.ali.babasecurity.privacyknight.app.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules: how a drawn pattern becomes the stored string, and the PIN pad's four-digit entry. */
@RunWith(RobolectricTestRunner.class)
public class PatternViewTest {

    /**
     * Measures and lays out the view at exactly 300 by 300 pixels, so the view has real bounds
     * before any touches are sent to it.
     */
    private static PatternView laidOut() {
        PatternView view = new PatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        return view;
    }

    @Test
    public void patternStringIsTheCellIndexesInOrderWithSkippedMiddleCellsTaken() {
        PatternView view = laidOut();
        // A one-element array lets the anonymous listener write a value the test can read; it
        // keeps the size from the last onPatternCellAdded call, and -1 would mean it was never
        // called.
        final int[] finished = {-1};
        view.setOnPatternListener(new PatternView.OnPatternListener() {
            public void onLockReset() { }
            public void onPatternStarted() { }
            public void vibrateFeedback() { }
            public void onPatternCellAdded(int size) { finished[0] = size; }
        });
        LockSetupFragmentTest.drawPattern(view, 6, 0, 2, 0, 8);
        // 6 -> 0 takes 3 on the way, 0 -> 2 takes 1, 0 again is not taken twice, 2 -> 8 takes 5
        assertEquals("6301258", view.getPatternString());
        // 7 is the length of "6301258": the five touched cells minus the repeated 0, plus the
        // three cells passed over.
        assertEquals(7, finished[0]);
        view.clearPattern();
        assertEquals("", view.getPatternString());
    }

    @Test
    public void pinPadReportsTheFourthDigitAsTheEntryAndRefusesAFifth() {
        final PasswordView pad = new PasswordView(RuntimeEnvironment.getApplication());
        final StringBuilder events = new StringBuilder();
        pad.setOnNumberListener(new PasswordView.OnNumberListener() {
            // The pad only keeps the code because this listener writes it back with setPassword;
            // without that line getPassword would not return "1234" below.
            public void onPasswordSet(String password) { pad.setPassword(password); }
            public void onPasswordUpdated(String password) { events.append("entry:").append(password).append(' '); }
            public void onPasswordFull() { events.append("full "); }
            public void onPatternProgress(int index, int state) { }
            public void onLockCancelled() { events.append("cleared "); }
        });
        LockSetupFragmentTest.typePin(pad, "12345");
        // The fifth digit adds no event, so the log ends at the full event.
        assertEquals("entry:1234 full ", events.toString());
        assertEquals("1234", pad.getPassword());
        pad.findViewWithTag("delete").performClick();
        assertEquals("123", pad.getPassword());
        // A long press clears the entry and is reported through onLockCancelled, which the log
        // shows as "cleared".
        pad.findViewWithTag("delete").performLongClick();
        assertEquals("entry:1234 full cleared ", events.toString());
    }
}
