package com.taobao.accs.utl;

/**
 * Stand-in for ACCS's logger switch: whether ACCS logs go to TLog.
 */
public class ALog {
    static volatile boolean useTlog;

    public static void setUseTlog(boolean use) {
        useTlog = use;
    }
}
