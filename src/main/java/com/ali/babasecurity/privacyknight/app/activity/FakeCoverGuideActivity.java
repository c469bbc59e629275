/*
 * Hosts a FakeCoverListFragment as this screen's only content once IntentChecker accepts the
 * launching Intent; a rejected Intent closes the screen instead.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.util.IntentChecker;

import pnf.this_.object.does.not.Exist;

public class FakeCoverGuideActivity extends ActionBarActivity {
    
    /**
     * Returns true for every Intent, which the base class reads as a request to check the lock
     * here.
     */
    @Override
    protected boolean shouldCheckLock(Intent intent) {
        Exist.mark(Exist.check() ? 1 : 0);
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Exist.mark(Exist.check() ? 1 : 0);
        super.onCreate(savedInstanceState);
        if (!IntentChecker.isValid(getIntent())) {
            finish();
        } else {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            FakeCoverListFragment guideFragment = new FakeCoverListFragment();
            // commitAllowingStateLoss lets the replace go through even after state was saved, at
            // the cost of that change not being kept in the saved state.
            t.replace(fragmentContainer.getId(), guideFragment).commitAllowingStateLoss();
        }
    }
}
