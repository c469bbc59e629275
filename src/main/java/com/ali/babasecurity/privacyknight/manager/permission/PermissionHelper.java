/*
 * Watches for this app's usage-stats access to change, then opens the screen the caller picked and
 * reports the outcome. requestUsageAccess stores a target code in one static listener and
 * registers it with AppOpsManager. On the first matching change, the listener unregisters itself
 * and launches AppListActivity, RecommendLockAppListActivity or MainActivity. It then asks
 * AppLockManager whether access is now in place and sends a statistics event either way. Because
 * one listener is shared, a later request overwrites the target of an earlier one that has not
 * fired yet.
 */
package com.ali.babasecurity.privacyknight.manager.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.AppListActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.newuser.RecommendLockAppListActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;

public final class PermissionHelper {

    /**
     * One shared instance lets stopWatchingMode in requestUsageAccess remove an earlier
     * registration of the very same object.
     */
    private static UsageAccessListener listener = new UsageAccessListener();

    @TargetApi(19)
    public static void requestUsageAccess(int target) {
        listener.target = target;
        AppOpsManager appOpsManager = (AppOpsManager) PrivacyShieldApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE);
        // Unregistering first keeps repeated calls from stacking registrations; target is already
        // updated, so the single watcher uses the newest value.
        appOpsManager.stopWatchingMode(listener);
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, PrivacyShieldApplication.getInstance().getPackageName(),
                listener);
    }

    @TargetApi(19)
    private static final class UsageAccessListener implements AppOpsManager.OnOpChangedListener {
        /**
         * Stays -1 until requestUsageAccess sets it. 1 opens AppListActivity, 2 opens
         * RecommendLockAppListActivity, and any other value opens MainActivity.
         */
        int target = -1;

        @Override
        public void onOpChanged(String op, String packageName) {
            // Only the usage-stats op for this app's own package counts; changes to any other op
            // or package are ignored.
            if (AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op) && PrivacyShieldApplication.getInstance().getPackageName().equals(packageName)) {
                AppOpsManager appOpsManager = (AppOpsManager)PrivacyShieldApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE);
                // Unregisters on the first matching change, so one request leads to at most one
                // launch, whether access was granted or withdrawn.
                appOpsManager.stopWatchingMode(this);
                switch (target) {
                    case 1:{
                        Intent intent = new Intent(PrivacyShieldApplication.getInstance(), AppListActivity.class);
                        intent.putExtra("start_from", 1);
                        // FLAG_ACTIVITY_NEW_TASK is required because the launch uses the
                        // application context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PrivacyShieldApplication.getInstance().startActivity(intent);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(PrivacyShieldApplication.getInstance(), RecommendLockAppListActivity.class);
                        intent.putExtra("start_from", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PrivacyShieldApplication.getInstance().startActivity(intent);
                        break;
                    }
                    default: {
                        Intent intent = new Intent(PrivacyShieldApplication.getInstance(), MainActivity.class);
                        intent.putExtra("start_from", 1);
                        // MainActivity's static shouldCheckLock flag is cleared before launching
                        // it, and only on this default path.
                        MainActivity.shouldCheckLock = false;
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PrivacyShieldApplication.getInstance().startActivity(intent);
                        break;
                    }
                }
                // The grant is read back from AppLockManager, since the callback only says the
                // mode changed. On success it also stores usage_access_need_show as true. Both
                // branches send usage_access_on, differing only in the success value.
                if (!AppLockManager.getInstance().isUsageAccessRequired()) {
                    PrefsUtils.putBoolean("usage_access_need_show", true).apply();
                    HashMap<String, String> eventParam = new HashMap<String, String>(1);
                    eventParam.put("usage_access_success", "true");
                    StatisticsFacade.trackEvent("usage_access_on", eventParam);
                } else {
                    HashMap<String, String> eventParam = new HashMap<String, String>(1);
                    eventParam.put("usage_access_success", "false");
                    StatisticsFacade.trackEvent("usage_access_on", eventParam);
                }
            }
        }
    }

}
