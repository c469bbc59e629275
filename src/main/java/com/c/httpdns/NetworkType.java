/*
 * Distinct int codes from zero to three name the network kinds, and the private constructor blocks
 * any instance.
 */
package com.c.httpdns;

/**
 * Network kinds NetworkChangeMonitor tells apart.
 */
public final class NetworkType {
    public static final int NONE = 0;
    public static final int MOBILE = 1;
    public static final int WIFI = 2;
    public static final int OTHER = 3;

    private NetworkType() {
    }
}
