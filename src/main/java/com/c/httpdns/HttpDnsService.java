/*
 * Singleton entry point of the HTTP DNS client, wiring together the shared config, host cache and
 * other singletons. preResolve and getOrigin add unknown hosts to the cache's pending set and call
 * sendRequest, which hands a DnsResolveTask to the executor. getOrigin answers from the cache
 * while an entry's ttl lies ahead. After it passes, getOrigin fires one timeout refresh at a time
 * and keeps returning the stale result until the timeout window lapses.
 */
package com.c.httpdns;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class HttpDnsService {
    /**
     * Null until the caller assigns it; while null, sendRequest logs and drops every request.
     */
    public Context context;
    private PendingQueue monitor;
    public RuntimeState resolver;
    private ExecutorConfig taskQueue;
    public NetworkChangeMonitor ipStrategy;
    public final ReadWriteLock lock;
    public HttpDnsConfig config;
    public HostCache cache;

    private HttpDnsService() {
        this.context = null;
        this.lock = new ReentrantReadWriteLock();
        HttpDnsLog.setDebugEnabled(false);
        this.config = HttpDnsConfig.getInstance();
        this.cache = HostCache.InstanceHolder.instance;
        this.monitor = com.c.httpdns.PendingQueue.InstanceHolder.instance;
        this.ipStrategy = com.c.httpdns.NetworkChangeMonitor.InstanceHolder.INSTANCE;
        this.taskQueue = new ExecutorConfig();
        this.resolver = com.c.httpdns.RuntimeState.InstanceHolder.instance;
        HttpDnsConfig.initialize();
    }

    public final synchronized void setDebug(boolean debug) {
        HttpDnsLog.setDebugEnabled(debug);
    }

    public final void preResolve(final ArrayList<String> list) {
        if (this.config.isEnabled() && list.size() != 0) {
            final HostCache cache = this.cache;
            int size;
            if (!list.isEmpty() && cache.hasCapacity()) {
                cache.lock.writeLock().lock();
                size = 0;
                // Queue only valid host names that the cache does not track yet
                for (String host : list) {
                    // hasCapacity is rechecked for each host, so queuing stops once the cache
                    // fills; size counts what was actually added and decides whether a request is
                    // sent.
                    if (cache.hasCapacity() && !HttpDnsArgs.isIpAddress(host) && HttpDnsArgs.isValidDomain(host)
                            && !cache.resolvedHosts.contains(host) && !cache.pendingHosts.contains(host)
                            && !cache.emptyHosts.contains(host) && !host.equals("")) {
                        cache.pendingHosts.add(host);
                        size++;
                    }
                }
                cache.lock.writeLock().unlock();
            } else {
                size = 0;
            }
            if (size > 0) {
                HttpDnsLog.logDebug("httpdns", "httpdns1 it has host to check " + size);
                this.sendRequest(ResolveTaskType.HTTPDNSREQUEST_INIT);
            }
        }
    }

    public final void sendRequest(final ResolveTaskType resolveTaskType) {
        if (!this.config.isEnabled()) {
            return;
        }
        if (this.context == null) {
            HttpDnsLog.logError("httpdns", "context null return,request type:" + resolveTaskType);
            return;
        }
        HttpDnsLog.logDebug("httpdns", "context not null request type:" + resolveTaskType);
        // A timeout request marks the timeout before queuing, starting the window that isTimedOut
        // measures.
        if (ResolveTaskType.HTTPDNSREQUEST_TIMEOUT == resolveTaskType) {
            HttpDnsConfig.markTimeout();
        }
        final ExecutorConfig taskQueue = this.taskQueue;
        // With no executor the task is dropped without a log entry.
        if (taskQueue.executor != null) {
            final DnsResolveTask task = new DnsResolveTask(resolveTaskType);
            taskQueue.executor.execute(task);
        }
    }

    @Deprecated
    public final ArrayList<IpEndpoint> getOrigin(final String s) {
        ArrayList<IpEndpoint> list = null;
        if (!this.config.isEnabled()) {
            return list;
        }
        if (HttpDnsArgs.isIpAddress(s)) {
            return list;
        }
        final HostCache cache = this.cache;
        cache.lock.readLock().lock();
        ArrayList<IpEndpoint> orDefault;
        if (cache.hostIps == null) {
            orDefault = null;
        } else {
            final ArrayList<IpEndpoint> list2 = cache.hostIps.get(s);
            if (list2 == null || list2.isEmpty()) {
                orDefault = null;
            } else {
                // Returns a copy so callers cannot change the cached list; the IpEndpoint objects
                // are shared, since ArrayList.clone is shallow.
                orDefault = (ArrayList<IpEndpoint>)list2.clone();
            }
        }
        cache.lock.readLock().unlock();
        if (orDefault == null || orDefault.isEmpty()) {
            HttpDnsLog.logDebug("httpdns", "getOriginByHttpDns :host " + s + " origin null");
            // A miss sends a NEWADD request when addPendingHost returns true, or when the failure
            // count had expired and was just reset.
            if (this.config.isEnabled() && !HttpDnsArgs.isIpAddress(s) && (this.cache.addPendingHost(s) || this.config.clearFailCountIfExpired())) {
                HttpDnsLog.logDebug("httpdns", "add host to nocachedomain!" + s);
                this.sendRequest(ResolveTaskType.HTTPDNSREQUEST_NEWADD);
            }
            return orDefault;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final IpEndpoint endpoint = orDefault.get(0);
        if (endpoint == null || endpoint.ip == null) {
            HttpDnsLog.logDebug("httpdns", "getOriginByHttpDns :host " + s + " ip null");
        }
        else {
            HttpDnsLog.logDebug("httpdns", "getOriginByHttpDns :host " + s + endpoint.toString());
        }
        // ttl is an absolute expiry time in milliseconds compared with the clock; before it
        // passes, the cached list is returned as is.
        if (currentTimeMillis < endpoint.ttl) {
            return orDefault;
        }
        final HttpDnsConfig instance = HttpDnsConfig.getInstance();
        boolean inProgress;
        // Checking and setting inProgress under one write lock lets only the first caller after
        // expiry send the timeout request; setInProgress re-takes the same write lock, which
        // ReentrantReadWriteLock allows for the holding thread.
        instance.lock.writeLock().lock();
        inProgress = instance.inProgress;
        if (!inProgress) {
            instance.setInProgress(true);
        }
        instance.lock.writeLock().unlock();
        if (!inProgress) {
            this.sendRequest(ResolveTaskType.HTTPDNSREQUEST_TIMEOUT);
        }
        // Expired entries are still returned until the marked timeout is older than timeoutWindow:
        // the first expired lookup at t gets the stale list, and only lookups after t+120000 ms
        // with the flag still set get null.
        if (HttpDnsConfig.isTimedOut()) {
            list = null;
        }
        else {
            list = orDefault;
        }
        return list;
    }

    public static final class InstanceHolder {
        public static HttpDnsService INSTANCE;

        static {
            // The constructor runs once, on first access to INSTANCE, and calls
            // HttpDnsConfig.initialize as part of it.
            InstanceHolder.INSTANCE = new HttpDnsService();
        }
    }

}
