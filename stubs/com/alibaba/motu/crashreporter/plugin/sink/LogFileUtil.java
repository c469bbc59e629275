package com.alibaba.motu.crashreporter.plugin.sink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stand-in for Motu's log dumper: reads a logcat buffer ("" the main one) with "logcat -d";
 * null when logcat cannot be run.
 */
public class LogFileUtil {
    public static String readLog(String buffer, boolean withBufferOption) {
        try {
            ProcessBuilder pb = withBufferOption
                    ? new ProcessBuilder("logcat", "-d", "-v", "time", "-b", buffer)
                    : new ProcessBuilder("logcat", "-d", "-v", "time");
            Process p = pb.redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0 && out.size() < 200 * 1024; ) {
                out.write(buf, 0, n);
            }
            in.close();
            p.destroy();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
