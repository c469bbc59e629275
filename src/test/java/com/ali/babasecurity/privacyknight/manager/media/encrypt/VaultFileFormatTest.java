/*
 * Checks XorFileEncryptor against the vault byte layout and its decrypt paths, using files in a
 * temporary folder. Each test writes a random original and encrypts it into a vault path. It then
 * either parses the vault bytes by hand or decrypts them and compares the result with the
 * original. The layout test reads the header back in the order it is built (tag, length, Base64,
 * Parcel) and checks every body byte. The decrypt tests cover restoring to the header's path, the
 * MD5 check on a changed body, and writing over a longer existing file.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Base64;

import com.ali.babasecurity.util.SecurityUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * The rules hiding rests on: a vault file is the tag "@)!%!(@", an int length, the Base64 of a
 * Parcel holding the EncryptHeader (original path, MD5 of the first 1 KiB, MediaStore values), then
 * the original with its first 64 KiB XORed with i % 128 and the rest as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VaultFileFormatTest {

    /**
     * A fresh folder for each test, removed afterwards, so tests do not see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] original(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // A fixed seed makes the original the same on every run.
        new Random(7).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    @Test
    public void vaultFileLayoutAndHeader() throws Exception {
        File src = new File(tmp.getRoot(), "DCIM/Camera/a.jpg");
        File dst = new File(tmp.getRoot(), ".do_not_delete_privacy_box/image/do_not_delete_x1");
        // 70 KiB crosses the 64 KiB boundary: bytes 0 to 65535 are XORed, and 65536 to 71679 stay
        // plain.
        byte[] data = original(src, 70 * 1024);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "a.jpg");

        EncryptResult result = new XorFileEncryptor().encryptFile(src.getPath(), dst.getPath(), cv);
        assertEquals(ResultCode.OK, result.resultCode);
        // Encrypting moves the file: the original is gone once the vault file is written.
        assertFalse(src.exists());

        byte[] vault = Files.readAllBytes(dst.toPath());
        assertEquals("@)!%!(@", new String(vault, 0, 7, "US-ASCII"));
        // DataInputStream reads the four bytes at offsets 7 to 10 as a big-endian int.
        int length = new DataInputStream(new ByteArrayInputStream(vault, 7, 4)).readInt();
        // The Base64 text fills the next length bytes, starting at offset 11.
        byte[] parcelBytes = Base64.decode(Arrays.copyOfRange(vault, 11, 11 + length), Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(parcelBytes, 0, parcelBytes.length);
        // unmarshall leaves the position at the end, so it is reset before the header is read.
        parcel.setDataPosition(0);
        EncryptHeader header = EncryptHeader.CREATOR.createFromParcel(parcel);
        assertEquals(src.getPath(), header.path);
        // The MD5 is taken over the first 1024 bytes of the plain original, not of the XORed body.
        assertEquals(SecurityUtils.getMd5(Arrays.copyOf(data, 1024)), header.md5);
        assertEquals("a.jpg", header.values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));

        // The body starts right after the header text and is exactly as long as the original.
        int body = 11 + length;
        assertEquals(data.length, vault.length - body);
        for (int i = 0; i < data.length; i++) {
            // The key is the index mod 128: byte 130 is XORed with 2, and byte 65536 and every
            // later byte are copied unchanged.
            byte expected = i < 64 * 1024 ? (byte) (data[i] ^ (i % 128)) : data[i];
            assertEquals("byte " + i, expected, vault[body + i]);
        }
        // getHeader parses only the header and gives back the original path.
        assertEquals(src.getPath(), new XorFileEncryptor().getHeader(dst.getPath()).path);
        assertTrue(new XorFileEncryptor().isEncrypted(dst.getPath()));
    }

    @Test
    public void decryptRestoresBytesAndChecksTheHeaderMd5() throws Exception {
        File src = new File(tmp.getRoot(), "DCIM/b.jpg");
        File dst = new File(tmp.getRoot(), "vault/b");
        // All 3000 bytes lie within the XORed first 64 KiB.
        byte[] data = original(src, 3000);
        XorFileEncryptor encryptor = new XorFileEncryptor();
        encryptor.encryptFile(src.getPath(), dst.getPath(), new ContentValues());
        // decryptToBytes returns the plain bytes and leaves the vault file in place, which the
        // next step needs.
        assertArrayEquals(data, encryptor.decryptToBytes(dst.getPath()));

        // to the path kept in the header, deleting the vault copy
        EncryptResult result = encryptor.decryptFile(dst.getPath(), null, true);
        // With null as the target, the header's path is used, so the original reappears at src.
        assertEquals(ResultCode.OK, result.resultCode);
        assertArrayEquals(data, Files.readAllBytes(src.toPath()));
        assertFalse(dst.exists());

        // a vault file whose first KiB no longer matches the header's MD5 is reported and kept
        encryptor.encryptFile(src.getPath(), dst.getPath(), new ContentValues());
        RandomAccessFile file = new RandomAccessFile(dst, "rw");
        // The file length minus the original's length is the body offset, so this overwrites the
        // first body byte.
        file.seek(file.length() - data.length);
        file.write(0x55);
        file.close();
        // That byte lies in the first KiB, so the decrypted MD5 no longer matches, and the call
        // reports it.
        assertEquals(ResultCode.ERR_MD5_INCONSISTENT, encryptor.decryptFile(dst.getPath(), src.getPath(), true).resultCode);
        // The vault file is kept after the failed check.
        assertTrue(dst.exists());
    }

    @Test
    public void decryptOverALongerFileLeavesOnlyTheOriginal() throws Exception {
        File src = new File(tmp.getRoot(), "DCIM/c.jpg");
        File dst = new File(tmp.getRoot(), "vault/c");
        byte[] data = original(src, 3000);
        XorFileEncryptor encryptor = new XorFileEncryptor();
        encryptor.encryptFile(src.getPath(), dst.getPath(), new ContentValues());
        File out = new File(tmp.getRoot(), "out.jpg");
        // An existing 5000-byte file, longer than the 3000 bytes the decrypt writes.
        Files.write(out.toPath(), new byte[5000]);
        assertEquals(ResultCode.OK, encryptor.decryptFile(dst.getPath(), out.getPath(), false).resultCode);
        // The arrays can only be equal if the target was cut to 3000 bytes, with no zero tail left
        // from its old content.
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
