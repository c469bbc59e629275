/*
 * Runs one batched host-resolution cycle on a worker thread, chosen by the task type it was built
 * with. It gets that type's host list from HttpDnsArgs, joins the hosts into newline-separated
 * batches and passes each batch to HttpDnsArgs.requestIps for up to five attempts. Before each
 * attempt it checks shared HttpDnsConfig state under that config's lock. The failure count must
 * stay below 8, and a per-second request counter must stay at or below 10.
 */
package com.c.httpdns;

import java.util.ArrayList;

public final class DnsResolveTask implements Runnable {
    ResolveTaskType type;
    HttpDnsEvent owner;

    public DnsResolveTask(ResolveTaskType threadType) {
        this.type = threadType;
        this.owner = null;
    }

    @Override
    public final void run() {
        // Only the HTTPDNSREQUEST kinds do work here; the file and system-test kinds return at
        // once.
        if ((type == ResolveTaskType.SYSTEMDNSTEST) || (type == ResolveTaskType.SYSTEMHTTPTEST) || (type == ResolveTaskType.HTTPDNSFILE_READ) || (type == ResolveTaskType.HTTPDNSFILE_WRITE)) {
            return;
        }
        try {
            ResolveTaskType threadType = type;
            ArrayList<String> list = new ArrayList<String>();
            HttpDnsLog.logError("httpdns", "启动新域名解析线程   name " + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
            // For newly added hosts, the task first sleeps one second when fewer than two hosts
            // are pending in HostCache. An interrupt only cuts the wait short, and the task then
            // goes on.
            if (threadType == ResolveTaskType.HTTPDNSREQUEST_NEWADD) {
                try {
                    HostCache hostCache = HostCache.InstanceHolder.instance;
                    hostCache.lock.readLock().lock();
                    int size = hostCache.pendingHosts.size();
                    hostCache.lock.readLock().unlock();
                    if (size < 2) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ie) {
                    if (HttpDnsConfig.isDebug()) {
                        ie.printStackTrace();
                    }
                }
                catch (Throwable t) {
                    throw t;
                }
            }
            HttpDnsConfig config = HttpDnsConfig.getInstance();
            ArrayList<String> ipList = HttpDnsArgs.getIpList(threadType);
            if (!ipList.isEmpty()) {
                HttpDnsConfig.getInstance();
                // hosts are sent in batches of at most 29, separated by newlines
                for (int batch = 0; batch <= ipList.size() / 29; ++batch) {
                    String ips = "";
                    // With 60 hosts the outer loop runs batches 0, 1 and 2, which cover entries
                    // 0–28, 29–57 and 58–59.
                    int start = batch * 29;
                    int index;
                    for (index = 0; ((start + index) < ipList.size()) && (index < 29); ++index) {
                        if (index > 0) {
                            ips = ips + "\n";
                        }
                        ips = ips + ipList.get(start + index);
                    }
                    // An empty batch ends the whole run. This happens on the last pass when the
                    // list size is an exact multiple of 29; for example, 58 hosts give an empty
                    // batch 2.
                    if (ips.equals("")) {
                        return;
                    }
                    boolean removeFirstIp = false;
                    HttpDnsLog.logDebug("httpdns", "Args is " + ips + "----ThreadType--- " + threadType);
                    index = 0;
                    // Each batch gets up to five attempts, and the attempt index is passed to
                    // requestIps.
                    while (index < 5) {
                        config.clearFailCountIfExpired();
                        config.lock.readLock().lock();
                        boolean isCanQueryFail = config.failCount < 8;
                        config.lock.readLock().unlock();
                        config.lock.readLock().lock();
                        long beginTime = config.lastRefresh;
                        config.lock.readLock().unlock();
                        // If the window began more than a second ago, the counter restarts at 1;
                        // otherwise it grows by one. So the 11th attempt within the same window
                        // makes it 11 and stops the run.
                        if (beginTime + 1000 < System.currentTimeMillis()) {
                            long nowtime = System.currentTimeMillis();
                            config.lock.writeLock().lock();
                            config.lastRefresh = nowtime;
                            config.lock.writeLock().unlock();
                            config.setLastSyncTime(1);
                            HttpDnsLog.logDebug("httpdns", "超过1s归零");
                        }
                        else {
                            HttpDnsLog.logDebug("httpdns", "没有超过1s设置为" + (1 + config.getLastSyncTime()));
                            config.setLastSyncTime(1 + config.getLastSyncTime());
                        }
                        boolean canSendRequest = false;
                        if (config.getLastSyncTime() <= 10) {
                            HttpDnsLog.logDebug("httpdns", "已发送:" + (config.getLastSyncTime() - 1));
                            canSendRequest = true;
                        } else {
                            HttpDnsLog.logDebug("httpdns", "每秒内不可以发送次数过多，已" + (config.getLastSyncTime() - 1));
                        }
                        HttpDnsLog.logDebug("httpdns", "canHttpDnsQuery fail:" + config.failCount + " 8");
                        // Returning here, rather than skipping, drops this batch and every later
                        // batch.
                        if ((!canSendRequest) || (!isCanQueryFail)) {
                            return;
                        }
                        int result = HttpDnsArgs.requestIps(index, ips, threadType, removeFirstIp);
                        if (result == 1) {
                            break;
                        }
                        // Once requestIps returns 2, every later attempt for this batch passes
                        // removeFirstIp as true.
                        if (result == 2) {
                            removeFirstIp = true;
                        }
                        ++index;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure in the cycle is logged and swallowed, so nothing propagates out of run.
            HttpDnsLog.logError("httpdns", "run error!");
        }
    }
}
