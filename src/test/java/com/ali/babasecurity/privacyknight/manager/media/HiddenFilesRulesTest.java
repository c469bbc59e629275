/*
 * Runs MediaHider end to end on VaultHost's storage and checks what hiding and restoring leave on
 * disk and in the MediaStore rows. Each test builds its own VaultHost, which mounts storage,
 * grants storage permissions and registers MediaStoreStandIn, then seeds files with addMedia or
 * writes them directly. Hiding goes through hideAll, which waits until the kind's MediaStore rows
 * are gone. Restoring finishes on MediaHider's worker and is awaited with drain and waitUntil.
 * Headers are read back through the shared EncryptManager instance's encryptor, and decrypted
 * copies through MediaFileModel.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptManager;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaFileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rules the vault rests on: what a hidden file's header keeps, and files of the old PrivacyBox
 * folder (plain copies with a suffix) that the vault still lists and returns.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenFilesRulesTest {

    @Test
    public void photoHeaderKeepsItsMediaStoreRowAndNoVideoColumns() throws Exception {
        // Permissions are granted, so MediaHider can read and write external storage.
        VaultHost host = new VaultHost(true);
        // The 1500000000000 ms value goes into datetaken, and the last argument is the number of
        // random bytes written.
        host.addMedia(false, "DCIM/h.jpg", "dcim", 1500000000000L, 100);
        host.hideAll(false);

        // Only one photo was hidden, so the image vault folder holds exactly one file.
        File vaultFile = host.vaultFiles(false)[0];
        assertTrue(vaultFile.getName().startsWith("do_not_delete_"));
        // The header keeps the MediaStore values the photo's row had before hideAll saw that row
        // deleted.
        ContentValues values = EncryptManager.InstanceHolder.instance.encryptor.getHeader(vaultFile.getPath()).values;
        assertEquals("h.jpg", values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        assertEquals("dcim", values.getAsString(MediaStore.Images.ImageColumns.BUCKET_ID));
        assertEquals(1500000000000L, (long) values.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        // The photo row had no duration value, so the header must not carry that video column
        // either.
        assertFalse(values.containsKey(MediaStore.Video.VideoColumns.DURATION));
    }

    @Test
    public void oldPrivacyBoxFilesAreListedAndReturnToTheirFolder() throws Exception {
        final VaultHost host = new VaultHost(true);
        // A file in the old folder layout: PrivacyBox/image, then the relative folder, then the
        // name plus a suffix, holding plain bytes with no vault header.
        File old = new File(host.ext, "PrivacyBox/image/DCIM/old.jpg.alibabaimg");
        old.getParentFile().mkdirs();
        byte[] data = "plain old photo".getBytes("UTF-8");
        Files.write(old.toPath(), data);

        // With no vault file present, the count of 1 can only come from the old folder; kind 3 is
        // used for counting, listing and restoring alike.
        assertEquals(1, MediaHider.getInstance().countHiddenFiles(3));
        List<MediaCollection.MediaItem> items = MediaHider.getInstance().getHiddenFiles(3).getItems();
        assertEquals(1, items.size());
        // For such a file the item's mimeType field holds the stored file name, and bucketName
        // holds the folder it sits in below PrivacyBox/image.
        assertEquals("old.jpg.alibabaimg", items.get(0).mimeType);
        assertEquals("DCIM", items.get(0).bucketName);

        final List<MediaCollection.MediaItem> restored = new ArrayList<>();
        // Restoring finishes on MediaHider's worker; the observer only collects what it reports as
        // loaded.
        MediaHider.getInstance().restoreFiles(new ArrayList<>(items), 3, new MediaObserver() {
            @Override
            public void onCountsChanged(int count, int total) {
            }

            @Override
            public void onMediaLoaded(List<MediaCollection.MediaItem> list) {
                restored.addAll(list);
            }
        });
        // Lets queued worker and main-looper steps run before polling for the new MediaStore row.
        VaultHost.drain();
        host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.rows(false).size() == 1;
            }
        });

        // The restored file goes to the same relative folder under storage, with the suffix
        // removed.
        File back = new File(host.ext, "DCIM/old.jpg");
        assertEquals(1, restored.size());
        // The plain bytes come back unchanged.
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertFalse(old.exists());
        // The row added on restore points at the returned file, and the hidden count drops back to
        // 0.
        assertEquals(back.getPath(), host.rows(false).get(0));
        assertEquals(0, MediaHider.getInstance().countHiddenFiles(3));
    }

    @Test
    public void eachVideoModelDecryptsToItsOwnCopyThatCleanupRemoves() throws Exception {
        VaultHost host = new VaultHost(true);
        host.addMedia(true, "Movies/a.mp4", "movies", 1500000000000L, 3000);
        host.addMedia(true, "Movies/b.mp4", "movies", 1500000000001L, 4000);
        host.hideAll(true);
        File[] vault = host.vaultFiles(true);
        // Each model decrypts its own vault file to a copy whose path getFilePath returns.
        MediaFileModel first = new MediaFileModel(vault[0].getPath());
        MediaFileModel second = new MediaFileModel(vault[1].getPath());
        File firstCopy = new File(first.getFilePath());
        File secondCopy = new File(second.getFilePath());
        assertFalse(firstCopy.equals(secondCopy));
        // Cleanup of one model deletes only its own copy, so the other model's copy stays.
        first.cleanup();
        assertFalse(firstCopy.exists());
        assertTrue(secondCopy.exists());
    }
}
