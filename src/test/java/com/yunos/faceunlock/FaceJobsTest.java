/*
 * Runs the face unlock features inside Robolectric with native graphics. FaceTestSupport supplies
 * the pieces: it adds a front camera, installs the model, enrols faces and feeds preview frames,
 * with frame(0) matching the face enrolled as 0 and frame(1) a different face. setUp prepares the
 * camera, preferences and model. tearDown tears down any lock screen a test built and stops the
 * shared FaceUnlockManager. Timing matters here: settle lets queued work run, and a refusal needs
 * the wall-clock deny timeout to pass before a second frame of the other face arrives.
 */
package com.yunos.faceunlock;

import static com.yunos.faceunlock.FaceTestSupport.H;
import static com.yunos.faceunlock.FaceTestSupport.W;
import static com.yunos.faceunlock.FaceTestSupport.addFrontCamera;
import static com.yunos.faceunlock.FaceTestSupport.bindUnlockService;
import static com.yunos.faceunlock.FaceTestSupport.cameraOf;
import static com.yunos.faceunlock.FaceTestSupport.enrol;
import static com.yunos.faceunlock.FaceTestSupport.installModel;
import static com.yunos.faceunlock.FaceTestSupport.luma;
import static com.yunos.faceunlock.FaceTestSupport.settle;
import static com.yunos.faceunlock.FaceTestSupport.show;
import static com.yunos.faceunlock.FaceTestSupport.showUntilSaved;
import static com.yunos.faceunlock.FaceTestSupport.startSetup;
import static com.yunos.faceunlock.FaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FaceLockSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCompareActivity;
import com.ali.babasecurity.privacyknight.app.face.FaceUnlockManager;
import com.ali.babasecurity.privacyknight.app.facesimilarity.FaceSimilarityActivity;
import com.ali.babasecurity.privacyknight.app.fragment.LockScreenFragment;
import com.ali.babasecurity.privacyknight.util.PasscodeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Face unlock (enrol, unlock, also from the lock screen, settings, similarity), with camera frames of two
 * "faces" (light and dark rows in two patterns) and the stand-in algorithm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceJobsTest {
    /**
     * The package whose lock state the lock-screen tests set to 3; a face unlock moves it to 4,
     * and a refusal leaves it at 3.
     */
    static final String LOCKED = "com.example.locked";
    Application app;
    SharedPreferences prefs;
    /**
     * Kept as a field so that tearDown can take the activity through pause, stop and destroy; it
     * stays null when a test builds no lock screen.
     */
    ActivityController<LockCompareActivity> lockScreen;

    @Before
    public void setUp() throws Exception {
        addFrontCamera();
        app = RuntimeEnvironment.getApplication();
        // The preferences file from which the tests read facelockSwitch and facelockBlinkSwitch.
        prefs = app.getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
        installModel(app);
    }

    @After
    public void tearDown() {
        if (lockScreen != null) {
            lockScreen.pause().stop().destroy();
        }
        // Stopped after every test because the manager is a singleton shared across tests.
        FaceUnlockManager.getInstance().stop();
    }

    @Test
    public void enrolSavesTheFaceAfterAFlatFrameSavedNothing() throws Exception {
        ActivityController<SetupFaceLock> setup = startSetup(new Intent(app, SetupFaceLock.class).setAction("SET_FIRST_FACE"));
        // A flat frame (-1) must produce the no-face hint and save nothing, as the face count of 0
        // below checks.
        show(setup.get(), -1);
        final TextView hint = (TextView) setup.get().findViewById(R.id.hint);
        waitFor("no-face hint", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.shared_no_face).equals(hint.getText().toString());
            }
        });
        assertEquals(0, FaceDataStore.getInstance(app).getFaceCount());

        // Keeps showing face 0 until the setup screen saves it.
        showUntilSaved(setup, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        android.database.Cursor c = FaceDataStore.getInstance(app).queryFaces();
        assertTrue(c.moveToFirst());
        assertEquals("default", c.getString(c.getColumnIndex(FaceDataStore.COLUMN_PERSON)));
        // The stored feature is a space-separated list of exactly FaceLockJni.BANDS numbers.
        assertEquals(FaceLockJni.BANDS, c.getString(c.getColumnIndex(FaceDataStore.COLUMN_FEATURE)).trim().split(" ").length);
        c.close();
        assertTrue(prefs.getBoolean("facelockSwitch", false));
        assertTrue(FaceLockUtil.isFacelockEnabled(app));
        // Enrolment also writes the face picture to files/privacyknight/faceImage.jpg.
        assertTrue(new File(app.getFilesDir(), "privacyknight/faceImage.jpg").length() > 0);
    }

    @Test
    public void theEnrolledFaceUnlocksAndAnotherIsRefused() throws Exception {
        enrol(app, "SET_FIRST_FACE", 0);
        FaceUnlockService service = bindUnlockService(app);
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final FaceUnlockManager manager = FaceUnlockManager.getInstance();
        // Records each outcome; on failure or error the listener pauses the manager itself, as the
        // test does by hand after the unlock.
        manager.faceListeners.add(new FaceUnlockManager.FaceUnlockListener() {
            public void onFaceUnlockSucceeded() {
                events.add("unlocked");
            }

            public void onFaceUnlockFailed() {
                events.add("failed");
                manager.pause();
            }

            public void onFaceUnlockCancelled() {
                events.add("cancelled");
            }

            public void onFaceUnlockError() {
                events.add("error");
                manager.pause();
            }
        });
        manager.start();
        // Gives the started manager time to finish its own posted work before detection begins.
        settle(100);

        View lockView = new View(app);
        manager.startDetection(lockView);
        settle(100);
        // Fetched after each startDetection so that the frame goes to the camera the current
        // detection is using.
        Camera camera = cameraOf(service);
        shadowOf(camera).invokePreviewCallback(FaceTestSupport.frame(0));
        waitFor("unlock", contains(events, "unlocked"));
        manager.pause();
        settle(100);

        manager.startDetection(lockView);
        settle(100);
        camera = cameraOf(service);
        // This first frame of face 1 is not expected to fail on its own; a failure is awaited only
        // after the second frame, sent once the deny timeout has passed.
        shadowOf(camera).invokePreviewCallback(FaceTestSupport.frame(1));
        settle(100);
        Thread.sleep(3100); // denyTimeout (3 s) runs on the wall clock
        shadowOf(camera).invokePreviewCallback(FaceTestSupport.frame(1));
        waitFor("refusal", contains(events, "failed"));
        // Exactly one unlock, from the first detection, so face 1 never unlocked.
        assertEquals(1, Collections.frequency(events, "unlocked"));
        final FaceUnlockService unlockService = service;
        // The preview view losing its parent shows that the service removed its window after the
        // refusal.
        waitFor("window removed", new Callable<Boolean>() {
            public Boolean call() {
                return unlockService.preview.getParent() == null;
            }
        });
        manager.stop();
    }

    @Test
    public void theLockScreenOpensForTheEnrolledFaceAfterASimilarityGame() throws Exception {
        // true makes the similarity screen open and close before the lock screen is built.
        FaceUnlockService service = lockScreenWithFace(true);
        shadowOf(cameraOf(service)).invokePreviewCallback(FaceTestSupport.frame(0));
        final LockCompareActivity lock = lockScreen.get();
        waitFor("unlock tip", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the lock screen to start an activity for result, which is the one-time
                // unlock tip.
                return shadowOf(lock).peekNextStartedActivityForResult() != null;
            }
        });
        // the one-time unlock tip, whose result ends the unlock as after a right PIN
        shadowOf(lock).receiveResult(shadowOf(lock).getNextStartedActivityForResult().intent, 1, null);
        // The lock state moves from the 3 set in lockScreenWithFace to 4.
        assertEquals(4, AppLockManager.getInstance().getLockState(LOCKED));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theLockScreenRefusesAnotherFaceAndShowsThePinAfterDenyTimeout() throws Exception {
        Camera camera = cameraOf(lockScreenWithFace(false));
        // Uptime when frames start arriving; it is used below to tell a refusal from the 5 s UI
        // timeout.
        long shown = SystemClock.uptimeMillis();
        final View panel = lockScreen.get().findViewById(R.id.l0);
        shadowOf(camera).invokePreviewCallback(FaceTestSupport.frame(1));
        settle(100);
        // The PIN panel stays hidden while detection is still deciding about the other face.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        Thread.sleep(3100); // denyTimeout (3 s) runs on the wall clock
        shadowOf(camera).invokePreviewCallback(FaceTestSupport.frame(1));
        waitFor("PIN pad", new Callable<Boolean>() {
            public Boolean call() {
                return panel.getVisibility() == View.VISIBLE;
            }
        });
        // Less than 4,500 ms since the frames began: about 3,100 ms of deny timeout plus settling,
        // still short of the 5 s UI timeout, so the PIN pad came from the refusal.
        assertTrue("refused, not timed out (uiTimeout 5 s)", SystemClock.uptimeMillis() - shown < 4500);
        LockScreenFragment fragment = (LockScreenFragment) lockScreen.get().getSupportFragmentManager().findFragmentById(R.id.cx);
        assertTrue(fragment.passwordView.isShown());
        // After a refusal the state stays at 3 and the screen stays open, waiting for the PIN.
        assertEquals(3, AppLockManager.getInstance().getLockState(LOCKED));
        assertFalse(lockScreen.get().isFinishing());
    }

    /**
     * A locked package's lock screen with face lock on and FaceUnlockService bound; with a game, the
     * similarity screen opens and closes while the service is bound (its onDestroy finalizes the
     * engine).
     */
    private FaceUnlockService lockScreenWithFace(boolean game) throws Exception {
        enrol(app, "SET_FIRST_FACE", 0);
        FaceUnlockService service = bindUnlockService(app);
        if (game) {
            ActivityController<FaceSimilarityActivity> similarity = Robolectric.buildActivity(FaceSimilarityActivity.class);
            // The theme is set before setup, because setup is where the activity is created and
            // laid out.
            similarity.get().setTheme(R.style.AppTheme);
            similarity.setup().pause().stop().destroy();
        }
        // A saved PIN of 1234, so the lock screen has a passcode to fall back on.
        PasscodeState.savePasscode(1, "1234");
        AppLockManager.getInstance().setLockState(LOCKED, 3);
        lockScreen = Robolectric.buildActivity(LockCompareActivity.class,
                new Intent(app, LockCompareActivity.class).putExtra("intent_extra_key_lock_packagename", LOCKED)).setup();
        settle(100);
        return service;
    }

    @Test
    public void settingsReEnrolAddASecondFaceAndSwitchBlink() throws Exception {
        enrol(app, "SET_FIRST_FACE", 0);
        ActivityController<FaceLockSettingsActivity> settings = Robolectric.buildActivity(FaceLockSettingsActivity.class,
                new Intent(app, FaceLockSettingsActivity.class));
        settings.get().setTheme(R.style.AppTheme);
        settings.setup();
        settle(100);
        Activity screen = settings.get();
        // Drains the started-activity queue so that the next getNextStartedActivity calls return
        // only the intents the clicks below start.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the screen started on its own (a lock check)
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hj).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.h9)).getDrawable());

        // This click must start SET_SECOND_FACE; running that setup with face 1 until it saves
        // raises the stored face count to 2.
        screen.findViewById(R.id.h_).performClick();
        Intent second = shadowOf(screen).getNextStartedActivity();
        assertEquals("SET_SECOND_FACE", second.getAction());
        showUntilSaved(startSetup(second), 1);
        assertEquals(2, FaceDataStore.getInstance(app).getFaceCount());

        screen.findViewById(R.id.h9).performClick();
        assertEquals("SET_FIRST_FACE", shadowOf(screen).getNextStartedActivity().getAction());

        // After this click, facelockBlinkSwitch must be on; pause then resume lets the screen show
        // the new setting, which the final visibility check reads.
        screen.findViewById(R.id.hg).performClick();
        assertTrue(prefs.getBoolean("facelockBlinkSwitch", false));
        settings.pause().resume();
        settle(100);
        assertEquals(View.GONE, screen.findViewById(R.id.ha).getVisibility());
    }

    @Test
    public void similarityOfAPickedPhotoToTheEnrolledFace() throws Exception {
        enrol(app, "SET_FIRST_FACE", 0);
        ActivityController<FaceSimilarityActivity> controller = Robolectric.buildActivity(FaceSimilarityActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        FaceSimilarityActivity screen = controller.get();

        File photo = new File(app.getFilesDir(), "friend.png");
        // A W x H grey image whose rows follow luma(0, y/H), the brightness pattern of face 0 at
        // each row's relative height.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            int v = luma(0, (double) y / H);
            for (int x = 0; x < W; x++) {
                // Packs the grey value v into opaque ARGB with v in red, green and blue; for
                // example, v = 0x80 gives 0xff808080.
                bitmap.setPixel(x, y, 0xff000000 | v << 16 | v << 8 | v);
            }
        }
        java.io.OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(photo));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        screen.findViewById(R.id.rb).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the file's URI as the picker's result, the way a gallery pick would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // settle(4100) leaves time for the score to be computed and shown before the views are
        // read.
        settle(4100);

        String score = ((TextView) screen.findViewById(R.id.hu)).getText().toString();
        // The score text must be that fixed string followed by a value ending in %.
        assertTrue(score, score.startsWith(app.getString(R.string.ly)) && score.endsWith("%"));
        String level = ((TextView) screen.findViewById(R.id.ht)).getText().toString();
        assertTrue(level, level.equals(app.getString(R.string.lp)) || level.equals(app.getString(R.string.lx)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hs).getVisibility());
    }

    /**
     * Wraps a list-membership check as a Callable that waitFor can poll.
     */
    static Callable<Boolean> contains(final List<String> events, final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        };
    }

    @Test
    public void similarityTakesAPhotoPickedFromTheGallery() throws Exception {
        // Registers the media provider under the authority media, so that the insert below into
        // the images table returns a content URI.
        Robolectric.buildContentProvider(com.ali.babasecurity.privacyknight.manager.media.MediaStoreStandIn.class).create("media");
        File photo = new File(app.getFilesDir(), "gallery.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", photo.getPath());
        // The inserted row's _data column holds the file path; this content URI is what the screen
        // receives as the picked photo.
        Uri picked = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        ActivityController<FaceSimilarityActivity> controller = Robolectric.buildActivity(FaceSimilarityActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FaceSimilarityActivity screen = controller.setup().get();
        screen.findViewById(R.id.rb).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // A drawable in the image view shows that the picked content URI was resolved and loaded.
        assertNotNull(((ImageView) screen.findViewById(R.id.i0)).getDrawable());
    }
}
