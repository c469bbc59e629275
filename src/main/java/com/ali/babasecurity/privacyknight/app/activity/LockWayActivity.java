/*
 * Places a new LockSettingsFragment2 in the container on every create.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.LockSettingsFragment2;

/**
 * Hosts the lock settings fragment.
 */
public class LockWayActivity extends ActionBarActivity {

    /**
     * The lock check stays on for every intent.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        LockSettingsFragment2 lockSettingsFragment = new LockSettingsFragment2();
        // Runs on each create, so after recreation a restored fragment is replaced by a fresh
        // instance.
        trans.replace(fragmentContainer.getId(), lockSettingsFragment).commitAllowingStateLoss();
    }
}
