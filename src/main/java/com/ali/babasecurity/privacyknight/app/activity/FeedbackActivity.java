/*
 * Hosts FeedbackFragment in the inherited fragmentContainer view, committed with
 * commitAllowingStateLoss, and always asks for the lock check.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.app.fragment.FeedbackFragment;

public class FeedbackActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        FeedbackFragment fragmenet = new FeedbackFragment();
        // Takes the container's id from the view at run time rather than from a fixed resource id.
        transaction.replace(this.fragmentContainer.getId(), fragmenet).commitAllowingStateLoss();
    }

    @Override
    protected final boolean shouldCheckLock(Intent activityIntent) {
        return true;
    }

}
