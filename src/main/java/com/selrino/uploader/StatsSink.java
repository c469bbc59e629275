/*
 * Takes statistics: recordValues gets numeric values and string arguments for an event, while
 * recordSets gets sets of value and argument names.
 */
package com.selrino.uploader;

import java.util.Map;
import java.util.Set;

public interface StatsSink {
    void recordValues(String eventId, String name, Map<String, Double> valueMap, Map<String, String> args);
    void recordSets(String eventId, String name, Set<String> valueNames, Set<String> argNames);
}
