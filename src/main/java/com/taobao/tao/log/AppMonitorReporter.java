package com.taobao.tao.log;

public final class AppMonitorReporter {
    public static void report(String module, String monitorPoint, String arg, String errorMsg) {
        // Passes the arguments through with a fixed "1" as the error code.
        com.alibaba.mtl.appmonitor.AppMonitor.Alarm.commitFail(module, monitorPoint, arg, "1", errorMsg);
    }
}
