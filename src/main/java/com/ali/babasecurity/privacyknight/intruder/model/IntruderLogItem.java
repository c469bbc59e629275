/*
 * Holds one intrusion record for the intruder list: package, photo file name, time, and two
 * display strings worked out up front. The constructor resolves the app label and a time-group
 * label once. getBitmap loads a thumbnail from storageDirectory on demand and caches it behind a
 * SoftReference, so memory pressure can drop it. The constructor does not set id, so the caller
 * fills it in.
 */
package com.ali.babasecurity.privacyknight.intruder.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.util.TimeUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Locale;

/**
 * Intruder list view item.
 */

public final class IntruderLogItem {
    /**
     * Computed once in the constructor from time.
     */
    public final String intruderTimeInfo; // Formatted intruder date text.

    public final String packageLabel;

    public long id; // Intruder log's id.
    public String packageName;
    public String imagePath;
    public long time;
    public String intruderTimeText; // Time group label of the intruder log.

    private SoftReference<Bitmap> bitmapRef = null;

    public IntruderLogItem(String packageName, String imagePath, long time) {
        this.packageName = packageName;
        this.imagePath = imagePath;
        this.time = time;

        packageLabel = PackageContainer.getInstance().getAppLabel(this.packageName);

        Calendar calNow = Calendar.getInstance();
        int year1 = calNow.get(Calendar.YEAR);
        int month1 = calNow.get(Calendar.MONTH);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int year2 = cal.get(Calendar.YEAR);
        int month2 = cal.get(Calendar.MONTH);


        // If the log shares both year and month with now it gets the bs string, and if it shares
        // only the year it gets its month's short name in the default locale. A log from any other
        // year gets the ia string.
        if (year2 == year1) {
            if (month2 == month1) {
                intruderTimeText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.bs);
            } else {
                intruderTimeText = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            }
        } else {
            intruderTimeText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.ia);

        }

        intruderTimeInfo = TimeUtils.formatDate(PrivacyShieldApplication.getInstance(), this.time);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Reloads when nothing is cached yet or the garbage collector has cleared the soft
        // reference.
        if (bitmapRef == null || bitmapRef.get() == null) {

            if (TextUtils.isEmpty(imagePath)) {
                return null;
            }

            try {
                // imagePath holds only a file name, as saveImage returns it, so the full path is
                // rebuilt here.
                String imageFullPath = CameraController.storageDirectory + File.separatorChar + imagePath;
                File imageFile = new File(imageFullPath);
                if (!imageFile.exists()) {
                    //文件已经不存在
                    imagePath = null;
                    return null;
                }
                // 采样大小为8，生成缩略图
                bitmap = BitmapUtils.decodeSampledBitmap(imageFullPath, 8);
                // If decoding returns null, the reference holds null and the next call tries
                // again.
                bitmapRef = new SoftReference<>(bitmap);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            bitmap = bitmapRef.get();
        }
        return bitmap;
    }

    @Override
    public String toString() {
        // Prints the reference object rather than the bitmap itself.
        return "IntruderLogItem{" +
                "intruderTimeInfo='" + intruderTimeInfo + '\'' +
                ", packageLable='" + packageLabel + '\'' +
                ", id=" + id +
                ", packageName='" + packageName + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", time=" + time +
                ", intruderTime='" + intruderTimeText + '\'' +
                ", bitmap=" + bitmapRef +
                '}';
    }
}
