/*
 * Shows PrivacyCleanupFragment in the R.id.cx container, using replace so any fragment already
 * there is swapped out. The commit allows state loss, so it does not throw if state was already
 * saved. shouldCheckLock reports that a lock check applies for any intent.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.PrivacyCleanupFragment;

public class PrivacyCleanActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager manager = getSupportFragmentManager();
		PrivacyCleanupFragment fragment = new PrivacyCleanupFragment();
		FragmentTransaction tx = manager.beginTransaction();
		tx.replace(R.id.cx, fragment);
		tx.commitAllowingStateLoss();
	}

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
