/*
 * Gives a request's URL and its header map.
 */
package com.selrino.uploader;

import java.util.Map;

public interface RequestInfo {
    String getUrl();
    Map<String, String> getHeaders();
}
