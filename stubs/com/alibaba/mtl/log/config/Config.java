package com.alibaba.mtl.log.config;

/**
 * Stand-in for the mtl log store's settings: the AppMonitor config string from the config centre
 * and the upload periods (seconds in the config, ms when read).
 */
public class Config {
    public static volatile boolean discardAp = false;
    private static volatile String appMonitorConfig;
    private static volatile long backgroundPeriod = 300000L;
    private static volatile long foregroundPeriod = 30000L;

    public static String getAppMonitorConfig() {
        return appMonitorConfig;
    }

    public static void setAppMonitorConfig(String config) {
        appMonitorConfig = config;
    }

    public static void setBackgroundInterval(String seconds) {
        backgroundPeriod = Long.parseLong(seconds.trim()) * 1000L;
    }

    public static void setForegroundInterval(String seconds) {
        foregroundPeriod = Long.parseLong(seconds.trim()) * 1000L;
    }

    public static long getBackgroundPeriod() {
        return backgroundPeriod;
    }

    public static long getForegroundPeriod() {
        return foregroundPeriod;
    }
}
