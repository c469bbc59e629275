/*
 * Hosts NotificationLockFragment and overrides the base activity's lock check so that a static
 * flag can skip exactly one check.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;

public class NotificationLockActivity extends ActionBarActivity {
    /**
     * Static, so other code can set it before launching this activity; shouldCheckLock clears it
     * on first use.
     */
    public static boolean skipNextLock = false;
    /**
     * Private and never reassigned here, so a check proceeds whenever the skip flag is not set.
     */
    private boolean locked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();

        NotificationLockFragment notificationLockFragment = new NotificationLockFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every onCreate, including recreation, puts a new fragment in the R.id.cx container,
        // replacing any restored one.
        transaction.replace(R.id.cx, notificationLockFragment);
        // Commits even if the activity's state has already been saved, where a plain commit would
        // throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected boolean shouldCheckLock(Intent intent) {
        // 只需要考虑skip invoke NotificationLockFragment一次
        if (skipNextLock) {
            // Cleared before returning so that only one check is skipped.
            skipNextLock = false;
            return false;
        }
        return locked;
    }
}
