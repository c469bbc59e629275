/*
 * Device admin receiver that overrides onReceive and, after IntentChecker validation, dispatches
 * only the enabled and disabled actions to onEnabled and onDisabled. Other admin broadcasts get no
 * handling, because the base class dispatch is never called.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.util.IntentChecker;

public class PreventUninstallReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentChecker.isValid(intent)) {
            return;
        }

        String action = intent.getAction();
        if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals(action)) {
            onEnabled(context, intent);
        } else if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals(action)) {
            onDisabled(context, intent);
        }
    }
}
