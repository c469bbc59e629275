/*
 * Kinds of work a resolve task can be built for; DnsResolveTask.run acts only on the four request
 * kinds.
 */
package com.c.httpdns;

public enum ResolveTaskType {
    HTTPDNSREQUEST_INIT,
    HTTPDNSREQUEST_NEWADD,
    HTTPDNSREQUEST_TIMEOUT,
    HTTPDNSREQUEST_NETWORKCHANGE,
    HTTPDNSFILE_READ,
    HTTPDNSFILE_WRITE,
    SYSTEMDNSTEST,
    SYSTEMHTTPTEST
}
