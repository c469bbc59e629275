/*
 * Metadata stored at the front of each encrypted file: a format byte, a flags int, the source
 * path, an MD5 of the source's first bytes and caller-supplied ContentValues, all carried through
 * Parcel.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class EncryptHeader implements Parcelable {
    private byte version = 1;
    private int flags = 1;

    String path;
    String md5;

    public ContentValues values;


    EncryptHeader() {

    }

    protected EncryptHeader(Parcel in) {
        version = in.readByte();
        flags = in.readInt();
        path = in.readString();
        md5 = in.readString();
        values = in.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The marshalled bytes are kept inside files, so this write order must match the Parcel
        // constructor and stay fixed, or headers of files already written stop reading back.
        dest.writeByte(version);
        dest.writeInt(this.flags);
        dest.writeString(path);
        dest.writeString(md5);
        dest.writeParcelable(values, flags);
    }

    public static final Creator<EncryptHeader> CREATOR = new Creator<EncryptHeader>() {
        @Override
        public EncryptHeader createFromParcel(Parcel in) {
            return new EncryptHeader(in);
        }

        @Override
        public EncryptHeader[] newArray(int size) {
            return new EncryptHeader[size];
        }
    };
}
