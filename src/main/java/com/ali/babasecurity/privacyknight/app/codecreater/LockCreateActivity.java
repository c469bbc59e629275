/*
 * Screen that starts the passcode setup flow. It finishes at once if IntentChecker rejects the
 * intent; otherwise it inflates its layout and shows a LockSetupFragment with isEnabled set.
 */
package com.ali.babasecurity.privacyknight.app.codecreater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;

/**
 * Hosts the passcode creation fragment.
 */
public class LockCreateActivity extends BaseActivity {

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // Always false, so this screen opts out of the lock check.
        return false;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        setContentView(R.layout.ck);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager may already hold the fragment. In that case it is
        // reused with the flag set again instead of being replaced.
        if (fm.findFragmentById(R.id.cx) instanceof LockSetupFragment) {
            ((LockSetupFragment) fm.findFragmentById(R.id.cx)).isEnabled = true;
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        LockSetupFragment fragment = new LockSetupFragment();
        fragment.isEnabled = true;
        ft.replace(R.id.cx, fragment);
        // commitAllowingStateLoss lets the commit go through even if the activity state was
        // already saved.
        ft.commitAllowingStateLoss();
	}
}
