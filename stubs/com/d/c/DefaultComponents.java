package com.d.c;

import android.content.Context;
import android.util.Log;

import com.selrino.uploader.ErrorReporter;
import com.selrino.uploader.StatsSink;
import com.selrino.uploader.StorageAdapter;
import com.selrino.uploader.UploaderComponents;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ARUP upload SDK's default component bundle (obfuscated com.d.c.a_2): the given
 * environment, metrics written to logcat, errors to android.util.Log by level bit (1 V .. 16 E).
 */
public class DefaultComponents implements UploaderComponents {
    private final StorageAdapter config;

    public DefaultComponents(Context context, StorageAdapter config) {
        this.config = config;
    }

    @Override
    public StorageAdapter getConfig() {
        return config;
    }

    @Override
    public StatsSink getStatsSink() {
        return new StatsSink() {
            @Override
            public void recordValues(String eventId, String name, Map<String, Double> valueMap, Map<String, String> args) {
                Log.i("arup.stats", eventId + "/" + name + " " + valueMap + " " + args);
            }

            @Override
            public void recordSets(String eventId, String name, Set<String> valueNames, Set<String> argNames) {
                Log.i("arup.stats", eventId + "/" + name + " " + valueNames + " " + argNames);
            }
        };
    }

    @Override
    public ErrorReporter getReporter() {
        return new ErrorReporter() {
            @Override
            public int report(int level, String domain, String message, Throwable th) {
                int priority = level >= 16 ? Log.ERROR : level >= 8 ? Log.WARN : level >= 4 ? Log.INFO : Log.DEBUG;
                return Log.println(priority, String.valueOf(domain), message + (th == null ? "" : "\n" + Log.getStackTraceString(th)));
            }

            @Override
            public boolean isEnabled(int level) {
                return true;
            }
        };
    }
}
