package com.alibaba.motu.crashreporter.plugin.sink;

import com.alibaba.motu.crashreporter.model.InfoKey;

/**
 *
 * @Package com.alibaba.motu.crashreporter.core.plugin.sink
 * @Description: 填充器接口
 *
 */
public interface LogTypeMapFiller extends MapFiller<InfoKey> {
}
