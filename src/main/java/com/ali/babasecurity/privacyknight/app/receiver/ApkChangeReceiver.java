/*
 * Reacts to package install, removal and replacement broadcasts. On an install it takes the
 * package name from the intent's data string and checks three things: the package matches the
 * package filter, it is not already locked, and either some app is already locked or no passcode
 * is set. When all hold, it records the package under "nearest_install_package" and forwards the
 * same intent to PrivacyService with a notify-install action. On removal or replacement it clears
 * that preference only when it still holds the affected package name.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

public class ApkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentChecker.isValid(intent)) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String packageName = intent.getDataString();
            if (!TextUtils.isEmpty(packageName)) {
                // Package broadcast data is a URI such as "package:com.example.app". Cutting the
                // scheme prefix leaves "com.example.app", the form used for the filter and
                // lock-manager lookups below.
                if (packageName.startsWith("package:")) {
                    packageName = packageName.substring("package:".length());
                }

                int appLockNumber = AppLockManager.getInstance().getLockedPackages().size();
                boolean inBlackList = PackageContainer.getInstance().packageFilter.find(packageName) != null;
                boolean inAppLockList = AppLockManager.getInstance().isLocked(packageName);
                boolean passcodeSet = PasscodeState.isPasscodeSet();

                // Example: a filtered, unlocked package with zero locked apps and a passcode set
                // gives false, so nothing is sent. The same package with no passcode set, or with
                // 2 locked apps, goes on to the service.
                if (inBlackList && !inAppLockList && (appLockNumber != 0 || !passcodeSet)) {
                    PrefsUtils.putString("nearest_install_package", packageName).apply();
                    // The incoming intent is reused, so its package data URI reaches the service
                    // along with the new class and action.
                    intent.setClass(context, PrivacyService.class);
                    intent.setAction("android.intent.action.NOTI_INSTALL_ACTION");
                    context.startService(intent);
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            String packageName = intent.getDataString();
            if (!TextUtils.isEmpty(packageName)) {
                if (packageName.startsWith("package:")) {
                    packageName = packageName.substring("package:".length());
                }
                String cachedPackage = PrefsUtils.getStringOrDefault("nearest_install_package", "");
                // The empty default never equals the non-empty package name, so a missing
                // preference is left untouched.
                if (cachedPackage.equals(packageName)) {
                    PrefsUtils.putString("nearest_install_package", "").apply();
                }
            }
        }
    }
}
