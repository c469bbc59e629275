/*
 * Finds the current process name and tells whether the app's main process is in the foreground.
 * getProcessName first reads /proc/self/cmdline. It accepts that name only if it starts with the
 * package name and, once trimmed, is one of the known names. Otherwise it searches the
 * ActivityManager's running processes for the current pid. A name found either way is cached in a
 * static field and returned on later calls; when neither source yields one, the package name is
 * returned without caching.
 */
package com.ali.babasecurity.privacyknight.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

public final class ProcessUtils {

    private static String cachedProcessName = null;

    /**
     * Names accepted from cmdline: the package itself and its :daemon process.
     */
    private static final HashSet<String> knownProcessNames = new HashSet<String>();

    static {
        knownProcessNames.add("com.ali.babasecurity.privacyknight");
        knownProcessNames.add("com.ali.babasecurity.privacyknight:daemon");
    }

    public static String getProcessName(Context context) {
        if (cachedProcessName != null) {
            return cachedProcessName;
        }

        {
            FileInputStream in = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            File cmdlineFile = new File("/proc/self/cmdline");
            if (cmdlineFile.exists()) {
                try {
                    in = new FileInputStream(cmdlineFile);
                    isr = new InputStreamReader(in, "UTF-8");
                    br = new BufferedReader(isr);
                    String processNameLine = br.readLine();
                    if (!TextUtils.isEmpty(processNameLine)
                            && processNameLine.startsWith(context.getPackageName())) {
                        // cmdline ends each argument with a NUL character, which readLine keeps;
                        // trim strips it because it is below space, so the name can match the set.
                        processNameLine = processNameLine.trim();
                        if (knownProcessNames.contains(processNameLine)) {
                            LogUtil.info("jabe", "get cur process name by cmdline : " + processNameLine
                                    + " #" + processNameLine.length());
                            cachedProcessName = processNameLine;
                            return processNameLine;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Whenever br is non-null the other two streams are as well, so one check
                        // covers all three closes.
                        if (br != null) {
                            br.close();
                            isr.close();
                            in.close();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        {
            int pid = android.os.Process.myPid();
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
                // A null or empty list ends the lookup with the package name, which is not cached,
                // so a later call tries again.
                if (procInfo == null || procInfo.size() <= 0) {
                    return context.getPackageName();
                }
                for (ActivityManager.RunningAppProcessInfo info : procInfo) {
                    // Only the entry whose pid equals this process's pid counts, and entries with
                    // an empty name are skipped.
                    if (info != null && info.pid == pid && !TextUtils.isEmpty(info.processName)) {
                        cachedProcessName = info.processName;
                        return cachedProcessName;
                    }
                }
            } catch (Exception e) {
            }
            // Reached after an exception or when no entry matches; the package name is returned
            // but not cached.
            return context.getPackageName();
        }
    }

    /**
     * True only if some process is named exactly as the package, the main process, and has
     * IMPORTANCE_FOREGROUND; processes such as :daemon are never checked.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String myPackage = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (procList == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            if (info.processName.equals(myPackage)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
