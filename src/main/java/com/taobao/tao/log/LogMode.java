package com.taobao.tao.log;

/**
 * How LogFileManager picks its file (LogInitializer.getLogLevel()): DEFAULT starts a new file per
 * process start, KEEP reuses the file whose path is saved under "tlog_current_file_name" + suffix,
 * ROTATE moves to the next file at each rotation time and deletes a full file.
 */
public final class LogMode {
    public static final int DEFAULT = 0;
    public static final int KEEP = 1;
    public static final int ROTATE = 2;

    private LogMode() {
    }
}
