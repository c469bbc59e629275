/*
 * Gives two lookups that return null instead of failing. One reads a hot-patch version through
 * reflection calls made by name. The other reads an app string resource by its name.
 */
package com.alibaba.motu.crashreporter.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.motu.crashreporter.log.CrashLog;
import com.alibaba.motu.crashreporter.sender.reflect.ReflectUtils;

public final class SystemInfoUtils {
    /**
     * Returns null if the manager instance or its version is null, or if any exception occurs,
     * such as the class being absent at runtime. A non-null version is turned into text with
     * String.valueOf.
     */
    public static String getHotPatchVersion() {
        String version = null;
        try {
            Object hotPatchManager = ReflectUtils.invokeStaticMethod("com.taobao.updatecenter.hotpatch.HotPatchManager", "getInstance");
            if (hotPatchManager != null) {
                Object patchVersion = ReflectUtils.invokeMethod(hotPatchManager, "getPatchSuccessedVersion");
                if (patchVersion != null) {
                    version = String.valueOf(patchVersion);
                }
            }
        } catch (Exception e) {
            Log.e("MotuCrashReporter", "hotpatch class notFound，is not a crash!");
        }
        return version;
    }

    /**
     * Returns null when context is null or no string resource matches the name. For an unknown
     * name, getIdentifier returns 0, and a thrown lookup is also mapped to 0, so getString is
     * skipped.
     */
    public static String getStringResource(Context context, String name) {
        int resId;
        String value = null;
        if (context != null) {
            try {
                resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
            } catch (Exception e) {
                CrashLog.logError("getString Id error", e);
                resId = 0;
            }
            if (resId != 0) {
                value = context.getString(resId);
            }
        }
        return value;
    }
}
