/*
 * Handles the reply to the locked-apps report: a success stores the current time under
 * pref.recommend.report_time, and a failure only logs a warning.
 */
package com.ali.babasecurity.privacyknight.app.service;

import android.content.Context;

import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

/**
 * The answer to the locked-apps report: a success records when the list was last sent.
 */
final class RecommendCallback implements RequestTask.ResultCallback {

    private final Context context;

    RecommendCallback(Context context) {
        // Keeps the application context, so the callback holds no activity after its request ends.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSuccess(TaskResult result) {
        // Wall-clock milliseconds, written asynchronously through apply().
        PrefsUtils.putLong("pref.recommend.report_time", System.currentTimeMillis()).apply();
    }

    @Override
    public void onFailure(TaskResult.ErrorInfo error) {
        LogUtil.warn("AppListUpdateService", "report failed in " + context.getPackageName());
    }
}
