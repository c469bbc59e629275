package com.taobao.tao.log;

/**
 * TLog常量类
 */
public final class TLogConstants {

    /**
     * 日志文件的文件头
     */
    public static final byte[] magic = new byte[] {'M', 'O', 'T', 'U'};

    /**
     * 版本字符
     */
    public static char versionChar = 1;

    /**
     * 分隔符字符
     */
    public static char separatorChar = 3;

    /**
     * 回车符
     */
    public static char lineFeedChar = '\n';

    /**
     * 分隔符字符串，当前为分隔符字符加回车符
     */
    public static String separator = String.format("%c%c", separatorChar, lineFeedChar);

    /**
     * 客户端平台标志
     */
    public static String platformName = "TAOBAO";
}
