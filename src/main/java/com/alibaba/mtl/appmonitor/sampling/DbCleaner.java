package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.mtl.log.util.Logger;

/**
 * The local clean version: the config's SYSTEM "cdb" above it asks for a clean-up of the stored
 * events (DbCleaner$1), which then records the version it cleaned to.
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
}
