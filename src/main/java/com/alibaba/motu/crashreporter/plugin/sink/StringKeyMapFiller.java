package com.alibaba.motu.crashreporter.plugin.sink;

/**
 *
 * @Package com.alibaba.motu.crashreporter.core.plugin.sink
 * @Description: 填充器接口
 *
 */
public interface StringKeyMapFiller extends MapFiller<String> {
}
