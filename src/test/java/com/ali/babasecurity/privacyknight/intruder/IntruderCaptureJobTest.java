package com.ali.babasecurity.privacyknight.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.SurfaceView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FakeCoverCrashActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDisplayActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderDetectionTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Job 2 of issue 8: a failed unlock on a lock screen takes a silent front-camera photo, saved under
 * <ext>/privacyknight/ with its photo and log rows; the reveal after the right code shows that
 * photo and marks it seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderTestHost.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntruderCaptureJobTest {

    static final String LOCKED = "com.example.locked";

    @Before
    public void setUp() {
        IntruderTestHost.install();
    }

    static int count(android.net.Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        int n = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return n;
    }

    @Test
    public void failedUnlockTakesAPhotoThatTheRevealShowsOnce() throws Exception {
        Intent lock = new Intent(RuntimeEnvironment.getApplication(), FakeCoverCrashActivity.class)
                .putExtra("intent_extra_key_lock_packagename", LOCKED);
        final FakeCoverCrashActivity cover = Robolectric.buildActivity(FakeCoverCrashActivity.class, lock).setup().get();
        IntruderTestHost.createSurface((SurfaceView) cover.findViewById(R.id.ii));
        Thread.sleep(300);
        cover.findViewById(R.id.im).performClick();

        final File dir = new File(CameraController.storageDirectory);
        IntruderTestHost.waitFor(() -> count(IntruderDetectionTable.getContentUri(), null) > 0);
        assertEquals(1, count(IntruderDetectionTable.getContentUri(), "package_name='" + LOCKED + "' and has_exposure=0"));
        File[] photos = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        IntruderTestHost.waitFor(() -> count(IntruderLogTable.getContentUri(), "image_path is not null") > 0);
        assertEquals(1, count(IntruderLogTable.getContentUri(), "image_path='" + photos[0].getName() + "'"));
        assertTrue(cover.isFinishing());

        // the reveal after the right code
        Intent reveal = IntruderDataContainer.getInstance().buildExposureIntent(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), IntruderDisplayActivity.class), LOCKED, 3);
        assertNotNull(reveal);
        assertEquals(photos[0].getName(), reveal.getStringExtra("MAIN_SELFIE"));
        assertEquals(LOCKED, reveal.getStringExtra("PACKAGE_NAME"));
        assertEquals(0, count(IntruderDetectionTable.getContentUri(), "has_exposure=0"));
        IntruderDisplayActivity shown = Robolectric.buildActivity(IntruderDisplayActivity.class, reveal).setup().get();
        assertFalse(shown.isFinishing());
        // seen: a second unlock reveals nothing
        assertEquals(null, IntruderDataContainer.getInstance().buildExposureIntent(RuntimeEnvironment.getApplication(),
                new Intent(), LOCKED, 3));
    }
}
