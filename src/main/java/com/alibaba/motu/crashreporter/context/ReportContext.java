/*
 * Declares the operations crash reporting is built on: whether reporting is enabled for a Context,
 * app version, process name, session id, time formatting, file names, and saving, finding and
 * judging crash records and pending report data.
 */
package com.alibaba.motu.crashreporter.context;

import android.content.Context;

import com.alibaba.motu.crashreporter.model.CrashRecord;
import com.alibaba.motu.crashreporter.model.CrashReportData;

public interface ReportContext {
    void clearCache();

    boolean enabled(Context context);

    CrashRecord findRecord(String str);

    CrashRecord findRecord(String str, int i);

    String formatTime(long j);

    String getAppVersion();

    String[] getFileNames(int i);

    CrashReportData getPendingReport();

    String getProcessName();

    String getSessionId();

    boolean needReport(CrashRecord crashRecord, int i);

    void saveRecord(CrashRecord crashRecord);

    void save(CrashReportData crashReportData);
}
