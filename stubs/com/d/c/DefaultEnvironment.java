package com.d.c;

import android.content.Context;

import com.selrino.uploader.StorageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the ARUP upload SDK's default environment (obfuscated com.d.c.b_2): file access in
 * the app's files, identity from the subclass (app version, app key, environment index).
 */
public abstract class DefaultEnvironment implements StorageAdapter {
    private final Context context;

    public DefaultEnvironment(Context context) {
        this.context = context;
    }

    public abstract String getAppVersion();

    @Override
    public byte[] writeCache(Context context, String bizKey, byte[] payload) {
        return writeBytes(context, getCacheDir() + File.separator + bizKey, payload) == 0 ? payload : null;
    }

    @Override
    public byte[] readBytes(Context context, String path) {
        try {
            RandomAccessFile f = new RandomAccessFile(resolvePath(path), "r");
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            f.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int writeBytes(Context context, String path, byte[] data) {
        try {
            File f = new File(resolvePath(path));
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String getRootDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getCacheDir() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public String resolvePath(String path) {
        return path.startsWith(File.separator) ? path : getRootDir() + File.separator + path;
    }

    @Override
    public String getChannel() {
        return null;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
