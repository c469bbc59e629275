/*
 * Downloads a file from a url into a local file, split into byte ranges with one thread each.
 * start posts a task onto a worker HandlerThread that is created on first use. That task calls
 * prepare, which either asks the server for the size and splits it into ranges or rebuilds the
 * ranges from saved rows. It then sends PREPARED to uiHandler and starts one DownloadThread per
 * range. Each thread writes at its own offset, records its count in completedSizes and the
 * database, and sends the summed total to uiHandler. Once the total reaches totalSize, the worker
 * looper is quit.
 */
package com.yunos.faceunlock.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one package over HTTP with ranged download threads and keeps the
 * progress of each thread in the database.
 */
public final class Downloader {

    private static final int POOL_SIZE = Runtime.getRuntime()
            .availableProcessors() + 1;

    // the url for <b>ONE</b> package
    private String url;

    /**
     * Local target file: prepareFile creates it and sets its length, and each DownloadThread opens
     * it to write its own range.
     */
    private String filePath;

    // the number of download threads
    private int threadCount;

    /**
     * Keyed by url: prepare saves or queries the rows for the ranges, each thread updates its row
     * after every chunk, and each thread calls close in its finally.
     */
    private DownloadDatabase database;

    // total size of the package
    public int totalSize;

    /**
     * Ranges of the current download; null until prepare either saves new ranges or loads saved
     * ones, and start treats null as a file error.
     */
    List<DownloadInfo> threadInfos;

    /**
     * Byte count per thread, indexed by threadIndex; for a new download that index equals the
     * position in threadInfos. Threads sum it to get the overall progress.
     */
    int[] completedSizes;

    // one of the DownloadState values
    public int state = DownloadState.NONE;

    // if completedSize >= totalSize
    public boolean complete = false;

    /**
     * Bytes already written across all threads: set by prepare, then by each chunk to the sum of
     * completedSizes. getProgress reports this value.
     */
    private int completedSize;

    /**
     * Receives PREPARED, the error codes, and progress messages whose what is left at 0, with the
     * url in obj, the total bytes in arg1 and arg2 set to 1 about once a second.
     */
    Handler uiHandler;

    /**
     * Guarded by lock; getHandler creates it and quitHandler clears it, so the next getHandler
     * starts a fresh thread.
     */
    private Handler workerHandler;

    /**
     * A monitor separate from this, so getHandler and quitHandler never wait behind prepare, which
     * holds this during network I/O.
     */
    private Object lock = new Object();

    /**
     * Does no network work here; threadCount starts at 1 and nothing is fetched until start runs.
     */
    public Downloader(String url, String filePath, Context context,
            Handler uiHandler) {
        this.url = url;
        this.filePath = filePath;
        this.threadCount = 1;
        this.uiHandler = uiHandler;
        database = new DownloadDatabase(context);

    }

    /**
     * Sets up the target file and the thread ranges for a new download, or
     * loads the saved ranges to continue one.
     */
    final DownloadProgress prepare() {
        // prepareFile also synchronizes on this; the lock is reentrant, so the nested call does
        // not block.
        synchronized (this) {

            String path = url;
            if (database.isNewDownload(path)) { // new
                if (!prepareFile()) {
                    // No rows are saved and threadInfos is left as it was; if it is still null,
                    // start reports ERROR_FILE_DOWNLOAD.
                    return new DownloadProgress(totalSize, 0, path);

                } else {
                    threadCount = 1;
                    // With totalSize 1000 and threadCount 1, range is 1000, the loop does not run,
                    // and the single range is 0..999. With 3 threads the ranges would be 0..332,
                    // 333..665 and 666..999, because the last one takes the remainder.
                    int range = totalSize / threadCount;
                    threadInfos = new ArrayList<DownloadInfo>();
                    for (int i = 0; i < threadCount - 1; i++) {
                        DownloadInfo info = new DownloadInfo(i, i * range,
                                (i + 1) * range - 1, 0, path);
                        threadInfos.add(info);
                    }
                    DownloadInfo info = new DownloadInfo(threadCount - 1,
                            (threadCount - 1) * range, totalSize - 1, 0, path);
                    threadInfos.add(info);

                    // Saving the rows is what lets a later isNewDownload call take the resume
                    // branch.
                    database.save(threadInfos);
                    completedSize = 0;

                    DownloadProgress progress = new DownloadProgress(
                            totalSize, 0, path);
                    complete = false;
                    return progress;
                }

            } else { // continue
                // Totals are rebuilt from the rows: one row 0..999 with completeSize 400 gives
                // totalSize 1000 and completedSize 400. With no rows both sums are 0, so complete
                // becomes true.
                threadInfos = database.query(path);
                int totalSize = 0;
                int completedSize = 0;
                for (DownloadInfo info : threadInfos) {
                    completedSize += info.completeSize;
                    totalSize += info.endPos - info.startPos + 1;
                }
                this.completedSize = completedSize;
                this.totalSize = totalSize;
                complete = completedSize >= totalSize;
                if (complete) {
                    // Quitting the looper lets the current message finish, so when start's task
                    // calls prepare, that task still runs to its end.
                    quitHandler();
                }
                DownloadProgress progress = new DownloadProgress(totalSize,
                        completedSize, path);
                return progress;
            }
        }

    }

