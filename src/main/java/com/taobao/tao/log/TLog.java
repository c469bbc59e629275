package com.taobao.tao.log;

import android.text.TextUtils;
import android.util.Log;
import com.taobao.tao.log.cache.LogCache;

/**
 * Static entry point that writes log records into LogCache and, in debug mode, also to logcat.
 */
public class TLog {
    private static final String TAG = "TLog.TLog";

    /**
     * Common log entry
     *
     */
    private static void log(LogLevel level, String tag,
                            String msgFormat, Object... params) {
        // Common logs use type "C" with an empty module and path.
        makeLog(level, tag, "C", "", "", msgFormat, params);
    }

    /**
     * Builds a log record and puts it into the log cache
     * C: common log type
     * A: AOP log type
     */
    private static void makeLog(LogLevel level, String tag, String type,
                               String module, String path, String msgFormat, Object... params) {
        // With no callback set, nothing reaches the cache. isLoggable filters by both level and
        // tag.
        if (LogInitializer.getCallback() != null && LogInitializer.getCallback().isLoggable(level, tag)) {
            LogCache cache = LogCache.getInstance();
            // Once the queue is over its limit, only W, E and L are kept. Priorities are V 5, D 4,
            // I 3 and W 2, so anything above 2 is dropped. A queue size equal to the limit still
            // enqueues.
            if (cache.queueSize > cache.maxCacheSize && level.priority > LogLevel.W.priority) {
                Log.v(TAG, "delete the log because the memory is limited!");

            } else {
                LogRecord record = new LogRecord();
                record.source = level;
                record.logName = tag;
                record.tag = type;
                record.module = module;
                record.path = path;
                // The format string and its arguments are stored unformatted; no formatting
                // happens on this path.
                record.remark = msgFormat;
                record.args = params;
                record.timestamp = System.currentTimeMillis();
                // This must stay after every field is set, because the whole record is passed in.
                record.flags = LogUtils.computeFlags(record);
                // Goes to the "normal" queue, which is kept apart from the "profession" queue used
                // below.
                LogCache.getInstance().enqueue(record, "normal");
            }
        }
    }

    /**
     * profession log interface
     *
     */
    private static void professionLog(String module, String path, LogLevel level,
                              String tag, String type, Object... params) {
        // Only the professional switch gates this path. Neither isLoggable nor the memory limit is
        // checked, so these records are kept at any queue size.
        if (LogInitializer.getCallback() != null
            && LogInitializer.getCallback().isProfessionLogEnabled()) {
            LogRecord record = new LogRecord();
            record.source = level;
            record.logName = tag;
            record.tag = type;
            record.module = module;
            record.path = path;
            // Professional records carry no format string; all of their content is in args.
            record.remark = "";
            record.args = params;
            record.timestamp = System.currentTimeMillis();
            record.flags = LogUtils.computeFlags(record);
            LogCache.getInstance().enqueue(record, "profession");
        }
    }

