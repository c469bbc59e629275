package com.alibaba.fastjson.util;

/**
 * Stand-in for fastjson's TypeUtils: castToString gives null for null, else the value's text
 * (JSON text for nested objects and arrays).
 */
public class TypeUtils {
    public static String castToString(Object value) {
        return value == null ? null : value.toString();
    }
}
