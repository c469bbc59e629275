package com.yunos.faceunlock;

import static com.yunos.faceunlock.FaceTestSupport.addFrontCamera;
import static com.yunos.faceunlock.FaceTestSupport.installModel;
import static com.yunos.faceunlock.FaceTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.yunos.faceunlock.aidl.IYunosFaceLockCallback;
import com.yunos.faceunlock.aidl.IYunosFaceLockInterface;
import com.yunos.faceunlock.provider.FaceLockProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the face tests rest on. */
@RunWith(RobolectricTestRunner.class)
public class FaceRulesTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        addFrontCamera();
        app = RuntimeEnvironment.getApplication();
    }

    /** The face service created with face lock on, the model installed and one face stored. */
    private FaceUnlockService serviceWithOneFace() throws Exception {
        installModel(app);
        app.getSharedPreferences("prefs.default", 0).edit().putBoolean("facelockSwitch", true).commit();
        ContentValues v = new ContentValues();
        v.put(FaceDataStore.COLUMN_PERSON, "default");
        v.put(FaceDataStore.COLUMN_FEATURE, joined(new float[FaceLockJni.BANDS]));
        FaceDataStore.getInstance(app).database.insert(FaceDataStore.TABLE_NAME, null, v);
        return Robolectric.buildService(FaceUnlockService.class).create().get();
    }

    static String joined(float[] feature) {
        StringBuilder sb = new StringBuilder();
        for (float f : feature) {
            sb.append(f).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void theModelLoaderReportsInstalledFilesOnItsFirstCall() throws Exception {
        installModel(app);
        final List<String> ready = new ArrayList<String>();
        new FaceModelLoader(app).loadModelFiles(new FaceModelLoader.ModelReadyListener() {
            public void onModelReady(String modelPath, String facePath) {
                ready.add(modelPath);
            }
        });
        assertEquals(1, ready.size());
        assertTrue(ready.get(0).endsWith("/MN.dat"));
    }

    @Test
    public void theProviderCountsStoredFaces() {
        ContentValues v = new ContentValues();
        v.put(FaceDataStore.COLUMN_PERSON, "default");
        FaceDataStore.getInstance(app).database.insert(FaceDataStore.TABLE_NAME, null, v);
        FaceLockProvider provider = Robolectric.setupContentProvider(FaceLockProvider.class, "com.yunos.faceunlock");
        Cursor c = provider.query(Uri.parse("content://com.yunos.faceunlock/getcount"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void stopUiCalledOnTheServicesOwnThreadReturns() throws Exception {
        FaceUnlockService service = serviceWithOneFace();
        final IYunosFaceLockInterface face = IYunosFaceLockInterface.Stub.asInterface(
                service.onBind(new Intent(app, FaceUnlockService.class)));
        final List<Integer> fallbacks = new ArrayList<Integer>();
        face.registerCallback(new IYunosFaceLockCallback.Stub() {
            public void unlock() {
            }

            public void cancel() {
            }

            public void reportFailedAttempt() {
            }

            public void fallback(int reason) throws android.os.RemoteException {
                fallbacks.add(reason);
                // as LockScreenFragment's pause() does, on the service's main thread
                face.stopUi();
            }

            public void pokeWakelock(int duration) {
            }

            public void started() {
            }

            public void stopped() {
            }
        });
        face.startUi((IBinder) null, 0, 0, 0, 0, new DefaultFaceUnlockParams(app));
        settle(100);
        assertTrue(service.preview.getParent() != null);
        settle(10500);
        assertEquals(9, (int) fallbacks.get(0));
        assertTrue(service.preview.getParent() == null);
        assertTrue(FaceUnlockService.frozenFrame);
    }

    @Test
    public void anErrorFoundAtCreateReachesTheCallbackRegisteredAfterBind() throws Exception {
        FaceUnlockService service = Robolectric.buildService(FaceUnlockService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        IYunosFaceLockInterface face = IYunosFaceLockInterface.Stub.asInterface(
                service.onBind(new Intent(app, FaceUnlockService.class)));
        final List<Integer> fallbacks = new ArrayList<Integer>();
        face.registerCallback(new Callback() {
            public void fallback(int reason) {
                fallbacks.add(reason);
            }
        });
        settle(100);
        assertEquals(11, (int) fallbacks.get(0));
    }

    @Test
    public void unbindDuringASessionRemovesItsWindow() throws Exception {
        FaceUnlockService service = serviceWithOneFace();
        Intent intent = new Intent(app, FaceUnlockService.class);
        IYunosFaceLockInterface face = IYunosFaceLockInterface.Stub.asInterface(service.onBind(intent));
        face.registerCallback(new Callback());
        face.startUi((IBinder) null, 0, 0, 0, 0, new DefaultFaceUnlockParams(app));
        settle(100);
        Preview preview = service.preview;
        assertTrue(preview.getParent() != null);
        service.onUnbind(intent);
        assertTrue(preview.getParent() == null);
        assertTrue(FaceUnlockService.frozenFrame);
    }

    static class Callback extends IYunosFaceLockCallback.Stub {
        public void unlock() {
        }

        public void cancel() {
        }

        public void reportFailedAttempt() {
        }

        public void fallback(int reason) throws android.os.RemoteException {
        }

        public void pokeWakelock(int duration) {
        }

        public void started() {
        }

        public void stopped() {
        }
    }
}
