package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.GlassSoundFragment;

/**
 * Hosts GlassSoundFragment in the R.id.cx container. commitAllowingStateLoss lets the transaction
 * run even after state was saved. shouldCheckLock always answers true here.
 */
public class FakeCoverGlassSettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = this.getSupportFragmentManager();
        GlassSoundFragment fragment = new GlassSoundFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.cx, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected final boolean shouldCheckLock(Intent activityIntent) {
        return true;
    }
}
