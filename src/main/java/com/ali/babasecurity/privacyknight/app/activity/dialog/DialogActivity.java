/*
 * Hosts the feedback screen as a single FeedbackFragment placed into the layout's container when
 * the activity is created. The static start method launches it from any non-null context, and
 * shouldCheckLock answers true for every intent.
 */
package com.ali.babasecurity.privacyknight.app.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;

/**
 * Activity to show dialogs, such as feed back
 */
public class DialogActivity extends BaseActivity {
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3);

        final View fragmentContainer = findViewById(R.id.d3);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FeedbackFragment fragment = new FeedbackFragment();
        // A new fragment replaces the container's content on every onCreate.
        // commitAllowingStateLoss does not throw if state was already saved, but such a commit can
        // be lost on restore.
        ft.replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
    }

    @Override protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    public static void start(Context context) {
        // A null context is ignored silently instead of failing.
        if (context != null) {
            context.startActivity(new Intent(context, DialogActivity.class));
        }
    }
}
