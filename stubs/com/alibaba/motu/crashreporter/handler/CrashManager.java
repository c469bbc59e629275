package com.alibaba.motu.crashreporter.handler;

import android.content.Context;
import android.os.Looper;

import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.motu.crashreporter.model.CrashRecord;
import com.alibaba.motu.crashreporter.model.InfoKey;
import com.alibaba.motu.crashreporter.plugin.sink.impl.LogContentFiller;
import com.alibaba.motu.crashreporter.storage.CrashStore;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Motu's crash manager: the collector builds records (an ANR record carries the main
 * thread's stack) and the log extras the configure asks for (through the in-tree
 * LogContentFiller); the reporter stores a record with its extras in the CrashStore.
 */
public class CrashManager {
    private static final CrashManager INSTANCE = new CrashManager();
    public static final Map<String, String> statArgs = new ConcurrentHashMap<String, String>();
    private static volatile boolean disabled;

    public volatile Context context;
    public volatile ReporterConfigure configure;
    public final Collector collector = new Collector();
    public final Reporter reporter = new Reporter();

    public static CrashManager getInstance() {
        return INSTANCE;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public final class Collector {
        public CrashRecord buildAnrRecord(String message) {
            Thread main = Looper.getMainLooper().getThread();
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement e : main.getStackTrace()) {
                stack.append("\tat ").append(e).append('\n');
            }
            return new CrashRecord("anr", main.getName(), message, stack.toString());
        }

        public Map<InfoKey, String> collectInfo(int a, int b, int c, int d) {
            Map<InfoKey, String> infos = new EnumMap<InfoKey, String>(InfoKey.class);
            ReporterConfigure conf = configure;
            if (conf != null && conf.enableDumpSysLog) {
                new LogContentFiller(InfoKey.SYS_LOG).fill(infos);
            }
            if (conf != null && conf.enableDumpEventsLog) {
                new LogContentFiller(InfoKey.EVENTS_LOG).fill(infos);
            }
            if (conf != null && conf.enableDumpRadioLog) {
                new LogContentFiller(InfoKey.RADIO_LOG).fill(infos);
            }
            return infos;
        }
    }

    public final class Reporter {
        /** type: 1 crash, 2 ANR. */
        public void report(CrashRecord record, Map<InfoKey, String> infos, int type) {
            record.processName = context == null ? null : context.getPackageName();
            CrashStore.getInstance(context).save(record, infos);
        }
    }
}
