package com.taobao.tao.log;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's LogController. Logging is on only while the switch f is set and, when e is set, until
 * the end time c; a record passes when its level is at least as severe as its tag's level in a,
 * or else the global level b. The blocks written to .tlog files are AES (CBC, a random IV in front
 * of each block) with a key made from the app key, so decrypt() reads them back.
 */
public final class TLogController implements LogController {
    private static final TLogController INSTANCE = new TLogController();

    /** Per-tag levels (null: every tag uses b). */
    public Map<String, LogLevel> a;
    /** Global level. */
    public LogLevel b = LogLevel.E;
    /** End time in ms. */
    public long c;
    public Context d;
    /** Whether the end time applies. */
    public boolean e;
    /** The switch. */
    public boolean f;
    /** The app version changed since the saved settings. */
    public boolean g;
    private boolean professionLogEnabled;

    public static TLogController c() {
        return INSTANCE;
    }

    /** Sets the global level from a name: V/VERBOSE, D/DEBUG, I/INFO, W/WARN, E/ERROR, L. */
    public final void b(String levelName) {
        LogLevel level = LogUtils.toLogLevel(levelName);
        if (level != null) {
            b = level;
        }
    }

    @Override
    public LogLevel getLogLevel() {
        return b;
    }

    /** Command 3 passes the end time here. */
    @Override
    public void setMemoryLimit(long endTime) {
        c = endTime;
    }

    @Override
    public void setTagLevels(Map<String, LogLevel> tagLevel) {
        a = tagLevel;
    }

    @Override
    public void setEnabled(boolean enable) {
        f = enable;
    }

    @Override
    public boolean isLoggable(LogLevel logLevel, String tag) {
        if (!f || logLevel == null || (e && System.currentTimeMillis() > c)) {
            return false;
        }
        LogLevel limit = b;
        Map<String, LogLevel> tags = a;
        if (tags != null && tag != null && tags.containsKey(tag)) {
            limit = tags.get(tag);
        }
        return limit != null && logLevel.priority <= limit.priority;
    }

    @Override
    public boolean isLogLengthValid(String content) {
        return content != null && content.length() <= 51200;
    }

    @Override
    public byte[] encrypt(byte[] logContent) {
        return crypt(Cipher.ENCRYPT_MODE, logContent);
    }

    /** The reverse of encrypt (for reading .tlog blocks back). */
    public byte[] decrypt(byte[] block) {
        return crypt(Cipher.DECRYPT_MODE, block);
    }

    private static byte[] crypt(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(("tlog:" + LogInitializer.getAppKey()).getBytes("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(mode, keySpec, new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
            cipher.init(mode, keySpec);
            byte[] iv = cipher.getIV();
            byte[] block = Arrays.copyOf(iv, iv.length + cipher.getOutputSize(data.length));
            cipher.doFinal(data, 0, data.length, block, iv.length);
            return block;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Command 3 passes the level names here. */
    @Override
    public void setAppKey(String levels) {
        b(levels);
    }

    @Override
    public void setProfessionLogEnabled(boolean isEnable) {
        professionLogEnabled = isEnable;
    }

    @Override
    public boolean isProfessionLogEnabled() {
        return professionLogEnabled;
    }
}
