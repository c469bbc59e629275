/*
 * Shows WelcomeFragment in its own layout and reports result code 1 when the user backs out.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.WelcomeFragment;

/**
 * Shows the lock tips fragment.
 */
public class LockTipsActivity extends BaseActivity {

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bz);
        FragmentManager fm = getSupportFragmentManager();
        WelcomeFragment fragment = new WelcomeFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replaces whatever is in the R.id.cx container, so after recreation a restored fragment
        // there gives way to a new one.
        transaction.replace(R.id.cx,fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The result must be in place before the activity finishes, which the super call triggers,
        // so the caller receives 1; the event is recorded after closing has begun.
        setResult(1);
        super.onBackPressed();
        StatisticsFacade.trackEvent("dismiss_dialog_n_enter_app");
    }
}
