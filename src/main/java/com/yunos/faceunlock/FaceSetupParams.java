package com.yunos.faceunlock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enrolment settings handed to the algorithm: the spread of luminance below which a frame counts
 * as holding no face.
 */
public class FaceSetupParams implements Parcelable {
    public float minSpread;

    public FaceSetupParams() {
    }

    protected FaceSetupParams(Parcel in) {
        minSpread = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(minSpread);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceSetupParams> CREATOR = new Creator<FaceSetupParams>() {
        @Override
        public FaceSetupParams createFromParcel(Parcel in) {
            return new FaceSetupParams(in);
        }

        @Override
        public FaceSetupParams[] newArray(int size) {
            return new FaceSetupParams[size];
        }
    };
}
