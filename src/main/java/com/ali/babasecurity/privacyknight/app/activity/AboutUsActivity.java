/*
 * Shows the about page: after ActionBarActivity builds the toolbar layout, an AboutFragment
 * replaces whatever is in its fragment container, and the final shouldCheckLock keeps this screen
 * under the lock check for every intent.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.AboutFragment;

public class AboutUsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		AboutFragment fragment = new AboutFragment();
		tran.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
	}

	@Override
	protected final boolean shouldCheckLock(Intent intent) {
		return true;
	}
}
