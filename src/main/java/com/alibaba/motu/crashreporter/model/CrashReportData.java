/*
 * Holds crash report fields as public, mutable values that can be serialized with Java
 * serialization. The fixed serialVersionUID lets stored instances still read back after the class
 * is recompiled.
 */
package com.alibaba.motu.crashreporter.model;

import java.io.Serializable;

public final class CrashReportData implements Serializable {
    private static final long serialVersionUID = -4732403696978420956L;
    public String name;
    public String value;
    public Integer code;
    public String type;
    public String message;
    public String extra;
}
