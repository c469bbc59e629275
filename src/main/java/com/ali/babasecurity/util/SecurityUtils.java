/*
 * Wraps the security SDK's static data encryption, keyed by a value from AppConfig, and computes
 * MD5 digests of a file, a byte array or a UTF-8 string. File and byte-array digests come out as
 * 32 lowercase hex characters through toHexString; the string digest instead joins each byte as a
 * signed decimal number. A missing SDK component or a failed digest setup gives an empty string
 * instead of an error.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.text.TextUtils;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.log.LogUtil;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 安全加密工具类
 */
public final class SecurityUtils {
    private static char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns an empty string when the SDK manager or its encryption component is missing, or when
     * the SDK itself returns null.
     */
    public static final String encrypt(Context context,
                                       String strToEncrypt) {
        SecurityGuardManager securityGuardManager = SecurityGuardManager
                .getInstance(context);
        if (null == securityGuardManager) {
            return "";
        }
        IStaticDataEncryptComponent dataEncryProc = securityGuardManager
                .getStaticDataEncryptComp();
        if (null == dataEncryProc) {
            return "";
        }
        String strMagicNumber = AppConfig.Keys.getStaticKey();
        String strRstResult = dataEncryProc.staticSafeEncrypt(16,
                strMagicNumber, strToEncrypt);
        if (strRstResult == null) {
            return "";
        }
        return strRstResult;
    }

    /**
     * Unlike encrypt, an exception thrown by the SDK call is logged and swallowed, so the result
     * is then the empty string it started as.
     */
    public static final String decrypt(Context context,
                                       String strToDecrypt) {
        SecurityGuardManager securityGuardManager = SecurityGuardManager
                .getInstance(context);
        if (null == securityGuardManager) {
            return "";
        }
        IStaticDataEncryptComponent dataEncryProc = securityGuardManager
                .getStaticDataEncryptComp();
        if (null == dataEncryProc) {
            return "";
        }
        String strRstResult = "";
        try {
            String strMagicNumber = AppConfig.Keys.getStaticKey();
            strRstResult = dataEncryProc.staticSafeDecrypt(16,
                    strMagicNumber, strToDecrypt);


            if (strRstResult == null) {
                return "";
            }

        } catch (Exception e) {
            LogUtil.error("SecurityUtils", e.getMessage());
        }
        return strRstResult;
    }

    /**
     * Streams the file in 1024-byte chunks into the digest; a missing or unreadable file gives an
     * empty string, and the finally block closes the stream on every path.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            MessageDigest digester = MessageDigest.getInstance("MD5");
            if (digester == null) {
                return "";
            }
            while ((len = in.read(buffer)) > 0) {
                digester.update(buffer, 0, len);
            }
            return toHexString(digester.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 把一个byte array转换成一个字符串
     */
    private static String toHexString(byte[] bytes) {
        // Writes two characters per byte, high nibble first; e.g. 0x3A gives "3a", and -1 (0xFF)
        // gives "ff" because masking strips the sign extension before the shift.
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for(byte value: bytes) {
            result.append(HEX_DIGITS[(value & 0xf0) >>> 4]).append(HEX_DIGITS[value & 0xf]);
        }
        return result.toString();
    }

    /**
     * 计算字符串的MD5，各字节以有符号十进制数拼接
     *
     * @param clearString
     * @return
     */
    public static final String md5Decimal(String clearString) {
        // Null or empty input returns an empty string without hashing.
        if (TextUtils.isEmpty(clearString)) {
            return "";
        }

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(clearString.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // 各字节按十进制拼接
            StringBuilder sBuilder = new StringBuilder();
            // Each digest byte is appended as Java's signed value from -128 to 127, with no
            // separator or padding, so the length varies; e.g. bytes 0x0A then 0xFF append "10-1".
            for (byte bs : messageDigest) {
                sBuilder.append(bs);
            }

            return sBuilder.toString();
        } catch (NoSuchAlgorithmException e1) {
            LogUtil.error("SecurityUtils", e1.toString());
        } catch (UnsupportedEncodingException e) {
            LogUtil.error("SecurityUtils", e.toString());
        }

        return "";
    }

    /**
     * Hex MD5 of the whole array, in the same format as getFileMd5.
     */
    public static String getMd5(byte[] data) {
        MessageDigest md5 = null;
        try {

            md5 = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        if (md5 == null) {
            return "";
        }
        md5.update(data);
        return toHexString(md5.digest());
    }

}
