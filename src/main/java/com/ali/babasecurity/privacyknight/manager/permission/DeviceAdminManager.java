/*
 * Lazily created singleton that checks whether PreventUninstallReceiver is an active device admin
 * and opens the system screen to activate it. Both public fields are built from
 * PrivacyShieldApplication's instance when the singleton is first constructed, so the application
 * object must already exist by then. isAdminActive and requestAdminActivation both go through the
 * same DevicePolicyManager and component.
 */
package com.ali.babasecurity.privacyknight.manager.permission;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.receiver.PreventUninstallReceiver;

public class DeviceAdminManager {

    /**
     * 本类的实例。
     */
    private static volatile DeviceAdminManager instance = null;

    /**
     * The Device policy manager.
     */

    public DevicePolicyManager devicePolicyManager = (DevicePolicyManager) PrivacyShieldApplication.getInstance()
            .getSystemService(Context.DEVICE_POLICY_SERVICE);

    /**
     * The Current device admin component.
     */
    public ComponentName adminComponent = new ComponentName(PrivacyShieldApplication.getInstance(),
            PreventUninstallReceiver.class);

    private DeviceAdminManager() {
    }

    /**
     * Double-checked locking: the volatile field lets a thread that skips the lock still see a
     * fully constructed instance.
     */
    public static DeviceAdminManager getInstance() {
        if (instance == null) {
            synchronized (DeviceAdminManager.class) {
                if (instance == null) {
                    instance = new DeviceAdminManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判断应用是否已经是设备管理员
     * @return 是否已经是设备管理员
     */
    public final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * The user's choice comes back to the activity's onActivityResult under request code 1003. Any
     * exception, such as no activity handling the action, is only logged, so a failure leaves no
     * trace besides the log.
     */
    public final void requestAdminActivation(Activity activity) {
        try {
            // get activation to admin
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.j2));
            activity.startActivityForResult(intent, 1003);
        } catch (Exception e) {
            LogUtil.error("UninstallManager", e.toString());
        }
    }

}
