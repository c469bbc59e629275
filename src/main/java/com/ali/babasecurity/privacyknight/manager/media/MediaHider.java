/*
 * Keeps one shared instance per process that lists device photos and videos from the MediaStore,
 * encrypts chosen ones into per-volume hidden folders, and restores, exports decrypted copies of,
 * or deletes them. Most public calls post their work to one background HandlerThread, so queries,
 * hides, restores and rescans run one at a time in posting order, while results and progress
 * counts go through the main looper to MediaObserver callbacks. MediaStore edits (removing rows of
 * hidden originals, inserting rows of restored files) are batched and applied later on a shared
 * thread pool, with a media rescan if the batch fails. Integer type codes key both listeners and a
 * small cache: 1 and 2 are visible images and videos, 3 and 4 the hidden ones, rebuilt by scanning
 * the hidden folders after each successful change. Content observers on both MediaStore tables
 * reload and republish types 1 and 2 one second after changes stop.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptHeader;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptManager;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.EncryptResult;
import com.ali.babasecurity.privacyknight.manager.media.encrypt.ResultCode;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.ThreadPools;
import com.ali.babasecurity.privacyknight.util.TimeFormatter;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.FileUtils;
import com.ali.babasecurity.util.SecurityUtils;
import com.ali.babasecurity.util.StorageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class MediaHider {
    final static String TAG = MediaHider.class.getSimpleName();
    /**
     * Resolved once when the class loads and sent as device_id in the statistics maps built in
     * this class.
     */
    private static String deviceId = DeviceUtils.getDeviceUniqueId(PrivacyShieldApplication.getInstance());
    /**
     * Shared pool that applies MediaStore batches off the work thread, so hide and restore can
     * report completion before the media database has changed.
     */
    private static ThreadPoolExecutor executor = ThreadPools.getExecutor();
    /**
     * Progress counters are read by callbacks on the main thread when those callbacks run, not
     * when they are posted, so a callback may report a later count than the step that posted it.
     */
    int processedCount=0;
    int restoredCount = 0;
    /**
     * Running total for countFiles; countHiddenFiles zeroes it before each walk and returns it
     * afterwards.
     */
    private int hiddenFileCount = 0;
    /**
     * Listeners grouped by type code: 1 and 2 for visible images and videos, 3 and 4 for hidden
     * ones.
     */
    private SparseArray<List<MediaHandler>> listeners = new SparseArray<List<MediaHandler>>(2);
    /**
     * Starts on the main looper, but the constructor replaces it with the work thread's handler,
     * so everything posted to it runs on that background thread, one task at a time.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Main-looper handler for observer callbacks, so progress and results reach the UI thread.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper());
    /**
     * Last collection per type code; setCache stores only non-empty ones.
     */
    private SparseArray<MediaCollection> cache = new SparseArray<>(4);
    /**
     * Created lazily by rescanPaths through reflection and reused for later scans.
     */
    Object mediaScanner=null;
    /**
     * Reused statistics map; each tracking method clears or overwrites its keys before sending, so
     * its contents belong to the latest caller.
     */
    HashMap<String, String> params=new HashMap<String, String>(2);

    /**
     * Runs once per process through SingletonHolder: starts the work thread, registers the two
     * MediaStore observers on it and queues a sweep of temp files in the cache directory.
     */
    private MediaHider() {
        HandlerThread workHandlerThread = new HandlerThread(TAG + "thread");
        workHandlerThread.start();
        // Replaces the main-looper handler set by the field initializer; the observers and tasks
        // created below all use this background looper.
        mainHandler = new Handler(workHandlerThread.getLooper());
        // Built with mainHandler, so onChange is delivered on the work thread.
        ContentObserver imageObserver = new ContentObserver(mainHandler) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true also delivers change notifications flagged as caused by this
                // observer itself.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Debounce: dropping the pending task before reposting makes a burst of changes
                // yield one query, run 1000 ms after the last change; changes at 0, 300 and 800 ms
                // give one reload at 1800 ms.
                mainHandler.removeCallbacks(imageChangeTask);
                mainHandler.postDelayed(imageChangeTask, 1000);
            }
        };
        //监听媒体库变化
        PrivacyShieldApplication.getInstance().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
        // 视频监听
        ContentObserver videoObserver = new ContentObserver(mainHandler) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Same 1000 ms debounce as the image observer, with its own task so image and
                // video reloads never cancel each other.
                mainHandler.removeCallbacks(videoChangeTask);
                mainHandler.postDelayed(videoChangeTask, 1000);
            }
        };
        //监听媒体库变化
        PrivacyShieldApplication.getInstance().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);

        // schedule removal of leftover temp files in the cache dir
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheDir = PrivacyShieldApplication.getInstance().getExternalCacheDir();
                    if (cacheDir != null) {
                        File[] files = cacheDir.listFiles();
                        for (File f : files) {
                            // Names starting with temp match the exported copies exportFiles
                            // builds from getTempPath, such as temp12345cat.jpg; an exception
                            // here, including from a null file listing, is only printed.
                            if (f.getName().startsWith("temp")) {
                                // The leftover file is removed now.
                                f.delete();
                            }
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Interface fields are implicitly static and final, so the instance is built on the first
     * getInstance call and exactly once, under the JVM's class-initialisation lock.
     */
    private interface SingletonHolder {
        MediaHider instance = new MediaHider();
    }

    public static MediaHider getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Full image query with no bucket filter, published under type 1; runs on the work thread
     * after the debounce delay.
     */
    private Runnable imageChangeTask = new Runnable() {
        @Override
        public void run() {
            //perform query get the data
            ImageMediaList imageList = queryImages(null);
            //notify cache and views
            notifyListeners(imageList, 1);
        }
    };

    /**
     * Full video query published under type 2, on the work thread after its own debounce.
     */
    private Runnable videoChangeTask = new Runnable() {
        @Override
        public void run() {
            //perform query get the data
            VideoMediaList videoList = queryVideos(null);
            //notify cache and views
            notifyListeners(videoList, 2);
        }
    };

    /**
     * Stores the result, then calls every handler for the type synchronously on the caller's
     * thread while holding the instance lock; each caller in this class runs on the work thread.
     */
    private void notifyListeners(MediaCollection result, int mediaType) {
        synchronized (this) {
            // A null or empty result removes the cache entry instead of storing it.
            setCache(result, mediaType);
            List<MediaHandler> eventMediaHandlers = listeners.get(mediaType);
            if (eventMediaHandlers != null) {
                for (MediaHandler handler : eventMediaHandlers) {
                    handler.handle(result);
                }
            }
        }
    }

    /**
     * Registers a handler under a type code; null handlers are ignored and a handler already
     * listed (by equals) is not added again, so each is called once per notification.
     */
    public final void addListener(MediaHandler handler, int mediaType) {
        synchronized (this) {
            if (handler != null) {
                List<MediaHandler> list = listeners.get(mediaType);
                if (list == null) {
                    list = new ArrayList<MediaHandler>(1);
                    list.add(handler);
                    listeners.put(mediaType, list);
                } else if (!list.contains(handler)) {
                    list.add(handler);
                }
            }
        }
    }

    /**
     * Removing a handler that was never added, or from a type with no list, does nothing.
     */
    public final void removeListener(MediaHandler handler, int mediaType) {
        synchronized (this) {
            List<MediaHandler> list = listeners.get(mediaType);
            if (list != null) {
                list.remove(handler);
            }
        }
    }

    /**
     * Queries on the work thread and calls the handler there, not on the main thread; a non-empty
     * imagePackagePath is matched against the MediaStore BUCKET_ID column. A null handler means
     * nothing is queued.
     */
    public final void getImages(final String imagePackagePath, final MediaHandler handler) {
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaCollection result=null;
                    final boolean skipCache=true;
                    if (!skipCache) {
                        if(TextUtils.isEmpty(imagePackagePath)) {
                            result=getCache(1);
                        }else{
                            result=getCacheByBucket(1, imagePackagePath);
                        }
                    }
                    if (result == null) {
                        result= queryImages(imagePackagePath);
                        setCache(result,1);
                    }
                    handler.handle(result);
                }
            });
        }
    }

    /**
     * Video counterpart of getImages: optional BUCKET_ID filter, result cached under type 2,
     * handler called on the work thread.
     */
    public final void getVideos(final String videoPackagePath, final MediaHandler handler) {
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaCollection result=null;
                    final boolean skipCache=true;
                    if (!skipCache) {
                        if(TextUtils.isEmpty(videoPackagePath)) {
                            result=getCache(2);
                        }else{
                            result=getCacheByBucket(2, videoPackagePath);
                        }
                    }
                    if (result == null) {
                        result= queryVideos(videoPackagePath);
                        setCache(result,2);
                    }
                    handler.handle(result);
                }
            });
        }
    }


    /**
     * Null or empty lists are ignored and the observer is never called. The list is copied so the
     * caller may change its own list afterwards; performHide prunes the copy of failed items and
     * the copy is then given to onMediaLoaded on the main thread.
     */
    public final void hideFiles(final List<MediaCollection.MediaItem> dataList, final int mediaType, final MediaObserver observer) {
        if (dataList != null && dataList.size() > 0) {
            final List<MediaCollection.MediaItem> copy = new ArrayList<>();
            copy.addAll(dataList);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List hiddenList = performHide(MediaHider.this, copy,observer);

                    // The hidden-file scan is rebuilt only when at least one item remains;
                    // scheduleCacheUpdate queues it behind this task on the work thread.
                    if (hiddenList != null && hiddenList.size() > 0) {
                        scheduleCacheUpdate(MediaHider.this, mediaType);
                    }
                    if (observer != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                observer.onMediaLoaded(copy);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Ends in the word temp with no trailing separator: exportFiles appends a timestamp and file
     * name directly, giving a temp-prefixed file inside the cache path.
     */
    public static String getTempPath(){
        return StorageUtils.getExternalCachePath(PrivacyShieldApplication.getInstance()) + File.separator + "temp";
    }

    /**
     * Unlike hideFiles, dataList is not copied, so performRestore removes failed entries from the
     * caller's own list; a null list gives the observer null and schedules nothing.
     */
    public final void restoreFiles(final List<MediaCollection.MediaItem> dataList, final int mediaType, final MediaObserver observer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug(TAG, "performRestore start =" + System.currentTimeMillis());
                List restoreList = performRestore(MediaHider.this, dataList,observer);
                // This local shadows the restoredCount field, which holds the progress count.
                final int restoredCount= (restoreList==null) ? 0 : restoreList.size();
                if (observer != null) {
                    LogUtil.debug(TAG, "performRestore callback =" + System.currentTimeMillis());
                    final List list = restoreList;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onMediaLoaded(list);
                        }
                    });
                }

                if (restoredCount>0) {
                    scheduleCacheUpdate(MediaHider.this, mediaType);
                }
            }
        });
    }

    /**
     * Decrypts each item into a temp-prefixed file and hands the successful ones, with their new
     * paths, to the observer on the main thread. Hidden files stay where they are, so no cache
     * update is scheduled. A null list does nothing; an empty list still delivers an empty result.
     */
    public final void exportFiles(final List<MediaCollection.MediaItem> dataList, final int mediaType, final MediaObserver observer) {
        if (dataList!=null) {
            final List<MediaCollection.MediaItem>copy=new ArrayList<>();
            copy.addAll(dataList);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                   final List<MediaCollection.MediaItem>elist=new ArrayList<>();
                    String encryptSuffix=".alibabaimg";
                    // Suffix stripped from the stored name: codes 1 and 3 use the image suffix, 2
                    // and 4 the video one, any other code the image one.
                    switch (mediaType) {
                        case 1:
                            encryptSuffix=".alibabaimg";
                            break;
                        case 2:
                            encryptSuffix=".alibabamv";
                            break;
                        case 3:
                            encryptSuffix = ".alibabaimg";
                            break;
                        case 4:
                            encryptSuffix = ".alibabamv";
                            break;
                        default:
                            encryptSuffix=".alibabaimg";
                            break;
                    }
                    for (MediaCollection.MediaItem item : copy) {
                        // mimeType holds the display name (see queryImages), so cat.jpg.alibabaimg
                        // becomes cat.jpg; the test is > 0, so a name that is only the suffix
                        // keeps it.
                        String fName = item.mimeType;
                        int suffixPosition = item.mimeType.lastIndexOf(encryptSuffix);
                        if (suffixPosition > 0) {
                            fName = item.mimeType.substring(0, suffixPosition);
                        }
                        // With cache path /c, time 12345 and name cat.jpg this gives
                        // /c/temp12345cat.jpg, the prefix the constructor's sweep removes.
                        String exportPath = getTempPath() + System.currentTimeMillis() + fName;
                        // Starts as OK so items without encryption pass the check below without a
                        // decrypt.
                        EncryptResult encryptResult = new EncryptResult(ResultCode.OK);
                        if (EncryptManager.InstanceHolder.instance.isEncrypted(item.path)) {
                            encryptResult = EncryptManager.InstanceHolder.instance.decryptFile(item.path, exportPath);
                        } else {
                            // a plain file left by the old version is handed on as it is
                            exportPath = item.path;
                        }
                        // Failed decrypts are left out, so the observer's list may be shorter than
                        // the input.
                        if (encryptResult.resultCode== ResultCode.OK) {
                            MediaCollection.MediaItem ritem = new MediaCollection.MediaItem();
                            ritem.path = exportPath;
                            ritem.mimeType = item.mimeType;
                            elist.add(ritem);
                        }
                    }
                    if (observer != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                observer.onMediaLoaded(elist);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Deletes on the work thread and calls onMediaLoaded from that thread, not through
     * callbackHandler; the return value is always null, so the result reaches the caller only
     * through the observer.
     */
    public final List<MediaCollection.MediaItem> deleteFiles(final List<MediaCollection.MediaItem> dataList, final int mediaType, final MediaObserver observer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // performDelete prunes dataList in place, leaving only items whose files were
                // removed.
                List deletedList = performDelete(MediaHider.this, dataList);
                final int deletedCount = deletedList == null ? 0 : deletedList.size();
                observer.onMediaLoaded(deletedList);
                if (deletedCount > 0) {
                    scheduleCacheUpdate(MediaHider.this, mediaType);
                }
            }
        });

        return null;
    }

    /**
     * Drops every cached collection; getCache returns null for each type until setCache runs
     * again.
     */
    public final synchronized void clearCache() {
        if(cache!=null) {
            cache.clear();
        }
    }

    /**
     * Reads images from MediaStore, newest DATE_TAKEN first, optionally limited to one bucket id,
     * keeping only items isAccessible accepts. Errors are caught and printed, so a failure part
     * way through returns the items read so far, possibly none; the cursor is always closed.
     */
    private static ImageMediaList queryImages(String folderPath) {
        ImageMediaList images = new ImageMediaList();
        String []projection=new String[]{
            MediaStore.Images.ImageColumns.BUCKET_ID,//文件夹bucket的id
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,//Android媒体库里的文件夹名
            MediaStore.Images.ImageColumns.DISPLAY_NAME,//文件名
            MediaStore.Images.ImageColumns.DATA,//文件path
            MediaStore.Images.ImageColumns.DATE_TAKEN,//文件拍摄日期
            MediaStore.Images.ImageColumns.DATE_MODIFIED,//文件最后修改日期
            MediaStore.Images.ImageColumns.DATE_ADDED,//文件添加进媒体库的时间
            MediaStore.Images.ImageColumns.MIME_TYPE};

        long start = System.currentTimeMillis();
        Cursor cursor = null;
        try {
                // folderPath is compared with BUCKET_ID, not with a file path.
                if (!TextUtils.isEmpty(folderPath)) {
                    cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[]{String.valueOf(folderPath)},
                            MediaStore.Images.Media.DATE_TAKEN + " desc");
                } else {
                    cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
                }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns land in MediaItem fields under other names: mimeType holds
                    // DISPLAY_NAME, size and duration hold DATE_TAKEN, dateTaken holds
                    // DATE_MODIFIED and displayName holds MIME_TYPE. performHide writes them back
                    // to the same columns in the encryption header, so this mapping must stay in
                    // step with that method.
                    MediaCollection.MediaItem imageItem = new MediaCollection.MediaItem();
                    imageItem.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    imageItem.sourceType = 1;
                    imageItem.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                    imageItem.bucketName= cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    imageItem.mimeType=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    imageItem.size= cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                    imageItem.dateTaken=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                    imageItem.dateAdded=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                    imageItem.duration=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                    imageItem.displayName=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                    // Drops rows whose file is missing or not on a known volume; isAccessible may
                    // also create the hidden folder on a secondary volume as a side effect.
                    if(isAccessible(imageItem)){
                        images.addItem(imageItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.debug(TAG, "getImagesFromLocal consume:" + (System.currentTimeMillis() - start));
        return images;
    }

    /**
     * Same pattern as queryImages for videos: newest DATE_MODIFIED first, filtered by BUCKET_ID
     * when bucketId is non-empty, errors printed and partial results returned.
     */
    static VideoMediaList queryVideos(String bucketId) {
        Cursor cursor = null;
        VideoMediaList videos = new VideoMediaList();
        try {
            if (!TextUtils.isEmpty(bucketId)) {
                cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Video.VideoColumns.BUCKET_ID,
                                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                                MediaStore.Video.VideoColumns.DATA,
                                MediaStore.Video.VideoColumns.DATE_TAKEN,
                                MediaStore.Video.VideoColumns._ID,
                                MediaStore.Video.VideoColumns.DURATION,
                                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                                MediaStore.Video.VideoColumns.DATE_ADDED,
                                MediaStore.Video.VideoColumns.MIME_TYPE},
                        MediaStore.Video.VideoColumns.BUCKET_ID + "=?", new String[]{bucketId},
                        MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");
            } else {
                cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Video.VideoColumns.BUCKET_ID,
                                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                                MediaStore.Video.VideoColumns.DATA,
                                MediaStore.Video.VideoColumns.DATE_TAKEN,
                                MediaStore.Video.VideoColumns._ID,
                                MediaStore.Video.VideoColumns.DURATION,
                                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                                MediaStore.Video.VideoColumns.DATE_ADDED,
                                MediaStore.Video.VideoColumns.MIME_TYPE},
                        null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // As with images, fields carry other columns: width holds _ID, rotation holds
                    // DURATION, size and duration hold DATE_TAKEN, dateTaken holds DATE_MODIFIED;
                    // performHide and collectHiddenFiles rely on rotation carrying DURATION.
                    MediaCollection.MediaItem item = new MediaCollection.MediaItem();
                    item.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
                    item.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                    item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    item.mimeType=cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                    item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                    item.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED));
                    item.dateAdded=cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
                    item.duration=cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                    item.rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    item.displayName=cursor.getString(cursor.getColumnIndex( MediaStore.Video.VideoColumns.MIME_TYPE));
                    // sourceType 2 selects the video subfolder in getDoNotDeletePath and the video
                    // branches of hide and restore.
                    item.sourceType = 2;
                    if(isAccessible(item)) {
                        videos.addItem(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videos;
    }

    /**
     * Non-empty results replace the entry; null or empty ones remove it, so getCache yields null
     * rather than an empty collection.
     */
    public final synchronized void setCache(MediaCollection result, int datatype) {
        if(result!=null && result.getItems().size()>0) {
            cache.put(datatype,result);
        }else  {
            cache.remove(datatype);
        }
    }

    private synchronized MediaCollection getCache(int datatype) {
        return cache.get(datatype);
    }

    /**
     * With an empty bucket id returns the whole cached collection; otherwise builds a new list of
     * the cached items with that bucket id, for types 1 and 2 only, while other types give null.
     */
    private MediaCollection getCacheByBucket(int datatype, String bucketId) {
        synchronized (this) {
            MediaCollection retval;
            if(TextUtils.isEmpty(bucketId)) {
                retval=getCache(datatype);
            }else{
                MediaCollection clist = cache.get(datatype);
                switch (datatype) {
                    case 1:
                        retval = new ImageMediaList();
                        for (MediaCollection.MediaItem item : clist.getItems()) {
                            if (!TextUtils.isEmpty(bucketId) && bucketId.equals(item.bucketId)) {
                                retval.addItem(item);
                            }
                        }
                        break;
                    case 2:
                        retval=new VideoMediaList();
                        for (MediaCollection.MediaItem item : clist.getItems()) {
                            if (!TextUtils.isEmpty(bucketId) && bucketId.equals(item.bucketId)) {
                                retval.addItem(item);
                            }
                        }
                        break;
                    default:
                        retval=null;
                        break;
                }
            }
            return retval;
        }
    }

    /**
     * Builds the hidden collection for a type by walking the PrivacyBox folder and the
     * .do_not_delete_privacy_box folder on primary storage, then both folders on every other
     * volume, reading each file's encryption header. Runs on the calling thread and also sends a
     * get_hide_files statistics event carrying the scan log.
     */
    public final MediaCollection getHiddenFiles(int mediaType) {
        List<MediaCollection.MediaItem>list=new ArrayList<>(1);
        String mediaPath=StorageUtils.getExternalStoragePath();
        String[]volumePaths=StorageUtils.getVolumePaths(PrivacyShieldApplication.getInstance());
        // Types 1 and 3 map to the image subfolder, 2 and 4 to video; /sdcard with type 1 gives
        // /sdcard/PrivacyBox/image and /sdcard/.do_not_delete_privacy_box/image.
        String oldPath=getHidePath(mediaPath, mediaType);
        String dontDeletePath=getDoNotDeletePath(mediaPath, mediaType);
        StringBuilder logSB = new StringBuilder("");
        if (!TextUtils.isEmpty(oldPath)) {
            File f = new File(oldPath);
            if (f.exists()) {
                collectHiddenFiles(list, f, mediaType);
                logSB.append("old hide path=").append(oldPath).append("\n");
            } else {
                logSB.append("old hide path=").append(oldPath).append("but file not exist! \n");
            }
        } else {
            logSB.append("old path=null\n");
        }
        if (!TextUtils.isEmpty(dontDeletePath)) {
            File f = new File(dontDeletePath);
            if (f.exists()) {
                collectHiddenFiles(list, f, mediaType);
                logSB.append("hide path=").append(dontDeletePath).append("\n");
            }else{
                logSB.append("hide path=").append(dontDeletePath).append("but file not exist! \n");
            }
        } else {
            logSB.append("hide path=null\n");
        }
        logSB.append("After Step 1 files size=").append(list.size()).append("\n");
        if(volumePaths!=null && volumePaths.length>0 ) {
            for (String volumePath : volumePaths) {
                // Primary storage was scanned above, so skipping it here keeps its files from
                // being listed twice when it also appears in volumePaths.
                if (!mediaPath.equals(volumePath)) {
                    String path = getDoNotDeletePath(volumePath, mediaType);
                    File f = new File(path);
                    if (f.exists()) {
                        collectHiddenFiles(list, f, mediaType);
                    }
                    path = getHidePath(volumePath, mediaType);
                    f = new File(path);
                    if (f.exists()) {
                        collectHiddenFiles(list, f, mediaType);
                    }
                }
                logSB.append("volumePath=").append(volumePath).append("\n");
            }
        }
        logSB.append("After Step 2 files size=").append(list.size()).append("\ntype=").append(mediaType).append(" on:")
                .append(TimeFormatter.format(System.currentTimeMillis()));
        LogUtil.info(TAG, logSB.toString());
        // params is shared with the hide, restore and delete paths, so it is cleared and refilled
        // before sending.
        params.clear();
        params.put("device_id", deviceId);
        params.put("description", logSB.toString());
        StatisticsFacade.trackEvent("get_hide_files", params);

        // Order comes from MediaItem's own comparison, which Collections.sort requires it to
        // define.
        Collections.sort(list);
        return createCollection(mediaType,list);
    }

    /**
     * Codes 3 and 1 build an ImageMediaList, 4 and 2 a VideoMediaList, anything else an
     * ImageMediaList; items are added in list order.
     */
    private static MediaCollection createCollection(int mediaType, List<MediaCollection.MediaItem> list) {
        MediaCollection collection;
        switch (mediaType) {
            case 3:
            case 1:
                collection=new ImageMediaList();
                break;
            case 4:
            case 2:
                collection=new VideoMediaList();
                break;
            default:
                collection=new ImageMediaList();
                break;
        }
        if(list.size()>0) {
            for(MediaCollection.MediaItem item : list) {
                collection.addItem(item);
            }
        }
        return collection;
    }

    /**
     * Counts regular files in the same folders getHiddenFiles walks, without reading headers, so
     * every file counts whatever its content.
     */
    public final int countHiddenFiles(int mediaType) {
        hiddenFileCount=0;
        String mediaPath=StorageUtils.getExternalStoragePath();
        String[]volumePaths=StorageUtils.getVolumePaths(PrivacyShieldApplication.getInstance());
        String oldPath=getHidePath(mediaPath, mediaType);
        String dontDeletePath=getDoNotDeletePath(mediaPath, mediaType);
        if (!TextUtils.isEmpty(oldPath)) {
            File f = new File(oldPath);
            if (f.exists()) {
                countFiles(f);
            }
        }
        if (!TextUtils.isEmpty(dontDeletePath)) {
            File f = new File(dontDeletePath);
            if (f.exists()) {
                countFiles(f);
            }
        }
        if(volumePaths!=null && volumePaths.length>0 ) {
            for (String volumePath : volumePaths) {
                if (!mediaPath.equals(volumePath)) {
                    String path = getDoNotDeletePath(volumePath, mediaType);
                    File f = new File(path);
                    if (f.exists()) {
                        countFiles(f);
                    }
                    path = getHidePath(volumePath, mediaType);
                    f = new File(path);
                    if (f.exists()) {
                        countFiles(f);
                    }
                }
            }
        }
        return hiddenFileCount;
    }

    /**
     * Recursive walk adding one per regular file to hiddenFileCount; anything else is descended
     * into, and a folder whose listing is null adds nothing.
     */
    private void countFiles(File f) {
        if (f!=null && f.exists()) {
            File [] flist=f.listFiles();
            if(flist!=null) {
                for(File fx: flist) {
                    if(fx!=null) {
                        if(fx.isFile()) {
                            hiddenFileCount++;
                        }else {
                            countFiles(fx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one MediaItem per regular file below pathFile, recursing into subfolders; the recursion
     * passes the subfolder as pathFile, so header-less files take their bucket from their
     * immediate parent folder.
     */
    private void collectHiddenFiles(List<MediaCollection.MediaItem> list, File pathFile, int mediaType) {
        if (pathFile!=null && pathFile.exists()){
            File[] hidefiles=pathFile.listFiles();
            if(hidefiles!=null) {
                for(File hiddenFile:hidefiles) {
                    if(hiddenFile!=null) {
                        if(hiddenFile.isFile()) {
                            MediaCollection.MediaItem item = new MediaCollection.MediaItem();
                            item.path=hiddenFile.getAbsolutePath();
                            // 从加密文件头读取媒体信息
                            EncryptHeader header = EncryptManager.InstanceHolder.instance.encryptor.getHeader(item.path);
                            // With a header, name and bucket come from the ContentValues stored at
                            // hide time; for codes outside 1 to 4 no branch matches and the item
                            // keeps only its path. dateTaken is the file's modification time in
                            // seconds, so 1500000 ms gives 1500.
                            if (header != null && header.values != null) {
                                switch (mediaType) {
                                    case 2:
                                    case 4:
                                        item.mimeType = header.values.getAsString(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                                        item.bucketId = header.values.getAsString(MediaStore.Video.VideoColumns.BUCKET_ID);
                                        item.bucketName = header.values.getAsString(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                                        item.rotation = header.values.getAsInteger(MediaStore.Video.VideoColumns.DURATION);
                                        item.dateTaken=hiddenFile.lastModified()/1000;
                                        break;
                                    case 1:
                                    case 3:
                                        item.mimeType= header.values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                                        item.bucketId = header.values.getAsString(MediaStore.Images.ImageColumns.BUCKET_ID);
                                        item.bucketName =header.values.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                                        item.dateTaken=hiddenFile.lastModified() / 1000;
                                        break;
                                }
                            } else {
                                // Without a header the file name becomes the display name and the
                                // parent folder the bucket; the bucket id joins the folder's
                                // modification time, length and name, so modification time 1700,
                                // length 4096 and folder image give 17004096image, shared by every
                                // file in that folder.
                                item.mimeType = hiddenFile.getName();
                                item.bucketName = pathFile.getName();
                                item.dateTaken=hiddenFile.lastModified() /1000;
                                item.bucketId = String.valueOf(pathFile.lastModified())+String.valueOf(pathFile.length()) + pathFile.getName();
                            }
                            list.add(item);
                        }else {
                            collectHiddenFiles(list, hiddenFile, mediaType);
                        }
                    }
                }
            }
        }
    }


    /**
     * Appends PrivacyBox/image for types 1 and 3 or PrivacyBox/video for 2 and 4; any other type,
     * or an empty parent, returns the parent unchanged.
     */
    @Deprecated
    private static  String getHidePath(String parentPath, int mediaType) {
        String path=parentPath;
        if(!TextUtils.isEmpty(path)) {
            switch (mediaType) {
                case 1:
                case 3:
                    path+=File.separatorChar + "PrivacyBox/image";
                    break;
                case 2:
                case 4:
                    path += File.separatorChar + "PrivacyBox/video";
                    break;
                default:
                    break;
            }
        }
        return path;
    }

    /**
     * Same mapping as getHidePath but under .do_not_delete_privacy_box; performHide writes new
     * hidden files here and isAccessible creates it on secondary volumes.
     */
    private static  String getDoNotDeletePath(String parentPath, int mediaType) {
        String path=parentPath;
        if(!TextUtils.isEmpty(path)) {
            switch (mediaType) {
                case 1:
                case 3:
                    path += File.separatorChar + ".do_not_delete_privacy_box/image";
                    break;
                case 2:
                case 4:
                    path += File.separatorChar + ".do_not_delete_privacy_box/video";
                    break;
                default:
                    break;
            }
        }
        return path;
    }

    /**
     * Maps a file inside hidePath back under mediaPath: strips the last encrypted suffix, keeps
     * the part relative to hidePath and prefixes mediaPath. Returns an empty string when filePath
     * is empty or not under hidePath, or mediaPath is empty.
     */
    @Deprecated
    private static String getRestorePath(String mediaPath, String hidePath, String filePath, int mediaType) {
        String path=null;
        try {
            if (TextUtils.isEmpty(filePath) || !isChildPath(filePath, hidePath) || TextUtils.isEmpty(mediaPath)) {
                return "";
            }
            path = filePath;
            // Only type 1 looks for the image suffix; every other type, 3 included, looks for the
            // video suffix.
            int pos = path.lastIndexOf(mediaType == 1
                    ? ".alibabaimg"
                    : ".alibabamv");
            if (pos != -1) {
                path = filePath.substring(0, pos);
            }
            // File /sdcard/PrivacyBox/image/DCIM/cat.jpg.alibabaimg with hidePath
            // /sdcard/PrivacyBox/image and mediaPath /sdcard gives /sdcard/DCIM/cat.jpg; the +1
            // drops the separator after hidePath.
            path = path.substring(hidePath.length() + 1);
            path = mediaPath + File.separatorChar + path;

            File file = new File(path);
            // If the target exists, the encrypted file's MD5 is inserted before the last dot so
            // the restored file gets a different name: /sdcard/DCIM/cat.jpg becomes
            // /sdcard/DCIM/cat<md5>.jpg, and a name without a dot gets the MD5 appended.
            if (file.exists()) { //更名
                File fileSmall = new File(filePath);
                String code = SecurityUtils.getFileMd5(fileSmall);
                //如果能找到.
                int pointPosition = path.lastIndexOf('.');
                if (pointPosition != -1) {
                    path = path.substring(0, pointPosition) + code + path.substring(pointPosition);
                } else {
                    path += code;
                }
            }
        }catch (Exception ex) {
            // On any exception the path built so far is returned, which may be null or a partly
            // built path.
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * True only when parentPath is a strict prefix followed by a separator: /sdcard/DCIM/a.jpg is
     * under /sdcard, /sdcard2/a.jpg is not, and a path is not its own child; empty inputs give
     * false.
     */
    private static boolean isChildPath(String filePath, String parentPath) {
        if(!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(parentPath)) {

            int longLen = filePath.length();
            int shortLen = parentPath.length();
            if (shortLen < longLen) {
                if (parentPath.equals(filePath.substring(0, shortLen)) //前缀相同
                        && filePath.charAt(shortLen) == File.separatorChar) { //前缀之后必须是斜杠
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the volume root holding item.path: primary storage if the path is under it,
     * otherwise the first matching volume, and primary storage again when none matches; empty only
     * for a null item or empty path, which makes performHide skip the item.
     */
    private static String getVolumeOf(MediaCollection.MediaItem item) {
        String externalStorageVolume=StorageUtils.getExternalStoragePath();
        String[]volumePaths=StorageUtils.getVolumePaths(PrivacyShieldApplication.getInstance());
        if(item!=null && !TextUtils.isEmpty(item.path)) {
            if(!isChildPath(item.path,externalStorageVolume) &&  volumePaths != null && volumePaths.length > 0) {
                for (String vpath : volumePaths) {
                    if(isChildPath(item.path,vpath)) {
                        return vpath;
                    }
                }
            }
            return externalStorageVolume;
        }else{
            return "";
        }
    }

    /**
     * Accepts an item whose file exists on primary storage; otherwise takes the first volume
     * containing the path, makes sure that volume's hidden folder for the item's sourceType exists
     * or can be created, and accepts the item if its file exists. A failed mkdirs rejects the
     * item, and an empty path is rejected at once.
     */
    private static boolean isAccessible(MediaCollection.MediaItem item) {
        boolean result=false;
        String externalStorageVolume=StorageUtils.getExternalStoragePath();
        if(!TextUtils.isEmpty(item.path)) {
            if(isChildPath(item.path,externalStorageVolume) && new File(item.path).exists()) {
                result=true;
            }else{
                String[]volumePaths=StorageUtils.getVolumePaths(PrivacyShieldApplication.getInstance());
                if( volumePaths != null && volumePaths.length > 0) {
                    for (String vpath : volumePaths) {
                        if(isChildPath(item.path,vpath)) {
                            String dontDeletePath = getDoNotDeletePath(vpath, item.sourceType);
                            File dontDeleteFile = new File(dontDeletePath);
                            if (dontDeleteFile.exists() || dontDeleteFile.mkdirs()) {
                                File f=new File(item.path);
                                if (f.exists()) {
                                    result=true;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs on the work thread: encrypts each item into a new file under the do_not_delete folder
     * of its volume, with its MediaStore columns stored in the header, then queues MediaStore
     * deletions for the originals' rows. Items whose encryption fails are removed from copy, which
     * is returned; progress goes to onCountsChanged as 0 of N first and then once per item.
     */
    private static List performHide(final MediaHider hider, final List<MediaCollection.MediaItem> copy,final MediaObserver observer) {
        Iterator<MediaCollection.MediaItem> it=copy.iterator();
        final ArrayList<ContentProviderOperation>toDelete=new ArrayList<>(copy.size());
        ArrayList<String>failedHidePaths=new ArrayList<>(1);
        final int initCopySize = copy.size();
        StringBuilder logSB = new StringBuilder("");
        // The shared params map is reset here and reused for the final perform_hide_files event.
        hider.params.clear();
        hider.params.put("device_id", deviceId);
        final long start = System.currentTimeMillis();
        LogUtil.debug(TAG, "Encrypt files count:" + copy.size());
        hider.processedCount=0;
        if (observer!=null) {
            // Initial 0 of N report; processedCount is read when this runs, so it may already show
            // a higher number.
            hider.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onCountsChanged(hider.processedCount, initCopySize);
                }
            });
        }
        while (it.hasNext()) {
            MediaCollection.MediaItem item=it.next();
                String mediaPath = getVolumeOf(item);
                String newHidePath = "";
                final int sourceType=item.sourceType;
                if (!TextUtils.isEmpty(mediaPath)) {
                    // The saved name keeps neither the original name nor its extension; those live
                    // in the header written below.
                    String saveName = "do_not_delete_" + StringUtils.randomString() + System.currentTimeMillis();
                    newHidePath = getDoNotDeletePath(mediaPath,sourceType) + File.separatorChar + saveName;
                }
                if (!TextUtils.isEmpty(newHidePath)) {
                    EncryptManager encryptManager = EncryptManager.InstanceHolder.instance;
                    ContentValues cv=new ContentValues();
                    // Header values reverse the field mapping of queryImages and queryVideos,
                    // putting each column back under its own name; an item of any other sourceType
                    // gets an empty set of values.
                    switch (item.sourceType) {
                        case 1:
                            cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, item.mimeType);
                            cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, item.bucketId);
                            cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, item.bucketName);
                            cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, item.duration);
                            cv.put(MediaStore.Images.ImageColumns.DATE_ADDED, item.dateAdded);
                            cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, item.dateTaken);
                            cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, item.displayName);
                            LogUtil.debug(TAG, "DATE_TAKEN=" + item.duration + " "+new Date(item.duration));
                            break;
                        case 2:
                            cv.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, item.mimeType);
                            cv.put(MediaStore.Video.VideoColumns.BUCKET_ID, item.bucketId);
                            cv.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, item.bucketName);
                            cv.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, item.dateTaken);
                            cv.put(MediaStore.Video.VideoColumns.DATE_TAKEN, item.duration);
                            cv.put(MediaStore.Video.VideoColumns.DATE_ADDED, item.dateAdded);
                            cv.put(MediaStore.Video.VideoColumns.DURATION, item.rotation);
                            cv.put(MediaStore.Video.VideoColumns.MIME_TYPE, item.displayName);
                            break;
                    }

                    EncryptResult encryptResult = encryptManager.encryptor.encryptFile(item.path, newHidePath,cv);
                    final ResultCode result = encryptResult.resultCode;
                    if(result!=ResultCode.OK) {
                        final String solution = "src_path = " + item.path + " dest_path=" + newHidePath + " result_code=" + String.valueOf(result.code);
                        // Failures are reported with source, destination and code through the
                        // encryption manager's own params map.
                        encryptManager.params.put("description", solution);
                        StatisticsFacade.trackEvent("err_encrypt_file", encryptManager.params);
                    }
                    // Only a successful encryption queues removal of the original's MediaStore
                    // row, matched by its DATA path; the row goes when the batch below runs.
                    if (result==ResultCode.OK) {  //成功  刪除原文件
                        if (item.sourceType == 1) {
                            toDelete.add(ContentProviderOperation.newDelete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).withSelection(MediaStore.Images.ImageColumns.DATA+"=?",  new String[]{item.path}).build());
                        } else if (item.sourceType == 2) {
                            toDelete.add(ContentProviderOperation.newDelete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).withSelection(MediaStore.Video.VideoColumns.DATA+"=?", new String[]{item.path}).build());
                        }
                    }else {
                        failedHidePaths.add(item.path);
                        // Removing through the iterator prunes copy while the loop is still
                        // walking it.
                        it.remove();
                    }
                    // Only the last item's destination is written to the log.
                    if (!it.hasNext()) {
                        logSB.append("can hide path=").append(newHidePath).append(" mv success?").append("\n");
                    }
                } else {
                    if (!it.hasNext()) {
                        logSB.append("can hide path=null!!!!");
                    }
                }

            // Counts every item, failed or skipped ones too, so the final report reaches N of N.
            if (observer !=null) {
                hider.processedCount+=1;
                hider.callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onCountsChanged(hider.processedCount,initCopySize);
                    }
                });
            }
        }
        logSB.append("init size=").append(initCopySize).append("hide file count=").append(copy.size())
                .append(" on:").append(TimeFormatter.format(System.currentTimeMillis()))
                .append(" on:").append("\n");

        // The batch runs on the pool after this method returns, so hideFiles may call back before
        // the rows are gone; if it throws, the paths still in copy are handed to rescanPaths and
        // an err_media_update event is sent.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //应该需要确认element的source或者是否已经被删除,否则可能是空转.
                    PrivacyShieldApplication.getInstance().getContentResolver().applyBatch(
                            MediaStore.AUTHORITY, toDelete);
                }catch (Exception ex) {
                    int size = copy.size();
                    String[] paths=new String[size];
                    for( int x=0;x<size;x++) {
                        paths[x]=copy.get(x).path;
                    }
                    if(paths.length>0) {
                        rescanPaths(hider,paths);
                    }
                    LogUtil.error(TAG,"applyBatch error:"+ ex.getMessage());
                    HashMap<String, String> errParams = new HashMap<String, String>(2);
                    errParams.put("device_id", deviceId);
                    errParams.put("description",ex.getMessage());
                    StatisticsFacade.trackEvent("err_media_update",errParams);
                }
            }
        });
        LogUtil.debug(TAG,"Encrypt used:"+(System.currentTimeMillis()-start));
        LogUtil.info(TAG, logSB.toString());
        hider.params.put("description", logSB.toString());
        StatisticsFacade.trackEvent("perform_hide_files", hider.params);
        return copy;
    }

    /**
     * Decrypts or moves each hidden item back to a restore path and queues a MediaStore insert for
     * it; null and failed items are removed from the list, which is the caller's own list when
     * called from restoreFiles. A null or empty list is returned unchanged with no work done.
     */
    private static List performRestore(final MediaHider hider,final List<MediaCollection.MediaItem> copy, final MediaObserver observer) {
        if(copy!=null && copy.size()>0) {
            ArrayList<ContentProviderOperation>toInsert=new ArrayList<>(copy.size());
            Iterator<MediaCollection.MediaItem>it=copy.iterator();
            MediaCollection.MediaItem item;
            final String paths[]=new String[copy.size()];
            int index=0;
            StringBuilder logSB = new StringBuilder("");
            final int initCount = copy.size();
            hider.restoredCount = 0;
            if (observer!=null) {
                hider.callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onCountsChanged(hider.restoredCount, initCount);
                    }
                });
            }
            while(it.hasNext()) {
                item = it.next();
                if(item!=null) {
                    String mediaPath = getVolumeOf(item);
                    // The PrivacyBox folder is the base, so only files under it get a computed
                    // path; for any other file restorePath is the empty string returned by
                    // getRestorePath.
                    String restorePath = getRestorePath(mediaPath, getHidePath(mediaPath,item.sourceType),item.path, item.sourceType);
                    EncryptManager encryptManager = EncryptManager.InstanceHolder.instance;
                    EncryptResult encryptResult;
                    // A file the encryptor does not report as encrypted is moved as is, its
                    // boolean result turned into OK or UNKNOWN.
                    if (!encryptManager.encryptor.isEncrypted(item.path)) {
                        // not encrypted
                        ResultCode moveCode = FileUtils.moveFile(item.path, restorePath) ? ResultCode.OK : ResultCode.UNKNOWN;
                        encryptResult = new EncryptResult(moveCode);
                        encryptResult.destPath = restorePath;
                    } else {
                        encryptResult = encryptManager.encryptor.decryptFile(item.path, restorePath, true);
                        if(encryptResult.resultCode!=ResultCode.OK) {
                            final String msg="src_path = "+item.path+" dest_path="+restorePath+" result_code="+String.valueOf(encryptResult.resultCode.code);
                            encryptManager.params.put("description", msg);
                            StatisticsFacade.trackEvent("err_decrypt_file", encryptManager.params);
                        }
                    }
                    ResultCode result = encryptResult.resultCode;
                    // The result's destination replaces the computed path for the insert and the
                    // rescan list below.
                    restorePath=encryptResult.destPath;
                    if (result==ResultCode.OK) {
                        ContentValues cv;
                        // Insert values: name and bucket from the item, DATA from the restored
                        // path, then header values through putAll, which replace earlier keys of
                        // the same column, such as the image/jpeg MIME_TYPE set for images.
                        if (item.sourceType == 2) {
                            cv = new ContentValues();
                            cv.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, item.bucketName);
                            cv.put(MediaStore.Video.Media.DISPLAY_NAME, item.mimeType);
                            cv.put(MediaStore.Video.Media.DATA, restorePath);
                            if (encryptResult.header!=null &&  encryptResult.header.values != null) {
                                cv.putAll(encryptResult.header.values);
                            }
                            toInsert.add(ContentProviderOperation.newInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).withValues(cv).build());
                        } else if (item.sourceType == 1) {
                            cv = new ContentValues();
                            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            cv.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, item.bucketName);
                            cv.put(MediaStore.Images.Media.DISPLAY_NAME, item.mimeType);
                            cv.put(MediaStore.Images.Media.TITLE, item.mimeType);
                            cv.put(MediaStore.Images.Media.DATA, restorePath);
                            if (encryptResult.header!=null &&  encryptResult.header.values != null) {
                                cv.putAll(encryptResult.header.values);
                            }
                            toInsert.add(ContentProviderOperation.newInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).withValues(cv).build());
                        }
                        // paths is sized to the input, so slots past index stay null; rescanPaths
                        // skips them as empty.
                        paths[index++]=restorePath;
                    }else {
                        it.remove();
                    }
                }else {
                    it.remove();
                }


                // Counts every item processed, restored or not, so the last report reaches N of N.
                if (observer !=null) {
                    hider.restoredCount+=1;
                    hider.callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onCountsChanged(hider.restoredCount,initCount );
                        }
                    });
                }
            }
            logSB.append("init size=").append(copy.size()).append("restore file count=").append(copy.size()).append(" on:").append(TimeFormatter.format(System.currentTimeMillis())).append("\n");
            // Inserts run later on the pool; if the batch throws, the restored paths are rescanned
            // instead and an err_media_update event is sent.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        PrivacyShieldApplication.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, toInsert);
                    } catch (Exception e) {
                        LogUtil.error(TAG, "applyBatch error:" + e.getMessage());
                        rescanPaths(hider,paths);
                        HashMap<String, String> errParams = new HashMap<String, String>(2);
                        errParams.put("device_id", deviceId);
                        errParams.put("description",e.getMessage());
                        StatisticsFacade.trackEvent("err_media_update",errParams);
                    }
                }
            });
            hider.params.clear();
            hider.params.put("device_id", deviceId);
            hider.params.put("description", logSB.toString());
            StatisticsFacade.trackEvent("perform_restore_files", hider.params);
        }
        return copy;
    }

    /**
     * Deletes each item's file and removes from copy the null items and those whose deletion
     * fails, so the returned list holds the deleted ones. Only files are removed; no MediaStore
     * operation is queued here.
     */
    private static List performDelete(MediaHider hider, final List<MediaCollection.MediaItem> copy) {

        if(copy!=null && copy.size()>0) {

            StringBuilder logSB = new StringBuilder("");
            logSB.append("before delete count=").append(copy.size());
            Iterator<MediaCollection.MediaItem> it=copy.iterator();
            MediaCollection.MediaItem item;
            while(it.hasNext()) {
                item=it.next();
                if(item!=null) {
                    File file = new File(item.path);
                    if(!FileUtils.deleteFile(file)) {
                        it.remove();
                    }
                }else{
                    it.remove();
                }
            }
            logSB.append("delete success count=").append(copy.size());
            hider.params.put("device_id", deviceId);
            hider.params.put("description", logSB.toString());
            StatisticsFacade.trackEvent("perform_delete", hider.params);
        }

        return copy;
    }

    /**
     * Posts behind the current work-thread task, then rescans hidden folders and publishes type 1
     * as 3 and type 2 as 4 through notifyListeners, which also refreshes the cache; other codes
     * scan but notify nobody.
     */
    private static void scheduleCacheUpdate(final MediaHider hider, final int mediaType) {
        hider.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // reload hidden files and notify listeners
                MediaCollection cacheList = hider.getHiddenFiles(mediaType);
                if (mediaType == 1) {
                    hider.notifyListeners(cacheList, 3);
                } else if (mediaType == 2) {
                    hider.notifyListeners(cacheList, 4);
                }
            }
        });
    }

    /**
     * Asks the platform to rescan each non-empty path, first by reflection on the MediaScanner
     * class with one instance kept in hider.mediaScanner, calling scanSingleFile with the external
     * volume name.
     */
    static void rescanPaths(MediaHider hider, String[] paths) {
        if(paths!=null) {
            try {
                if(paths.length>0) {
                    for (String path : paths) {
                        if(!TextUtils.isEmpty(path)) {
                            Class<?> mediaScannerClass = Class.forName("android.media.MediaScanner");
                            if (hider.mediaScanner == null) {
                                hider.mediaScanner = mediaScannerClass.getConstructor(Context.class)
                                        .newInstance(PrivacyShieldApplication.getInstance());
                            }
                            if (hider.mediaScanner != null) {
                                Method method = mediaScannerClass.getMethod("scanSingleFile", String.class, String.class,
                                        String.class);
                                method.invoke(hider.mediaScanner, path, "external", null);
                            }
                        }
                    }
                }
            } catch (Exception e) { // MediaScanner reflection failed, fall back to MediaScannerConnection
                // Any failure in the reflective path restarts from the first path with
                // MediaScannerConnection, so paths already scanned may be scanned again.
                try {
                    if(paths!=null && paths.length>0) {
                        for (String path : paths) {
                            if(!TextUtils.isEmpty(path)) {
                                MediaScannerConnection.scanFile(PrivacyShieldApplication.getInstance(), new String[]{path}, null, null);
                            }
                        }
                    }
                } catch (Exception e1) {
                    // Last resort: a media-mounted broadcast for the whole external storage root.
                    PrivacyShieldApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runnable that loads hidden files of fileType, stores them in the cache under cacheType and
     * passes them to the handler on whichever thread runs it; the two codes can differ, such as
     * scanning type 1 and caching under 3.
     */
    public static final class HiddenFilesLoadTask implements Runnable {
        final MediaHider hider;
        final boolean skipCache;
        final int cacheType;
        final int fileType;
        final MediaHandler handler;

        public HiddenFilesLoadTask(MediaHider hider, int cacheType, int fileType, MediaHandler handler) {
            this.hider = hider;
            // skipCache is fixed to true, so run always rescans the folders instead of reading the
            // cache.
            this.skipCache = true;
            this.cacheType = cacheType;
            this.fileType = fileType;
            this.handler = handler;
        }

        @Override
        public final void run() {
            MediaCollection result=null;
            if (!skipCache) {
                result=hider.getCache(cacheType);
            }
            if (result == null) {
                result= hider.getHiddenFiles(fileType);
                hider.setCache(result,cacheType);
            }
            // handler is called without a null check, so it must be supplied.
            handler.handle(result);
        }
    }
}
