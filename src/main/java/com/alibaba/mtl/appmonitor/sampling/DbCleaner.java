package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.log.config.Config;
import com.alibaba.mtl.log.util.Logger;

/**
 * The local clean version: the config's SYSTEM "cdb" above it asks for a clean-up of the stored
 * events (CleanFromConfigTask), which then records the version it cleaned to.
 */
public final class DbCleaner {
    private static volatile int cleanVersion = 0;

    public static int getCleanVersion() {
        return cleanVersion;
    }

    static void clean(int version) {
        SampleRegistry registry = SampleRegistry.getInstance();
        synchronized (registry) {
            // Forget the applied config so the next update reloads every rule.
            registry.config = null;
        }
        cleanVersion = version;
        Logger.log("DbCleaner", "cleaned to version", Integer.valueOf(version));
    }

    /**
     * The clean-up ConfigUpdater submits when the server's "cdb" is above the local clean version.
     */
    static final class CleanFromConfigTask implements Runnable {
        @Override
        public void run() {
            JSONObject root = JSON.parseObject(Config.getAppMonitorConfig());
            JSONObject system = root == null ? null : root.getJSONObject("SYSTEM");
            if (system != null) {
                DbCleaner.clean(system.getIntValue("cdb"));
            }
        }
    }
}
