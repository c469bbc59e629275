/*
 * Abstract config holding a name, size limit and string properties; subclasses report whether
 * enabled.
 */
package com.taobao.tao.log;

import java.util.Map;

public abstract class LogConfigBase {
    String name;

    public abstract boolean isEnabled();

    int maxSize;

    Map<String, String> properties;
}
