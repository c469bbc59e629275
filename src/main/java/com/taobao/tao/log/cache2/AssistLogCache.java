/*
 * Keeps recent LogRecords in memory, bounded by record count and by the sum of their flags values.
 * flush() formats, encrypts and appends them to a daily "assist_data_<date>.tlog" file in the
 * assist data directory. Records tagged "D" are instead written each to its own "memory_data" file
 * in the ext data directory. The singleton must have init() succeed before flush() writes
 * anything, though add() works without it. The record list, byte total, ring indexes and file
 * streams are shared by add() and flush() with no synchronization.
 */
package com.taobao.tao.log.cache2;

import android.text.TextUtils;

import com.taobao.tao.log.LogController;
import com.taobao.tao.log.LogInitializer;
import com.taobao.tao.log.LogRecord;
import com.taobao.tao.log.LogUtils;
import com.taobao.tao.log.TLogConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
* 辅助调试日志缓存
*/
public final class AssistLogCache {
    /**
     * Created eagerly, so getInstance() never returns null.
     */
    private static AssistLogCache          instance       = new AssistLogCache();

    /**
     * Records in arrival order. Index 0 is the oldest and the first to be evicted.
     */
    private List<LogRecord>                records;

    private File                           file;

    /**
     * Wraps fileStream. The two are closed and recreated together on every file switch.
     */
    private BufferedOutputStream           bufferedStream;
    private FileOutputStream               fileStream;

    public static AssistLogCache getInstance() {
        return instance;
    }

    /**
     * Reused on every formatRecord() call. The formatter appends into formatBuilder, which
     * formatRecord() clears before each use.
     */
    private StringBuilder textBuilder;
    private StringBuilder formatBuilder;
    private Formatter     formatter;

    /**
     * Modulus for readIndex and writeIndex. Starting from 0, the 300th net add brings writeIndex
     * back to readIndex and sets full, so the next add evicts.
     */
    private static int    maxRecords    = 300;
    /**
     * Cap on the sum of record.flags over the cached records, 300 KiB.
     */
    private static int    maxBytes      = 300 * 1024;
    private int           totalBytes;
    private boolean       full;

    private static long   maxFileBytes;
    private int           readIndex;
    private int           writeIndex;

    /**
     * Epoch milliseconds after which flush() switches to a new dated file. It is -1 until init()
     * sets it.
     */
    private long          nextRotateTime;

    private boolean       initialized;

    private AssistLogCache() {
        records = new ArrayList<LogRecord>(maxRecords);
        textBuilder = new StringBuilder(512);
        formatBuilder = new StringBuilder(512);
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        totalBytes = 0;
        full = false;
        readIndex = 0;
        writeIndex = 0;
        nextRotateTime = -1;
        initialized = false;
    }

    /**
     * Returns true at once after a prior success. A negative limit returns false, but 0 is
     * accepted. A newly created file gets a header and triggers rotateFiles() with a count of 3.
     * An existing one is only opened for appending. The header sits in the buffered stream until
     * flush().
     */
    public final boolean init() {
        if (initialized)
            return true;
        try {
            maxFileBytes = LogUtils.getMaxFileBytes(LogInitializer.getContext());
            if (maxFileBytes < 0)
                return false;

            String fileName = "assist_data_" + LogUtils.getDateString() + ".tlog";
            File dir = new File(LogInitializer.getAssistDataDir());
            file = new File(dir, fileName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
                fileStream = new FileOutputStream(file, true);
                bufferedStream = new BufferedOutputStream(fileStream);
                // 写文件头
                bufferedStream.write(LogUtils.getFileHeader());

                // 清理过期日志文件
                LogUtils.rotateFiles(LogInitializer.getAssistDataDir(), "assist_data", 3);
            } else {
                fileStream = new FileOutputStream(file, true);
                bufferedStream = new BufferedOutputStream(fileStream);
            }

            nextRotateTime = LogUtils.getNextRotateTime();

            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
        }
        return initialized;
    }

