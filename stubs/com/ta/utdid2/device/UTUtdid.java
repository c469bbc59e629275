package com.ta.utdid2.device;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Stand-in for the utdid device id SDK: a random id made once and kept in the app's files
 * (files/utdid), so it stays the same across starts.
 */
public class UTUtdid {
    private static UTUtdid instance;
    private final File file;
    private String value;

    private UTUtdid(Context context) {
        file = new File(context.getFilesDir(), "utdid");
    }

    public static synchronized UTUtdid instance(Context context) {
        if (instance == null) {
            instance = new UTUtdid(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized String getValue() {
        if (value == null) {
            try {
                if (file.exists()) {
                    RandomAccessFile in = new RandomAccessFile(file, "r");
                    byte[] data = new byte[(int) in.length()];
                    in.readFully(data);
                    in.close();
                    value = new String(data, "UTF-8").trim();
                }
                if (value == null || value.length() == 0) {
                    value = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(value.getBytes("UTF-8"));
                    out.close();
                }
            } catch (Exception e) {
                value = "";
            }
        }
        return value;
    }
}
