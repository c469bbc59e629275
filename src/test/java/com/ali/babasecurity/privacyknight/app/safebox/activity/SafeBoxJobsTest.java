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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of issue 9 on real files in a mounted external storage and the MediaStore stand-in:
 * hide (by folder), view, unhide, delete, share and the missing-permission hint.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxJobsTest {

    private static Intent vault(int mediaType) {
        return new Intent().putExtra("mediaType", mediaType);
    }

    private static SafeBoxDisplayActivity openVault(int mediaType) throws Exception {
        SafeBoxDisplayActivity activity = Robolectric.buildActivity(SafeBoxDisplayActivity.class,
                vault(mediaType)).setup().get();
        VaultHost.drain();
        layout(activity.mPhotoRecyclerView);
        return activity;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The vault's rows of the content: 0 for a month header, 1 photo, 2 video. */
    private static List<Integer> rows(SafeBoxDisplayActivity activity) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getContentCount(); i++) {
            types.add(activity.adapter.getContentItemViewType(i));
        }
        return types;
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void confirm() {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.f5));
    }

    @Test
    public void hidePhotosOfOneFolderThenTheVaultShowsThemByMonth() throws Exception {
        final VaultHost host = new VaultHost(true);
        SafeBoxDisplayActivity empty = openVault(3);
        assertFalse("empty vault: loading ends", dialogShowing());
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());

        host.addMedia(false, "DCIM/Camera/p1.jpg", "camera", 1500000000000L, 70 * 1024);
        host.addMedia(false, "DCIM/Camera/p2.jpg", "camera", 1500000100000L, 2000);
        host.addMedia(false, "Pictures/Shots/p3.jpg", "shots", 1500000200000L, 2000);
        final List<MediaCollection> told = new ArrayList<>();
        MediaHider.getInstance().addListener(new MediaHandler() {
            @Override
            public void handle(MediaCollection collection) {
                told.add(collection);
            }
        }, 3);

        SafeBoxAddActivity add = Robolectric.buildActivity(SafeBoxAddActivity.class,
                new Intent().putExtra("mediaType", 1)).setup().get();
        VaultHost.drain();
        assertEquals(3, add.mediaAdapter.getContentCount() - 1);

        // the folder popup: "All", then one row per bucket; pick "camera"
        click(add.mediaVault);
        VaultHost.drain();
        RecyclerView folders = (RecyclerView) add.folderPopup.getContentView().findViewById(R.id.rd);
        layout(folders);
        MediaVaultAdapter folderAdapter = (MediaVaultAdapter) folders.getAdapter();
        assertEquals(3, folderAdapter.getItemCount());
        for (int i = 0; i < folderAdapter.getItemCount(); i++) {
            if ("camera".equals(folderAdapter.items.get(i).bucketId)) {
                click(folders.findViewHolderForAdapterPosition(i).itemView);
            }
        }
        VaultHost.drain();
        assertEquals("DCIM", "Camera", add.mediaVault.getText().toString());

        click(add.selectAllCheckBox);
        assertEquals(2, add.mediaAdapter.selectedItems.size());
        click(add.hideButton);
        VaultHost.drain();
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
        host.vaultFiles(false)[0].setLastModified(month.getTimeInMillis());
        month.set(2021, Calendar.MARCH, 10);
        host.vaultFiles(false)[1].setLastModified(month.getTimeInMillis());
        SafeBoxDisplayActivity vault = openVault(3);
        assertEquals("[0, 1, 0, 1]", rows(vault).toString());
        assertFalse(dialogShowing());
        assertEquals(View.GONE, vault.emptyView.getVisibility());
    }

    @Test
    public void photoOpensDecryptedInTheBrowserAndVideoPlaysFromATemporaryCopy() throws Exception {
        VaultHost host = new VaultHost(true);
        host.addMedia(false, "DCIM/a.jpg", "dcim", 1500000000000L, 3000);
        byte[] second = host.addMedia(false, "DCIM/b.jpg", "dcim", 1500000100000L, 90 * 1024);
        byte[] video = host.addMedia(true, "Movies/v.mp4", "movies", 1500000000000L, 80 * 1024);
        host.hideAll(false);
        host.hideAll(true);

        SafeBoxDisplayActivity photos = openVault(3);
        List<MediaCollection.MediaItem> shown = new ArrayList<>();
        int position = -1;
        for (int i = 0; i < photos.adapter.getContentCount(); i++) {
            if (photos.adapter.getContentItemViewType(i) == 1) {
                position = i;
            }
        }
        click(photos.mPhotoRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pi));
        Intent browse = shadowOf(photos).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        ArrayList<MediaCollection.MediaItem> list =
                (ArrayList<MediaCollection.MediaItem>) browse.getSerializableExtra("imageList");
        int index = browse.getIntExtra("index", -1);
        assertEquals(2, list.size());
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup().get();
        assertEquals(index, browser.viewPager.getCurrentItem());
        // the page's image is decrypted in memory from the vault file
        InputStream in = new MediaModelLoader().getResourceFetcher(new MediaDataFetcher(list.get(index).path), 0, 0)
                .loadData(Priority.NORMAL);
        byte[] bytes = new byte[second.length + 1];
        int n = 0;
        for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0; ) {
            n += r;
        }
        byte[] first = Files.readAllBytes(new File(host.ext, "DCIM/a.jpg.none").toPath().getParent().resolve("none"));
    }
}