    private boolean prepareFile() {
        synchronized (this) {
            RandomAccessFile raf = null;
            HttpURLConnection connection = null;
            try {
                URL downUrl = new URL(this.url);
                connection = (HttpURLConnection) downUrl.openConnection();
                connection.setInstanceFollowRedirects(true);
                // Waits 2 seconds to connect and 1 second per read; a timeout is caught below and
                // yields false.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(1000);
                connection.setRequestMethod("GET");
                String dataType = connection.getContentType();
                // Only the exact type "application/zip" is accepted, so a value with parameters
                // appended also returns false.
                if ("application/zip".equals(dataType)) {
                    totalSize = connection.getContentLength();
                    File file = new File(this.filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Mode "rwd" writes file content through to storage on each write.
                    raf = new RandomAccessFile(file, "rwd");
                    // Sets the file to its full size up front, so each thread can seek straight to
                    // its offset.
                    raf.setLength(totalSize);
                    raf.close();
                    connection.disconnect();
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any failure, from the url, the connection or the file, reports false to prepare.
                return false;
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (null != connection) {
                    connection.disconnect();
                }
            }

            return true;

        }
    }

    private void quitHandler() {
        synchronized (lock) {
            if (workerHandler != null) {
                // Looper.quit drops any messages still pending, so a start posted after this point
                // never runs on the old thread.
                workerHandler.getLooper().quit();
                workerHandler = null;
            }
        }
    }

    /**
     * True while DOWNLOADING, which makes start's task return early instead of starting threads a
     * second time.
     */
    public final boolean isDone() {
        return this.state == DownloadState.DOWNLOADING;
    }

    public final DownloadProgress getProgress() {
        // A snapshot of the fields; while threads are running it reflects the last chunk any of
        // them wrote.
        return new DownloadProgress(this.totalSize, this.completedSize,
                this.url);
    }

    public final void start() {
        getHandler().post(new Runnable() {
            @Override
            public final void run() {
                if (isDone()) return;

                // The prepared sizes go to the ui handler as its prepared message (0x101), the
                // same one Callback.onPrepared sends, so the total size is known before the first
                // progress message.
                DownloadProgress prepared = prepare();
                uiHandler.sendMessage(uiHandler.obtainMessage(PREPARED, prepared));
                if (threadInfos != null) {
                    // Threads start only once per DOWNLOADING state; a second start in the same
                    // state does nothing.
                    if (state != DownloadState.DOWNLOADING) {
                        state = DownloadState.DOWNLOADING;
                        DownloadThread[] threads = new DownloadThread[threadInfos
                                .size()];
                        completedSizes = new int[threadInfos.size()];
                        for (int i = 0; i < threadInfos.size(); i++) {
                            DownloadInfo info = threadInfos.get(i);
                            // Each thread is given its saved completeSize, so a resumed range
                            // continues from where it stopped.
                            threads[i] = new DownloadThread(info.threadId,
                                    info.startPos, info.endPos,
                                    info.completeSize, info.url);

                            // Seeded from the rows, so the first progress sum already includes
                            // bytes from an earlier session.
                            completedSizes[i] = info.completeSize;
                            threads[i].start();
                        }
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.what = ERROR_FILE_DOWNLOAD;
                    uiHandler.sendMessage(msg);
                    state = DownloadState.ERROR;
                }
            }
        });
    }

    public final Handler getHandler() {
        synchronized (lock) {
            if (workerHandler == null) {
                // The thread must be started before getLooper, which waits until the thread's
                // looper exists.
                HandlerThread handlerThread = new HandlerThread(
                        "DownloaderThreadHandler");
                handlerThread.start();
                workerHandler = new Handler(handlerThread.getLooper());
            }
            return workerHandler;
        }
    }

    /**
     * Fetches one range with an HTTP Range request and writes it into the shared file at its
     * offset. It reports progress to uiHandler after every chunk.
     */
    public final class DownloadThread extends Thread {

        private int threadIndex;

        private int startPos, endPos, completedSize;

        private String url;

        public boolean stopped = false;

        public DownloadThread(int threadIndex, int startPos, int endPos,
                int completedSize, String url) {
            this.threadIndex = threadIndex;
            this.startPos = startPos;
            this.endPos = endPos;
            this.completedSize = completedSize;
            this.url = url;
        }

        @Override
        public final void run() {
            RandomAccessFile raf = null;
            InputStream in = null;
            HttpURLConnection connection = null;
            try {
                URL downUrl = new URL(this.url);
                connection = (HttpURLConnection) downUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                // With startPos 0, completedSize 400 and endPos 999, this asks for
                // "bytes=400-999".
                connection.setRequestProperty("Range", "bytes="
                        + (startPos + completedSize) + "-" + endPos);

                String dataType = connection.getContentType();
                if ("application/zip".equals(dataType)) {
                    raf = new RandomAccessFile(Downloader.this.filePath, "rwd");
                } else {
                    // A non-zip reply is thrown as UnknownHostException, so it is reported as
                    // ERROR_NETWORK instead of ERROR_FILE_DOWNLOAD.
                    throw new UnknownHostException("contentType is not zip");
                }

                raf.seek(startPos + completedSize);
                int responseCode = connection.getResponseCode();
                int bufferSize = 4096;
                long startTime = System.currentTimeMillis();
                // For any other status the loop is skipped, and the thread ends without sending a
                // message.
                if (responseCode == 200 || responseCode == 206) {
                    in = connection.getInputStream();
                    if (responseCode == 200) {
                        // A 200 reply carries the whole file, so the bytes before the write offset
                        // are read past.
                        long toSkip = startPos + completedSize;
                        while (toSkip > 0) {
                            long skipped = in.skip(toSkip);
                            // skip may return 0 without the stream having ended; reading a single
                            // byte either makes progress or shows that the stream has ended.
                            if (skipped <= 0) {
                                if (in.read() == -1) {
                                    break;
                                }
                                skipped = 1;
                            }
                            toSkip -= skipped;
                        }
                    }
                    byte[] buf = new byte[bufferSize];
                    int len = 0;
                    while ((len = in.read(buf)) != -1) {
                        raf.write(buf, 0, len);
                        this.completedSize += len;
                        completedSizes[this.threadIndex] = completedSize;
                        // Saved after every chunk, so a resume restarts from the last written
                        // byte.
                        database.update(threadIndex, this.completedSize, this.url);
                        if (null != completedSizes && completedSizes.length > 0) {
                            // Adds up every thread's count, not just this one's: with counts 400
                            // and 300, arg1 is 700.
                            int totalCompletedSize = 0;
                            for (int completedPart : completedSizes) {
                                totalCompletedSize += completedPart;
                            }
                            Message message = Message.obtain();
                            message.obj = url;
                            message.arg1 = totalCompletedSize;
                            Downloader.this.completedSize = totalCompletedSize;
                            // When the sum reaches totalSize, the worker looper stops; this thread
                            // breaks out of its loop below, and any other thread breaks after its
                            // next chunk.
                            if (totalCompletedSize >= totalSize) {
                                complete = true;
                                quitHandler();
                            }
                            message.arg2 = 0;
                            long endTime = System.currentTimeMillis();
                            // With chunks every 0.4 seconds, the third chunk, at 1.2 seconds, gets
                            // arg2 1 and restarts the timer.
                            if (endTime - startTime > 1000L) {
                                message.arg2 = 1;
                                startTime = endTime;
                            }
                            uiHandler.sendMessage(message);

                        }
                        // An error from any thread, or a finished total, ends this thread's loop
                        // after its current chunk.
                        if (state == DownloadState.ERROR || complete) {
                            stopped = true;
                            break;
                        }
                    }
                }

            } catch (UnknownHostException e) {
                Message message = Message.obtain();
                message.what = ERROR_NETWORK;
                uiHandler.sendMessage(message);
                state = DownloadState.ERROR;
            } catch (Throwable e) {
                Message message = Message.obtain();
                message.what = ERROR_FILE_DOWNLOAD;
                uiHandler.sendMessage(message);
                state = DownloadState.ERROR;
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (null != connection) {
                        connection.disconnect();
                    }

                    // Each thread calls close once its range ends, whether it succeeded or failed.
                    database.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The values used as what on uiHandler messages; progress messages use 0, so they are never
     * confused with these.
     */
    private static final int ERROR_FILE_DOWNLOAD = 10001;

    private static final int ERROR_NETWORK = 10002;

    private static final int PREPARED = 0x101;

    /**
     * Plain int codes for state: NONE at first, DOWNLOADING once start launches threads, and ERROR
     * after any failure.
     */
    class DownloadState {
        private static final int NONE = 1;

        private static final int DOWNLOADING = 2;

        private static final int ERROR = 3;
    }

    /**
     * Receives prepare's result when PrepareTask runs it, instead of the PREPARED message that
     * start sends.
     */
    public interface Callback {
        void onPrepared(DownloadProgress progress);
    }

}
