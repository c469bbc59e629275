package com.ali.babasecurity.privacyknight.intruder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.adapter.IntruderPhotoAdapter;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderDetectionTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.model.IntruderLogItem;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.util.FileUtils;
import com.ali.babasecurity.util.StorageUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton cache of intruder photos. All posted work runs on one background HandlerThread, so
 * queued tasks run one at a time in the order they were posted.
 */
public final class IntruderDataContainer implements Handler.Callback {
    private Map<String, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<>();
    public final Handler handler;
    /**
     * Used for the intruder log table. PROJECTION_WITH_EXPOSURE adds has_exposure, which
     * loadEntries reads for every row, so loadEntries needs that projection.
     */
    public static final String[] PROJECTION_BASIC = {"package_name", "image_path", "intruder_time"};
    public static final String[] PROJECTION_WITH_EXPOSURE = {"package_name", "image_path", "intruder_time", "has_exposure"};
    private final ArrayList<Object> pendingQueue;
    private final HandlerThread handlerThread = new HandlerThread("IntruderDataContainer");
    /**
     * Guarded by its own monitor wherever it is read or written. Iteration order follows the
     * IntruderPhoto ordering, not the query sort order, so first() and last() depend on that
     * comparison.
     */
    public final TreeSet<IntruderPhotoAdapter.IntruderPhoto> intruderEntries;

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private interface InstanceHolder {
        IntruderDataContainer INSTANCE = new IntruderDataContainer();
    }

    /**
     * Work arrives only as posted Runnables, so any message is reported as handled without
     * inspection.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return true;
        }
    }

    public static IntruderDataContainer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The thread must be started before getLooper, which blocks until the looper exists. The
     * thread is never quit, so it lives as long as the process.
     */
    private IntruderDataContainer() {
        handlerThread.start();
        Looper threadLooper = handlerThread.getLooper();
        handler = new Handler(threadLooper, this);
        intruderEntries = new TreeSet<>();
        pendingQueue = new ArrayList<>();
    }

    /**
     * The callback runs on the handler thread, not on the caller's thread.
     */
    public final void deleteEntryAsync(Context context, IntruderPhotoAdapter.IntruderPhoto photo, ResultCallback<Integer> callback) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                int result = deleteEntry(context, photo);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * A row must match both package and time. The image file, relative to
     * CameraController.storageDirectory, is deleted even when no row matched.
     */
    public static int deleteEntry(Context context, IntruderPhotoAdapter.IntruderPhoto photo) {
        int result = context.getContentResolver().delete(IntruderDetectionTable.getContentUri(),
                "package_name=? and intruder_time=?",
                new String[]{photo.packageName, photo.timeMillis});
        FileUtils.deleteFile(new File(CameraController.storageDirectory + File.separatorChar + photo.path));
        return result;
    }

    /**
     * The callback receives the provider result on the handler thread.
     */
    public final void insertAsync(Context context, ContentValues values, ResultCallback<Uri> callback) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                Uri result = insertRecord(context, values);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Updates the intruder log table on the handler thread; where carries its values inline.
     */
    public final void updateAsync(Context context, ContentValues values, String where, ResultCallback<Integer> callback) {
        handler.post(new UpdateLogTask(this, context, values, where, callback));
    }

    public static Uri insertRecord(Context context, ContentValues values) {
        return context.getContentResolver().insert(IntruderDetectionTable.getContentUri(), values);
    }

