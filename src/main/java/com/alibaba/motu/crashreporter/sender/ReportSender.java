/*
 * Declares a crash report sender. A caller initializes it with a context, a crash store and two
 * report contexts, and gets back a success flag. It can then set extra key-to-string info and send
 * crash records along with a per-call info map.
 */
package com.alibaba.motu.crashreporter.sender;

import android.content.Context;

import com.alibaba.motu.crashreporter.context.ReportContext;
import com.alibaba.motu.crashreporter.storage.CrashStore;
import com.alibaba.motu.crashreporter.model.CrashRecord;
import com.alibaba.motu.crashreporter.model.InfoKey;

import java.util.Map;

public interface ReportSender {
    void send(CrashRecord crashRecord, Map<InfoKey, String> map, int i);

    void setExtraInfo(Map<InfoKey, String> map);

    boolean init(Context context, CrashStore crashStore, ReportContext reportContext, ReportContext reportContext2);
}
