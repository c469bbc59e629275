package com.yunos.faceunlock;

/**
 * Stand-in for YunOS's face algorithm (the yunosfacelock_jni library): the result of one
 * enrolment frame, as FaceLockJni.setupEnroll computes it from the frame's luminance.
 * Error flags as in FaceErrorMessages: 1 OK, 3 no face, 4 bad light, 8 bad face position.
 */
public final class FaceFeature {
    final int errorFlag;
    final float quality;
    final float[] landmark;
    final float[] feature;

    FaceFeature(int errorFlag, float quality, float[] landmark, float[] feature) {
        this.errorFlag = errorFlag;
        this.quality = quality;
        this.landmark = landmark;
        this.feature = feature;
    }

    public int getErrorFlag() {
        return errorFlag;
    }

    public boolean hasFace() {
        return errorFlag != 3;
    }

    public boolean isValid() {
        return errorFlag == 1;
    }

    public float getQuality() {
        return quality;
    }

    public float[] getLandmark() {
        return landmark;
    }

    public float[] getFeature() {
        return feature;
    }
}
