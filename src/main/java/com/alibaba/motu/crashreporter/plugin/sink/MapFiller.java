/*
 * Adds string values into a caller-supplied map keyed by type T.
 */
package com.alibaba.motu.crashreporter.plugin.sink;

import java.util.Map;

/**
 *
 * @Package com.alibaba.motu.crashreporter.core.plugin.sink
 * @Description: 填充器接口
 *
 */
public interface MapFiller<T> {
    void fill(Map<T, String> map);
}
