package com.alibaba.motu.crashreporter.sender.reflect;

import java.lang.reflect.Method;

/**
 * Stand-in for Motu's reflection helper: calls a no-argument static or instance method by name.
 */
public class ReflectUtils {
    public static Object invokeStaticMethod(String className, String methodName) throws Exception {
        Method m = Class.forName(className).getMethod(methodName);
        return m.invoke(null);
    }

    public static Object invokeMethod(Object target, String methodName) throws Exception {
        Method m = target.getClass().getMethod(methodName);
        return m.invoke(target);
    }
}
