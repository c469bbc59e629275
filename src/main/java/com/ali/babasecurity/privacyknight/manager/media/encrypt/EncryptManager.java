/*
 * Singleton entry point holding one XorFileEncryptor, created in the private constructor and
 * reached through InstanceHolder.instance. Decryption is passed straight through, but any non-OK
 * result is also reported as an analytics event carrying both paths and the numeric code.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

import com.ali.babasecurity.analytics.StatisticsFacade;

import java.util.HashMap;

/**
 * 加密文件管理.
 */

public final class EncryptManager {
    public FileEncryptor encryptor;
    public HashMap<String, String> params = new HashMap<>(2);

    private EncryptManager() {
        encryptor = new XorFileEncryptor();
    }

    public static final class InstanceHolder {
        public static EncryptManager instance = new EncryptManager();
    }

    public EncryptResult decryptFile(String srcPath, String destPath) {
        // False keeps the encrypted source after decryption.
        EncryptResult result = encryptor.decryptFile(srcPath, destPath, false);
        if (result.resultCode != ResultCode.OK) {
            params.put("description", "src_path = " + srcPath + " dest_path=" + destPath + " result_code=" + result.resultCode.code);
            StatisticsFacade.trackEvent("err_decrypt_file", params);
        }
        return result;
    }

    public boolean isEncrypted(String filePath) {
        return encryptor.isEncrypted(filePath);
    }

}
