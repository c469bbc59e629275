package com.alibaba.motu.crashreporter.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
	/**
	 * 加密字符串
	 *
	 * @param seed
	 *            加密种子
	 * @param cleartext
	 *            字符串内容
	 *
	 * @return 加密后的字符串
	 */
	public static String encrypt(String seed, String cleartext) {
		byte[] result = null;
		try {
			byte[] rawKey = deriveKey(seed.getBytes());
			byte[] clear = cleartext.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
					new IvParameterSpec(new byte[cipher.getBlockSize()]));
			result = cipher.doFinal(clear);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			return toHex(result);
		} else {
			return null;
		}
	}

	/**
	 * 解密字符串
	 *
	 * @param seed
	 *            加密种子
	 * @param encrypted
	 *            需要进行解密的字符串
	 *
	 * @return 解密后的字符串
	 */
	public static String decrypt(String seed, String encrypted) {
		try {
			byte[] rawKey = deriveKey(seed.getBytes());
			byte[] enc = new byte[encrypted.length() / 2];
			for (int i = 0; i < enc.length; i++) {
				enc[i] = Integer.valueOf(
						encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
			}
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,
					new IvParameterSpec(new byte[cipher.getBlockSize()]));
			byte[] result = cipher.doFinal(enc);
			return new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] deriveKey(byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	private static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private final static String digits = "0123456789ABCDEF";

	private static void appendHex(StringBuffer sb, byte b) {
		sb.append(digits.charAt((b >> 4) & 0x0f)).append(digits.charAt(b & 0x0f));
	}
}
