package com.yunos.faceunlock;

/**
 * Stand-in for YunOS's face algorithm (the yunosfacelock_jni library): the best match of the
 * current frame against the loaded face models. Score 0..1; error flag 1 when a face was compared,
 * 3 when the frame holds no face or no model is loaded.
 */
public final class FaceCompareResult {
    final float score;
    final int errorFlag;
    final String name;

    FaceCompareResult(float score, int errorFlag, String name) {
        this.score = score;
        this.errorFlag = errorFlag;
        this.name = name;
    }

    public float getScore() {
        return score;
    }

    public int getError_flag() {
        return errorFlag;
    }

    @Override
    public String toString() {
        return "FaceCompareResult [score=" + score + ", error_flag=" + errorFlag + ", name=" + name + "]";
    }
}
