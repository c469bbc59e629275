/*
 * Hosts NewInstallRecommendFragment in the activity's container, records a
 * "click_notification_open_dialog" event on open, and forwards activity results to that fragment.
 * An invalid intent finishes the activity before the layout is set.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.NewInstallRecommendFragment;
import com.ali.babasecurity.util.IntentChecker;

public class NewInstallPackageActivity extends BaseActivity {

    /**
     * Kept after onCreate so onActivityResult can hand results to the same fragment instance.
     */
    private NewInstallRecommendFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }

        setContentView(R.layout.bz);
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment = new NewInstallRecommendFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.cx, fragment);
        // Allowing state loss lets the commit go through even after state has been saved, at the
        // cost of the transaction not being restored if the activity is recreated.
        ft.commitAllowingStateLoss();

        StatisticsFacade.trackEvent("click_notification_open_dialog");
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class sees the result first, then the fragment gets the same request code,
        // result code and data.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
