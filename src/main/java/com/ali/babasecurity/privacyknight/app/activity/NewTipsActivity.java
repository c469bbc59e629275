/*
 * Shows a tips screen with two clickable views. Both show the same long toast and finish the
 * activity, but only one records a "click_usage_access_switch" event. Pressing back also shows
 * that toast. An invalid intent finishes the activity before the layout is set.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.IntentChecker;

public class NewTipsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is called on both paths because Android throws if an activity's onCreate
        // skips the superclass call.
        if (!IntentChecker.isValid(getIntent())) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_);

        findViewById(R.id.dp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsFacade.trackEvent("click_usage_access_switch");

                // The toast uses the application context, so it stays on screen after finish()
                // closes this activity.
                Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                finish();
            }
        });

        findViewById(R.id.dn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shown after the default back handling, which finishes the activity, so leaving by back
        // gives the same message as either button.
        Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
