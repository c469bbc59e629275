package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Alibaba SecurityGuard's SecurityGuardManager (maker's own SDK, not available).
 * Static data encryption is AES-GCM with a key derived from the key name and the type number;
 * the result is Base64 of iv + ciphertext. Decrypting data it did not make gives "" (the tag
 * check fails). signRequest is an HMAC-SHA256 over the sorted parameters, keyed by the app key.
 */
public final class SecurityGuardManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static SecurityGuardManager instance;

    private final ISecureSignatureComponent signature = new ISecureSignatureComponent() {
        @Override
        public String signRequest(SecurityGuardParamContext context) {
            if (context == null) {
                return null;
            }
            try {
                String key = context.appKey == null ? "" : context.appKey;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec((key + "#" + context.requestType).getBytes(UTF8), "HmacSHA256"));
                Map<String, String> sorted = new TreeMap<String, String>();
                if (context.paramMap != null) {
                    sorted.putAll(context.paramMap);
                }
                for (Map.Entry<String, String> e : sorted.entrySet()) {
                    mac.update((e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()) + "&").getBytes(UTF8));
                }
                return hex(mac.doFinal());
            } catch (Exception e) {
                return null;
            }
        }
    };

    private final IStaticDataEncryptComponent staticEncrypt = new IStaticDataEncryptComponent() {
        @Override
        public String staticSafeEncrypt(int type, String key, String data) {
            if (key == null || data == null) {
                return null;
            }
            try {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keyOf(type, key), new GCMParameterSpec(128, iv));
                byte[] body = cipher.doFinal(data.getBytes(UTF8));
                byte[] out = new byte[iv.length + body.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(body, 0, out, iv.length, body.length);
                return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String staticSafeDecrypt(int type, String key, String data) {
            if (key == null || data == null) {
                return "";
            }
            try {
                byte[] in = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
                if (in.length < 12 + 16) {
                    return "";
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keyOf(type, key), new GCMParameterSpec(128, in, 0, 12));
                return new String(cipher.doFinal(in, 12, in.length - 12), UTF8);
            } catch (Exception e) {
                return "";
            }
        }
    };

    private SecurityGuardManager() {
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return signature;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return staticEncrypt;
    }

    /** AES-128 key from SHA-256 of the type and key name; the local server derives the same. */
    static SecretKeySpec keyOf(int type, String key) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((type + ":" + key).getBytes(UTF8));
        return new SecretKeySpec(d, 0, 16, "AES");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