    /**
     * 以级别为 verbose 的形式写入格式化的日志信息到日志缓存中
     * @param tag        Used to identify the log from which source
     * @param msgFormat  Log format string
     * @param params     Contains parameters for the format string
     */
    public static void formatLogv(String tag, String msgFormat, Object... params) {
        // All three are required. An empty tag, an empty format or zero params logs nothing, not
        // even to logcat.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msgFormat) && params.length != 0) {
            if (LogInitializer.isDebugMode()) {
                // String.format runs only for logcat in debug mode. A format and argument mismatch
                // throws IllegalFormatException only there; otherwise the unformatted pair is
                // cached.
                Log.v(tag, String.format(msgFormat, params));
            }
            log(LogLevel.V, tag, msgFormat, params);
        }
    }

    /**
     * 以级别为 debug 的形式写入格式化的日志信息到日志缓存中
     * @param tag        Used to identify the log from which source
     * @param msgFormat  Log format string
     * @param params     Contains parameters for the format string
     */
    public static void formatLogd(String tag, String msgFormat, Object... params) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msgFormat) && params.length != 0) {
            if (LogInitializer.isDebugMode()) {
                Log.d(tag, String.format(msgFormat, params));
            }
             log(LogLevel.D, tag, msgFormat, params);
        }
    }

    /**
     * 以级别为 info 的形式写入格式化的日志信息到日志缓存中
     * @param tag        Used to identify the log from which source
     * @param msgFormat  Log content, in format
     * @param params     Contains parameters for the format string
     */
    public static void formatLogi(String tag, String msgFormat, Object... params) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msgFormat) && params.length != 0) {
            if (LogInitializer.isDebugMode()) {
                Log.i(tag, String.format(msgFormat, params));
            }
            log(LogLevel.I, tag, msgFormat, params);
        }
    }

    /**
     * 以级别为 warn 的形式写入格式化的日志信息到日志缓存中
     * @param tag        Used to identify the log from which source
     * @param msgFormat  Log content, in format
     * @param params     Contains parameters for the format string
     */
    public static void formatLogw(String tag, String msgFormat, Object... params) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msgFormat) && params.length != 0) {
            if (LogInitializer.isDebugMode()) {
                Log.w(tag, String.format(msgFormat, params));
            }
            log(LogLevel.W, tag, msgFormat, params);
        }
    }

    /**
     * 以级别为 error 的形式写入格式化的日志信息到日志缓存中
     * @param tag       Used to identify the log from which source
     * @param msgFormat Log content, in format
     * @param params    Contains parameters for the format string
     */
    public static void formatLoge(String tag, String msgFormat, Object... params) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msgFormat) && params.length != 0) {
            if (LogInitializer.isDebugMode()) {
                Log.e(tag, String.format(msgFormat, params));
            }
            log(LogLevel.E, tag, msgFormat, params);
        }
    }

    /**
     * 以级别为 verbose 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param content Log content, in plain text
     */
    public static void logv(String tag, String content) {
        // A null tag or null content is skipped, but empty strings are still logged. A call with a
        // single string binds to this overload rather than the varargs one.
        if (tag != null && content != null) {
            if (LogInitializer.isDebugMode()) {
                Log.v(tag, content);
            }
            // There is no format string, so the content is cached as the only argument.
            log(LogLevel.V, tag, null, content);
        }
    }

    /**
     * 以级别为 debug 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param content Log content, in plain text
     */
    public static void logd(String tag, String content) {
        if (tag != null && content != null) {
            if (LogInitializer.isDebugMode()) {
                Log.d(tag, content);
            }
            log(LogLevel.D, tag, null, content);
        }
    }

    /**
     * 以级别为 info 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param content Log content, in plain text
     */
    public static void logi(String tag, String content) {
        if (tag != null && content != null) {
            if (LogInitializer.isDebugMode()) {
                Log.i(tag, content);
            }
             log(LogLevel.I, tag, null, content);
        }
    }

    /**
     * 以级别为 warn 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param content Log content, in plain text
     */
    public static void logw(String tag, String content) {
        if (tag != null && content != null) {
            if (LogInitializer.isDebugMode()) {
                Log.w(tag, content);
            }
             log(LogLevel.W, tag, null, content);
        }
    }

    /**
     * 以级别为 error 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param content Log content, in plain text
     */
    public static void loge(String tag, String content) {
        if (tag != null && content != null) {
            if (LogInitializer.isDebugMode()) {
                Log.e(tag, content);
            }
            log(LogLevel.E, tag, null, content);
        }
    }

    /**
     * 以级别为 verbose 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void logv(String tag, String... args) {
        // A null or empty array logs nothing.
        if (tag != null && args != null && args.length > 0) {
            if (LogInitializer.isDebugMode()) {
                // The logcat text puts a space after each arg, so "a", "b" gives "a b ".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                Log.v(tag, sb.toString());
            }
            // The cast passes the strings as the argument array itself, one element per string.
            log(LogLevel.V, tag, null, (Object[])args);
        }
    }

    /**
     * 以级别为 debug 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void logd(String tag, String... args) {
        if (tag != null && args != null && args.length > 0) {
            if (LogInitializer.isDebugMode()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                Log.d(tag, sb.toString());
            }
             log(LogLevel.D, tag, null, (Object[])args);
        }
    }

    /**
     * 以级别为 info 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void logi(String tag, String... args) {
        if (tag != null && args != null && args.length > 0) {
            if (LogInitializer.isDebugMode()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                Log.i(tag, sb.toString());
            }
             log(LogLevel.I, tag, null, (Object[])args);
        }
    }

    /**
     * 以级别为 warn 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void logw(String tag, String... args) {
        if (tag != null && args != null && args.length > 0) {
            if (LogInitializer.isDebugMode()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                Log.w(tag, sb.toString());
            }
             log(LogLevel.W, tag, null, (Object[])args);
        }
    }

    /**
     * 以级别为 error 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void loge(String tag, String... args) {
        if (tag != null && args != null && args.length > 0) {
            if (LogInitializer.isDebugMode()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                Log.e(tag, sb.toString());
            }
            log(LogLevel.E, tag, null, (Object[])args);
        }
    }

    /**
     * Writes a log of the AOP type at error level
     *
     * @param tag     Used to identify the log from which source
     * @param args    Log arguments
     */
    public static void aopLog(String tag, String... args) {
    	// The logcat line uses info level, but the record is cached at E with type "A". At E it is
    	// not dropped by the memory limit.
    	if (tag != null && args != null && args.length > 0) {
    		if(LogInitializer.isDebugMode()){
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < args.length; i++){
                	sb.append(args[i]).append(" ");
                }
                Log.i(tag, sb.toString());
            }
            makeLog(LogLevel.E, tag, "A", "", "", null, (Object[])args);
    	}
    }

    /**
     * Builds "\t<errTag>\t<class>  <message>\r\n" followed by one "\tat  <frame>\r\n" line per
     * stack frame. Returns null when tr is null.
     */
    private static String getExceptionMsg(String tag, Throwable tr) {
        String ret = null;
        if (tr != null) {
            StringBuilder sb = new StringBuilder();
            String msg = tr.getMessage();
            String type = tr.getClass().getName();
            sb.append("\t");
            sb.append(tag + "\t");
            sb.append(type);
            sb.append("  ");
            sb.append(msg);
            sb.append("\r\n");
            StackTraceElement[] stes = tr.getStackTrace();
            if (stes != null) {
                int len = stes.length;
                for (int i = 0; i < len; i++) {
                    StackTraceElement ste = stes[i];
                    sb.append("\tat  ");
                    sb.append(ste);
                    sb.append("\r\n");
                }
                ret = sb.toString();
            }
        }
        return ret;

    }

    /**
     * 以级别为 warn 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param errTag  Text written before the exception
     * @param tr      Log exception messages
     */
    public static void logw(String tag, String errTag, Throwable tr) {
        // A null throwable is ignored. isLoggable is checked first so the stack text is built only
        // when it will be kept; makeLog checks it again.
        if (tr != null) {
            if (LogInitializer.getCallback() != null
                    && LogInitializer.getCallback().isLoggable(LogLevel.W, tag)) {
                String content = getExceptionMsg(errTag, tr);
                // The text is passed as the format string with no arguments, and nothing is
                // written to logcat.
                log(LogLevel.W, tag, content);
            }
        }
    }

    /**
     * 以级别为 error 的形式写入日志信息到日志缓存中
     * @param tag     Used to identify the log from which source
     * @param errTag  Text written before the exception
     * @param tr      Log exception messages
     */
    public static void loge(String tag, String errTag, Throwable tr) {
        // Same as the throwable form of logw, but at error level.
        if (tr != null) {
            if (LogInitializer.getCallback() != null
                    && LogInitializer.getCallback().isLoggable(LogLevel.E, tag)) {
                String content = getExceptionMsg(errTag, tr);
                log(LogLevel.E, tag, content);
            }
        }
    }

    /**
     * 专业日志记录，包括流程日志
     * @param module     module name, must not be empty
     * @param path       relative path, must not be empty
     */
    public static void traceLog(String module, String path) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(path)) {
            // module and path fill the record's own fields. The tag is always "Trace" and the type
            // "T", with no args.
            professionLog(module, path, LogLevel.I, "Trace", "T");
        }
    }

    /**
     * 专业日志记录，包括用户操作日志
     * @param module     module name, must not be empty
     * @param tag        use it to distinguish between different user operation, must not be empty
     * @param arg1       first parameter
     * @param arg2       second parameter
     */
    public static void userOptionLog(String module, String tag, String arg1, String arg2) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(tag)) {
            // Here module becomes the record's log name, and tag travels as the first argument.
            // arg1 and arg2 may be null.
            professionLog("", "", LogLevel.I, module, "U", tag, arg1, arg2);
        }
    }

    /**
     * 专业日志记录，包括数据结果日志
     * @param module     module name, must not be empty
     * @param path       relative name, must not be empty
     */
    public static void logicErrorLog(String module, String path, String arg) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(path)) {
            // Type "F". path and arg are sent as arguments, and module as the log name.
            professionLog("", "", LogLevel.I, module, "F", path, arg);
        }
    }

    /**
     * 专业日志记录，包括场景日志
     * @param module     module name, must not be empty
     * @param path       relative path, must not be empty
     */
    public static void sceneLog(String module, String path, String arg) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(path)) {
            // Type "D", otherwise laid out the same as logicErrorLog.
            professionLog("", "", LogLevel.I, module, "D", path, arg);
        }
    }

    /**
     *
     * @param content the log content
     * @return true when no controller is set or the controller accepts the length
     */
    private static boolean checkLogLength(String content) {
        return LogInitializer.getCallback() == null ?
            true :
            LogInitializer.getCallback().isLogLengthValid(content);
    }

    /**
     * Returns a text dump of the cache handler's message queue. Handler.dump writes through the
     * printer into sb, and the empty prefix leaves the lines unindented.
     */
    public static String getMemoryLog() {
        LogCache cache = LogCache.getInstance();
        StringBuilder sb = new StringBuilder();
        // StringPrinter is an inner class, so it has to be created on the cache instance.
        LogCache.StringPrinter sp = cache.new StringPrinter(sb);
        cache.handler.dump(sp, "");
        if (LogInitializer.isDebugMode()) {
            Log.i("TLog.LogCache", "The message queue log is : " + sb);
        }
        return sb.toString();
    }
}
