/*
 * Stores a file in a small container: a 7-byte marker, a 4-byte big-endian length, the Base64 text
 * of a marshalled EncryptHeader, then the original bytes with only the first 64 KiB XORed by a
 * position-based key and the rest copied as is. encryptFile writes that layout and deletes the
 * source; decryptFile, decryptToBytes and getHeader all parse the same marker-length-header prefix
 * before reading on, while isEncrypted only compares the marker. decryptFile checks its output by
 * hashing the first 1 KiB and comparing with the MD5 that encryptFile stored. Exceptions are
 * caught and reported as analytics events instead of being thrown.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

import android.content.ContentValues;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * 基于异或加密的文件加解密.
 */

public final class XorFileEncryptor implements FileEncryptor {

    /**
     * Reused for every error report, so each failure overwrites the previous description.
     */
    private HashMap<String, String> extras = new HashMap<>(1);

    private static final String XOR_ENCRYPTOR = "XorEncryptor";
    /**
     * Byte count of FLAG; every reader seeks this far to reach the length int, so it must equal
     * FLAG.getBytes().length.
     */
    private static final int FLAG_LENGTH = 7;
    /**
     * Size of decryption's first read; it must be at least XOR_BUFFER_CAPACITY, or bytes that
     * encryption XORed would be copied back unchanged.
     */
    private static final int BUFFER_SIZE = 1024 * 64;
    private static final String FLAG = "@)!%!(@";
    private static final int XOR_BUFFER_CAPACITY = 1024 * 64;
    /**
     * Amount of plaintext hashed for the MD5 consistency check.
     */
    private static final int XOR_HEADER_SIZE = 1024;
    /**
     * Upper bound on the stored length int, checked before the header array is allocated.
     */
    private static final int MAX_HEADER_LENGTH = 1024 * 50;
    /**
     * Byte i of the payload is XORed with i % 128, so the key pattern 0..127 repeats every 128
     * bytes.
     */
    private static final int XOR_KEY = 128;

    @Override
    public EncryptResult encryptFile(String srcPath, String destPath, ContentValues values) {
        FileChannel srcChannel = null, destChannel = null;
        RandomAccessFile srcFile = null, destFile = null;
        EncryptResult encryptResult = new EncryptResult(ResultCode.OK);
        encryptResult.destPath = destPath;
        long start = System.currentTimeMillis();
        try {
            File pFile = new File(destPath).getParentFile();
            if (pFile != null && !pFile.exists()) {
                if (!pFile.mkdirs()) {
                    encryptResult = new EncryptResult(ResultCode.ERR_CREATE_PARENT_DIR_FAILED);
                    return encryptResult;
                }
            }
            srcFile = new RandomAccessFile(srcPath, "rw");
            srcChannel = srcFile.getChannel();
            destFile = new RandomAccessFile(destPath, "rw");
            // Truncates an existing destination so no tail from a longer earlier file survives.
            destFile.setLength(0);
            destChannel = destFile.getChannel();
            // A source shorter than 1 KiB leaves the rest of this array zero; decryptFile hashes
            // the same fixed-size array, so both sides still agree.
            byte[] headerData = new byte[XOR_HEADER_SIZE];
            srcFile.read(headerData);
            String md5 = SecurityUtils.getMd5(headerData);
            // Rewinds after hashing so the payload read below starts at byte 0.
            srcFile.seek(0);
            EncryptHeader header = new EncryptHeader();
            Parcel parcel = Parcel.obtain();
            header.md5 = md5;
            header.path = srcPath;
            header.values = values;
            header.writeToParcel(parcel, 0);
            LogUtil.debug(XOR_ENCRYPTOR, "File encrypt header size:" + parcel.dataCapacity());
            byte[] bytes = Base64.encode(parcel.marshall(), Base64.DEFAULT);
            destFile.write(FLAG.getBytes());
            // The length written is that of the Base64 text, not the raw parcel; for a 300-byte
            // header the payload starts at 7 + 4 + 300 = 311.
            destFile.writeInt(bytes.length);
            destFile.write(bytes);
            encryptResult.header = header;
            byte[] buffer = new byte[XOR_BUFFER_CAPACITY];
            // One read of up to 64 KiB; only these bytes are XORed.
            int n = srcFile.read(buffer);
            LogUtil.debug(XOR_ENCRYPTOR, "File encrypt length:" + n);
            xorBytes(buffer, n);
            destFile.write(buffer, 0, n);
            LogUtil.debug(XOR_ENCRYPTOR, "File encrypt done. Consume:" + (System.currentTimeMillis() - start));
            // The channel shares its position with srcFile, so transferFrom copies from byte n
            // onward; a 100 000-byte source sends 65 536 bytes through the buffer and 34 464 bytes
            // through the transfer.
            if (srcChannel.size() > n) {
                destChannel.transferFrom(srcChannel, destChannel.position(), srcChannel.size() - n);
            }
            // Flushes the content before the source is deleted.
            destChannel.force(false);
            // A failed delete is only logged; the result stays OK.
            boolean deleteResult = new File(srcPath).delete();
            LogUtil.debug(XOR_ENCRYPTOR, "Delete source file done:" + deleteResult);
            LogUtil.debug(XOR_ENCRYPTOR, "File size >= 64k, write other done. Consume:" + (System.currentTimeMillis() - start));
            parcel.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            extras.put("description", "src_path = " + srcPath + " dest_path=" + destPath + "encrypt exception=" + e.getMessage());
            StatisticsFacade.trackEvent("err_encrypt_file", extras);
            // A fresh result drops the destPath and header set earlier.
            encryptResult = new EncryptResult(ResultCode.ERR_EXCEPTION);
        } finally {
            closeQuietly(destChannel);
            closeQuietly(srcChannel);
            closeQuietly(srcFile);
            closeQuietly(destFile);
        }
        return encryptResult;
    }

