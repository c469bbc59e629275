/*
 * Treats a set of frequent system broadcasts as chances to start PrivacyService: outgoing calls,
 * power connection, new camera pictures and videos, and connectivity changes. A recognised action
 * only adds a log line. Any intent that passes IntentChecker, including unlisted or empty actions,
 * reaches startServiceIfNeeded.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.util.IntentChecker;

public class ConnectChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentChecker.isValid(intent)) {
            return;
        }

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                LogUtil.info("ConnectChangeReceiver", "action_new_outgoing_call onReceive");
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                LogUtil.info("ConnectChangeReceiver", "action_power_connected onReceive");
            } else if ("android.hardware.action.NEW_PICTURE".equals(action)) {
                LogUtil.info("ConnectChangeReceiver", "action_new_picture onReceive");
            } else if ("android.hardware.action.NEW_VIDEO".equals(action)) {
                LogUtil.info("ConnectChangeReceiver", "action_new_video onReceive");
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtil.info("ConnectChangeReceiver", "connectivity_action onReceive");
            }
        }

        // Runs after the action branch whatever its outcome, so logging never decides whether the
        // service start happens.
        PrivacyService.startServiceIfNeeded(context);

    }
}
