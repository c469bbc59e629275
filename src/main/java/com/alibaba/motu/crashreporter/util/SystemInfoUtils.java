package com.alibaba.motu.crashreporter.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.motu.crashreporter.log.CrashLog;
import com.alibaba.motu.crashreporter.sender.reflect.ReflectUtils;

public final class SystemInfoUtils {
    public static String getHotPatchVersion() {
        String str = null;
        try {
            // Reflection lets the reporter run without the hot-patch class; any failure logs and
            // returns null.
            Object a2 = ReflectUtils.invokeStaticMethod("com.taobao.updatecenter.hotpatch.HotPatchManager", "getInstance");
            if (a2 != null) {
                Object a3 = ReflectUtils.invokeMethod(a2, "getPatchSuccessedVersion");
                if (a3 != null) {
                    str = String.valueOf(a3);
                }
            }
        } catch (Exception e) {
            Log.e("MotuCrashReporter", "hotpatch class notFound，is not a crash!");
        }
        return str;
    }

    public static String getStringResource(Context context, String str) {
        int i;
        String str2 = null;
        if (context != null) {
            try {
                // getIdentifier gives 0 when no string resource has this name. A lookup error also
                // sets 0, and both cases return null.
                i = context.getResources().getIdentifier(str, "string", context.getPackageName());
            } catch (Exception e) {
                CrashLog.logError("getString Id error", e);
                i = 0;
            }
            if (i != 0) {
                str2 = context.getString(i);
            }
        }
        return str2;
    }
}
