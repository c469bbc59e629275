/*
 * Face lock settings screen: once the toolbar base is set up, FaceLockSettingsFragment is added
 * only for an intent that IntentChecker accepts, and the screen always takes part in the lock
 * check.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.FaceLockSettingsFragment;
import com.ali.babasecurity.util.IntentChecker;

public class FaceLockSettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // For a rejected intent the container stays empty below the toolbar.
        if (IntentChecker.isValid(intent)) {
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            FaceLockSettingsFragment fragment = new FaceLockSettingsFragment();
            transaction.replace(fragmentContainer.getId(), fragment)
                    .commitAllowingStateLoss();
        }

    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
