/*
 * Hosts the rate-us prompt: it inflates its layout and places a new RateUsFragment in the
 * container view, and it answers false to the base class's lock check.
 */
package com.ali.babasecurity.privacyknight.app.fivestars;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;

public class FiveStarsActivity extends BaseActivity {
    /**
     * Answers false for every intent, so this screen opts out of the base class's lock check.
     */
    @Override
    protected final boolean shouldCheckLock(Intent newIntent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bz);
        FragmentManager fragmentManager = getSupportFragmentManager();
        RateUsFragment rateUsFragment = new RateUsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.cx, rateUsFragment);
        // commitAllowingStateLoss commits even after the state has been saved, where commit would
        // throw. Because onCreate always replaces the container, a recreated activity also gets a
        // fresh fragment.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
