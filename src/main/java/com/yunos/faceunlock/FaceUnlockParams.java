/*
 * Holds the settings of one unlock session and carries them across processes as a Parcelable; each
 * setter with a short name assigns one field. The parcel holds uiTimeout, denyTimeout, unlockType,
 * alpha and scale in that order, and the reading constructor follows the same order.
 */
package com.yunos.faceunlock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One unlock session's settings: uiTimeout and denyTimeout in seconds, unlockType (0 and 2 run
 * detection), the preview window's alpha and scale.
 */
public class FaceUnlockParams implements Parcelable {
    public int uiTimeout;
    public int denyTimeout;
    public int unlockType;
    /**
     * Both are 1.0 after the plain constructor; a parcel always overwrites them.
     */
    public float alpha = 1.0f;
    public float scale = 1.0f;

    public FaceUnlockParams() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two reads would mix up the
     * timeouts or the two floats.
     */
    protected FaceUnlockParams(Parcel in) {
        uiTimeout = in.readInt();
        denyTimeout = in.readInt();
        unlockType = in.readInt();
        alpha = in.readFloat();
        scale = in.readFloat();
    }

    public final void c(int uiTimeout) {
        this.uiTimeout = uiTimeout;
    }

    public final void b(int denyTimeout) {
        this.denyTimeout = denyTimeout;
    }

    /**
     * The overloads differ by parameter type: a(int) sets unlockType and a(float) sets alpha;
     * b(int) sets denyTimeout and b(float) sets scale.
     */
    public final void a(int unlockType) {
        this.unlockType = unlockType;
    }

    public final void a(float alpha) {
        this.alpha = alpha;
    }

    public final void b(float scale) {
        this.scale = scale;
    }

    public final float getAlpha() {
        return alpha;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uiTimeout);
        dest.writeInt(denyTimeout);
        dest.writeInt(unlockType);
        dest.writeFloat(alpha);
        dest.writeFloat(scale);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    public static final Creator<FaceUnlockParams> CREATOR = new Creator<FaceUnlockParams>() {
        @Override
        public FaceUnlockParams createFromParcel(Parcel in) {
            return new FaceUnlockParams(in);
        }

        @Override
        public FaceUnlockParams[] newArray(int size) {
            return new FaceUnlockParams[size];
        }
    };
}
