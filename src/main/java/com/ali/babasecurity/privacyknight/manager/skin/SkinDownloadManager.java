/*
 * Downloads one online skin package at a time and installs it. startDownload records the item in
 * activeTasks, keyed by the hash of its URL, and sends a GET whose Call is kept in pendingLoaders.
 * It then starts a 200 ms poll on a private HandlerThread that calls onTick on the listeners. The
 * success callback streams the body into the skin's zip, checks the entry paths, unzips into the
 * skin folder, deletes the zip and inserts a row into RemoteSkinTable, moving item.state through 2
 * and 1 to 3, or to 4 on error. The poll reschedules itself while any tracked item is in state 1
 * or 2; once none is, it empties activeTasks, which frees the slot for the next startDownload, and
 * clearAll cancels every call and resets the states to 0.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

import okhttp3.Call;
import okhttp3.ResponseBody;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.ali.babasecurity.dispatch.DownloadRequest;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.dispatch.model.DetailedResponse;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RemoteSkinTable;
import com.ali.babasecurity.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 皮肤下载管理器【单下载】
 *
 */
public final class SkinDownloadManager {

    /**
     * Also names the poll thread created in getHandler.
     */
    private static final String TAG = SkinDownloadManager.class.getSimpleName();
    private Context context = null;

    /**
     * Guarded by this. startDownload refuses to start while it is empty, and ticks and failures go
     * to a copy taken when the work is scheduled.
     */
    private List<DownloadListener2> listeners;
    /**
     * Handler of the poll thread; null whenever no poll is running, which is exactly what
     * isRunning reports.
     */
    private Handler handler = null;

    /**
     * Download items keyed by url.hashCode(). It holds at most one entry, because startDownload
     * puts only into an empty map under the same lock; the poll empties it once nothing is active,
     * and clearAll empties it too.
     */
    private SparseArray<SkinItem> activeTasks = null;
    /**
     * Request calls keyed by URL. clearAll cancels each one before emptying the map.
     */
    private Map<String, Call> pendingLoaders;
    /**
     * 下载监听器：下载中，下载失败
     */
    public interface DownloadListener2 {
        /**
         * 下载进度轮询【200ms】
         */
        void onTick();
        /**
         * 下载失败
         */
        void onDownloadFailed();

    }

