/*
 * Buffers log text in memory, encrypts it through the callback from LogInitializer, and appends it
 * to a log file as blocks, each with a 4-byte length prefix, after a file header. open() must
 * succeed before write(), flush() or close(), because it creates the buffer, file and channel that
 * the other methods share. write() collects line bytes until the next line would overflow 51200
 * bytes. It then hands an encrypted block to writeBytes(), which may switch to a new file by time
 * (ROTATE) or by size before writing. flush() writes the pending buffer straight to the channel,
 * and close() flushes before closing. In KEEP mode the current file's absolute path is stored in
 * the default SharedPreferences.
 */
package com.taobao.tao.log.cache;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.tao.log.AppMonitorReporter;
import com.taobao.tao.log.LogInitializer;
import com.taobao.tao.log.LogMode;
import com.taobao.tao.log.LogUtils;
import com.taobao.tao.log.TLogConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 本类实现对于文件的写操作，同步非线程安全
 */
public final class LogFileManager {

    /**
     * Pending plain bytes of logged lines, allocated by open() with capacity 51200. position() is
     * the fill level, and rewind() sets it back to 0 without clearing the contents.
     */
    ByteBuffer                         buffer;

    /**
     * Static, so every instance shares it. Each open() reloads it, and writeBytes() compares the
     * current file length against it.
     */
    private static long                maxFileSize;

    /**
     * Taken from randomAccessFile, which is opened in "rwd" mode, so content writes go to the
     * storage device synchronously. Both are closed and replaced together whenever the target file
     * changes.
     */
    FileChannel                        channel;
    RandomAccessFile                   randomAccessFile;

    /**
     * File now being appended to. writeBytes() replaces it when rotating, so it can differ from
     * filePath.
     */
    File                               file;

    private String                     filePath;