    @Override
    public EncryptResult decryptFile(String srcPath, String destPath, boolean decryptDelete) {
        EncryptResult peResult = new EncryptResult(ResultCode.OK);
        RandomAccessFile srcFile = null, destFile = null;
        FileChannel srcChannel = null, destChannel = null;
        Parcel parcel = null;
        try {
            srcFile = new RandomAccessFile(srcPath, "rw");
            srcChannel = srcFile.getChannel();
            srcFile.seek(FLAG_LENGTH);
            // Skips the marker, then reads the big-endian length written by encryptFile.
            int headerLength = srcFile.readInt();
            if (headerLength > MAX_HEADER_LENGTH) {
                peResult = new EncryptResult(ResultCode.ERR_BAD_HEADER_LENGTH);
                return peResult;
            }
            byte[] bytes = new byte[headerLength];
            srcFile.read(bytes, 0, headerLength);
            parcel = Parcel.obtain();
            byte[] headerBytes = Base64.decode(bytes, Base64.DEFAULT);
            parcel.unmarshall(headerBytes, 0, headerBytes.length);
            // Unmarshalling leaves the position at the end, so it is rewound before the creator
            // reads fields.
            parcel.setDataPosition(0);
            EncryptHeader header = EncryptHeader.CREATOR.createFromParcel(parcel);
            peResult.header = header;
            // With no destination given, the file is restored to the path recorded at encryption
            // time.
            if (TextUtils.isEmpty(destPath)) {
                peResult.destPath = header.path;
                destPath = header.path;
            } else {
                peResult.destPath = destPath;
            }
            File pFile = new File(destPath).getParentFile();
            if (pFile != null && !pFile.exists()) {
                if (!pFile.mkdirs()) {
                    peResult = new EncryptResult(ResultCode.ERR_CREATE_PARENT_DIR_FAILED);
                    return peResult;
                }
            }
            destFile = new RandomAccessFile(destPath, "rw");
            destFile.setLength(0);
            destChannel = destFile.getChannel();
            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount = srcFile.read(buffer);
            // XOR undoes itself: a byte b stored at offset 5 as b ^ 5 becomes (b ^ 5) ^ 5 = b.
            xorBytes(buffer, readCount);
            LogUtil.debug(XOR_ENCRYPTOR, "File xor done.");
            destFile.write(buffer, 0, readCount);
            boolean delResult;
            // The file pointer now sits past the header and the first chunk, so the rest of the
            // payload is copied as is.
            if (srcChannel.size() - srcFile.getFilePointer() > 0) {
                destChannel.transferFrom(srcChannel, destChannel.position(), srcChannel.size() - srcFile.getFilePointer());
            }
            // Flushed before the written file is read back for the hash.
            destChannel.force(false);
            // The check reads the first 1 KiB of the written file, as encryptFile hashed it.
            byte[] headerData = new byte[XOR_HEADER_SIZE];
            destFile.seek(0);
            destFile.read(headerData);
            String md5 = SecurityUtils.getMd5(headerData);
            // On a mismatch the written destination stays on disk and the source is never deleted.
            if (!md5.equals(header.md5)) {
                peResult = new EncryptResult(ResultCode.ERR_MD5_INCONSISTENT);
                return peResult;
            }
            // The source is removed only after the hash matched and only when the caller asked for
            // it.
            if (decryptDelete) {
                delResult = new File(srcPath).delete();
                LogUtil.debug(XOR_ENCRYPTOR, "Delete source file done:" + delResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            extras.put("description", "src_path = " + srcPath + " dest_path=" + destPath + "decrypt exception=" + e.getMessage());
            StatisticsFacade.trackEvent("err_decrypt_file", extras);
            peResult = new EncryptResult(ResultCode.ERR_EXCEPTION);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
            closeQuietly(destChannel);
            closeQuietly(srcChannel);
            closeQuietly(srcFile);
            closeQuietly(destFile);
        }
        return peResult;
    }

    @Override
    public byte[] decryptToBytes(String srcPath) {
        FileChannel srcChannel = null;
        RandomAccessFile srcFile = null;
        byte[] result = null;
        Parcel parcel = null;
        try {
            // Read-only, unlike decryptFile, because nothing here is written.
            srcFile = new RandomAccessFile(srcPath, "r");
            srcChannel = srcFile.getChannel();
            srcFile.seek(FLAG_LENGTH);
            int headerLength = srcFile.readInt();
            // An oversized length returns null, as does any exception below.
            if (headerLength > MAX_HEADER_LENGTH) {
                return result;
            }
            byte[] bytes = new byte[headerLength];
            srcFile.read(bytes, 0, headerLength);
            parcel = Parcel.obtain();
            byte[] headerBytes = Base64.decode(bytes, Base64.DEFAULT);
            parcel.unmarshall(headerBytes, 0, headerBytes.length);
            parcel.setDataPosition(0);
            // The parsed header is not kept.
            EncryptHeader.CREATOR.createFromParcel(parcel);
            // Bytes from the current position to the end form the payload; the int cast caps it at
            // Integer.MAX_VALUE.
            int xorLength = (int) (srcChannel.size() - srcFile.getFilePointer());
            ByteBuffer buffer = ByteBuffer.allocate(xorLength);
            byte[] xorPart = new byte[BUFFER_SIZE];
            int readCount = srcFile.read(xorPart);
            xorBytes(xorPart, readCount);
            LogUtil.debug(XOR_ENCRYPTOR, "File xor decrypt done.");
            buffer.put(xorPart, 0, readCount);
            // Reads the rest from the channel's shared position into the buffer after the first
            // chunk, so array() holds the whole restored payload.
            srcChannel.read(buffer);
            result = buffer.array();
        } catch (Exception e) {
            e.printStackTrace();
            extras.put("description", "src_path = " + srcPath + "decryptToByte exception=" + e.getMessage());
            StatisticsFacade.trackEvent("err_decrypt_file", extras);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
            closeQuietly(srcChannel);
            closeQuietly(srcFile);
        }
        return result;
    }

    @Override
    public boolean isEncrypted(String filePath) {
        boolean result = false;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "r");
            byte[] attr = new byte[FLAG_LENGTH];
            file.read(attr);
            // The 7 bytes are decoded with the platform charset; a shorter or unreadable file
            // gives false.
            result = FLAG.equals(new String(attr));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(file);
        }
        return result;
    }

