/*
 * Hosts AppListFragment and decides from the start_from extra whether the lock check applies. The
 * value read at creation, or from a new intent that IntentChecker accepts, is held in startFrom
 * until onStop resets it to the default 2.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.AppListFragment;
import com.ali.babasecurity.util.IntentChecker;

public class AppListActivity extends ActionBarActivity {
    private int startFrom = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Intent intent = getIntent();
            startFrom = intent.getIntExtra("start_from", 2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the superclass setup runs even when reading the extra throws.
            super.onCreate(savedInstanceState);
        }
        final FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        AppListFragment fragment = new AppListFragment();
        tran.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (IntentChecker.isValid(intent)) {
            try {
                startFrom = intent.getIntExtra("start_from", 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because of this reset, the exemption lasts only until the screen stops; after that
        // shouldCheckLock returns true again.
        startFrom = 2;
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // no lock check when started from source 1
        return 1 != startFrom;
    }
}
