/*
 * Holds a queue of log file paths and uploads them one at a time on its own handler thread.
 * startUpload saves the queue. If networkOnly is set and the network is not WIFI, it stops there;
 * otherwise it asks LogCache to rename and flush the current file. onFileRenamed then puts the
 * renamed path into the queue, and onLogFlushed starts the uploads. Each uploadNext takes the head
 * path. The uploader's callback reports with a 65534 command and, except after a cancel, calls
 * done, which removes the path, saves the queue and schedules the next one. An empty queue ends
 * the run and clears the saved file keys.
 */
package com.taobao.tao.log.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.tao.log.CommandSender;
import com.taobao.tao.log.LogUtils;
import com.taobao.tao.log.TLog;
import com.taobao.tao.log.UploadSender;
import com.taobao.tao.log.cache.LogCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Runs one log upload (command 1, or a saved one resumed on a network change): the file being
 * written is rolled over and flushed first (LogCache messages 3 and 2), then the files are
 * uploaded one after another on the "tlog-upload" thread, each result answered with 65534.
 * Message 3 cancels. While it runs, the files and ids are kept in the default preferences so a
 * cancelled upload can be resumed.
 */
public final class UploadManager {
    public static final String TAG = "TLog.UploadManager";
    /**
     * Message codes for the upload handler; messages with any other what are ignored there.
     */
    private static final int UPLOAD_NEXT = 1;
    private static final int UPLOAD_CANCEL = 3;
    /**
     * Created lazily by getInstance under the class lock; the first caller's context supplies the
     * application context.
     */
    private static UploadManager instance;

    private final Context context;
    /**
     * Set by startUpload and cleared on an empty queue or a cancel. While it is false, uploadNext
     * returns at once, so an UPLOAD_NEXT still queued after a cancel uploads nothing.
     */
    public volatile boolean uploading;
    public final Handler handler;
    public Map<String, String> extraParams;
    public JSONObject extData;
    public String uploadType = "server";
    /**
     * When true, startUpload still saves the state but returns without uploading unless LogUtils
     * reports the network type as WIFI.
     */
    public boolean networkOnly;
    /**
     * Paths in upload order, without duplicates; every read and write holds this object's lock.
     */
    private final List<String> files = new ArrayList<String>();
    /**
     * True from the flush request in startUpload until onLogFlushed. It lets each startUpload
     * begin the uploads at most once, and it makes onLogFlushed ignore flushes that were not
     * requested here.
     */
    private volatile boolean waitingFlush;

