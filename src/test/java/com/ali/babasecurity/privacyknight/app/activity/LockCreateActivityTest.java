/*
 * Tests replacing a saved PIN (type 1) with a pattern (type 2) from the default lock settings. The
 * settings popup starts LockCreateActivity for a result with the "lock_way_pattern" action. That
 * activity's LockSetupFragment takes the pattern twice, stores it and sets result code 1. The
 * settings screen answers that result with the R.string.ib toast.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragment;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Changing the lock way (PIN -> pattern) from the lock settings. */
@RunWith(RobolectricTestRunner.class)
public class LockCreateActivityTest {

    @Test
    public void settingsPopupChangesPinToPattern() {
        PrefsUtils.getEditor().clear().commit();
        // Preferences are cleared first, so the only stored lock is this type-1 PIN, which gives
        // the settings screen a lock to change.
        PasscodeState.savePasscode(1, "1234");
        DefaultLockSettingsActivity settings = LockSetupFragmentTest.launch(DefaultLockSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DefaultLockSettingsActivity.class));
        settings.findViewById(R.id.q6).performClick();
        // The q6 click opens a popup, not an activity, so its content is reached through the
        // application's latest popup window before its re view is clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.re).performClick();
        Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LockCreateActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("lock_way_pattern", change.getAction());

        // LOCK_CREATE_CODE 1 is added to the captured intent before launch. The fragment must then
        // report lockType 2 for the pattern action.
        change.putExtra("LOCK_CREATE_CODE", 1);
        LockCreateActivity create = LockSetupFragmentTest.launch(LockCreateActivity.class, change);
        LockSetupFragment fragment = (LockSetupFragment) create.getSupportFragmentManager().findFragmentById(create.fragmentContainer.getId());
        assertEquals(2, fragment.lockSettings.lockType);
        // The same five dots are drawn twice, as entry and confirmation. Afterwards the
        // preferences must hold type 2 and the dot indices joined as "24678", and the activity's
        // result code must be 1.
        LockSetupFragmentTest.drawPattern(fragment.patternView, 2, 4, 6, 7, 8);
        LockSetupFragmentTest.drawPattern(fragment.patternView, 2, 4, 6, 7, 8);
        assertEquals(2, PrefsUtils.getIntOrMinusOne("pref.lock_type"));
        assertEquals("24678", PrefsUtils.getString("pref.passcode"));
        assertEquals(1, shadowOf(create).getResultCode());

        // receiveResult delivers result code 1 to the settings screen as if LockCreateActivity had
        // returned it, which must raise the ib toast.
        shadowOf(settings).receiveResult(change, 1, null);
        assertEquals(settings.getString(R.string.ib), ShadowToast.getTextOfLatestToast());
    }
}
