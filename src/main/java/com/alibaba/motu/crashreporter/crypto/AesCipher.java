/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a 128-bit key
 * derived from the seed string by PBKDF2 with HMAC-SHA1, a fixed salt and 10000 iterations.
 * encrypt puts the cipher's random IV in front of the ciphertext and hex-encodes both together.
 * decrypt parses that hex, reads the first block as the IV and decrypts the rest, so it only
 * reverses output of encrypt made with the same seed. Each method returns null when any step
 * throws.
 */
package com.alibaba.motu.crashreporter.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
	private static final byte[] SALT = "motu.crashreporter".getBytes();

	/**
	 * 加密字符串
	 *
	 * @param seed
	 *            加密种子
	 * @param cleartext
	 *            字符串内容
	 *
	 * @return 加密后的字符串: the random IV, then the ciphertext, in hex
	 */
	public static String encrypt(String seed, String cleartext) {
		byte[] result = null;
		try {
			byte[] rawKey = deriveKey(seed.getBytes());
			byte[] clear = cleartext.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] iv = cipher.getIV();
			// The buffer starts as a copy of the IV, lengthened to fit the padded ciphertext; e.g.
			// a 16-byte IV and 20 input bytes give 16 + 32 = 48 bytes, or 96 hex characters.
			result = Arrays.copyOf(iv, iv.length + cipher.getOutputSize(clear.length));
			// The ciphertext is written straight after the IV in the same array.
			cipher.doFinal(clear, 0, clear.length, result, iv.length);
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
			// Each pair of hex characters becomes one byte, and an odd last character is ignored.
			byte[] enc = new byte[encrypted.length() / 2];
			for (int i = 0; i < enc.length; i++) {
				enc[i] = Integer.valueOf(
						encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
			}
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The AES block size, 16 bytes, matches the IV length that encrypt writes first.
			int ivLength = cipher.getBlockSize();
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(enc, 0, ivLength));
			byte[] result = cipher.doFinal(enc, ivLength, enc.length - ivLength);
			return new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] deriveKey(byte[] seed) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] raw = factory.generateSecret(new PBEKeySpec(new String(seed).toCharArray(), SALT, 10000, 128)).getEncoded();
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
		// The high nibble is written before the low one, and masking with 0x0f removes sign
		// extension, so byte -1 gives "FF".
		sb.append(digits.charAt((b >> 4) & 0x0f)).append(digits.charAt(b & 0x0f));
	}
}
