/*
 * Puts a new ManualCleanFragment into the inherited fragmentContainer on each creation and reports
 * that a lock check applies for every intent. Because it uses replace, a fresh fragment on
 * recreation replaces whatever the container restored.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.ManualCleanFragment;

public class PrivacyCleanAnimationActivity extends ActionBarActivity {

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		ManualCleanFragment fragment = new ManualCleanFragment();
		tx.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
	}

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
