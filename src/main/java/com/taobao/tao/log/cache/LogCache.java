/*
 * Moves log records from any calling thread onto one background HandlerThread, where all file and
 * upload work for them runs. enqueue starts that worker on first use, adds the record's flags to
 * queueSize and posts it under a message code. Code 1 formats the record and appends it to the
 * current log file, opening or reusing the file the first time. Code 4 formats it and batches it
 * for realtime upload, and code 9 passes the raw record to AssistLogCache. flush posts code 2,
 * setPriority posts code 5, and code 3 renames the current file aside and recreates it.
 * formatMessage reuses shared builders and a Formatter and is called only from the worker's
 * handleMessage.
 */
package com.taobao.tao.log.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;

import com.taobao.tao.log.LogInitializer;
import com.taobao.tao.log.LogMode;
import com.taobao.tao.log.LogRecord;
import com.taobao.tao.log.LogUtils;
import com.taobao.tao.log.TLogConstants;
import com.taobao.tao.log.cache2.AssistLogCache;
import com.taobao.tao.log.upload.RealtimeUploader;
import com.taobao.tao.log.upload.UploadConfig;
import com.taobao.tao.log.upload.UploadManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogCache {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this one object.
     */
    private static LogCache INSTANCE = new LogCache();
    /**
     * Stays null until startWorker runs, which is why flush and setPriority check it first.
     */
    public Handler handler;
    private HandlerThread cacheThread;
    /**
     * Volatile so the unlocked check in enqueue sees the value that startWorker sets inside its
     * lock.
     */
    public volatile boolean started = false;
    /**
     * Created by the worker when the first code-1 record arrives, then reused for every later
     * record.
     */
    public LogFileManager currentFile;
    /**
     * Running total of the flags of records not yet handled. enqueue raises it on the calling
     * thread and the worker lowers it as it handles each record.
     */
    public long queueSize = 0;
    /**
     * 500 * 1024 = 512000.
     */
    public long maxCacheSize = 500 * 1024;
    /**
     * Static counter raised once for each record enqueued with type "normal".
     */
    private static AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Cleared and reused by each formatMessage call, so every formatted line avoids a new builder.
     */
    private StringBuilder messageBuilder = new StringBuilder(512);
    /**
     * Backing store of formatter, so clearing this builder also clears what the formatter has
     * written so far.
     */
    private StringBuilder formatBuilder = new StringBuilder(512);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Used when the worker thread is created. setPriority updates it, so a thread started later
     * gets the new value.
     */
    private int threadPriority = Process.THREAD_PRIORITY_LOWEST;

    private LogCache() {
    }

    public static LogCache getInstance() {
        return INSTANCE;
    }

    /**
     * Builds one line: source label, timestamp, tag, "module,path" and logName, each followed by
     * versionChar, then the body and a closing separator. With an empty remark, the body is args
     * joined by single spaces, so args {"a", 1} give "a 1". Otherwise remark is the format pattern
     * and args are its arguments. A null record, or any exception such as a bad pattern, returns
     * null.
     */
    private String formatMessage(LogRecord message) {
        if (message != null) {
            try {
                messageBuilder.setLength(0);
                // A null source leaves the label empty, so the line begins with versionChar.
                if (message.source != null) {
                    messageBuilder.append(message.source.label);
                }
                messageBuilder.append(TLogConstants.versionChar);
                messageBuilder.append(message.timestamp);
                messageBuilder.append(TLogConstants.versionChar);
                messageBuilder.append(message.tag);
                messageBuilder.append(TLogConstants.versionChar);
                messageBuilder.append(message.module);
                messageBuilder.append(",");
                messageBuilder.append(message.path);
                messageBuilder.append(TLogConstants.versionChar);
                messageBuilder.append(message.logName);
                messageBuilder.append(TLogConstants.versionChar);

                if (TextUtils.isEmpty(message.remark)) {
                    // Null args give an empty body, and the line still ends with the separator.
                    if (null != message.args) {
                        for (int i = 0; i < message.args.length; i++) {
                            messageBuilder.append(message.args[i]);
                            if (i != message.args.length - 1) {
                                messageBuilder.append(" ");
                            }
                        }
                    }
                } else {
                    // The formatter appends into formatBuilder, so text from an earlier call would
                    // otherwise come before this result.
                    formatBuilder.setLength(0);
                    messageBuilder.append(formatter.format(message.remark, message.args).toString());
                }
                messageBuilder.append(TLogConstants.separator);
                // Copies the text into a new String, because messageBuilder is overwritten by the
                // next call.
                return messageBuilder.substring(0);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Synchronized so that threads calling enqueue at the same time for the first time create only
     * one worker. started is set last, after handler is assigned, so any caller that reads started
     * as true also sees the handler.
     */
    private void startWorker() {
        synchronized (this) {
            if (!started) {
                cacheThread = new HandlerThread("LogCache", threadPriority);
                cacheThread.start();
                // getLooper waits until the new thread has prepared its looper, so the handler is
                // bound to a live queue.
                handler = new Handler(cacheThread.getLooper()) {
                    @Override
                    public final void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: // normal record: append it to the current log file
                                LogRecord logRecord = (LogRecord) msg.obj;
                                // Subtracted before formatting, so queueSize still drops when
                                // formatting returns null.
                                queueSize -= logRecord.flags;
                                if (LogInitializer.isDebugMode()) {
                                    Log.v("TLog.LogCache", "The deal message length is : " + logRecord.flags + "  and the messageQueue size is : " + queueSize);
                                }
                                String record = formatMessage(logRecord);
                                if (record != null) {
                                    if (currentFile != null) {
                                        currentFile.write(record);
                                    } else {
                                        String preFileName = null;
                                        // In KEEP mode the file name saved in preferences for
                                        // this process is reused, so a restarted process keeps
                                        // appending to the same file. Otherwise, or if no name is
                                        // saved, a new path is built.
                                        if (LogInitializer.getLogLevel() == LogMode.KEEP) {
                                            preFileName = PreferenceManager.getDefaultSharedPreferences(LogInitializer.getContext()).getString(
                                                    "tlog_current_file_name" + LogUtils.getSuffix(LogInitializer.getContext()), null);
                                            if (LogInitializer.isDebugMode()) {
                                                Log.i("TLog.LogCache", "The preFileName is : " + preFileName);
                                            }
                                        }
                                        if (TextUtils.isEmpty(preFileName)) {
                                            currentFile = new LogFileManager(LogUtils.buildLogFilePath(LogInitializer.getContext(), null));
                                        } else {
                                            currentFile = new LogFileManager(preFileName);
                                        }
                                        // If the file cannot be opened, the looper quits and the
                                        // worker thread ends. started stays true, so enqueue does
                                        // not start another worker, and its isAlive checks skip
                                        // later sends.
                                        if (currentFile.open()) {
                                            currentFile.write(record);
                                        } else {
                                            handler.getLooper().quit();
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // UploadManager is told about the flush in both branches, even
                                // when no file has been opened yet.
                                if (currentFile != null) {
                                    currentFile.flush();
                                    UploadManager.getInstance(LogInitializer.getContext()).onLogFlushed();
                                } else {
                                    UploadManager.getInstance(LogInitializer.getContext()).onLogFlushed();
                                }
                                break;
                            // Renames the current file to "<base>_<millis>.tlog" in the same
                            // directory, for example a.tlog becomes a_<millis>.tlog. If the
                            // original path no longer exists afterwards, a fresh file is reopened
                            // under the original name.
                            case 3:// rollover
                                if (currentFile != null) {
                                    LogFileManager fileManager = currentFile;
                                    String parent = fileManager.file.getParent();
                                    String name = fileManager.file.getName();
                                    // The name must contain ".tlog". Otherwise lastIndexOf returns
                                    // -1 and substring throws, which the IOException handler below
                                    // does not catch.
                                    String baseName = name.substring(0, name.lastIndexOf(".tlog"));
                                    String backupPath = parent + File.separator + baseName + "_" + System.currentTimeMillis() + ".tlog";
                                    File backupFile = new File(backupPath);
                                    boolean renamed = fileManager.file.renameTo(backupFile);
                                    try {
                                        // If the rename failed, the original file still exists,
                                        // stays open for writing and UploadManager is not notified.
                                        if (!fileManager.file.exists()) {
                                            fileManager.close();
                                            // recreate the log file under its original name
                                            LogFileManager.createFile(fileManager.file);
                                            LogUtils.updateLogFileInfo(LogUtils.parseLogFileName(fileManager.file.getName()));
                                            // "rwd" mode writes file content through to the
                                            // storage device on each update.
                                            fileManager.randomAccessFile = new RandomAccessFile(fileManager.file, "rwd");
                                            fileManager.channel = fileManager.randomAccessFile.getChannel();
                                            // Sets the staging buffer back to position zero so
                                            // that new writes begin at its start. The cast to
                                            // Buffer binds the call to Buffer.rewind, which exists
                                            // on every Java runtime.
                                            if (fileManager.buffer.position() != 0) {
                                                ((Buffer) fileManager.buffer).rewind();
                                            }
                                            // The header must go into the recreated file before
                                            // any record is appended through the new channel.
                                            LogFileManager.writeHeader(fileManager.channel);
                                            UploadManager.getInstance(LogInitializer.getContext()).onFileRenamed(renamed, backupPath);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // On an I/O error, the rename is reported as failed and
                                        // the original path is given.
                                        UploadManager.getInstance(LogInitializer.getContext()).onFileRenamed(false, fileManager.file.getAbsolutePath());
                                    }
                                }
                                break;
                            // Runs on this worker, not on the uploader's thread, so all buffer and
                            // count changes for realtime upload happen here. The upload thread is
                            // created on the first realtime record.
                            case 4: //realtime upload
                                LogRecord deal = (LogRecord) msg.obj;
                                if (deal != null) {
                                    queueSize -= deal.flags;
                                    String content = formatMessage(deal);
                                    if (content != null) {
                                        RealtimeUploader uploader = RealtimeUploader.getInstance();
                                        if (!TextUtils.isEmpty(content)) {
                                            if (!uploader.handlerReady) {
                                                // 19 is the same value as
                                                // Process.THREAD_PRIORITY_LOWEST.
                                                uploader.handlerThread = new HandlerThread("realtime-uploader", 19);
                                                uploader.handlerThread.start();
                                                uploader.handler = new RealtimeUploader.UploadHandler(uploader, uploader.handlerThread.getLooper());
                                                uploader.handlerReady = true;
                                                // The time limit therefore starts counting at the
                                                // first realtime record, not at process start.
                                                uploader.lastFlushTime = System.currentTimeMillis();
                                            }
                                            long now = System.currentTimeMillis();
                                            UploadConfig uploadConfig = uploader.config;
                                            // The record is added first, so the one that reaches
                                            // a limit goes out with its batch.
                                            uploader.buffer.append(content);
                                            uploader.logCount++;
                                            int length = uploader.buffer.length();
                                            int count = uploader.logCount;
                                            // Any limit of zero or less disables its check.
                                            // elapsed counts from the last send or discard and is
                                            // checked only when a new record arrives. Example:
                                            // with maxRetries (logNum) 50, the 50th record sends
                                            // a batch of 50.
                                            long elapsed = now - uploader.lastFlushTime;
                                            // a batch is sent once any configured count, size or time limit is reached
                                            if ((uploadConfig.maxRetries > 0 && count >= uploadConfig.maxRetries)
                                                    || (uploadConfig.maxRecords > 0 && length >= uploadConfig.maxRecords)
                                                    || (uploadConfig.maxFileCount > 0 && elapsed >= uploadConfig.maxFileCount)) {
                                                // pendingCount is the number of batches posted but
                                                // not yet handled by UploadHandler. With more than 8
                                                // in flight, this whole batch, including the current
                                                // record, is dropped and the counters restart.
                                                if (uploader.pendingCount > 8) {
                                                    Log.e(RealtimeUploader.TAG, "delete mseeage!");
                                                    uploader.logCount = 0;
                                                    uploader.lastFlushTime = System.currentTimeMillis();
                                                    uploader.buffer.setLength(0);
                                                    break;
                                                }
                                                Log.i(RealtimeUploader.TAG, "send message");
                                                Message uploadMsg = Message.obtain();
                                                uploadMsg.what = 1;
                                                // Sends a String copy of the batch, so clearing the
                                                // buffer right after does not affect the queued
                                                // upload.
                                                uploadMsg.obj = uploader.buffer.toString();
                                                uploader.handler.sendMessage(uploadMsg);
                                                // UploadHandler lowers this once for each batch it
                                                // handles, whether or not the send succeeded.
                                                uploader.pendingCount++;
                                                uploader.buffer.setLength(0);
                                                uploader.logCount = 0;
                                                uploader.lastFlushTime = System.currentTimeMillis();
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 5:
                                try {
                                    // getThreadId is the thread's OS id, which setThreadPriority
                                    // needs. An out-of-range priority throws
                                    // IllegalArgumentException, which is logged and ignored.
                                    Process.setThreadPriority(cacheThread.getThreadId(), msg.arg1);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 9:
                                LogRecord logMessage = (LogRecord) msg.obj;
                                queueSize -= logMessage.flags;
                                // The record is added only when AssistLogCache.init returns true.
                                // A record with tag "F" also makes it flush straight away.
                                AssistLogCache assistLogCache = AssistLogCache.getInstance();
                                if (assistLogCache.init()) {
                                    if (logMessage != null) {
                                        assistLogCache.add(logMessage);
                                        if (logMessage.tag.equals("F")) {
                                            assistLogCache.flush();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                started = true;
            }
        }
    }

    /**
     * A non-null record and type are required. Type "normal" goes to code 1 (file) when
     * config.isTimeAllowed() is true, and to code 4 (realtime batch) when it is false. Any other
     * type goes to code 9. The record is posted only while the worker thread is alive.
     */
    public final void enqueue(LogRecord msg, String type) {
        if (!started) {
            startWorker();
        }
        // Read again because startWorker may have just set it, and a record is counted and posted
        // only once a handler exists.
        if (started) {
            queueSize += msg.flags;
            if(type.equals("normal")) {
                pendingCount.incrementAndGet();
            }
            Message message = handler.obtainMessage();
            message.obj = msg;
            if (type.equals("normal")) {
                if (LogInitializer.isDebugMode()) {
                    Log.v("TLog.LogCache", "the message length is : " + msg.flags + "   and the messageQueue size is : " + queueSize);
                }
                if (RealtimeUploader.getInstance().config.isTimeAllowed()) {
                    if (handler.getLooper().getThread().isAlive()) {
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                } else {
                    if (handler.getLooper().getThread().isAlive()) {
                        message.what = 4;
                        handler.sendMessage(message);
                    }
                }
            } else {
                if (handler.getLooper().getThread().isAlive()) {
                    message.what = 9;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Posts code 5 rather than changing the priority here, so the change is applied by a call made
     * on the worker's own thread.
     */
    public final void setPriority(int priority) {
        this.threadPriority = priority;
        if (handler != null && handler.getLooper().getThread().isAlive()) {
            Message msg = handler.obtainMessage();
            msg.what = 5;
            msg.arg1 = priority;
            handler.sendMessage(msg);
        }
    }

    public final void flush() {
        if (handler != null && handler.getLooper().getThread().isAlive()) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            // Goes ahead of records already waiting, so those records are written after this flush
            // and are not included in it.
            handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * A Printer that appends each printed line to the given builder followed by "\r\n". A null
     * builder makes println do nothing.
     */
    public final class StringPrinter implements Printer {
        StringBuilder builder;

        public StringPrinter(StringBuilder builder) {
            this.builder = builder;
        }

        @Override
        public final void println(String x) {
            if (builder != null) {
                builder.append(x);
                builder.append("\r\n");
            }
        }
    }
}
