/*
 * Sets up what the safe box tests need and offers helpers to seed storage, read it back and wait.
 * The constructor mounts external storage, optionally grants storage permissions and registers
 * MediaStoreStandIn for the "media" authority, so files written under ext and rows inserted
 * through the resolver meet in one place. addMedia writes a file and its row, and hideAll lists
 * the device media through MediaHider and hides all of it. rows and vaultFiles let tests check
 * both sides afterwards. drain and waitUntil synchronize with MediaHider's handler and the main
 * looper, since hiding and restoring finish asynchronously.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the safe box tests run on: a mounted external storage with real files, the MediaStore
 * stand-in registered for "media", and waits for MediaHider's worker thread.
 */
public final class VaultHost {
    /**
     * The Robolectric application whose resolver and permissions every helper uses.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read after the state is set to mounted, so it points at the emulated storage root.
     */
    public final File ext;

    public VaultHost(boolean granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With false, no permission is granted here.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Each host registers a new provider under "media", with an empty in-memory database.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        ext = Environment.getExternalStorageDirectory();
    }

    /** Writes random bytes to ext/relPath and registers the file in MediaStore. */
    public byte[] addMedia(boolean video, String relPath, String bucketId, long dateTakenMs, int size)
            throws Exception {
        File file = new File(ext, relPath);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the path's hash gives the same bytes for the same path on every run.
        new Random(relPath.hashCode()).nextBytes(data);
        Files.write(file.toPath(), data);
        ContentValues cv = new ContentValues();
        cv.put("_data", file.getPath());
        cv.put("_display_name", file.getName());
        cv.put("bucket_id", bucketId);
        cv.put("bucket_display_name", file.getParentFile().getName());
        cv.put("datetaken", dateTakenMs);
        // These two columns are kept in seconds: 1500000000000 ms becomes 1500000000.
        cv.put("date_modified", dateTakenMs / 1000);
        cv.put("date_added", dateTakenMs / 1000);
        cv.put("mime_type", video ? "video/mp4" : "image/jpeg");
        if (video) {
            // Every video gets the same 125000 duration.
            cv.put("duration", 125000);
        }
        // Inserting through the resolver notifies observers of the kind's URI.
        app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        return data;
    }

    /** The _data column of every MediaStore row of the kind. */
    public List<String> rows(boolean video) {
        List<String> paths = new ArrayList<>();
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // No selection, so every row of the kind is returned.
        Cursor c = app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        while (c.moveToNext()) {
            paths.add(c.getString(0));
        }
        c.close();
        return paths;
    }

    /** Vault files of the kind on this storage. */
    public File[] vaultFiles(boolean video) {
        File[] files = new File(ext, ".do_not_delete_privacy_box/" + (video ? "video" : "image")).listFiles();
        // listFiles gives null when the folder does not exist yet, so callers get an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    /** Hides every device photo (or video) through MediaHider, as the add screen does. */
    public void hideAll(final boolean video) throws Exception {
        final List<MediaCollection.MediaItem> items = new ArrayList<>();
        // MediaHider calls this with the collection it loads; the items are gathered for hiding.
        MediaHandler collect = new MediaHandler() {
            @Override
            public void handle(MediaCollection collection) {
                items.addAll(collection.getItems());
            }
        };
        if (video) {
            MediaHider.getInstance().getVideos(null, collect);
        } else {
            MediaHider.getInstance().getImages(null, collect);
        }
        // The listing finishes asynchronously, so items is only filled after draining.
        drain();
        // Passes 2 for videos and 1 for photos, with no observer.
        MediaHider.getInstance().hideFiles(items, video ? 2 : 1, null);
        drain();
        // Hiding removes each hidden file's MediaStore row, so an empty kind means every item was
        // handled.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(video).isEmpty();
            }
        });
    }

    /** Runs MediaHider's worker queue and the main looper until both are quiet. */
    public static void drain() throws Exception {
        // Four rounds let steps that queue further work on the same handler run too.
        for (int round = 0; round < 4; round++) {
            final CountDownLatch latch = new CountDownLatch(1);
            // The marker runs only after everything posted to mainHandler before it, so the latch
            // opening means that earlier work has run.
            MediaHider.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            // A timeout after 20 seconds does not fail; the round simply goes on.
            latch.await(20, TimeUnit.SECONDS);
            // Results posted back to the main looper are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper between checks.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check after the loop, so a condition met on the final round still passes.
        if (!condition.call()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
