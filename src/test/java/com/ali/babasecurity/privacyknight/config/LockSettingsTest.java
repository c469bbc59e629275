package com.ali.babasecurity.privacyknight.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule: the lock screen compares against the passcode as saved (encrypted) with its lock type. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    @Test
    public void readsTheSavedPasscodeTypeAndInvisiblePattern() {
        PrefsUtils.getEditor().clear().commit();
        assertEquals(2, new LockSettings().lockType); // nothing stored yet: pattern
        PasscodeState.savePasscode(1, "2580");
        assertTrue(PasscodeState.isPasscodeSet());
        LockSettings pin = new LockSettings();
        assertEquals(1, pin.lockType);
        assertEquals("2580", pin.storedPassword);
        assertFalse(pin.stealthMode);

        PasscodeState.savePasscode(2, "01258");
        PrefsUtils.putBoolean2("pref_invisible_pattern", true).commit();
        LockSettings pattern = new LockSettings();
        assertEquals(2, pattern.lockType);
        assertEquals("01258", pattern.storedPassword);
        assertTrue(pattern.stealthMode);
        // an empty passcode is never saved
        PasscodeState.savePasscode(1, "");
        assertEquals("01258", new LockSettings().storedPassword);
    }
}
