/*
 * Supplies a media file to stream-based loading: openStream asks EncryptManager whether the path
 * is encrypted and, if so, decrypts the whole file into memory, otherwise opens the file directly.
 * It offers no readable file path and holds nothing to clean up.
 */
package com.ali.babasecurity.privacyknight.manager.media.loader;

import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class MediaDataFetcher implements MediaTarget {
    String path;

    public MediaDataFetcher(String path) {
        this.path = path;
    }

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final InputStream openStream() {
        InputStream inputStream = null;
        if (EncryptManager.InstanceHolder.instance.isEncrypted(path)) {
            EncryptManager encryptManager = EncryptManager.InstanceHolder.instance;
            byte[] data = encryptManager.encryptor.decryptToBytes(path);
            inputStream = new ByteArrayInputStream(data);
        } else {
            try {
                inputStream = new FileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                // A missing file is only printed, and openStream then returns null.
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    @Override
    public final String getFilePath() {
        return null;
    }

    @Override
    public final void cleanup() {

    }
}
