/*
 * Treats a permission as held only if both the runtime grant and, from API 19, the matching app-op
 * allow it.
 */
package com.ali.babasecurity.privacyknight.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    public static boolean hasPermission(Context context, String permission, String permissionOps) {
        boolean has = true;
        try {
            has = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // checkOp with an op name exists from KitKat. If a check throws, has keeps its
                // last value: true when the first check threw, or the grant result when the app-op
                // check did.
                has = has && (appOpsManager.checkOp(permissionOps, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }
}