    /**
     * Targets the intruder log table and catches every Throwable. On failure the callback is never
     * invoked, so callers must not wait on it.
     */
    public final void insertAsyncSafe(Context context, ContentValues values, ResultCallback<Uri> callback) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    Uri uri = context.getContentResolver().insert(IntruderLogTable.getContentUri(), values);
                    if (callback != null) {
                        callback.onResult(uri);
                    }
                } catch (Throwable e) {
                    LogUtil.warn("IntruderDataContainer", "insert data error: " + e.getMessage() + "\n" + e.toString());
                }
            }
        });
    }

    /**
     * With withBitmap set, each item loads its bitmap on the background thread before the list is
     * delivered.
     */
    public final void loadAllAsync(ResultCallback<List<IntruderLogItem>> callback, boolean withBitmap) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                List<IntruderLogItem> list = queryEntries(PrivacyShieldApplication.getInstance(), PROJECTION_BASIC, "intruder_time desc", withBitmap);
                if (callback != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * Never returns null. A null cursor or an empty table gives an empty list. An exception,
     * including one from a projected column that is absent (index -1), leaves the rows read so
     * far.
     */
    public static List<IntruderLogItem> queryEntries(Context context, String[] projection, String sortOrder, boolean insertToCache) {
        List<IntruderLogItem> intruderList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(IntruderLogTable.getContentUri(),
                    projection, null, null, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int imagePathIndex = cursor.getColumnIndex("image_path");
                    int timeIndex = cursor.getColumnIndex("intruder_time");
                    while (cursor.moveToNext()) {
                        IntruderLogItem item = new IntruderLogItem(cursor.getString(packageIndex), cursor.getString(imagePathIndex), cursor.getLong(timeIndex));
                        if (insertToCache) {
                            item.getBitmap();
                        }
                        intruderList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.warn("IntruderDataContainer", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return intruderList;
    }

    /**
     * Rebuilds the shared set under its lock and returns a separate list. The projection must
     * include has_exposure.
     */
    public final List<IntruderPhotoAdapter.IntruderPhoto> loadEntries(Context context, String[] projection, String sortOrder, boolean withThumbnail) {
        synchronized (intruderEntries) {
            // Cleared first, so a failed query leaves the set empty or partly filled rather than
            // holding the previous load.
            intruderEntries.clear();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(IntruderDetectionTable.getContentUri(), projection, null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        int packageIndex = cursor.getColumnIndex("package_name");
                        int imagePathIndex = cursor.getColumnIndex("image_path");
                        int timeIndex = cursor.getColumnIndex("intruder_time");
                        int exposureIndex = cursor.getColumnIndex("has_exposure");
                        while (cursor.moveToNext()) {
                            IntruderPhotoAdapter.IntruderPhoto photo = new IntruderPhotoAdapter.IntruderPhoto(
                                    cursor.getString(packageIndex), cursor.getString(imagePathIndex),
                                    cursor.getString(timeIndex), cursor.getInt(exposureIndex));
                            if (withThumbnail) {
                                photo.getThumbnail();
                            }
                            intruderEntries.add(photo);
                        }
                        // Over the configured photo limit: drop the last entry of the set
                        int photos = PrefsUtils.getIntOrMinusOne("pref.photo_counts");
                        // -1 means no limit is set. Only one entry is dropped per load: a limit of
                        // 30 with 33 rows removes one, leaving 32. The set removal happens later
                        // on the handler thread, after the row delete succeeds, so the list
                        // returned by this call still holds that photo.
                        if (photos != -1 && cursor.getCount() > photos) {
                            int size = intruderEntries.size();
                            if (size > 0) {
                                try {
                                    IntruderPhotoAdapter.IntruderPhoto photo = intruderEntries.last();
                                    if (photo != null) {
                                        InstanceHolder.INSTANCE.deleteEntryAsync(context, photo, new ResultCallback() {
                                            @Override
                                            public final void onResult(Object result) {
                                                Integer deletedRows = (Integer) result;
                                                if (deletedRows != null && deletedRows > 0) {
                                                    synchronized (intruderEntries) {
                                                        intruderEntries.remove(photo);
                                                        LogUtil.debug("IntruderDataContainer", "delete succeed");
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    LogUtil.warn("IntruderDataContainer", e.toString());
                                }
                                // Tracked on every over-limit load, whatever the configured limit
                                // is.
                                StatisticsFacade.trackEvent("photo_counts_greater_than_30");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.warn("IntruderDataContainer", e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Later changes to the shared set do not affect the returned list.
        ArrayList<IntruderPhotoAdapter.IntruderPhoto> entries = new ArrayList<>();
        if (intruderEntries != null) {
            entries.addAll(intruderEntries);
        }
        return entries;
    }

    /**
     * Returns the first entry for the package in set order, or null. packageName must not be null.
     */
    private IntruderPhotoAdapter.IntruderPhoto findByPackage(String packageName) {
        synchronized (intruderEntries) {
            for (IntruderPhotoAdapter.IntruderPhoto photo : intruderEntries) {
                if (packageName.equals(photo.packageName)) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Collects the names of other packages from entries with index 0. A name is skipped only when
     * it equals the one just added, so duplicates are dropped only when adjacent: entries A, A, B,
     * A with packageName X give [A, B, A]. Never returns null.
     */
    private String[] getOtherPackageNames(String packageName) {
        String tempString;
        synchronized (intruderEntries) {
            List<String> packages = new ArrayList<>();
            tempString = "";
            if (intruderEntries != null) {
                for (IntruderPhotoAdapter.IntruderPhoto photo : intruderEntries) {
                    if (photo != null && photo.packageName != null) {
                        if (!photo.packageName.equals(packageName) && !photo.packageName.equals(tempString) && photo.index == 0) {
                            packages.add(photo.packageName);
                            tempString = photo.packageName;
                        }
                    }
                }
            }
            return packages.size() > 0 ? packages.toArray(new String[]{}) : new String[]{};
        }
    }

    /**
     * Reads the set as last loaded and does no query.
     */
    public final boolean hasUnexposed() {
        synchronized (intruderEntries) {
            for (IntruderPhotoAdapter.IntruderPhoto photo : intruderEntries) {
                if (photo.index == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private IntruderPhotoAdapter.IntruderPhoto findUnexposed() {
        synchronized (intruderEntries) {
            for (IntruderPhotoAdapter.IntruderPhoto photo : intruderEntries) {
                if (photo.index == 0) {
                    return photo;
                }
            }
            return null;
        }
    }

    /**
     * Returns the passed intent filled with extras. Returns null when packageName is empty,
     * external storage is not mounted, the detection count is 0, context is null, or no entry with
     * index 0 fits. An unset count (-1) does not return null.
     */
    public final Intent buildExposureIntent(Context context, Intent intent, String packageName, int specifyIntruderTime) {
        if (!TextUtils.isEmpty(packageName) && StorageUtils.isExternalStorageMounted()) {
            int allInstrudeTime = PrefsUtils.getIntOrMinusOne("pref.intruder_detection_time");
            if (allInstrudeTime == 0) {
                return null;
            }
            if (context == null) {
                LogUtil.debug("IntruderDataContainer", "getActivity is null");
                return null;
            } else {
                // Reloads on the caller's thread without thumbnails. This may queue an over-limit
                // delete.
                InstanceHolder.INSTANCE.loadEntries(PrivacyShieldApplication.getInstance(), PROJECTION_WITH_EXPOSURE, "intruder_time desc", false);
                // When the caller is this app, the first entry with index 0 from any package is
                // reported instead.
                if (packageName.equals(context.getPackageName())) {
                    IntruderPhotoAdapter.IntruderPhoto photo = findUnexposed();
                    if (photo != null) {
                        IntruderDataContainer dataContainer = InstanceHolder.INSTANCE;
                        // Computed from the cached set, which the row update below does not touch.
                        String[] otherPkgNames = dataContainer.getOtherPackageNames(photo.packageName);
                        String imgPath = photo.path;
                        String time = photo.timeMillis;
                        ContentValues values = new ContentValues(1);
                        values.put("has_exposure", 1);
                        // Flags every row of the package, not only the reported photo.
                        updateRecords(context, values, "package_name=?", new String[]{photo.packageName});
                        intent.putExtra("PACKAGE_NAME", photo.packageName);
                        intent.putExtra("OVERALL_PACKAGE_INTRUDE_TIME", allInstrudeTime);
                        intent.putExtra("SPECIFIC_PACKAGE_INTRUDE_TIME", specifyIntruderTime);
                        intent.putExtra("MAIN_TIME", time);
                        intent.putExtra("MAIN_SELFIE", imgPath);
                        intent.putExtra("OTHER_PACKAGE_NAMES", otherPkgNames);
                        return intent;
                    }
                } else {
                    IntruderDataContainer dataContainer = InstanceHolder.INSTANCE;
                    IntruderPhotoAdapter.IntruderPhoto photo = dataContainer.findByPackage(packageName);
                    if (photo != null && photo.index == 0) {
                        String[] otherPkgNames = dataContainer.getOtherPackageNames(packageName);
                        String imgPath = photo.path;
                        String time = photo.timeMillis;
                        ContentValues values = new ContentValues(1);
                        values.put("has_exposure", 1);
                        updateRecords(context, values, "package_name=?", new String[]{packageName});
                        intent.putExtra("PACKAGE_NAME", packageName);
                        intent.putExtra("OVERALL_PACKAGE_INTRUDE_TIME", allInstrudeTime);
                        intent.putExtra("SPECIFIC_PACKAGE_INTRUDE_TIME", specifyIntruderTime);
                        intent.putExtra("MAIN_TIME", time);
                        intent.putExtra("MAIN_SELFIE", imgPath);
                        intent.putExtra("OTHER_PACKAGE_NAMES", otherPkgNames);
                        return intent;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches rows by intruder_time alone, with the values inlined into one OR clause. Times 10
     * and 20 give "intruder_time=10 or intruder_time=20 ", because the delete keeps the trailing
     * space. Returns 0 for a null or empty list. A failed file delete is logged and the loop
     * continues.
     */
    public static int deleteEntries(Context context, List<IntruderPhotoAdapter.IntruderPhoto> photos) {
        int result = 0;
        if (photos != null && photos.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (IntruderPhotoAdapter.IntruderPhoto photo : photos) {
                sb.append("intruder_time").append("=").append(photo.timeMillis).append(" or ");
            }
            sb.delete(sb.length() - 4, sb.length() - 1);
            result = context.getContentResolver().delete(IntruderDetectionTable.getContentUri(), sb.toString(), null);
            for (IntruderPhotoAdapter.IntruderPhoto photo : photos) {
                try {
                    FileUtils.deleteFile(new File(CameraController.storageDirectory + File.separatorChar + photo.path));
                } catch (Exception e) {
                    LogUtil.warn("IntruderDataContainer", e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the disk is full. Other exceptions reach the caller.
     */
    public static int updateRecords(Context context, ContentValues values, String where, String[] whereArgs) {
        int result = 0;
        try {
            result = context.getContentResolver().update(IntruderDetectionTable.getContentUri(), values, where, whereArgs);
        } catch (SQLiteFullException e) {
            LogUtil.error("IntruderDataContainer", e.getMessage());
        }
        return result;
    }

    /**
     * A missing preference (-1) counts as 0, so the first intrusion stores 1. The preference
     * increment is applied before the provider work, so a provider error leaves it counted. A
     * package without a statistics row gets one with protect_times 0 and intruder_times 1. The
     * read-then-update runs serially on the single handler thread.
     */
    public final void recordIntrusion(Context context, final String packageName) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                int intrudeTimes = PrefsUtils.getIntOrMinusOne("pref.intruder_detection_time");
                if (intrudeTimes == -1) {
                    intrudeTimes = 0;
                }
                ++intrudeTimes;
                PrefsUtils.putInt("pref.intruder_detection_time", intrudeTimes).apply();
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(LockedAppTable.getContentUri(),
                            new String[]{"intruder_times"}, "package_name=?", new String[]{packageName}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int times = cursor.getInt(cursor.getColumnIndex("intruder_times"));
                        ContentValues values = new ContentValues();
                        values.put("intruder_times", ++times);
                        context.getContentResolver().update(LockedAppTable.getContentUri(), values, "package_name=?", new String[]{packageName});
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("package_name", packageName);
                        values.put("protect_times", 0);
                        values.put("intruder_times", 1);
                        context.getContentResolver().insert(LockedAppTable.getContentUri(), values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }
}
