package com.ali.babasecurity.privacyknight.util;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PasscodeState {

    private static AtomicBoolean passcodeSet;

    static {
        passcodeSet = new AtomicBoolean();

        String pass = PrefsUtils.getString("pref.passcode");
        if(!TextUtils.isEmpty(pass)) {
            passcodeSet.set(true);
        } else {
            passcodeSet.set(false);
        }
    }

    /**
     * An empty passcode is ignored and the flag stays as it was. Type 1 stores lock type 1; any
     * other type stores 2.
     */
    public static void savePasscode(int type, String passcode) {
        if(TextUtils.isEmpty(passcode)) {
            return;
        }

        if(type == 1) {
            PrefsUtils.putEncryptedString("pref.passcode", passcode);
            PrefsUtils.putInt("pref.lock_type", 1);
            PrefsUtils.commitPending();
        } else {
            PrefsUtils.putEncryptedString("pref.passcode", passcode);
            PrefsUtils.putInt("pref.lock_type", 2);
            PrefsUtils.commitPending();
        }
        // Set after the edits are applied; isPasscodeSet also checks the stored value.
        passcodeSet.set(true);
    }

    /**
     * Read from the stored passcode each time, so a passcode that is gone (data cleared, a new
     * application object) no longer counts.
     */
    public static boolean isPasscodeSet() {
        return passcodeSet.get() && !TextUtils.isEmpty(PrefsUtils.getRawString("pref.passcode"));
    }
}
