package com.ali.babasecurity.privacyknight.manager.media.loader;

import android.text.TextUtils;

import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptManager;
import com.pnf.dex2jar0;

import java.io.File;
import java.io.InputStream;

public final class MediaFileModel implements MediaTarget {
    private String path;
    private String tempPath;

    public MediaFileModel(String path) {
        this.path = path;
        // The temp name is fixed at construction from the current time in milliseconds. Every
        // getFilePath call on one model rewrites the same file.
        tempPath = MediaHider.getTempPath() + System.currentTimeMillis() + ".temp";
    }


    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final InputStream openStream() {
        // Only file access is supported. Stream reading returns null.
        return null;
    }

    @Override
    public final String getFilePath() {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        String filePath = path;
        EncryptManager encryptManager = EncryptManager.InstanceHolder.instance;
        if (encryptManager.isEncrypted(path)) {
            // Encrypted media is decrypted into a temporary file first
            encryptManager.decryptFile(path, tempPath);
            filePath = tempPath;
        }
        return filePath;
    }


    @Override
    public final void cleanup() {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        try {
            if (!TextUtils.isEmpty(tempPath)) {
                File file = new File(tempPath);
                // Deletion waits until the process exits, so the decrypted copy stays on disk
                // until then.
                file.deleteOnExit();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
