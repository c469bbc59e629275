package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.log.config.Config;

/**
 * The clean-up ConfigUpdater submits when the server's "cdb" is above the local clean version.
 */
final class DbCleaner$1 implements Runnable {
    @Override
    public void run() {
        JSONObject root = JSON.parseObject(Config.getAppMonitorConfig());
        JSONObject system = root == null ? null : root.getJSONObject("SYSTEM");
        if (system != null) {
            DbCleaner.clean(system.getIntValue("cdb"));
        }
    }
}
