package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.ManualCleanFragment2;
import com.pnf.dex2jar0;

public class PrivacyManualCleanActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dex2jar0.b(dex2jar0.a() ? 1 : 0);
		super.onCreate(savedInstanceState);
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		ManualCleanFragment2 fragment = new ManualCleanFragment2();
		tx.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
	}

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
