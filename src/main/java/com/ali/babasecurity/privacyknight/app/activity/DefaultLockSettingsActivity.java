/*
 * Hosts LockSettingsFragment in the toolbar layout's container; shouldCheckLock is final and
 * always true, so this screen is always subject to the base class's lock check.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.LockSettingsFragment;

public class DefaultLockSettingsActivity extends ActionBarActivity {

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        LockSettingsFragment fragment = new LockSettingsFragment();
        // replace also swaps out any fragment restored during super.onCreate when the activity is
        // recreated.
        tran.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
    }
}
