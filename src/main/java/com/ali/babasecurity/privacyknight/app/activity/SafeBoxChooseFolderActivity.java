/*
 * Hosts a ChooseFolderFragment in the inherited content view, always asks for the lock check, and
 * on destroy refreshes MainActivity's tab 2 once if the static needsRefresh flag was raised.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.ChooseFolderFragment;

import pnf.this_.object.does.not.Exist;

public class SafeBoxChooseFolderActivity extends ActionBarActivity {
    /**
     * Static, so the flag is shared across instances and survives this activity; onDestroy
     * consumes it.
     */
    public static boolean needsRefresh = false;

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // With the Exist class shown, checkEnvironment() is false, so this passes 0 to an empty
        // method and has no effect.
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction trans = fm.beginTransaction();

        ChooseFolderFragment fragment = new ChooseFolderFragment();

        // commitAllowingStateLoss commits even after state is saved instead of throwing, so the
        // fragment may be lost on restore.
        trans.replace(contentView.getId(), fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        super.onDestroy();
        if (needsRefresh) {
            // Cleared before refreshing so a single raised flag triggers at most one refresh.
            needsRefresh = false;

            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                // Skipped when no MainActivity instance is available; the flag is already cleared,
                // so that refresh is dropped.
                main.refreshTab(2);
            }
        }
    }

}