    @Override
    public EncryptHeader getHeader(String filePath) {
        EncryptHeader header = null;
        FileChannel destChannel = null;
        RandomAccessFile destFile = null;
        Parcel parcel = null;
        try {
            destFile = new RandomAccessFile(filePath, "r");
            destChannel = destFile.getChannel();
            // Same prefix parse as decryptFile, stopping once the header is built; null on an
            // oversized length or any exception.
            destFile.seek(FLAG_LENGTH);
            int headerLength = destFile.readInt();
            if (headerLength > MAX_HEADER_LENGTH) {
                return null;
            }
            byte[] bytes = new byte[headerLength];
            destFile.read(bytes, 0, headerLength);
            parcel = Parcel.obtain();
            byte[] headerBytes = Base64.decode(bytes, Base64.DEFAULT);
            parcel.unmarshall(headerBytes, 0, headerBytes.length);
            parcel.setDataPosition(0);
            header = EncryptHeader.CREATOR.createFromParcel(parcel);
        } catch (Exception e) {
            e.printStackTrace();
            extras.put("description", "src_path = " + filePath + " getHeader exception=" + e.getMessage());
            StatisticsFacade.trackEvent("err_decrypt_file", extras);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
            closeQuietly(destChannel);
            closeQuietly(destFile);
        }
        return header;
    }

    /**
     * Accepts null and only logs close errors, so one failure in a finally block does not skip the
     * closes after it.
     */
    private static void closeQuietly(RandomAccessFile f) {
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeQuietly(FileChannel f) {
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes at most min(length, 64 KiB) bytes and does nothing when length is zero or negative;
     * for example, index 200 is XORed with 72.
     */
    private static void xorBytes(byte[] buffer, int length) {
        int len = XOR_BUFFER_CAPACITY;
        for (int i = 0; i < len && i < length; i++) {
            buffer[i] = (byte) (buffer[i] ^ (i % XOR_KEY));
        }
    }
}
