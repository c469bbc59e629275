/*
 * Robolectric tests of intruder capture, run with the JpegCamera shadow and native graphics. setUp
 * installs IntruderTestHost and empties CameraController's photo folder, so photo counts start at
 * zero. count returns how many rows a content URI holds for a where clause. Each test first causes
 * a failed unlock and waits for a detection row and a log row that point at one jpg. It then
 * checks that the reveal intent names that photo and marks the row seen. The first test starts
 * from FakeCoverCrashActivity and calls buildExposureIntent itself. The second types three wrong
 * PINs on LockCompareActivity and then the right one.
 */
package com.ali.babasecurity.privacyknight.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.SurfaceView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FakeCoverCrashActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDisplayActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCompareActivity;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.app.fragment.LockScreenFragment;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderDetectionTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.util.PasscodeState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * A failed unlock on a lock screen takes a silent front-camera photo, saved under
 * <ext>/privacyknight/ with its photo and log rows; the reveal after the right code shows that
 * photo and marks it seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderTestHost.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntruderCaptureJobTest {

    /**
     * The locked app's package name, passed in the lock intents and matched in the where clauses
     * and the reveal extras.
     */
    static final String LOCKED = "com.example.locked";

    @Before
    public void setUp() {
        IntruderTestHost.install();
        // the photo folder is fixed when CameraController loads, so earlier tests' photos stay there
        File[] old = new File(CameraController.storageDirectory).listFiles();
        // listFiles returns null when the folder does not exist yet, and the loop then does
        // nothing; only the folder's direct entries are deleted.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    static int count(android.net.Uri uri, String where) {
        // The where text is put straight into the query, so the literals in the calls below must
        // be valid SQL.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        // A null cursor counts as zero rows.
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
        // The sleep gives background work 300 ms to run after the surface is created and before
        // the click.
        Thread.sleep(300);
        cover.findViewById(R.id.im).performClick();

        final File dir = new File(CameraController.storageDirectory);
        IntruderTestHost.waitFor(() -> count(IntruderDetectionTable.getContentUri(), null) > 0);
        // has_exposure=0 marks a photo not yet revealed; the assert at 382 shows it changes once
        // the reveal intent is built.
        assertEquals(1, count(IntruderDetectionTable.getContentUri(), "package_name='" + LOCKED + "' and has_exposure=0"));
        File[] photos = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        IntruderTestHost.waitFor(() -> count(IntruderLogTable.getContentUri(), "image_path is not null") > 0);
        // The log row keeps the photo's file name, not its full path.
        assertEquals(1, count(IntruderLogTable.getContentUri(), "image_path='" + photos[0].getName() + "'"));
        assertTrue(cover.isFinishing());

        // the reveal after the right code
        Intent reveal = IntruderDataContainer.getInstance().buildExposureIntent(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), IntruderDisplayActivity.class), LOCKED, 3);
        // While an unseen detection row exists for this package, a reveal intent is returned.
        assertNotNull(reveal);
        assertEquals(photos[0].getName(), reveal.getStringExtra("MAIN_SELFIE"));
        assertEquals(LOCKED, reveal.getStringExtra("PACKAGE_NAME"));
        // Building the reveal intent is itself what marks the row seen; no activity has run yet.
        assertEquals(0, count(IntruderDetectionTable.getContentUri(), "has_exposure=0"));
        IntruderDisplayActivity shown = Robolectric.buildActivity(IntruderDisplayActivity.class, reveal).setup().get();
        assertFalse(shown.isFinishing());
        assertEquals(android.view.View.GONE, shown.findViewById(R.id.oc).getVisibility()); // no other app intruded
        // seen: a second unlock reveals nothing
        assertEquals(null, IntruderDataContainer.getInstance().buildExposureIntent(RuntimeEnvironment.getApplication(),
                new Intent(), LOCKED, 3));
    }

    @Test
    public void wrongPinsOnTheLockScreenTakeAPhotoThatTheRightCodeReveals() throws Exception {
        // Stores 1234 as the code the lock screen checks against.
        PasscodeState.savePasscode(1, "1234");
        Intent lock = new Intent(RuntimeEnvironment.getApplication(), LockCompareActivity.class)
                .putExtra("intent_extra_key_lock_packagename", LOCKED);
        LockCompareActivity activity = LockSetupFragmentTest.launch(LockCompareActivity.class, lock);
        LockScreenFragment fragment = (LockScreenFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cx);
        IntruderTestHost.createSurface((SurfaceView) activity.findViewById(R.id.l9));
        Thread.sleep(300);
        for (String pin : new String[]{"1111", "2222", "3333"}) {
            // Checked before each PIN, so after the first and second wrong PIN there must still be
            // no detection row; capture happens only after the third.
            assertEquals(0, count(IntruderDetectionTable.getContentUri(), null));
            LockSetupFragmentTest.typePin(fragment.passwordView, pin);
            // Moves the main looper 3 seconds ahead after each attempt, so posted work runs before
            // the next PIN.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        IntruderTestHost.waitFor(() -> count(IntruderLogTable.getContentUri(), "image_path is not null") > 0);
        File[] photos = new File(CameraController.storageDirectory).listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        assertEquals(1, count(IntruderDetectionTable.getContentUri(), "package_name='" + LOCKED + "' and has_exposure=0"));
        assertEquals(1, count(IntruderLogTable.getContentUri(), "image_path='" + photos[0].getName() + "'"));

        LockSetupFragmentTest.typePin(fragment.passwordView, "1234");
        shadowOf(activity).getNextStartedActivity(); // the one-time unlock tip, started after the reveal
        // The second started activity is the reveal, carrying the same photo name.
        Intent reveal = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntruderDisplayActivity.class.getName(), reveal.getComponent().getClassName());
        assertEquals(photos[0].getName(), reveal.getStringExtra("MAIN_SELFIE"));
        // As in the first test, unlocking leaves no unseen detection row.
        assertEquals(0, count(IntruderDetectionTable.getContentUri(), "has_exposure=0"));
        // The display activity stays open when given this intent.
        assertFalse(Robolectric.buildActivity(IntruderDisplayActivity.class, reveal).setup().get().isFinishing());
    }
}
