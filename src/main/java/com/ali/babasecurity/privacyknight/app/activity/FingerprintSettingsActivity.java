/*
 * Places a new FingerprintSettingsFragment in the R.id.cx container, replacing whatever it held,
 * and returns true from shouldCheckLock for every intent.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.FingerprintSettingsFragment;

public class FingerprintSettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        FingerprintSettingsFragment fragment = new FingerprintSettingsFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.cx, fragment);
        // commitAllowingStateLoss lets the replace proceed even after the activity's state was
        // saved, though that transaction is then not kept on restore.
        ft.commitAllowingStateLoss();
    }
    @Override
    protected final boolean shouldCheckLock(Intent activityIntent) {
        return true;
    }
}
