package anet.channel.util;

/**
 * Stand-in for the anet network channel's logger switch: whether its logs go to TLog.
 */
public class ALog {
    static volatile boolean useTlog;

    public static void setUseTlog(boolean use) {
        useTlog = use;
    }
}
