package com.ali.babasecurity.privacyknight.config;

import com.ali.babasecurity.privacyknight.util.PrefsUtils;

/**
 * The lock screen's settings, read from the preferences when created: the lock type (1 PIN, 2
 * pattern; a pattern when none is stored yet), the stored passcode and the invisible-pattern
 * switch. The lock screens change lockType while the user switches the input way.
 */
public class LockSettings {
    public int lockType;
    public String storedPassword;
    public boolean stealthMode;
    /** true hides a wrong pattern too; no setting turns it on. */
    public boolean errorStealthMode;
    /** true while an entry is checked against the stored passcode; creation clears it. */
    public boolean needsCheck = true;

    public LockSettings() {
        lockType = PrefsUtils.getIntOrMinusOne("pref.lock_type") == 1 ? 1 : 2;
        storedPassword = PrefsUtils.getString("pref.passcode");
        stealthMode = PrefsUtils.getBoolean("pref_invisible_pattern", false);
    }
}
