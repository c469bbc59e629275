package com.c.httpdns;

/**
 * Event types carried by HttpDnsEvent.
 */
public final class HttpDnsEventType {
    /** The resolver's answer could not be parsed. */
    public static final int PARSE_FAILED = 1;

    private HttpDnsEventType() {
    }
}
