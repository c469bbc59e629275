/*
 * Analytics contract: start once, then report page resume/pause by name and named events with
 * optional string properties.
 */
package com.ali.babasecurity.analytics;

import java.util.Map;

public interface StatisticsApi {
    void start();

    void onResume(String pageName);

    void onEvent(String eventName, Map<String, String> params);

    void onPause(String pageName);
}
