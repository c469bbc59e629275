package com.yunos.faceunlock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.ali.babasecurity.privacyknight.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.concurrent.Callable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the face tests share: a front camera, preview frames of a "face" (rows of light and dark in
 * a pattern) and installed model files.
 */
final class FaceTestSupport {
    static final int W = 640, H = 480;

    private FaceTestSupport() {
    }

    /** A front camera, as SetupFaceLock and FaceUnlockService look for when they load. */
    static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 frame whose rows follow face pattern 0 or 1; -1 gives a flat grey frame. */
    static byte[] frame(int face) {
        byte[] data = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            int v = face < 0 ? 128 : luma(face, (double) y / H);
            for (int x = 0; x < W; x++) {
                data[y * W + x] = (byte) v;
            }
        }
        for (int i = W * H; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    static int luma(int face, double pos) {
        double phase = face == 0 ? 0 : Math.PI / 2;
        return (int) (128 + 60 * Math.sin(3 * Math.PI * pos + phase));
    }

    /** The model files as the download leaves them, and the pref that points at them. */
    static File installModel(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "facemodel");
        dir.mkdirs();
        for (String name : new String[] {"MN.dat", "Face.mid"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(new byte[] {1, 2, 3});
            out.close();
        }
        context.getSharedPreferences("prefs.default", Context.MODE_PRIVATE).edit()
                .putString("FACE_MODEL_FILE_PATH", dir.getAbsolutePath()).commit();
        return dir;
    }

    /** Lets worker threads run and the main looper (and its clock) move on by ms. */
    static void settle(long ms) throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            settle(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The camera as the preview sets it up: 640x480 frames. */
    static Camera at640x480(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(W, H);
        camera.setParameters(p);
        return camera;
    }

    /** The camera FaceUnlockService opened for its session. */
    static Camera cameraOf(FaceUnlockService service) throws Exception {
        java.lang.reflect.Field field = FaceUnlockService.class.getDeclaredField("camera");
        field.setAccessible(true);
        return at640x480((Camera) field.get(service));
    }

    /** FaceUnlockService, created and handed to whoever binds it (FaceLockClient). */
    static FaceUnlockService bindUnlockService(Application app) {
        FaceUnlockService service = Robolectric.buildService(FaceUnlockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FaceUnlockService.class),
                service.onBind(new Intent(app, FaceUnlockService.class)));
        return service;
    }

    static ActivityController<SetupFaceLock> startSetup(Intent intent) throws Exception {
        ActivityController<SetupFaceLock> controller = Robolectric.buildActivity(SetupFaceLock.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        at640x480(controller.get().camera);
        settle(100);
        return controller;
    }

    static void show(SetupFaceLock setup, int face) throws InterruptedException {
        shadowOf(setup.camera).invokePreviewCallback(frame(face));
        settle(150);
    }

    /**
     * Shows SetupFaceLock face frames until the face is saved and the screen closes; the still
     * frames after the capture write the thumbnail.
     */
    static void showUntilSaved(ActivityController<SetupFaceLock> controller, int face) throws Exception {
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            show(controller.get(), face);
        }
        controller.pause().stop().destroy();
        String name = "SET_SECOND_FACE".equals(controller.get().getIntent().getAction()) ? "secondFaceImage.jpg" : "faceImage.jpg";
        final File thumbnail = new File(controller.get().getFilesDir(), "privacyknight/" + name);
        waitFor("thumbnail " + name, new Callable<Boolean>() {
            public Boolean call() {
                return thumbnail.length() > 0;
            }
        });
    }

    static void enrol(Context context, String action, int face) throws Exception {
        showUntilSaved(startSetup(new Intent(context, SetupFaceLock.class).setAction(action)), face);
    }
}
