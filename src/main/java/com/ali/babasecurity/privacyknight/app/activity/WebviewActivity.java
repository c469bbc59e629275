/*
 * Puts a fresh AppWallFragment into the base class's fragmentContainer on every onCreate,
 * including recreation, and always requests the lock check. commitAllowingStateLoss lets the
 * commit go through even after state has been saved.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.AppWallFragment;

public class WebviewActivity extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AppWallFragment fragment = new AppWallFragment();
        transaction.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
