/*
 * Contract for a reversible file cipher: convert between two paths, decrypt into memory, detect
 * the format, or read only the stored header.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

import android.content.ContentValues;

public interface FileEncryptor {
    EncryptResult encryptFile(String srcPath, String destPath, ContentValues values);
    EncryptResult decryptFile(String srcPath, String destPath, boolean decryptDelete);
    byte[] decryptToBytes(String srcPath);
    boolean isEncrypted(String filePath);
    EncryptHeader getHeader(String filePath);
}
