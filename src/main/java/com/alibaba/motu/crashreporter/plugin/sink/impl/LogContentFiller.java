/*
 * Puts a single log entry into the map, picked by the InfoKey given to the constructor, and reads
 * its text through LogFileUtil.readLog.
 */
package com.alibaba.motu.crashreporter.plugin.sink.impl;

import com.alibaba.motu.crashreporter.plugin.sink.LogFileUtil;
import com.alibaba.motu.crashreporter.model.InfoKey;
import com.alibaba.motu.crashreporter.plugin.sink.LogTypeMapFiller;

import java.util.Map;

public final class LogContentFiller implements LogTypeMapFiller {
    private final InfoKey infoKey;

    public LogContentFiller(InfoKey infoKey) {
        this.infoKey = infoKey;
    }

    @Override
    public final void fill(Map<InfoKey, String> result) {
        // SYS_LOG reads with "" and false, EVENTS_LOG with "events" and true, RADIO_LOG with
        // "radios" and true; any other key leaves the map unchanged.
        if (InfoKey.SYS_LOG.equals(infoKey)) {
            result.put(InfoKey.SYS_LOG, LogFileUtil.readLog("", false));
        } else if (InfoKey.EVENTS_LOG.equals(infoKey)) {
            result.put(InfoKey.EVENTS_LOG, LogFileUtil.readLog("events", true));
        } else if (InfoKey.RADIO_LOG.equals(infoKey)) {
            result.put(InfoKey.RADIO_LOG, LogFileUtil.readLog("radios", true));
        }
    }
}
