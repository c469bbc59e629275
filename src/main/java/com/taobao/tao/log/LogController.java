package com.taobao.tao.log;

import java.util.Map;

/**
 * Controls which logs are kept and how they are stored. Levels are ordered by LogLevel priority,
 * where a smaller number is more severe: E is 1 and V is 5. encrypt takes and returns raw bytes,
 * so content must be encoded before the call. The memory limit is passed as a long.
 */
public interface LogController {

    /**
     * Get the log level
     * 
     * @return LogLevel
     */
    public LogLevel getLogLevel();

    /**
     * Set the amount of memory used by the log
     * 
     * @param cacheMaxSize
     *            the maximum size of the memory
     */
    public void setMemoryLimit(long cacheMaxSize);

    /**
     * set log level
     * 
     * @param tagLevel
     *            A Key-Value pairs for tag name and the log level
     */
    public void setTagLevels(Map<String, LogLevel> tagLevel);

    /**
     * enable or disable the tlog
     */
    public void setEnabled(boolean enable);

    /**
     * Whether log information is displayed
     * 
     * @param logLevel
     *            the level of the log
     * @param tag
     *            tag name
     * @return true it's enabled. otherwise it's disabled.
     */
    public boolean isLoggable(LogLevel logLevel, String tag);

    /**
     * Check the length of the log
     * 
     * @param content
     *            the log content
     * @return true when the length is accepted
     */
    public boolean isLogLengthValid(String content);

    /**
     * encrypt the log content
     * 
     * @param logContent
     *            the log content
     */
    public byte[] encrypt(byte[] logContent);

    /**
     * set the app key to identify the different app
     * 
     * @param appKey
     *            the app key
     */
    public void setAppKey(String appKey);

    /**
     * set professional log enable or disable switch
     * 
     * @param isEnable
     */
    public void setProfessionLogEnabled(boolean isEnable);

    /**
     * Whether professional log is enabled
     * 
     */
    public boolean isProfessionLogEnabled();

}
