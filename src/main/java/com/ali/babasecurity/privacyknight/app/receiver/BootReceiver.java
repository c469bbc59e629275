/*
 * Uses boot, user-present and locale-change broadcasts as points to start PrivacyService. The
 * action checks only pick a log message. Every intent that passes IntentChecker, whatever its
 * action, ends in PrivacyService.startServiceIfNeeded.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.util.IntentChecker;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentChecker.isValid(intent)) {
            return;
        }

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                LogUtil.info("BootReceiver", "user_present onReceive");

            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                LogUtil.info("BootReceiver", "boot_completed onReceive");
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtil.info("BootReceiver", "locale_changed onReceive");
            }
        }

        // Logged for every valid intent, including ones with an empty or unlisted action.
        LogUtil.info("BootReceiver", "onReceive");

        // Reached regardless of which branch ran above.
        PrivacyService.startServiceIfNeeded(context);
    }
}
