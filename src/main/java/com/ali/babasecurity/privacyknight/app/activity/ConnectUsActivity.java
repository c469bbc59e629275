/*
 * Contact screen built on the toolbar base: onCreate puts a ContactFragment in the shared fragment
 * container, committing even if state was already saved. shouldCheckLock is fixed to true, so the
 * lock screen rules apply.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.ContactFragment;

public class ConnectUsActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		ContactFragment fragment = new ContactFragment();
		tran.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
	}

	@Override
	protected final boolean shouldCheckLock(Intent intent) {
		return true;
	}
}
