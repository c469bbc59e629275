/*
 * Answers questions about external storage: its root path when mounted, the app's external cache
 * directory, every storage volume path obtained by calling StorageManager's getVolumePaths through
 * reflection, and whether free space on the primary volume is under 10 MB. Path getters return an
 * empty string when storage is not mounted. The volume list is kept in a static field after the
 * first non-empty result, so later calls skip the reflective lookup.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.ali.babasecurity.log.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 外部存储工具类
 */
public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * 获取外部存储的路径
     *
     * @return String
     */
    public static String getExternalStoragePath() {
        String sExternalStorageState = "";
        try {
            sExternalStorageState = Environment.getExternalStorageState();
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // Empty unless the state equals MEDIA_MOUNTED exactly, so a read-only mount counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(sExternalStorageState) ? Environment
            .getExternalStorageDirectory().getAbsolutePath() : "";
    }

    /**
     * 通过反射获取所有存储卷的路径，结果会被缓存
     *
     * @param context 上下文
     * @return 存储卷路径数组
     */
    private static String[] volumePaths = null;
    /**
     * An empty array or null is not treated as cached, so the reflective call is retried on the
     * next call; when it fails, whatever was stored before is returned, which is null the first
     * time.
     */
    public static String[] getVolumePaths(Context context) {
        if (volumePaths != null && volumePaths.length > 0) {
            return volumePaths;
        }
        try {
            // 得到StorageManager的类
            StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
            // 得到StorageManager中的getVolumePaths方法
            Method method = sm.getClass().getMethod("getVolumePaths");
            method.setAccessible(true);
            volumePaths = (String[]) method.invoke(sm);
        } catch (NoSuchMethodException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        return volumePaths;
    }

    /**
     * 获取应用的外部缓存路径
     *
     * @param context 上下文
     * @return 应用的外部缓存路径
     */
    public static String getExternalCachePath(Context context) {
        String sExternalStorageState = "";
        try {
            sExternalStorageState = Environment.getExternalStorageState();
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // getExternalCacheDir can be null even while storage is mounted, and that case also gives
        // an empty string.
        if (Environment.MEDIA_MOUNTED.equals(sExternalStorageState)
            && context.getExternalCacheDir() != null) {
            return context.getExternalCacheDir().getPath();
        } else {
            return "";
        }
    }
    
     /**
     * 返回外部存储器是否有效
     *
     * @return 状态
     */
    public static boolean isExternalStorageMounted() {
        // Same mounted test as the path getters, compared ignoring case, but without their
        // try/catch.
        String State = Environment.getExternalStorageState();
        return State.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
    }


    /**
     * 外部存储可用空间是否低于10MB
     */
    public static boolean isLowStorage(){
        // Free space is counted in whole megabytes, truncated, so 10.9 MB available gives 10 and
        // is not low while 9.9 MB gives 9 and is. Unmounted storage or any throwable gives false.
        boolean isLow = false;
        try{
            String sdDir = getExternalStoragePath();
            if (!sdDir.equals("")){
                android.os.StatFs sf = new android.os.StatFs(sdDir);
                long availSize;
                // getAvailableBytes exists from API 18; older versions multiply available blocks
                // by the block size held in a long, so the product is computed in long and cannot
                // overflow an int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    availSize = sf.getAvailableBytes() / 1024 / 1024;
                }else {
                    long blockSize = sf.getBlockSize();
                    availSize = sf.getAvailableBlocks() * blockSize / 1024 / 1024;
                }
                if (availSize < 10){
                    isLow = true;
                }
            }
        }catch (Throwable e){}
        return isLow;
    }
}
