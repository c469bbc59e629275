package com.alibaba.motu.crashreporter;

import android.content.Context;
import android.util.Log;

import com.alibaba.motu.crashreporter.handler.CrashManager;
import com.alibaba.motu.crashreporter.handler.anr.AnrDelayTimer;
import com.alibaba.motu.crashreporter.model.CrashRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Motu's crash reporter entry (Alibaba's own SDK, not fetched). enable() sets up the
 * CrashManager and installs an uncaught-exception handler that writes a crash record to the app's
 * files (files/motu_crash, through CrashManager.reporter) and then hands the exception on to the
 * handler that was there before; with ANR catching on, it starts the in-tree AnrDelayTimer.
 * getCrashReporterState(): 0 before enable, -1 while enabled and no crash has been recorded in
 * this process, 1 after a crash was recorded (the ANR watchdog reports only in state -1).
 */
public class MotuCrashReporter {
    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();
    private volatile int state = 0;

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public synchronized boolean enable(Context context, String appKey, String appVersion, String channel,
                                       String userNick, ReporterConfigure configure) {
        if (state != 0 || context == null) {
            return false;
        }
        final CrashManager manager = CrashManager.getInstance();
        manager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager.configure = configure != null ? configure : new ReporterConfigure();
        CrashManager.statArgs.put("appKey", String.valueOf(appKey));
        CrashManager.statArgs.put("appVersion", String.valueOf(appVersion));
        CrashManager.statArgs.put("channel", String.valueOf(channel));
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    StringWriter stack = new StringWriter();
                    ex.printStackTrace(new PrintWriter(stack));
                    CrashRecord record = new CrashRecord("java", thread.getName(), String.valueOf(ex), stack.toString());
                    manager.reporter.report(record, manager.collector.collectInfo(0, 0, 0, 0), 1);
                    state = 1;
                } catch (Throwable t) {
                    Log.e("MotuCrashReporter", "crash record failed", t);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
        state = -1;
        if (manager.configure.enableCatchANRException) {
            new AnrDelayTimer(manager.context, manager, new AtomicBoolean(true), 5000, false);
        }
        return true;
    }

    public int getCrashReporterState() {
        return state;
    }
}
