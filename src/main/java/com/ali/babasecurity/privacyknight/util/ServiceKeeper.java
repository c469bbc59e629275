/*
 * On API 19 and below, while at least one package is locked, makes sure a related process is
 * running, remembering its pid in servicePid across calls.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.applock.util.process.ProcessUtils;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.privacyknight.heartbeat.KeepAlive;

import java.io.File;
import java.util.List;

public final class ServiceKeeper {

    /**
     * 0 means no pid is known yet; only a positive value is reused.
     */
    private static int servicePid = 0;

    public static void keepServiceAlive() {
        int SDK = Build.VERSION.SDK_INT;

        if (SDK <= Build.VERSION_CODES.KITKAT) {
            if (AppLockManager.getInstance().getLockedPackages().size() > 0) {
                int pid = -1;
                // A cached pid is reused only while its process is still running.
                if (servicePid > 0 && new File("/proc/" + servicePid).exists()) pid = servicePid;
                else {
                    // The first related pid wins. An empty list leaves pid at -1 and servicePid as
                    // it was.
                    List<Integer> pidList = ProcessUtils.getRelatedPids(Process.myPid());
                    if (pidList.size() > 0) {
                        pid = pidList.get(0);
                        servicePid = pid;
                    }
                }

                // When no live process is found, starts PrivacyService with the KEEPALIVE action
                // through KeepAlive and caches the pid it reports if that pid is positive.
                if (pid <= 0) {
                    Intent intent = new Intent(PrivacyShieldApplication.getInstance(), PrivacyService.class);
                    intent.setAction("android.intent.action.KEEPALIVE");
                    pid = KeepAlive.startService(PrivacyShieldApplication.getInstance(),intent);
                    if (pid > 0) {
                        servicePid = pid;
                    }
                }
            }
        }
    }
}
