package com.taobao.tao.log;

/**
 * 日志记录
 */
public final class LogRecord {
    /**
     * Argument to be filled for target the message
     */
    public Object[] args;

    /**
     * Remark
     */
    public String remark;

    /**
     * Log level
     */
    public LogLevel source;

    /**
     * Integer flags
     */
    public int flags;

    /**
     * Log path
     */
    public String path;

    /**
     * Long timestamp
     */
    public long timestamp;

    /**
     * 模块名
     */
    public String module;
    /**
     * 标签
     */
    public String tag;
    /**
     * log 名称
     */
    public String logName;
}
