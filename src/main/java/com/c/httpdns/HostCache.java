/*
 * Keeps an in-memory record of domains for DNS-over-HTTP lookups: a pending queue, a resolved
 * list, a blacklist (emptyHosts) and a map from each domain to its endpoint list, all guarded by
 * one shared read-write lock. addPendingHost queues a domain after filtering it. updateHost stores
 * a resolved list, keeps the previous preferred IP first, and moves the domain from pending to
 * resolved. removeFromQuery blacklists a domain and drops it from pending. The blacklist is
 * emptied lazily, on the next addPendingHost call after defaultTtl has passed since the last
 * clear, and toJson exports the preferred endpoint of each resolved domain.
 */
package com.c.httpdns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostCache {
    /**
     * private constructor for singleton implementation
     */
    private HostCache() {
    }

    /**
     * 读写锁
     */
    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * 域名到IP列表的映射
     */
    private Map<String, ArrayList<IpEndpoint>> ipTable = null;

    /**
     * 已解析的域名列表
     */
    public ArrayList<String> resolvedHosts = new ArrayList<String>();

    /**
     * 待解析的域名列表,对外方法getPendingHosts线程安全
     */
    public ArrayList<String> pendingHosts = new ArrayList<String>();

    /**
     * 黑名单域名列表
     */
    Set<String> emptyHosts = new HashSet<String>();

    /**
     * 域名到IP列表的映射
     */
    public Map<String, ArrayList<IpEndpoint>> hostIps = new HashMap<String, ArrayList<IpEndpoint>>();

    /**
     * 支持SPDY协议的IP列表
     */
    private Set<String> spdyHosts = new HashSet<String>();

    /**
     * 黑名单列表清空时间
     */
    private long lastClearTime = System.currentTimeMillis();

    /**
     * 检查缓存是否是损坏状态
     *
     * @return 若是损坏，则返回true；否则，返回false
     */
    public final boolean isBroken() {
        // Only the read lock is taken here, so addPendingHost must call this before it takes the
        // write lock.
        lock.readLock().lock();
        // The cache counts as broken if any of the four collection references is null; updateHost
        // and toJson do not consult this check.
        boolean broke = pendingHosts == null || resolvedHosts == null || emptyHosts == null || hostIps == null;
        lock.readLock().unlock();
        return broke;
    }

    /**
     * 缓存是否有容量可容纳新添加的域名（上限50）
     *
     * @return 若有，则返回true， 否则，返回false
     */
    public final boolean hasCapacity() {
        // Reads both lists without locking, so callers should already hold the lock, as
        // addPendingHost does. Pending and resolved share one limit of 50: 30 resolved plus 19
        // pending gives 49 and returns true, while 30 plus 20 gives 50 and returns false.
        int cur = resolvedHosts.size() + pendingHosts.size();
        HttpDnsConfig.getInstance();
        return cur < 50;
    }

    /**
     * 新增待解析域名，排除IP地址和黑名单中的域名
     *
     * @param host 域名
     * @return 若已加入待解析列表，则返回true；否则，返回false
     */
    public final boolean addPendingHost(String host) {
        boolean ret = false;
        // A null or empty host, or a broken cache, returns false without taking the write lock.
        if (host != null && !isBroken() && !host.equals("")) {
            lock.writeLock().lock();
            // The blacklist is cleared only when it is non-empty and more than defaultTtl has
            // passed since lastClearTime, measured in the same milliseconds as currentTimeMillis.
            if (emptyHosts.size() > 0 && System.currentTimeMillis() > lastClearTime + HttpDnsConfig.defaultTtl) {
                // 判断是否需要清空黑名单列表
                HttpDnsLog.logDebug("httpdns", "clear empty table");
                emptyHosts.clear();
                lastClearTime = System.currentTimeMillis();
            }
            // The host is queued only if there is room, it is a valid domain rather than an IP
            // literal, it is not blacklisted, and it is not already pending or resolved, so
            // neither list gains duplicates.
            if (hasCapacity() && !HttpDnsArgs.isIpAddress(host) && HttpDnsArgs.isValidDomain(host)
                    && !emptyHosts.contains(host) && !pendingHosts.contains(host) && !resolvedHosts.contains(host)) {
                pendingHosts.add(host);
                ret = true;
            }
            lock.writeLock().unlock();
        }

        return ret;
    }


    /**
     * 获得待解析的域名列表
     */
    public final ArrayList<String> getPendingHosts() {
        // Copies the list under the read lock and skips empty strings, so the caller can iterate
        // the copy while other threads change the cache.
        ArrayList<String> tPendingHosts = new ArrayList<String>();

        lock.readLock().lock();
        if (!pendingHosts.isEmpty()) {
            for (int i = 0; i < pendingHosts.size(); ++i) {
                if (!pendingHosts.get(i).equals("")) {
                    tPendingHosts.add(pendingHosts.get(i));
                }
            }
        }
        lock.readLock().unlock();

        // An empty result becomes null rather than an empty list, so callers must check for null.
        if (tPendingHosts.isEmpty()) {
            tPendingHosts = null;
        }

        return tPendingHosts;
    }

    /**
     * 获得已解析的域名列表，线程安全
     *
     * @return 已解析的域名列表，为空时返回null
     */
    public final ArrayList<String> getResolvedHosts() {
        // Uses the same copy-and-filter scheme as getPendingHosts, including the null result when
        // nothing is resolved.
        ArrayList<String> resolved = new ArrayList<String>();

        lock.readLock().lock();
        if (!resolvedHosts.isEmpty()) {
            for (int i = 0; i < resolvedHosts.size(); ++i) {
                if (!resolvedHosts.get(i).equals("")) {
                    resolved.add(resolvedHosts.get(i));
                }
            }
        }
        lock.readLock().unlock();

        if (resolved.isEmpty()) {
            resolved = null;
        }

        return resolved;
    }


    /**
     * 更新域名对应的IP列表，同时打印首选IP
     *
     * @param host     域名
     * @param hostList 域名对应的IP列表
     */
    public final void updateHost(String host, ArrayList<IpEndpoint> hostList) {
        // Every early return still releases the write lock through the finally block.
        lock.writeLock().lock();
        try {
            if (hostIps == null) {
                return;
            }

            // A null hostList makes this call throw, and the catch block logs it, so nothing is
            // stored.
            int host_count = hostList.size();
            // An empty list removes the mapping and the resolved entry, but only when the host had
            // a mapping; a pending entry for the host stays queued.
            if (host_count == 0) {
                if (hostIps.containsKey(host)) {
                    hostIps.remove(host);
                    HttpDnsLog.logDebug("httpdns", "remove host: " + host);
                    resolvedHosts.remove(host);
                }
                return;
            }

            if (host == null) {
                return;
            }

            if (host.trim().equals("")) {
                return;
            }

            IpEndpoint origin = null;
            ArrayList<IpEndpoint> iplist = hostIps.get(host);
            // 从此处开始随机分配首选IP
            int randomBucketB = HttpDnsConfig.getInstance().randomBucketB;
            // IP格式错误时跳过排序，但仍保存列表
            boolean segmentsValid = true;

            // Exactly two addresses are ordered by the last octet, and the parity of randomBucketB
            // picks the direction. With bucket 4 (even), addresses ending .5 and .3 are swapped
            // into .3, .5. With bucket 7 (odd), the larger octet goes first, so .5, .3 stays as it
            // is. A non-numeric octet makes parseInt throw, the exception is caught, and nothing
            // is stored.
            if (host_count == 2) {
                int trial = randomBucketB % 2;

                IpEndpoint ip1 = hostList.get(0);
                IpEndpoint ip2 = hostList.get(1);

                String[] ipSegment1 = ip1.ip.split("\\.");
                String[] ipSegment2 = ip2.ip.split("\\.");

                // Any address that does not split into four dot-separated parts, such as an IPv6
                // address, skips both the ordering and the step that keeps the previous preferred
                // IP first.
                if (null == ipSegment1 || null == ipSegment2 || ipSegment1.length != 4 || ipSegment2.length != 4) {
                    HttpDnsLog.logError("httpdns.HostShareIp", "ipSegment1 error ");
                    segmentsValid = false;
                } else if (trial == 0) {
                    if (Integer.parseInt(ipSegment1[3]) > Integer.parseInt(ipSegment2[3])) {
                        hostList.clear();
                        hostList.add(ip2);
                        hostList.add(ip1);
                    }
                } else if (trial == 1) {
                    if (Integer.parseInt(ipSegment1[3]) < Integer.parseInt(ipSegment2[3])) {
                        hostList.clear();
                        hostList.add(ip2);
                        hostList.add(ip1);
                    }
                }
            }

            // If the old list's first IP appears in the new list, it is moved to the front, so the
            // preferred IP stays the same across refreshes. For example, old [.7, …] and new [.3,
            // .7] become [.7, .3].
            if (segmentsValid && null != iplist && 0 != iplist.size()) {
                IpEndpoint previousFirst = iplist.get(0);
                if (previousFirst != null && hostList.size() >= 2) {
                    for (int i = 0; i < hostList.size(); i++) {
                        IpEndpoint tmp = hostList.get(i);
                        if (tmp == null || tmp.ip == null) {
                            // The scan stops at the first null entry or null ip, so a match after
                            // it is not moved.
                            break;
                        }
                        if (tmp.ip.equals(previousFirst.ip)) {
                            if (i != 0) {
                                hostList.remove(i);
                                hostList.add(0, tmp);
                            }
                            break;
                        }
                    }
                }
            }
            // The map holds the caller's own list object, so later changes the caller makes to it
            // show up in the cache.
            hostIps.put(host, hostList);
            // If the first entry is null, the mapping is still stored, but the host stays pending
            // and is not marked resolved.
            origin = hostList.get(0);
            if (origin != null) {
                HttpDnsLog.logDebug("httpdns", "add host: " + host
                        + " origin " + origin.toString());
                // Only the preferred endpoint's SPDY flag is recorded in spdyHosts, keyed by its
                // IP.
                if (origin.spdy) {
                    this.spdyHosts.add(origin.ip);
                }
                // 更新成功了从pending列表中删除
                this.pendingHosts.remove(host);
                // pendingHosts.remove drops only one occurrence, so this check avoids listing a
                // host as resolved while another copy is still pending.
                if (!resolvedHosts.contains(host) && !pendingHosts.contains(host)) {
                    resolvedHosts.add(host);
                }
            }
        } catch (Exception e) {
            HttpDnsLog.logDebug("httpdns", "look up origin failed" + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 加入黑名单
     *
     * @param host 待加入黑名单的域名
     */
    public final void removeFromQuery(String host) {
        // A blacklisted host is refused by addPendingHost until the next clear, but an existing
        // mapping and resolved entry for it are left in place.
        lock.writeLock().lock();

        if (!emptyHosts.contains(host)) {
            emptyHosts.add(host);
            HttpDnsLog.logDebug("httpdns", "removeHostFromQuery, to empty:" + host);
        }

        pendingHosts.remove(host);

        lock.writeLock().unlock();
    }

    /**
     * 将缓存信息转成JSON对象，最多25个域名
     *
     * @return 缓存信息对应的JSON对象
     */
    public final JSONArray toJson() {
        // Walks hostIps in HashMap order, skips hosts that are not resolved, and exports only the
        // first endpoint of each host.
        JSONArray jarray = new JSONArray();
        HttpDnsConfig.getInstance();

        int tot = 0;

        lock.readLock().lock();
        try {
            for (String host : hostIps.keySet()) {
                // 只输出已解析成功的域名
                if (!resolvedHosts.contains(host)) {
                    continue;
                }
                ArrayList<IpEndpoint> ipLst = hostIps.get(host);
                JSONObject item = new JSONObject();

                JSONArray ips = new JSONArray();

                // A null endpoint list throws here; the catch block logs it, and whatever was
                // built so far is still returned.
                if (ipLst.size() > 0) {
                    IpEndpoint entry = ipLst.get(0);
                    if (entry != null) {
                        JSONObject ipJson = new JSONObject();
                        ipJson.put("ip", entry.ip);
                        if (entry.spdy) {
                            ipJson.put("spdy", 1);
                        }
                        ips.put(ipJson);
                        item.put("port", entry.port);
                        // sport and eport are written only when positive, and getExtendPort is
                        // always 0 for non-SPDY endpoints.
                        if (entry.sourcePort > 0) {
                            item.put("sport", entry.sourcePort);
                        }
                        if (entry.getExtendPort() > 0) {
                            item.put("eport", entry.getExtendPort());
                        }
                        item.put("host", host);
                        item.put("ips", ips);
                        jarray.put(item);
                    }
                }

                // Every resolved host that is visited counts toward the 25 limit, even one whose
                // list is empty or starts with null, so fewer than 25 objects can be output.
                tot++;
                if (tot >= 25) {
                    break;
                }
            }
        } catch (Exception e) {
            HttpDnsLog.logError("httpdns", "create Json failed: " + e.getMessage());
        } finally {
            lock.readLock().unlock();
            // Returning from the finally block also returns a partial array after an exception;
            // only an empty array falls through to return null.
            if (jarray.length() > 0) {
                return jarray;
            }
        }

        return null;
    }

    /**
     * holder for singleton instance
     */
    static final class InstanceHolder {
        /**
         * The holder class creates the single instance the first time it is used, and the JVM's
         * class initialisation makes that creation thread-safe.
         */
        static HostCache instance = new HostCache();
    }
}
