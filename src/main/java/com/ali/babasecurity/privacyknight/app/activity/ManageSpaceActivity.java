/*
 * Asks the user to confirm, through a dialog, before wiping the app's data. On confirmation it
 * disables one launcher activity alias, enables another, runs "pm clear" on the app's own package
 * through Runtime.exec, and finishes. The negative button and cancelling the dialog only finish
 * the activity. An invalid intent finishes the activity before any of this, and the
 * "usage_access_need_show" preference is cleared before the dialog is built. The dialog is kept in
 * a field so onDestroy can dismiss it.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

import java.io.IOException;

public class ManageSpaceActivity extends BaseActivity {
    private static final String TAG = ManageSpaceActivity.class.getSimpleName();
    /**
     * Stays null if onCreate returned early or a resource lookup threw before create(), which is
     * why onDestroy checks for null.
     */
    private MessageDialog dialog;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips the preference write and the dialog entirely.
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }

        // The flag is cleared before the user answers, so it is false whichever button is chosen
        // or if the dialog is cancelled.
        PrefsUtils.putBoolean("usage_access_need_show", false).apply();
        // Only Resources.NotFoundException from the resource lookups is caught; if it is thrown,
        // the trace is printed and no dialog is shown.
        try {
            MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(this);
            builder.setMessage(R.string.bh);
            MessageDialog.AlertDialogBuilder alertDialogBuilder = builder.setPositiveButton(R.string.bk, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int witch) {
                    // Disable the HiddenDoorPhoneActivity-Phone alias and enable the WelcomeActivity-Normal alias
                    PackageManager packageManager = getPackageManager();
                    ComponentName hiddenComponentName = new ComponentName(ManageSpaceActivity.this, "com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity-Phone");
                    ComponentName welcomeComponentName = new ComponentName(ManageSpaceActivity.this, "com.ali.babasecurity.privacyknight.app.activity.WelcomeActivity-Normal");
                    // DONT_KILL_APP keeps the process alive through both alias changes, so the
                    // data clear and finish() on the following lines still run.
                    packageManager.setComponentEnabledSetting(hiddenComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    packageManager.setComponentEnabledSetting(welcomeComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                    // The returned Process is not waited on, so finish() runs while the clear
                    // command may still be executing.
                    clearAppData(getPackageName());
                    finish();
                }
            });
            alertDialogBuilder.icon = getResources().getDrawable(R.drawable.m6);
            alertDialogBuilder.title = getResources().getString(R.string.c4);
            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int witch) {
                    finish();
                }
            });
            // Back or an outside tap ends the activity the same way the negative button does, so
            // it is not left open without its dialog.
            builder.onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            dialog = builder.create();
            dialog.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    /**
     * 清理应用在/data/data/packageName下的所有文件
     */
    public static Process clearAppData(String packageName) {
        // A null result means exec threw an IOException; a non-null result only means the command
        // was started, since its exit status is never read.
        final Process pcs = runCommand("pm clear " + packageName);
        if (null == pcs) {
            LogUtil.info(TAG, "Clear app data packageName:" + packageName + ", FAILED !");
        } else {
            LogUtil.info(TAG, "Clear app data packageName:" + packageName + ", SUCCESS !");
        }
        return pcs;
    }

    private static Process runCommand(String command) {
        java.lang.Process process = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so "pm clear com.example" becomes the three arguments pm, clear and com.example.
            process = java.lang.Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            LogUtil.error(TAG, "exec Runtime commond:" + command + ", IOException" + e);
        }
        // Logged on both paths; after a failure the process prints as null.
        LogUtil.info(TAG, "exec Runtime commond:" + command + ", Process:" + process);
        return process;
    }
}
