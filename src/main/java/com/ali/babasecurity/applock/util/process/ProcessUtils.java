package com.ali.babasecurity.applock.util.process;

import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Process lookups through /proc.
 */
public final class ProcessUtils {

    /**
     * The pids of the other processes that run under the same uid as the given pid (the app's
     * other processes), read from /proc/<pid>/status. Empty when /proc cannot be read.
     */
    public static List<Integer> getRelatedPids(int pid) {
        List<Integer> pids = new ArrayList<Integer>();
        int uid = readUid(pid);
        if (uid < 0) {
            uid = Process.myUid();
        }
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return pids;
        }
        for (File entry : entries) {
            int other;
            try {
                other = Integer.parseInt(entry.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            if (other != pid && readUid(other) == uid) {
                pids.add(other);
            }
        }
        return pids;
    }

    private static int readUid(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (Exception e) {
            // unreadable process
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return -1;
    }
}
