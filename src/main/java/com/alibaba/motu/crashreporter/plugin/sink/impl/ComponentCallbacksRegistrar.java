/*
 * The constructor registers an inner memory and configuration callback with the application
 * context, but only on API level 14 or higher and only when that context is an Application; on
 * older levels it logs a warning instead. Neither the callback methods nor fill do anything, so
 * this filler never adds entries to the map.
 */
package com.alibaba.motu.crashreporter.plugin.sink.impl;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.alibaba.motu.crashreporter.model.InfoKey;
import com.alibaba.motu.crashreporter.plugin.sink.LogTypeMapFiller;

import java.util.Map;

public final class ComponentCallbacksRegistrar implements LogTypeMapFiller {

    private Context context;

    public ComponentCallbacksRegistrar(Context context) {
        this.context = context;
        // registerComponentCallbacks is called only from API level 14 upward; below that, only the
        // warning is logged.
        if (14 <= android.os.Build.VERSION.SDK_INT) {
            // If the application context is not an Application, nothing is registered and no
            // warning is logged.
            if (this.context.getApplicationContext() instanceof Application) {
                this.context.getApplicationContext().registerComponentCallbacks(new LowMemoryCallbacks());
            }
        } else {
            Log.w(
                "MotuCrashReporter",
                String.format("build version %s not suppert registerComponentCallbacks, registerActivityLifecycleCallbacks failed.",
                        android.os.Build.VERSION.SDK_INT));
        }
    }

    /**
     * The map is left unchanged.
     */
    @Override
    public final void fill(Map<InfoKey, String> result) {
    }

    // registered with the application; all events are currently ignored
    private final class LowMemoryCallbacks implements ComponentCallbacks2 {

        private LowMemoryCallbacks() {

        }

        @Override
        public final void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public final void onLowMemory() {
        }

        @Override
        public final void onTrimMemory(int level) {
        }

    }

}