    /**
     * Records whose flags exceed maxBytes (300 KiB) are dropped. Otherwise the oldest record, at
     * the head of the list, is evicted, one per recursive call, until the new record fits within maxBytes and
     * the ring is not full. Exceptions are swallowed.
     */
    public final void add(LogRecord record) {
        if (record != null) {// 缓存超过一定大小，日志字符串不缓存
            try {
                if (record.flags > maxBytes)
                    return;
                // 缓存已满，替换第一条数据
                if (!full && totalBytes + record.flags <= maxBytes) {
                    totalBytes += record.flags;
                    // 写位置前移
                    records.add(record);
                    writeIndex++;
                    writeIndex = writeIndex % maxRecords;
                    // Equal indexes after an append mean 300 records are held net, so the next add
                    // must evict.
                    if (readIndex == writeIndex) {
                        full = true;
                    } else {
                        full = false;
                    }

                } else {
                    // 读位置前移
                    LogRecord temp = records.remove(0);
                    readIndex++;
                    readIndex = readIndex % maxRecords;
                    totalBytes -= temp.flags;
                    full = false;
                    // Each recursion evicts one record. It ends because a record larger than
                    // maxBytes was rejected above.
                    add(record);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes all cached records, then empties the cache. Returns false when not initialized or on
     * any exception; then the records written before it are removed. Without a callback no record is written, yet the cache is still cleared.
     */
    public final boolean flush() {
        // Index reached in the loop. The catch block removes the records before this index, so
        // they are not written again.
        int done = 0;
        try {
            if (!initialized)
                return false;
            LogController handler = LogInitializer.getCallback();

            // 文件切换
            long current = System.currentTimeMillis();
            // The new file is named after the current date. Its header is written even when a file
            // of that date already exists, because the stream appends.
            if (nextRotateTime < current) {
                if (bufferedStream != null) {
                    bufferedStream.close();
                    fileStream.close();
                }
                String fileName = "assist_data_" + LogUtils.getDateString()
                        + ".tlog";
                file = new File(LogInitializer.getAssistDataDir(), fileName);

                file.createNewFile();
                fileStream = new FileOutputStream(file, true);
                bufferedStream = new BufferedOutputStream(fileStream);
                // 写文件头
                bufferedStream.write(LogUtils.getFileHeader());

                // 清理过期日志文件
                LogUtils.rotateFiles(LogInitializer.getAssistDataDir(), "assist_data", 3);

                nextRotateTime = LogUtils.getNextRotateTime();
            }

            for (int i = 0; i < records.size(); i++) {
                done = i;
                // Without a callback the loop stops at the first record, with done still 0, and
                // the cache is then cleared.
                if (handler == null)
                    break;
                LogRecord record = records.get(i);
                if (record == null)
                    continue;

                // Each "D" record gets its own file. Any exception while writing it is swallowed,
                // so that record is skipped and the loop goes on.
                if (record.tag.equals("D")) {
                    if (record.args != null && record != null) {
                        try {
                            File dumpDir = new File(LogInitializer.getExtDataDir());

                            String path = LogInitializer.getExtDataDir();
                            if (path != null) {
                                File dir = new File(path);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                File[] files = dir.listFiles();
                                // 删除较老文件，默认10个
                                if (files.length >= 10) {
                                    int oldestIndex = findOldestFileIndex(files);
                                    if (oldestIndex >= 0) {
                                        files[oldestIndex].delete();
                                    }
                                }
                            }

                            File summary = new File(dumpDir, "memory_data" +
                                    System.currentTimeMillis() + "_" + LogUtils.getDateString()
                                    + ".tlog");

                            if (summary.createNewFile()) {
                                FileOutputStream fos = new FileOutputStream(summary);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                try {
                                    // 写文件头
                                    bos.write(LogUtils.getFileHeader());
                                    String s = formatRecord(record);
                                    byte[] data = s.getBytes();
                                    // Encrypts through LogInitializer.getCallback() again rather
                                    // than the handler read at the start.
                                    data = LogInitializer.getCallback().encrypt(data);
                                    if (data != null) {
                                        bos.write(LogUtils.getLengthHeader(data.length));
                                        bos.write(data);
                                        bos.flush();
                                    }
                                } finally {
                                    bos.close();
                                    fos.close();
                                }
                            }
                        } catch (Exception exception) {
                        }
                    }
                } else {
                    String text = formatRecord(record);

                    if (text == null)
                        continue;
                    byte[] data = handler.encrypt(text.getBytes());
                    if (data != null) {
                        byte[] header = LogUtils.getLengthHeader(data.length);
                        // The check runs before the write. A full file is deleted and recreated
                        // under the same name, so its earlier content is lost.
                        if (file != null && file.length() >= maxFileBytes) {

                            bufferedStream.close();
                            fileStream.close();

                            file.delete();

                            file.createNewFile();
                            fileStream = new FileOutputStream(file, true);
                            bufferedStream = new BufferedOutputStream(fileStream);
                            // 写文件头
                            bufferedStream.write(LogUtils.getFileHeader());

                            // 清理过期日志文件
                            LogUtils.rotateFiles(LogInitializer.getAssistDataDir(), "assist_data", 3);
                        }
                        bufferedStream.write(header);
                        bufferedStream.write(data);
                        // Flushed after every record, so a later exception does not leave already
                        // written records only in the buffer.
                        bufferedStream.flush();
                    }
                }
            }
            records.clear();
            totalBytes = 0;
            writeIndex = 0;
            readIndex = 0;
            full = false;

            return true;
        } catch (Exception e) {
            // Example: an exception at i = 2 gives done = 2. Records 0 and 1 are removed and their
            // flags subtracted, while record 2 and later stay cached.
            for (int j = 0; j < done; j++) {
                totalBytes -= records.remove(0).flags;
                readIndex = (readIndex + 1) % maxRecords;
                full = false;
            }
        }
        return false;
    }

    /**
     * Returns -1 for a null or empty array. The strict comparison keeps the first of equal
     * timestamps, so lastModified values [5, 3, 3] give index 1.
     */
    private static int findOldestFileIndex(File[] files) {
        int index = -1;
        if (files == null || files.length <= 0)
            return index;
        else {
            index = 0;
            File oldestFile = files[0];
            File temp = null;
            for (int i = 1; i < files.length; i++) {
                temp = files[i];
                if (oldestFile.lastModified() - temp.lastModified() > 0) {
                    oldestFile = temp;
                    index = i;
                }
            }
            return index;
        }

    }

    /**
     * Joins source label, timestamp, tag, "module,path" and logName with
     * TLogConstants.versionChar. Then come either the args joined by spaces or remark used as a
     * format string with args, and finally TLogConstants.separator. Returns null when the record
     * is null or formatting throws.
     */
    private String formatRecord(LogRecord record) {
        String message = null;
        if (record != null) {
            try {
                textBuilder.setLength(0);
                if (record.source != null) {
                    textBuilder.append(record.source.label);
                }
                textBuilder.append(TLogConstants.versionChar);
                textBuilder.append(record.timestamp);
                textBuilder.append(TLogConstants.versionChar);
                textBuilder.append(record.tag);
                textBuilder.append(TLogConstants.versionChar);
                // moduleName,
                textBuilder.append(record.module);
                textBuilder.append(",");
                textBuilder.append(record.path);
                textBuilder.append(TLogConstants.versionChar);

                textBuilder.append(record.logName);
                // logname
                textBuilder.append(TLogConstants.versionChar);

                if (TextUtils.isEmpty(record.remark)) {
                    if (record.args != null) {
                        for (int index = 0; index < record.args.length; index++) {
                            textBuilder.append(record.args[index]);
                            if (index != record.args.length - 1) {
                                textBuilder.append(" ");
                            }
                        }
                    }
                } else {
                    // The formatter appends to formatBuilder, so clearing it stops earlier output
                    // leaking into this record.
                    formatBuilder.setLength(0);
                    textBuilder.append(formatter.format(record.remark, record.args).toString());

                }
                textBuilder.append(TLogConstants.separator);
                message = textBuilder.substring(0);
            } catch (Exception e) {

            }
        }
        return message;
    }

}