    private UploadManager(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("tlog-upload");
        thread.start();
        // Bound to the tlog-upload looper, so uploadNext and the cancel run one after another on
        // that thread and never overlap.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPLOAD_NEXT) {
                    uploadNext();
                } else if (msg.what == UPLOAD_CANCEL) {
                    // If the uploader answers this with an onError of type "cancel", done is not
                    // called, so the file stays at the head of the saved queue.
                    UploadSender.getInstance().getUploader().cancel();
                    uploading = false;
                }
            }
        };
    }

    public static synchronized UploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new UploadManager(context);
        }
        return instance;
    }

    /**
     * Replaces the whole queue; addFiles drops any repeats within list.
     */
    public synchronized void setFiles(List<String> list) {
        files.clear();
        addFiles(list);
    }

    /**
     * Appends each path not yet queued, keeping a repeated path at its first position; for
     * example, queue [a] plus [b, a, b] gives [a, b].
     */
    public synchronized void addFiles(List<String> list) {
        for (String f : list) {
            if (!files.contains(f)) {
                files.add(f);
            }
        }
    }

    public synchronized int getFileCount() {
        return files.size();
    }

    /**
     * Saves before the network check, so a run that is waiting for WiFi is still recorded in the
     * preferences.
     */
    public void startUpload() {
        saveState();
        if (networkOnly && !"WIFI".equals(LogUtils.getNetworkType(context))) {
            TLog.logi(TAG, "waiting for WiFi to upload");
            return;
        }
        uploading = true;
        LogCache cache = LogCache.getInstance();
        // Requests the flush only when LogCache's handler thread is alive; otherwise the files are
        // uploaded as they are. Message 3 is queued before 2 on the same looper, so the rename
        // happens before the flush.
        if (cache.handler != null && cache.handler.getLooper().getThread().isAlive()) {
            // Set before the messages are sent, so a flush that finishes quickly on the other
            // thread still finds it true.
            waitingFlush = true;
            cache.handler.sendEmptyMessage(3);
            cache.handler.sendEmptyMessage(2);
        } else {
            handler.sendEmptyMessage(UPLOAD_NEXT);
        }
    }

    /** LogCache flushed its file (message 2). */
    public void onLogFlushed() {
        // The flag is cleared before UPLOAD_NEXT is sent, so a second flush cannot queue a second
        // upload pass.
        if (waitingFlush) {
            waitingFlush = false;
            handler.sendEmptyMessage(UPLOAD_NEXT);
        }
    }

    /** LogCache renamed the file being written to backupPath (message 3). */
    public synchronized void onFileRenamed(boolean renamed, String backupPath) {
        if (renamed) {
            // Strips a trailing _<digits> before .tlog to get the queued name; for example,
            // backupPath a/b_7.tlog gives a/b.tlog. If that path is queued, its slot now holds
            // a/b_7.tlog, so the renamed file is uploaded in the same position. A path that is not
            // queued is ignored.
            String original = backupPath.replaceAll("_\\d+\\.tlog$", ".tlog");
            int i = files.indexOf(original);
            if (i >= 0) {
                files.set(i, backupPath);
            }
        }
    }

    private void uploadNext() {
        // A cancel or a finished run leaves uploading false, so any UPLOAD_NEXT still pending does
        // nothing.
        if (!uploading) {
            return;
        }
        String path;
        synchronized (this) {
            // Only the head is read. It stays queued until done removes it, so an upload that is
            // cancelled keeps it in the saved set.
            path = files.isEmpty() ? null : files.get(0);
        }
        // Empty queue: the run ends and the saved file set, extdata and type keys are removed.
        if (path == null) {
            uploading = false;
            clearState();
            return;
        }
        final String file = path;
        LogUploader uploader = UploadSender.getInstance().getUploader();
        // Only a LogFileUploader receives the extra parameters from here.
        if (uploader instanceof LogFileUploader) {
            ((LogFileUploader) uploader).extras = extraParams;
        }
        uploader.upload(file, new UploadCallback() {
            @Override
            public void onResult(String localPath, String remotePath) {
                JSONObject content = new JSONObject();
                content.put("content", new File(file).getName() + " uploaded");
                content.put("url", remotePath);
                // Success is reported as command 65534 with code "0", the file name and the remote
                // url, and then the next file is scheduled through done.
                CommandSender.sendCommand(65534, "", "0", extraParams, true, content);
                done(file);
            }

            @Override
            public void onError(String errorType, String errorCode, String errorMsg) {
                CommandSender.sendCommand(65534, errorType + ": " + errorMsg, errorCode, extraParams, false, null);
                // Every error is reported. After a cancel, done is not called, so the file stays
                // queued and no next upload is scheduled.
                if (!"cancel".equals(errorType)) {
                    done(file);
                }
            }
        });
    }

    /**
     * Removes the path by value, saves the shorter queue, then posts UPLOAD_NEXT to the upload
     * thread.
     */
    private void done(String file) {
        synchronized (this) {
            files.remove(file);
        }
        // Saving after each file keeps the stored set equal to the files still to upload.
        saveState();
        handler.sendEmptyMessage(UPLOAD_NEXT);
    }

    private void saveState() {
        // Read once, so the null check and the gets below use the same map even if extraParams is
        // reassigned meanwhile.
        Map<String, String> p = extraParams;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        synchronized (this) {
            // Copied into a HashSet under the lock; the stored set does not keep the queue order.
            e.putStringSet("tlog_upload_files", new HashSet<String>(files));
        }
        if (p != null) {
            // An id missing from the map is passed as null, which the preferences editor treats as
            // removing that key.
            e.putString("userId", p.get("userId")).putString("serviceId", p.get("serviceId"))
                    .putString("serialNumber", p.get("serialNumber")).putString("taskId", p.get("taskId"));
        }
        if (extData != null) {
            e.putString("tlog_upload_extdata", extData.toString());
        }
        // All the edits above are committed together by one asynchronous apply.
        e.putString("tlog_upload_type", uploadType).apply();
    }

    /**
     * The userId, serviceId, serialNumber and taskId keys written by saveState are left in place;
     * only the file set, extdata and type are removed.
     */
    private void clearState() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("tlog_upload_files")
                .remove("tlog_upload_extdata").remove("tlog_upload_type").apply();
    }
}
