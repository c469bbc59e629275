package com.alibaba.motu.crashreporter.storage;

import android.content.Context;

import com.alibaba.motu.crashreporter.model.CrashRecord;
import com.alibaba.motu.crashreporter.model.InfoKey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Stand-in for Motu's crash store: each record is written as text to
 * files/motu_crash/<type>_<time>.log, its log extras after it.
 */
public class CrashStore {
    private static CrashStore instance;
    private final File dir;

    private CrashStore(Context context) {
        dir = new File(context.getFilesDir(), "motu_crash");
    }

    public static synchronized CrashStore getInstance(Context context) {
        if (instance == null) {
            instance = new CrashStore(context);
        }
        return instance;
    }

    public synchronized File save(CrashRecord record, Map<InfoKey, String> infos) {
        try {
            dir.mkdirs();
            File file = new File(dir, record.type + "_" + record.time + ".log");
            StringBuilder text = new StringBuilder(record.toString());
            if (infos != null) {
                for (Map.Entry<InfoKey, String> e : infos.entrySet()) {
                    text.append("\n--- ").append(e.getKey()).append(" ---\n").append(e.getValue());
                }
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