    /**
     * Only stores the path. Nothing is allocated until open(), and write() would fail on a null
     * buffer without it.
     */
    protected LogFileManager(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns false when the path is empty, the size limit is not positive, the file can't be
     * created, or an IOException occurs. An existing file is reused only when its first four bytes
     * match TLogConstants.magic and its fifth byte is version 4. Otherwise it is deleted and
     * recreated with a fresh header.
     */
    protected final boolean open() {
        if (TextUtils.isEmpty(filePath))
            return false;

        try {
            // A limit of 0 or below aborts open() before any file is touched.
            maxFileSize = LogUtils.getMaxFileBytes(LogInitializer.getContext());
            if (maxFileSize <= 0)
                return false;
            // Same capacity as the 51200 threshold checked in write().
            buffer = ByteBuffer.allocate(51200);

            file = new File(filePath);
            boolean writeHeader = false;
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                BufferedInputStream bis = new BufferedInputStream(fis);
                byte[] header = new byte[5];
                bis.read(header);
                int i = 0;
                // Indexes 0 to 3 are compared with the magic bytes, and index 4 is the version
                // byte. Both paths break at i == 4, so the loop never runs past the header.
                for (; i < 5; i++) {

                    // 最后一位代表版本
                    if (i >= 4) {
                        if (header[i] != 4) {
                            writeHeader = true;
                            break;
                        }
                        break;
                    }
                    if (TLogConstants.magic[i] != header[i]) {
                        writeHeader = true;
                        break;
                    }
                }
                bis.close();
                fis.close();
                if (writeHeader) {
                    // A header mismatch throws away all existing content in that file.
                    file.delete();
                    if (createFile(file)) {
                        randomAccessFile = new RandomAccessFile(file, "rwd");
                        channel = randomAccessFile.getChannel();
                        // 写文件头
                        writeHeader(channel);
                    } else {
                        return false;
                    }
                } else {
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    channel = randomAccessFile.getChannel();

                    // Places the channel at the end so new blocks follow the existing data rather
                    // than overwrite it.
                    channel.position(randomAccessFile.length()); // 设置指针
                }
            } else {
                if (createFile(file)) {
                    String fileName = file.getName();
                    if (!TextUtils.isEmpty(fileName)) {
                        // Records the name that getNextFileName() derives from this file's name,
                        // not the file's own name.
                        LogUtils.recordFileName(LogUtils.getNextFileName(fileName));
                    }
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    channel = randomAccessFile.getChannel();
                } else {
                    return false;
                }
                // 写文件头
                writeHeader(channel);
            }

            // The key is "tlog_current_file_name" plus the context suffix. apply() saves
            // asynchronously.
            if (LogInitializer.getLogLevel() == LogMode.KEEP) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(LogInitializer.getContext());
                SharedPreferences.Editor e = p.edit();
                if (file != null) {
                    e.putString("tlog_current_file_name" + LogUtils.getSuffix(LogInitializer.getContext()),
                            file.getAbsolutePath());
                    e.apply();
                }
            }
            return true;
        } catch (IOException e) {
            // Any IOException from reading, creating or opening the file gives false, and fields
            // set before the failure keep their values.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends one length-prefixed block, switching files first when needed. In ROTATE mode, once
     * the time from getTimeOffset() has passed, it moves to the next file name. The next rotation
     * time is then set, and an existing next file is appended to. When the file has reached maxFileSize it
     * also moves to a new file, and in ROTATE mode the full file is deleted first. IOExceptions
     * are reported and swallowed.
     */
    private void writeBytes(byte[] data) {
        try {
            if (LogInitializer.getLogLevel() == LogMode.ROTATE) {
                long current = System.currentTimeMillis();
                // getTimeOffset() holds the next rotation deadline in milliseconds. The deadline
                // is advanced first, so an empty path below leaves the current file in use until
                // the next deadline.
                if (LogInitializer.getTimeOffset() < current) {
                    LogInitializer.setTimeOffset(LogUtils.getNextRotateTime());
                    String fileName = file.getName();
                    fileName = LogUtils.getNextFileName(fileName);
                    String filePath = LogUtils.getFilePath(LogInitializer.getContext(), fileName);

                    if (!TextUtils.isEmpty(filePath)) {
                        channel.close();
                        randomAccessFile.close();
                        file = new File(filePath);
                        // Checked before createFile(): an existing file is reopened and appended
                        // to, while a new one gets a header.
                        boolean exists = file.exists();
                        if (!exists) {
                            if (createFile(file)) {
                                LogUtils.recordFileName(fileName);
                            } else {
                                return;
                            }
                        }

                        randomAccessFile = new RandomAccessFile(file, "rwd");
                        channel = randomAccessFile.getChannel();
                        if (exists) {
                            channel.position(randomAccessFile.length());
                        } else {
                            // 写文件头
                            writeHeader(channel);
                        }
                    }
                }
            }
            // The length is measured before this block is written, so a file can grow past
            // maxFileSize by up to one block before the switch.
            if (file != null && file.length() >= maxFileSize) {
                channel.close();
                randomAccessFile.close();

                if (LogInitializer.getLogLevel() == LogMode.ROTATE) {
                    // Only ROTATE mode deletes the full file; other modes leave it on disk and
                    // move to the next name.
                    file.delete();
                }

                String fileName = file.getName();
                fileName = LogUtils.getNextFileName(fileName);
                String filePath = LogUtils.getFilePath(LogInitializer.getContext(), fileName);

                if (LogInitializer.isDebugMode()) {
                    Log.i("TLog.LogFileManager", "Create new File and the new file name is : " + filePath);
                }

                if (TextUtils.isEmpty(filePath))
                    return;

                file = new File(filePath);
                if (createFile(file)) {
                    LogUtils.recordFileName(fileName);
                } else {
                    return;
                }

                randomAccessFile = new RandomAccessFile(file, "rwd");
                channel = randomAccessFile.getChannel();
                // 写文件头
                writeHeader(channel);

                if (LogInitializer.getLogLevel() == LogMode.KEEP) {
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(LogInitializer.getContext());
                    SharedPreferences.Editor e = p.edit();
                    if (file != null) {
                        e.putString("tlog_current_file_name" + LogUtils.getSuffix(LogInitializer.getContext()),
                                file.getAbsolutePath());
                        e.apply();
                    }
                }

                int size = data.length;
                // 记录当前起点
                long start = channel.position();
                // 写入log
                int result = channel.write(ByteBuffer.wrap(data));
                if (size != result) {
                    // 截断文件到指定长度
                    channel.truncate(start);
                    AppMonitor.Alarm.commitFail("tlog_monitor_module", "write_failed", "1", "dataLength = " + size
                            + "  writeLength = " + result);
                } else {
                    AppMonitor.Alarm.commitSuccess("tlog_monitor_module", "write_sucessed", "");
                }
            } else {
                // The file is replaced only when it has vanished from disk and the channel is also
                // closed.
                if (!file.exists() && !channel.isOpen()) {
                    String fileName = file.getName();
                    fileName = LogUtils.getNextFileName(fileName);
                    String filePath = LogUtils.getFilePath(LogInitializer.getContext(), fileName);

                    if (TextUtils.isEmpty(filePath))
                        return;

                    file = new File(filePath);
                    if (createFile(file)) {
                        LogUtils.recordFileName(fileName);
                    } else {
                        return;
                    }

                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    channel = randomAccessFile.getChannel();
                    // 写文件头
                    writeHeader(channel);
                }

                int size = data.length;
                // 记录当前起点
                long start = channel.position();
                // 写入log
                int result = channel.write(ByteBuffer.wrap(data));
                if (size != result) {
                    // 截断文件到指定长度
                    channel.truncate(start);
                    AppMonitor.Alarm.commitFail("tlog_monitor_module", "write_failed", "1", "dataLength = " + size
                            + "  writeLength = " + result);
                } else {
                    AppMonitor.Alarm.commitSuccess("tlog_monitor_module", "write_sucessed", "");
                }
            }
        } catch (IOException e) {
            // Failure code "2" marks an IOException, as opposed to code "1" for a short write.
            AppMonitor.Alarm.commitFail("tlog_monitor_module", "write_failed", "2", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Nothing is buffered or written unless a callback is set, and empty lines are skipped. Bytes
     * come from String.getBytes(), the platform default charset.
     */
    public final void write(String line) {
        if (!TextUtils.isEmpty(line)) {

            byte[] data = line.getBytes();// UTF-8
            if (LogInitializer.getCallback() != null) {
                //当前数据超出buffer大小的总数据量，先写入buffer中已有的数据
                if (buffer.position() + data.length > 51200) {
                    byte[] temp = new byte[buffer.position()];
                    System.arraycopy(buffer.array(), 0, temp, 0, buffer.position());
                    temp = LogInitializer.getCallback().encrypt(temp);
                    if (temp != null) {
                        byte[] header = LogUtils.getLengthHeader(temp.length);
                        // Block layout is the 4-byte length header followed by the ciphertext, as
                        // expected by the reader of these files.
                        byte[] block = new byte[temp.length + 4];
                        for (int i = 0; i < 4; i++) {
                            block[i] = header[i];
                        }
                        for (int i = 0; i < temp.length; i++) {
                            block[i + 4] = temp[i];
                        }
                        writeBytes(block);
                    } else {
                        if (LogInitializer.isDebugMode()) {
                            Log.e("TLog.LogFileManager", "日志加密失败");
                        }
                    }
                    // Runs even when encryption returned null, so the buffered lines are dropped
                    // in that case.
                    buffer.rewind();

                    // After rewind the position is 0, so this only tests whether the line alone
                    // fits in 51200 bytes.
                    if (buffer.position() + data.length <= 51200) {
                        try {
                            buffer.put(data);
                        } catch (BufferOverflowException e) {

                        }
                    } else {
                        // A line longer than the whole buffer is encrypted and written as its own
                        // block right away, never buffered.
                        data = LogInitializer.getCallback().encrypt(data);
                        if (data != null) {
                            byte[] header = LogUtils.getLengthHeader(data.length);
                            byte[] block = new byte[data.length + 4];
                            for (int i = 0; i < 4; i++) {
                                block[i] = header[i];
                            }

                            for (int i = 0; i < data.length; i++) {
                                block[i + 4] = data[i];
                            }

                            writeBytes(block);
                        } else {
                            if (LogInitializer.isDebugMode()) {
                                Log.e("TLog.LogFileManager", "日志加密失败");
                            }
                        }
                    }
                } else {
                    // The line fits, so it is appended and waits for the next overflow or flush().
                    buffer.put(data);
                }
            }

        }
    }

    @Override
    protected final void finalize() {
        try {
            if (channel != null) {
                channel.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            super.finalize();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when buffered bytes were encrypted and written. An empty buffer, a missing
     * channel or callback, failed encryption or an IOException gives false. It writes to the
     * channel directly, without the rotation, size checks or truncation of writeBytes(). It
     * rewinds only on success, so unwritten bytes stay buffered.
     */
    public final boolean flush() {
        try {
            if (channel == null || LogInitializer.getCallback() == null)
                return false;

            if (LogInitializer.isDebugMode()) {
                Log.i("TLog.LogFileManager", "flushBuffer and the length of bytebuffer is : " + buffer.position());
            }
            if (buffer.position() > 0) {
                byte[] data = new byte[buffer.position()];
                System.arraycopy(buffer.array(), 0, data, 0, buffer.position());
                data = LogInitializer.getCallback().encrypt(data);
                if (data != null) {
                    byte[] header = LogUtils.getLengthHeader(data.length);
                    channel.write(ByteBuffer.wrap(header));
                    channel.write(ByteBuffer.wrap(data));

                    // force(true) pushes both content and metadata to storage.
                    channel.force(true);
                    buffer.rewind();
                    return true;
                } else {
                    if (LogInitializer.isDebugMode()) {
                        Log.i("TLog.LogFileManager", "日志加密失败");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Flushes first so buffered lines reach the file, and ignores flush()'s result. The buffer is
     * never rewound here on failure.
     */
    public final void close() {
        try {
            if (channel != null) {
                flush();
                channel.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (IOException e) {
            Log.i("TLog.LogFileManager", "Close the outputStream failed!");
        }
    }

    /**
     * 创建文件
     */
    static boolean createFile(File file) {
        // A null file gives false. mkdirs() runs only if the parent is missing. The result is true
        // only if that step (when needed) and createNewFile() both return true, so a file that
        // already exists gives false. The success alarm is committed whenever createNewFile()
        // throws nothing.
        if (file != null) {
            boolean result = true;
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                result = result & parentFile.mkdirs();
            }
            if (result) {
                try {
                    result = result & file.createNewFile();
                    AppMonitor.Alarm.commitSuccess("tlog_monitor_module", "file_create_successed", "");
                } catch (IOException e) {
                    AppMonitorReporter.report("tlog_monitor_module", "file_create_failed", file.getAbsolutePath(),
                            e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            } else {
                AppMonitorReporter.report("tlog_monitor_module", "file_create_failed", file.getAbsolutePath(),
                        "Directory create failed");
            }
            return result;
        }
        return false;
    }

    /**
     * 写文件头
     */
    static void writeHeader(FileChannel channel) {
        // Always writes at offset 0 and leaves the position just past the header, where the first
        // block goes. A short write is reported with code "3" and retried once without checking
        // the result. Only a full first write is forced to storage.
        byte[] header = LogUtils.getFileHeader();
        try {
            channel.position(0);
            int result = channel.write(ByteBuffer.wrap(header));

            if (result != header.length) {
                AppMonitor.Alarm.commitFail("tlog_monitor_module", "write_failed", "3", "header = " + header.length
                        + "  result = " + result);
                channel.position(0);
                channel.write(ByteBuffer.wrap(header));
            } else {
                AppMonitor.Alarm.commitSuccess("tlog_monitor_module", "write_sucessed", "");
                channel.force(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
