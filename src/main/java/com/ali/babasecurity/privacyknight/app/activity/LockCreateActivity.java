/*
 * Shows LockSetupFragment in the container, skipping the add when one is already there.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragment;
import com.ali.babasecurity.util.IntentChecker;

/**
 * Hosts the fragment for setting up the lock.
 */
public class LockCreateActivity extends ActionBarActivity {

    private final static String TAG = LockCreateActivity.class.getSimpleName();

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // The lock check is skipped only for LOCK_CREATE_CODE 1; a null intent or a missing extra,
        // read as -1, keeps it on.
        if (intent != null) {
            int requestCode = intent.getIntExtra("LOCK_CREATE_CODE", -1);
            if (requestCode == 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent that IntentChecker rejects closes the page before any fragment is added.
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored LockSetupFragment is kept, so no second one is stacked
        // over it.
        if (fm.findFragmentById(fragmentContainer.getId()) instanceof LockSetupFragment) {
            return;
        }
        FragmentTransaction trans = fm.beginTransaction();
        LockSetupFragment lockSetupFragment = new LockSetupFragment();
        trans.replace(fragmentContainer.getId(), lockSetupFragment);
        trans.commitAllowingStateLoss();
    }
}
