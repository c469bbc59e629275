package com.taobao.tao.log.file;

/**
 * The file-name prefix that command 9 sets: new log files are named <prefix>_<processId>_...;
 * timestamp is the command's, startTime when it arrived.
 */
public final class LogFileParams {
    public long timestamp;
    public long startTime;
    public String prefix;
    public String processId;

    public static final class Holder {
        private static final LogFileParams INSTANCE = new LogFileParams();

        public static LogFileParams getInstance() {
            return INSTANCE;
        }
    }
}
