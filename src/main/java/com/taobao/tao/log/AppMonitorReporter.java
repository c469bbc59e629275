package com.taobao.tao.log;

public final class AppMonitorReporter {
    public static void report(String str, String str2, String str3, String str4) {
        // Passes the arguments through with a fixed "1" as the fourth value.
        com.alibaba.mtl.appmonitor.AppMonitor.Alarm.commitFail(str, str2, str3, "1", str4);
    }
}
