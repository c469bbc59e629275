/*
 * Shows a guide that asks for usage-access permission, with its behavior chosen by the int extra
 * for_guide_tips (default 1). Types 1 and 2 show a panel with two buttons. Type 4 opens the
 * settings guide straight from onCreate. openGuideDelayed opens the usage-access settings and
 * finishes this screen, and 700 ms later it starts a guide activity over the settings screen. Two
 * preferences gate shouldShowTips. When usage_access_need_show is read as false it is reset to
 * true, so it suppresses only one check. usage_access_need_show1 is cleared while a type 1 or 2
 * screen is created and set again when a type 1 screen is destroyed.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.manager.permission.PermissionHelper;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.IntentChecker;

import java.util.HashMap;

public class TipsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so it outlives each instance; a type 1 screen sets it to true when it starts or
     * stops.
     */
    private static boolean guideShown = false;
    private View actionButton;
    /**
     * Its default of 1 matches the default passed to getIntExtra in onCreate.
     */
    private int guideType = 1;
    /**
     * Set by openGuideDelayed and cleared on every onResume. notifySelfBackground acts only while it is
     * still true.
     */
    private boolean waitingForReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // super.onCreate must still run before finish, because Android throws if an activity's
        // onCreate skips the superclass call.
        if (!IntentChecker.isValid(intent)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Read before super.onCreate, so guideType already holds the intent's value while the base
        // class's onCreate runs.
        guideType = intent.getIntExtra("for_guide_tips", 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai);

        this.actionButton = findViewById(R.id.cx);
        this.actionButton.setOnClickListener(this);
        switch (guideType) {
            case 1:
            case 2:
                findViewById(R.id.dm).setVisibility(View.VISIBLE);
                findViewById(R.id.ei).setOnClickListener(this);
                findViewById(R.id.dp).setOnClickListener(this);
                // While this flag is false, shouldShowTips returns false. Only onDestroy of a type
                // 1 screen sets it back to true.
                PrefsUtils.putBoolean("usage_access_need_show1", false).apply();
                break;
            case 4:
                // A transparent background means type 4 shows no visible button while the settings
                // guide opens.
                actionButton.setBackgroundColor(Color.TRANSPARENT);
                openGuideDelayed();
                break;
            default:
                break;
        }
    }

    @Override
    protected final void notifySelfBackground() {
        super.notifySelfBackground();
        // Example: a tap on the allow button sets waitingForReturn and opens settings. If this
        // activity then goes to the background, checkUsageAccess runs. If the user came back
        // first, onResume has already cleared the flag and nothing happens.
        if (guideType == 1 && waitingForReturn) {
            AppLockManager.getInstance().checkUsageAccess();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.waitingForReturn = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (guideType == 1) {
            guideShown = true;
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // Only type 1 asks the base class for a lock check.
        return guideType == 1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (guideType == 1) {
            guideShown = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cx:
                switch (guideType) {
                    case 2:
                        Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.dp:
                // After this tap, the next shouldShowTips call returns false and resets the flag
                // to true.
                PrefsUtils.putBoolean("usage_access_need_show", false).apply();
                openGuideDelayed();
                StatisticsFacade.trackEvent("click_usage_access_allow");
                // The value "1" records this button as the source of the usage-access flow.
                HashMap<String, String> kv = new HashMap<String, String>(1);
                kv.put("start_usage_access_from", "1");
                StatisticsFacade.trackEvent("enter_start_usage_access", kv);
                break;
            case R.id.el:
                switch (guideType) {
                    case 2:
                        Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                        break;
                    default:
                        break;
                }
                finish();
                break;
            case R.id.ep:
                switch (guideType) {
                    case 2:
                        StatisticsFacade.trackEvent("click_usage_access_switch");
                        Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                        break;
                    default:
                        break;
                }
                finish();
                break;
            case R.id.ei:
                Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.a9);
                finish();
                StatisticsFacade.trackEvent("click_usage_access_later");
                break;
            default:
                break;
        }
    }

    public static void start(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, TipsActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Example: if usage_access_need_show is false, this call returns false and stores true, so a
     * later call can return true. A true result also needs usage_access_need_show1 to be true, at
     * least one locked package and the lock to be enabled.
     */
    public static boolean shouldShowTips() {
        boolean enabled = PrefsUtils.getBoolean("usage_access_need_show", true);
        if (!enabled) {
            PrefsUtils.putBoolean("usage_access_need_show", true).apply();
        }
        boolean keepShowEnabled1 = PrefsUtils.getBoolean("usage_access_need_show1", true);
        return keepShowEnabled1 && enabled && AppLockManager.getInstance().getLockedPackages().size() > 0 &&
                AppLockManager.getInstance().isLockEnabled();
    }

    private void openGuideDelayed() {
        // Set before leaving this screen, so that notifySelfBackground can tell the move to
        // settings apart from other trips to the background.
        waitingForReturn = true;
        IntentChecker.openUsageAccessSettings(this);
        // The runnable is posted to the calling thread's looper and still runs after the finish
        // below. The 700 ms delay starts the guide activity after the settings screen has been
        // launched, so the guide lands on top of it.
        new Handler().postDelayed(new Runnable() {
            @TargetApi(19)
            @Override
            public final void run() {
                openUsageStatsSettings(TipsActivity.this);
                if (guideType == 1) {
                    // Only type 1 also asks PermissionHelper for usage access.
                    PermissionHelper.requestUsageAccess(1);
                }
            }
        }, 700);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (guideType == 1) {
            // Setting this back to true lets shouldShowTips return true again once a type 1 screen
            // has gone away.
            PrefsUtils.putBoolean("usage_access_need_show1", true).apply();
        }
    }

    public static void openUsageStatsSettings(Context context) {
        if (context != null) {
            Intent i = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            // CLEAR_TOP removes any activities above an existing instance of the target. Below API
            // 23, Permission23GuideActivity is started; from API 23 on, PermissionGuideActivity is
            // started.
            i.setAction("usage_stats");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                i.setClassName(context, Permission23GuideActivity.class.getName());
            } else {
                i.setClassName(context, PermissionGuideActivity.class.getName());
            }
            context.startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity. The toast after it depends on the type: types
        // 1 and 2 show different messages, and other types show none.
        super.onBackPressed();
        switch (guideType) {
            case 1:
                Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.a9);
                break;
            case 2:
                Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.n4);
                break;
            default:
                break;
        }
    }
}
