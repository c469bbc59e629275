package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.IncomingCallSettingsFragment;

/**
 * Hosts IncomingCallSettingsFragment in container R.id.cx and is exempt from the lock for every
 * intent, unlike IncomingCallActivity.
 */
public class IncomingCallSettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();

        IncomingCallSettingsFragment fragment = new IncomingCallSettingsFragment();
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.replace(R.id.cx, fragment);
        // commitAllowingStateLoss avoids the exception a plain commit throws once state has been
        // saved.
        t.commitAllowingStateLoss();
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
