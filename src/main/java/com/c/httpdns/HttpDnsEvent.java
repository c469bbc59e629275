/*
 * Event with a source, an integer type and a package-visible host; the constructor zeroes
 * timestamp and leaves host null.
 */
package com.c.httpdns;

import java.util.EventObject;

public final class HttpDnsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    private int type;

    String host;

    public HttpDnsEvent(final Object source, final int type) {
        super(source);
        this.type = type;
        this.timestamp = 0L;
    }
}
