/*
 * Forwards set-based and metric-based monitoring records to an optional stats sink, and silently
 * drops them while no sink is installed.
 */
package com.selrino.core;

import com.selrino.uploader.StatsSink;

import java.util.Map;
import java.util.Set;

public final class ReportFacade {

    static volatile  StatsSink reportSink;


    public static void reportSets(String module, String monitorPoint, Set<String> dimensions, Set<String> measures){
        // Copied to a local so a concurrent reset to null between the check and the call cannot
        // cause a NullPointerException.
        StatsSink sink = reportSink;
        if (sink != null){
            sink.recordSets(module,monitorPoint,dimensions,measures);
        }
    }
    public static void reportMetrics(String module, String monitorPoint, Map<String, Double> values, Map<String, String> dimensions){
        StatsSink sink = reportSink;
        if (sink != null){
            sink.recordValues(module,monitorPoint,values,dimensions);
        }
    }
}
