package com.ali.babasecurity.privacyknight.manager.media.loader;

import android.text.TextUtils;

import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptManager;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public final class MediaFileModel implements MediaTarget {
    private String path;
    private String tempPath;

    public MediaFileModel(String path) {
        this.path = path;
        // The temp name is fixed at construction and unique per model. Every
        // getFilePath call on one model rewrites the same file.
        tempPath = MediaHider.getTempPath() + UUID.randomUUID() + ".temp";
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
        try {
            if (!TextUtils.isEmpty(tempPath)) {
                File file = new File(tempPath);
                // The decrypted copy is removed now; if that fails, deletion waits until the process exits.
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
