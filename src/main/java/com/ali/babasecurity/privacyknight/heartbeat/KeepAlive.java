package com.ali.babasecurity.privacyknight.heartbeat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.applock.util.process.ProcessUtils;

import java.util.List;

/**
 * Keeps a service running on old systems (API 19 and before), where it is not restarted on its
 * own.
 */
public final class KeepAlive {

    /**
     * Starts the service and answers the pid of the app's other process that now runs it, or 0
     * when it could not be started (or runs in this process).
     */
    public static int startService(Context context, Intent intent) {
        ComponentName started;
        try {
            started = context.startService(intent);
        } catch (Exception e) {
            return 0;
        }
        if (started == null) {
            return 0;
        }
        List<Integer> pids = ProcessUtils.getRelatedPids(android.os.Process.myPid());
        return pids.isEmpty() ? 0 : pids.get(0);
    }
}
