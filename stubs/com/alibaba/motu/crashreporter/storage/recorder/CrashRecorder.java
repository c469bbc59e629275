package com.alibaba.motu.crashreporter.storage.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Motu's recorder: counts the main thread's recoveries from a stall
 * (preferences "motu_crash", key "anr_recovery").
 */
public class CrashRecorder {
    public static void recordRecovery(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("motu_crash", Context.MODE_PRIVATE);
        prefs.edit().putInt("anr_recovery", prefs.getInt("anr_recovery", 0) + 1).apply();
    }
}