    /**
     * Package-private; SkinManager builds the instance it exposes. No thread is started until the
     * first poll.
     */
    SkinDownloadManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>(2);
        handler = null;
        activeTasks = new SparseArray<>(2);
        pendingLoaders = new HashMap<>(2);
    }

    /**
     * Ignores null and listeners already present, so a listener is called at most once per event.
     */
    public synchronized void addListener(DownloadListener2 listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DownloadListener2 listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Lazily starts a new HandlerThread whenever stopTimeTask has cleared the handler, so every
     * poll run after a stop gets a fresh thread.
     */
    private Handler getHandler() {
        synchronized (this) {
            if (handler == null || handler.getLooper() == null) {
                HandlerThread handlerThread = new HandlerThread(TAG + "thread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            return handler;
        }
    }

    /**
     * Schedules a single tick 200 ms ahead. Each tick schedules the next one, so the poll is a
     * chain of single delayed posts rather than a repeating timer.
     */
    @TargetApi(23)
    private void startTimeTask() {
        synchronized (this) {
            LogUtil.error(TAG,"startTimeTask");
            // Listeners added after this copy receive no tick until the next reschedule takes a
            // new copy.
            final List<DownloadListener2> snapshot = new ArrayList<>(listeners);
            // Drops any tick still pending, so a second call, for example from start(), still
            // leaves only one chain running.
            getHandler().removeCallbacksAndMessages(null);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.error(TAG,"onNofication");
                    for (DownloadListener2 listener : snapshot) {
                        if (listener != null) {
                            listener.onTick();
                        }
                    }
                    // The tick runs on the poll thread, so it takes the manager lock again before
                    // reading or changing the shared state.
                    synchronized (SkinDownloadManager.this) {
                        if (hasActiveDownloads()) {
                            startTimeTask();
                        } else {
                            // Emptying activeTasks here frees the single download slot after the
                            // item reaches state 3 or 4.
                            activeTasks.clear();
                            // Quits the looper of the thread this tick runs on; that thread ends
                            // once this run returns.
                            stopTimeTask();
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * Quits the poll thread's looper and nulls the handler, so the next getHandler call builds a
     * new thread.
     */
    private void stopTimeTask() {
        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            }
            LogUtil.error(TAG,"stopTimeTask");
        }
    }
    /**
     * 清除下载队列
     */
    public void clearAll() {
        // Runs under the manager lock, so neither a tick nor startDownload can change the maps
        // while they are emptied.
        synchronized (this) {
            Set<String> keys = pendingLoaders.keySet();
            if(keys != null && keys.size() > 0) {
                for(String key:keys) {
                    Call eventResult = pendingLoaders.get(key);
                    if(eventResult != null) {
                        eventResult.cancel();
                    }
                }
            }
            pendingLoaders.clear();
            for (int i = 0, s = activeTasks.size(); i < s; i++) {
                SkinItem task = activeTasks.valueAt(i);
                // State 0 makes a success callback that still arrives close the body and return
                // without writing any files.
                task.state = 0;
            }
            activeTasks.clear();
            // 关闭定时轮询
            stopTimeTask();
            for (DownloadListener2 listener : listeners) {
            }
        }
    }

    /**
     * Returns false when the item, its info or its URL is missing, when no listener is registered,
     * or when a download is already tracked. Otherwise it returns true after the request is sent
     * and the poll has started.
     */
    public boolean startDownload(final SkinItem item) {
        synchronized (this) {
            if (item != null && item.info != null && !TextUtils.isEmpty(item.info.url) && listeners.size() > 0) {
                final String url = item.info.url;
                // The map holds only the current download, so a non-empty map rejects every new
                // request, including a repeat of the same URL.
                if (activeTasks.indexOfKey(url.hashCode()) >= 0 || activeTasks.size() > 0) {
                    LogUtil.error(TAG, "downloading exist");
                    // 下载中下载的真实逻辑：不允许重复添加
                    return false;
                }
                // State 2 counts as active in hasActiveDownloads even before the first byte
                // arrives, which keeps the first ticks from ending the poll.
                item.state = 2;
                activeTasks.put(url.hashCode(), item);
                LogUtil.error(TAG,"downloading start");
                // The callbacks below use this copy, so listeners removed later still get this
                // download's failure.
                final List<DownloadListener2> snapshot = new ArrayList<>(listeners);
                HttpRequest request = new DownloadRequest(context);
                request.url = url;
                request.method = "GET";
                request.callback = new RequestTask.ResultCallback() {
                    @Override
                    public void onSuccess(TaskResult taskResult) {
                        // The callback owns the ResponseBody: it closes it on the discard and
                        // error paths, and closes its stream after copying.
                        DetailedResponse response = (DetailedResponse) taskResult.getResponse();
                        ResponseBody extra = response.detail;
                        LogUtil.error(TAG, "onSucceed");
                        // Any other state means the item was reset while the request was in
                        // flight, for example to 0 by clearAll, so the body is dropped.
                        if (item.state != 1
                                && item.state != 2) {
                            extra.close();
                            return;
                        }
                        int size = 0;
                        // The zip goes to the skin folder for this skinId, for example <skin
                        // dir>/7/system.zip for skinId 7. SkinManager later checks that same
                        // folder to decide whether the skin exists.
                        String folder = SkinManager.getInstance().getSkinPath(item.info.skinId);
                        File zip = new File(folder, SkinManager.getSkinZipName());
                        try {
                            InputStream in = extra.byteStream();
                            BufferedInputStream bis = new BufferedInputStream(in);

                            // 清空原来的皮肤包
                            File skinDir = zip.getParentFile();
                            // Truncated to int. Unless unknown, this becomes the final progress
                            // value even if copying fails.
                            size = (int) extra.contentLength();
                            // Any earlier contents of the folder are deleted first, so a download
                            // replaces an old package instead of merging into it.
                            if (skinDir.exists()) {
                                FileUtils.deleteDir(skinDir);
                                skinDir.mkdirs();
                                zip.createNewFile();
                            } else {
                                skinDir.mkdirs();
                                zip.createNewFile();
                            }

                            FileOutputStream fos = new FileOutputStream(zip);
                            try {
                                byte[] buff = new byte[1024];
                                int len, count = 0;
                                // Copies in 1 KB chunks. item.progress holds the running byte
                                // count, which listeners can read on each tick.
                                while ((len = bis.read(buff)) != -1) {
                                    fos.write(buff, 0, len);
                                    count += len;
                                    // 更新状态
                                    item.state = 1;
                                    item.progress = count;
                                    for (DownloadListener2 listener : snapshot) {

                                    }
                                }
                                // contentLength is -1 when the length is unknown; the copied byte
                                // count is then used instead, for example 52000 bytes read gives a
                                // size of 52000.
                                if (size < 0) {
                                    size = count;
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                            bis.close();
                            // 解压，删除zip
                            checkZipEntries(zip, zip.getParentFile());
                            FileUtils.unzip(zip.getParentFile().getAbsolutePath() + File.separatorChar, zip.getAbsolutePath());
                            // After extraction the folder holds only the unpacked files.
                            zip.delete();
                            // 插入皮肤信息
                            ContentValues values = new ContentValues();
                            boolean isEncoded = item.info.encoded;
                            String orgName = item.info.name;
                            // Names flagged as encoded arrive as Base64 and are decoded with the
                            // platform default charset before they are stored.
                            if(isEncoded) {
                                byte[] nameByte = Base64.decode(orgName,Base64.DEFAULT);
                                String name = new String(nameByte);
                                values.put("name",name);
                            } else {
                                values.put("name",orgName);
                            }
                            values.put("skin_id", item.info.skinId);
                            // This is the size from the resource listing, not the number of bytes
                            // downloaded.
                            values.put("size", item.info.size);
                            values.put("create_time", System.currentTimeMillis());
                            // buildSkinList reads this row to list the skin as downloaded.
                            context.getContentResolver().insert(RemoteSkinTable.getContentUri(true), values);
                        } catch (Throwable e) {
                            LogUtil.info(TAG, e.toString());
                            extra.close();
                            // A failed write or unzip is a failed download, not a finished one.
                            item.state = 4;
                            for (DownloadListener2 listener : snapshot) {
                                if (listener != null) {
                                    listener.onDownloadFailed();
                                }
                            }
                            return;
                        }
                        // 更新状态
                        item.state = 3;
                        item.progress = size;
                        for (DownloadListener2 listener : snapshot) {
                        }

                    }

                    @Override
                    public void onFailure(TaskResult.ErrorInfo error) {
                        // Failure at the request level. State 4 no longer counts as active, so the
                        // next tick ends the poll and frees the slot.
                        item.state = 4;
                        for (DownloadListener2 listener : snapshot) {
                            if(listener != null) {
                                listener.onDownloadFailed();
                            }
                        }
                    }
                };
                Call eventResult = request.execute();
                // The Call is kept under its URL so that clearAll can cancel it.
                pendingLoaders.put(url,eventResult);
                // 开始定时轮询
                startTimeTask();
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves each entry name against destDir to a canonical path and throws IOException unless
     * that path starts with the canonical destDir plus a separator; the second test accepts an
     * entry that resolves to destDir itself. For example, with destDir /s/7 the entry a/b.png
     * gives /s/7/a/b.png and passes, while ../8/x gives /s/8/x and throws.
     */
    private static void checkZipEntries(File zip, File destDir) throws IOException {
        String base = destDir.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String target = new File(destDir, entry.getName()).getCanonicalPath();
                if (!target.startsWith(base) && !(target + File.separator).equals(base)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /** SkinAdapter's name for startDownload. */
    public boolean download(SkinItem item) {
        return startDownload(item);
    }

    /**
     * Whether the 200 ms progress poll is running.
     */
    public synchronized boolean isRunning() {
        return handler != null;
    }

    /**
     * Restarts the progress poll for a download still under way, e.g. when the online list is
     * shown again.
     */
    public void start() {
        // The check and startTimeTask each take the lock on their own; startTimeTask also cancels
        // any pending tick, so calling this during a running poll does not double it.
        if (hasActiveDownloads()) {
            startTimeTask();
        }
    }

    /**
     * 是否存在进行中的下载
     *
     * @return 是否
     */
    public boolean hasActiveDownloads() {
        synchronized (this) {
            for (int i = 0, s = activeTasks.size(); i < s; i++) {
                SkinItem task = activeTasks.valueAt(i);
                // States 2 and 1 count as active; states 0, 3 and 4 do not.
                if (task.state == 2
                        || task.state == 1) {
                    return true;
                }
            }
            return false;
        }
    }

}
