/*
 * Sends a daily_report analytics event carrying the number of packages AppLockManager has locked
 * as locked_count, then starts PrivacyService unless its monitor is already running.
 */
package com.ali.babasecurity.privacyknight.app.reporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;

import java.util.HashMap;

/**
 * The daily alarm set by PrivacyShieldApplication: reports how many apps are locked and makes
 * sure PrivacyService runs.
 */
public class ReportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("locked_count", String.valueOf(AppLockManager.getInstance().getLockedPackages().size()));
        StatisticsFacade.trackEvent("daily_report", params);
        // Runs after the event is queued, so the report is sent even when the service is already
        // up.
        PrivacyService.startServiceIfNeeded(context);
    }
}
