package com.yunos.faceunlock;

/**
 * Stand-in for YunOS's face algorithm (the yunosfacelock_jni library): the detection result for
 * the frame last given to FaceLockJni.setFace. Live means the face moved since the frame before.
 */
public final class FaceDetectResult {
    final boolean face;
    final boolean live;
    final float illumination;

    FaceDetectResult(boolean face, boolean live, float illumination) {
        this.face = face;
        this.live = live;
        this.illumination = illumination;
    }

    public boolean hasFace() {
        return face;
    }

    public boolean isLive() {
        return live;
    }

    public float getIllumination() {
        return illumination;
    }
}
