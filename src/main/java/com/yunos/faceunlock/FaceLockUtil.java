package com.yunos.faceunlock;

import android.content.Context;

import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;

/**
 * The app side of the face algorithm: whether face lock is on and possible here, and the calls into
 * the algorithm (FaceLockJni), which keeps the threshold and the loaded face models.
 */
public final class FaceLockUtil {
    private FaceLockUtil() {
    }

    /** facelockSwitch in "prefs.default" is on and at least one face is stored. */
    public static boolean isFacelockEnabled(Context context) {
        return context.getSharedPreferences("prefs.default", Context.MODE_PRIVATE).getBoolean("facelockSwitch", false)
                && FaceDataStore.getInstance(context).getFaceCount() > 0;
    }

    /** Face lock needs a front camera. */
    public static boolean isSupportFaceLock() {
        return CameraManager.findFrontCameraId() != -1;
    }

    public static boolean initialize(Context context, int width, int height, String modelPath, String featurePath) {
        return FaceLockJni.initialize(context, width, height, modelPath, featurePath);
    }

    public static void finalizeFaceLock() {
        FaceLockJni.finalizeFaceLock();
    }

    public static void reset() {
        FaceLockJni.reset();
    }

    public static void setupSetParams(FaceSetupParams params) {
        FaceLockJni.setupSetParams(params);
    }

    public static FaceFeature setupEnroll(byte[] luma) {
        return FaceLockJni.setupEnroll(luma);
    }

    public static void unlockSetFaceModel(String[] features, String[] names, int count) {
        FaceLockJni.unlockSetFaceModel(features, names, count);
    }

    public static void setFaceImage(byte[] luma) {
        FaceLockJni.setFace(luma);
    }

    public static FaceDetectResult detectFace() {
        return FaceLockJni.detectFace();
    }

    public static FaceCompareResult unlockCompareFace() {
        return FaceLockJni.unlockCompareFace();
    }

    public static float getCompareThreshold() {
        return FaceLockJni.getCompareThreshold();
    }
}
