/*
 * Tests the safe box with real files under host.ext: hiding from the add screen by folder, showing
 * rows by month, browsing and playing, unhiding, deleting, sharing and the storage-permission
 * hint. Each test creates a VaultHost to register media and hide it directly, opens
 * SafeBoxDisplayActivity through openVault and works the screen with taps and clicks that idle the
 * main looper. It then checks the files on disk, the vault files, host.rows, the adapter rows and
 * the intents started. Media type 3 opens the photo vault, whose rows are type 1, and type 4 the
 * video vault, whose rows are type 2.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.safebox.adapter.MediaVaultAdapter;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.VaultHost;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaDataFetcher;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaModelLoader;
import com.bumptech.glide.Priority;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The safe box on real files in a mounted external storage and the MediaStore stand-in:
 * hide (by folder), view, unhide, delete, share and the missing-permission hint; also, the
 * old version's plain files play and share.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxJobsTest {

    private static Intent vault(int mediaType) {
        return new Intent().putExtra("mediaType", mediaType);
    }

    private static SafeBoxDisplayActivity openVault(int mediaType) throws Exception {
        return openVault(vault(mediaType));
    }

    /**
     * VaultHost.drain() is called and the list is laid out right after setup; without the layout,
     * findViewHolderForAdapterPosition returns null and tap fails with a NullPointerException.
     */
    private static SafeBoxDisplayActivity openVault(Intent intent) throws Exception {
        SafeBoxDisplayActivity activity = Robolectric.buildActivity(SafeBoxDisplayActivity.class,
                intent).setup().get();
        VaultHost.drain();
        layout(activity.mPhotoRecyclerView);
        return activity;
    }

    /**
     * The exact 1080 by 4000 size makes the RecyclerView lay out the rows the tests tap, since
     * holders exist only for rows that were laid out.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click lets the activity's posted work and Butter Knife's re-enable
        // runnable run before the next click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The vault's rows of the content: 0 for a month header, 1 photo, 2 video. */
    private static List<Integer> rows(SafeBoxDisplayActivity activity) {
        List<Integer> types = new ArrayList<>();
        // Only the adapter's content rows are walked, with indexes 0 to getContentCount() minus 1,
        // and their content view types are collected.
        for (int i = 0; i < activity.adapter.getContentCount(); i++) {
            types.add(activity.adapter.getContentItemViewType(i));
        }
        return types;
    }

    private static int count(com.ali.babasecurity.privacyknight.app.safebox.adapter.SafeBoxAdapter adapter, int type) {
        int n = 0;
        for (int i = 0; i < adapter.getContentCount(); i++) {
            n += adapter.getContentItemViewType(i) == type ? 1 : 0;
        }
        return n;
    }

    /** Taps the thumbnail of the n-th row of the type (0-based) in the laid-out vault. */
    private static void tap(SafeBoxDisplayActivity activity, int type, int n) {
        for (int i = 0; i < activity.adapter.getContentCount(); i++) {
            // The post-decrement counts down only on rows of the type: for n 1, the first match
            // sees 1 and goes on, and the second sees 0 and is tapped.
            if (activity.adapter.getContentItemViewType(i) == type && n-- == 0) {
                click(activity.mPhotoRecyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pi));
                return;
            }
        }
        // The error is thrown when the vault has fewer than n plus 1 rows of that type.
        throw new AssertionError("no such row");
    }

    private static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops on a read of 0 or -1 and copies only the bytes each read returns.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A video player on the device. */
    private static void installVideoPlayer(VaultHost host) throws Exception {
        android.content.pm.PackageInfo playerPackage = new android.content.pm.PackageInfo();
        playerPackage.packageName = "com.example.player";
        playerPackage.applicationInfo = new android.content.pm.ApplicationInfo();
        playerPackage.applicationInfo.packageName = playerPackage.packageName;
        android.content.pm.ActivityInfo playerActivity = new android.content.pm.ActivityInfo();
        playerActivity.packageName = playerPackage.packageName;
        playerActivity.name = "com.example.player.Play";
        playerActivity.applicationInfo = playerPackage.applicationInfo;
        playerActivity.exported = true;
        shadowOf(host.app.getPackageManager()).installPackage(playerPackage);
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(playerActivity);
        ComponentName player = new ComponentName(playerPackage.packageName, playerActivity.name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("video/*");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null when none was shown, or dismissed when loading has ended.
        return dialog != null && dialog.isShowing();
    }

    private static void confirm() {
        // R.id.f5 in the latest dialog is the button that the unhide, delete and permission flows
        // confirm with.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.f5));
    }

    /**
     * Butter Knife's click listeners share one static "enabled" flag that a click clears and a
     * runnable posted to the main looper sets again. A test elsewhere that clicks without idling
     * the looper leaves it cleared (the looper is reset between tests), and every @OnClick here
     * would then be ignored.
     */
    @Before
    public void enableButterKnifeClicks() {
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
    }

    @Test
    public void hidePhotosOfOneFolderThenTheVaultShowsThemByMonth() throws Exception {
        final VaultHost host = new VaultHost(true);
        // An empty photo vault must close its loading dialog and show emptyView.
        SafeBoxDisplayActivity empty = openVault(3);
        assertFalse("empty vault: loading ends", dialogShowing());
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());

        // Two photos go in the camera bucket and one in shots, so picking the camera folder below
        // selects exactly two.
        host.addMedia(false, "DCIM/Camera/p1.jpg", "camera", 1500000000000L, 70 * 1024);
        host.addMedia(false, "DCIM/Camera/p2.jpg", "camera", 1500000100000L, 2000);
        host.addMedia(false, "Pictures/Shots/p3.jpg", "shots", 1500000200000L, 2000);
        final List<MediaCollection> told = new ArrayList<>();
        // The listener registered with 3 records every collection MediaHider sends; after the
        // hide, the last one holds the 2 hidden photos.
        MediaHider.getInstance().addListener(new MediaHandler() {
            @Override
            public void handle(MediaCollection collection) {
                told.add(collection);
            }
        }, 3);

        SafeBoxAddActivity add = Robolectric.buildActivity(SafeBoxAddActivity.class,
                new Intent().putExtra("mediaType", 1)).setup().get();
        VaultHost.drain();
        assertEquals(3, count(add.mediaAdapter, 1));

        // the folder popup: "All", then one row per bucket; pick "camera"
        click(add.mediaVault);
        VaultHost.drain();
        RecyclerView folders = (RecyclerView) add.folderPopup.getContentView().findViewById(R.id.rd);
        layout(folders);
        MediaVaultAdapter folderAdapter = (MediaVaultAdapter) folders.getAdapter();
        // The popup lists 3 rows, "All" and then one per bucket; the row whose bucketId is camera
        // is clicked, and the title becomes "Camera".
        assertEquals(3, folderAdapter.getItemCount());
        for (int i = 0; i < folderAdapter.getItemCount(); i++) {
            if ("camera".equals(folderAdapter.items.get(i).bucketId)) {
                click(folders.findViewHolderForAdapterPosition(i).itemView);
            }
        }
        VaultHost.drain();
        assertEquals("Camera", add.mediaVault.getText().toString());

        click(add.selectAllCheckBox);
        assertEquals(2, add.mediaAdapter.selectedItems.size());
        click(add.hideButton);
        VaultHost.drain();
        // The test waits until host.rows(false) has only the photo that stayed, p3.jpg.
        host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.rows(false).size() == 1;
            }
        });

        assertFalse(new File(host.ext, "DCIM/Camera/p1.jpg").exists());
        assertFalse(new File(host.ext, "DCIM/Camera/p2.jpg").exists());
        assertTrue(new File(host.ext, "Pictures/Shots/p3.jpg").exists());
        assertEquals(new File(host.ext, "Pictures/Shots/p3.jpg").getPath(), host.rows(false).get(0));
        assertEquals(2, host.vaultFiles(false).length);
        assertEquals(2, MediaHider.getInstance().countHiddenFiles(3));
        assertEquals(2, told.get(told.size() - 1).getItems().size());
        assertEquals("2 photos hidden", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        // hidden in two different months: two month headers, each with its photo
        Calendar month = Calendar.getInstance();
        month.set(2020, Calendar.JANUARY, 10);
        // Setting the two vault files' modification times to January 2020 and March 2021 gives two
        // month groups, so the rows read header, photo, header, photo.
        host.vaultFiles(false)[0].setLastModified(month.getTimeInMillis());
        month.set(2021, Calendar.MARCH, 10);
        host.vaultFiles(false)[1].setLastModified(month.getTimeInMillis());
        // opened as the Router route safeBoxDisplay/:mediaType does, with a string extra
        SafeBoxDisplayActivity vault = openVault(new Intent().putExtra("mediaType", "3"));
        assertEquals("[0, 1, 0, 1]", rows(vault).toString());
        assertFalse(dialogShowing());
        assertEquals(View.GONE, vault.emptyView.getVisibility());
    }

    @Test
    public void photoOpensDecryptedInTheBrowserAndVideoPlaysFromATemporaryCopy() throws Exception {
        VaultHost host = new VaultHost(true);
        java.util.Map<String, byte[]> originals = new java.util.HashMap<>();
        originals.put("a.jpg", host.addMedia(false, "DCIM/a.jpg", "dcim", 1500000000000L, 3000));
        originals.put("b.jpg", host.addMedia(false, "DCIM/b.jpg", "dcim", 1500000100000L, 90 * 1024));
        byte[] video = host.addMedia(true, "Movies/v.mp4", "movies", 1500000000000L, 80 * 1024);
        host.hideAll(false);
        host.hideAll(true);

        SafeBoxDisplayActivity photos = openVault(3);
        // Tapping the second photo row must start ImageBrowserActivity with the whole 2-item list
        // and index 1, and the pager then opens on page 1.
        tap(photos, 1, 1);
        Intent browse = shadowOf(photos).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        ArrayList<MediaCollection.MediaItem> list =
                (ArrayList<MediaCollection.MediaItem>) browse.getSerializableExtra("imageList");
        assertEquals(2, list.size());
        assertEquals(1, browse.getIntExtra("index", -1));
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup().get();
        assertEquals(1, browser.viewPager.getCurrentItem());
        // the page loads the vault file decrypted in memory
        MediaCollection.MediaItem item = list.get(1);
        // Through MediaModelLoader and MediaDataFetcher, the vault path has to load the original
        // bytes that addMedia returned.
        assertArrayEquals(originals.get(item.mimeType), read((InputStream) new MediaModelLoader()
                .getResourceFetcher(new MediaDataFetcher(item.path), 0, 0).loadData(Priority.NORMAL)));

        installVideoPlayer(host);
        SafeBoxDisplayActivity videos = openVault(4);
        assertEquals(1, count(videos.adapter, 2));
        tap(videos, 2, 0);
        VaultHost.drain();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        File copy = new File(play.getData().getPath());
        assertTrue(copy.getName().startsWith("temp"));
        assertEquals(host.app.getExternalCacheDir(), copy.getParentFile());
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        assertFalse(dialogShowing());
    }

    @Test
    public void oldVersionPlainPhotoAndVideoAreSharedAndPlayed() throws Exception {
        VaultHost host = new VaultHost(true);
        // Files of the older layout sit under PrivacyBox/image or PrivacyBox/video with the added
        // suffix and hold plain text; playing and sharing must hand those bytes over unchanged.
        File oldPhoto = new File(host.ext, "PrivacyBox/image/DCIM/old.jpg.alibabaimg");
        File oldVideo = new File(host.ext, "PrivacyBox/video/Movies/old.mp4.alibabamv");
        oldPhoto.getParentFile().mkdirs();
        oldVideo.getParentFile().mkdirs();
        Files.write(oldPhoto.toPath(), "plain old photo".getBytes("UTF-8"));
        Files.write(oldVideo.toPath(), "plain old video".getBytes("UTF-8"));

        installVideoPlayer(host);
        SafeBoxDisplayActivity videos = openVault(4);
        tap(videos, 2, 0);
        VaultHost.drain();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals("plain old video", new String(Files.readAllBytes(new File(play.getData().getPath()).toPath()), "UTF-8"));

        SafeBoxDisplayActivity photos = openVault(3);
        // selectButton starts selection, the tap selects the old photo and R.id.db shares it; the
        // share intent sits inside the chooser's EXTRA_INTENT.
        click(photos.selectButton);
        tap(photos, 1, 0);
        click(photos.findViewById(R.id.db));
        VaultHost.drain();
        Intent send = shadowOf(photos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("plain old photo", new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void unhideReturnsSelectedPhotosByteForByteAndToMediaStore() throws Exception {
        final VaultHost host = new VaultHost(true);
        byte[] a = host.addMedia(false, "DCIM/Camera/a.jpg", "camera", 1500000000000L, 70 * 1024);
        byte[] b = host.addMedia(false, "DCIM/Camera/b.jpg", "camera", 1500000100000L, 500);
        host.hideAll(false);
        assertFalse(new File(host.ext, "DCIM/Camera/a.jpg").exists());

        SafeBoxDisplayActivity vault = openVault(3);
        click(vault.selectButton);
        click(vault.selectAllCheckBox);
        // After select all the title counts selected of total, "2 of 2", and the bottom panel
        // appears; R.id.dd then unhides once the dialog is confirmed.
        assertEquals("2 of 2", vault.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, vault.safeBoxBottomPanel.getVisibility());
        click(vault.findViewById(R.id.dd));
        confirm();
        VaultHost.drain();
        // The test waits until both restored paths are back in host.rows(false); the files must
        // match the original bytes, the vault must hold none and the adapter must be empty.
        host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.rows(false).size() == 2;
            }
        });

        assertArrayEquals(a, Files.readAllBytes(new File(host.ext, "DCIM/Camera/a.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(host.ext, "DCIM/Camera/b.jpg").toPath()));
        assertTrue(host.rows(false).contains(new File(host.ext, "DCIM/Camera/b.jpg").getPath()));
        assertEquals(0, host.vaultFiles(false).length);
        assertEquals(0, vault.adapter.getContentCount());
        assertFalse(dialogShowing());
    }

    @Test
    public void deleteRemovesTheSelectedVaultFiles() throws Exception {
        VaultHost host = new VaultHost(true);
        host.addMedia(true, "Movies/x.mp4", "movies", 1500000000000L, 4000);
        host.addMedia(true, "Movies/y.mp4", "movies", 1500000000000L, 4000);
        host.hideAll(true);
        assertEquals(2, host.vaultFiles(true).length);

        SafeBoxDisplayActivity vault = openVault(4);
        click(vault.selectButton);
        tap(vault, 2, 0);
        // With the first video selected, R.id.dc deletes it after confirmation: one vault file and
        // one row remain, the original x.mp4 is not restored and host.rows(true) stays empty.
        click(vault.findViewById(R.id.dc));
        confirm();
        VaultHost.drain();

        assertEquals(1, host.vaultFiles(true).length);
        assertEquals(1, count(vault.adapter, 2));
        assertFalse(new File(host.ext, "Movies/x.mp4").exists());
        assertTrue(host.rows(true).isEmpty());
    }

    @Test
    public void shareHandsUpToNinePhotosToSendAndRefusesATenth() throws Exception {
        VaultHost host = new VaultHost(true);
        for (int i = 0; i < 10; i++) {
            // Adding i milliseconds gives the ten photos different times within one month.
            host.addMedia(false, "DCIM/s" + i + ".jpg", "dcim", 1500000000000L + i, 700);
        }
        host.hideAll(false);

        SafeBoxDisplayActivity vault = openVault(3);
        click(vault.selectButton);
        click(vault.selectAllCheckBox);
        // Sharing all ten starts nothing and shows toast R.string.l_; tapping the first row clears
        // one selection and leaves 9, which are then shared.
        click(vault.findViewById(R.id.db));
        VaultHost.drain();
        assertNull(shadowOf(vault).getNextStartedActivity());
        assertEquals(vault.getString(R.string.l_), ShadowToast.getTextOfLatestToast());

        tap(vault, 1, 0);
        assertEquals(9, vault.adapter.selectedItems.size());
        click(vault.findViewById(R.id.db));
        VaultHost.drain();
        Intent chooser = shadowOf(vault).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(9, streams.size());
        // Each shared URI is a temp... copy with the photo's full 700 bytes.
        for (Uri uri : streams) {
            File copy = new File(uri.getPath());
            assertTrue(copy.getName().startsWith("temp"));
            assertEquals(700, copy.length());
        }
        assertFalse(dialogShowing());
    }

    @Test
    public void withoutStoragePermissionTheHintAsksAndARefusalLeadsToSettings() throws Exception {
        // A host created with false makes the vault show permissionHintLayout and no loading
        // dialog.
        new VaultHost(false);
        SafeBoxDisplayActivity vault = openVault(3);
        assertEquals(View.VISIBLE, vault.permissionHintLayout.getVisibility());
        assertFalse(dialogShowing());

        // R.id.ef requests permissions with request code 1, and WRITE_EXTERNAL_STORAGE is among
        // them.
        click(vault.findViewById(R.id.ef));
        ShadowActivity.PermissionsRequest request = shadowOf(vault).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // A denial shows a dialog whose confirm button opens ACTION_APPLICATION_SETTINGS, while
        // the hint stays visible.
        vault.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(dialogShowing());
        confirm();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(vault).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, vault.permissionHintLayout.getVisibility());
    }
}
