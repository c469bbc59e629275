/*
 * Holds the process-wide HTTP DNS settings: fixed limits and protocol strings, the resolver server
 * address and its IP list, fallback IPs, and failure and timeout tracking. InstanceHolder creates
 * one instance lazily. Mutable instance fields are guarded by the read-write lock, while the
 * timeout flag and its start time are static atomics shared by all callers. Failures are timed
 * from the first one of a run, and clearFailCountIfExpired resets them thirty minutes later. A
 * marked timeout only reports as expired after timeoutWindow has passed.
 */
package com.c.httpdns;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpDnsConfig {
    /**
     * Starts true and is switched off by setServerIps once a non-empty server list arrives.
     */
    static boolean useDefaultIps;
    private static boolean debugEnabled;
    public static long randomBucketA;
    private static AtomicBoolean timedOut;
    private static AtomicLong timeoutStart;
    long lastRefresh;
    private long lastSyncTime;
    /**
     * Milliseconds a marked timeout must age before isTimedOut reports it; the static block sets
     * 120000 ms, two minutes.
     */
    public static long timeoutWindow;
    public final ReadWriteLock lock;
    public AtomicBoolean refreshing;
    public long firstFailTime;
    int randomBucketB;
    public String deviceId;
    public static long defaultTtl;
    public final String scheme;
    public final String newline;
    boolean enabled;
    boolean forceRefresh;
    int failCount;
    public final int retryCount;
    int connectTimeout;
    int readTimeout;
    boolean inProgress;
    public final int failureThreshold;
    public final int threadCount;
    public final int minQuota;
    public final String sdkVersion;
    public final String platform;
    public final String protocolVersion;
    public final int maxFailures;
    public final int connectTimeoutCount;
    public final String argsKey;
    ArrayList<String> defaultIps;
    String serverHost;
    String serverPath;
    int serverPort;
    ArrayList<String> serverIps;
    public final int cacheTtlSeconds;
    public final String statsHost;
    public final int failCountLimit;
    public final int batchSize;
    public final int maxHosts;
    public final int listSizeLimit;
    public final boolean disabled;
    public final int maxLogEntries;

    private HttpDnsConfig() {
        this.scheme = "http://";
        this.newline = "\n";
        this.retryCount = 4;
        this.failureThreshold = 2;
        this.threadCount = 4;
        this.minQuota = 1;
        this.sdkVersion = "a-1.6.3";
        this.deviceId = "";
        this.platform = "android";
        this.protocolVersion = "2.0";
        this.maxFailures = 3;
        this.connectTimeoutCount = 8;
        this.argsKey = "httpdns_HttpDnsArgs";
        this.cacheTtlSeconds = 300;
        this.failCountLimit = 3;
        this.batchSize = 25;
        this.maxHosts = 50;
        this.listSizeLimit = 29;
        this.disabled = false;
        this.maxLogEntries = 10;
        this.lock = new ReentrantReadWriteLock();
        this.refreshing = new AtomicBoolean(false);
        this.statsHost = "stats.example";
        this.firstFailTime = 0L;
        this.enabled = true;
        this.lastRefresh = 0L;
        this.lastSyncTime = 0L;
        this.forceRefresh = false;
        this.failCount = 0;
        this.connectTimeout = 12000;
        this.readTimeout = 12000;
        this.inProgress = false;
        // Writes the static randomBucketA, overwriting the 0 from the static block, which has
        // already run because InstanceHolder builds the instance only later.
        this.randomBucketA = new Random().nextInt(100);
        this.randomBucketB = new Random().nextInt(100);
        this.serverIps = new ArrayList<String>();
        this.defaultIps = new ArrayList<String>();
        this.defaultIps.add("203.0.113.7");
        this.defaultIps.add("203.0.113.8");
        this.serverHost = "resolver.example";
        this.serverPath = "/multi_dns_resolve";
        this.serverPort = 80;
        // firstFailTime ends as the construction time, replacing the 0 set above.
        this.firstFailTime = System.currentTimeMillis();
    }

    public static HttpDnsConfig getInstance() {
        // Reading INSTANCE triggers the holder's class initialization, so the JVM builds the
        // single instance on the first call only.
        return InstanceHolder.INSTANCE;
    }

    public static void initialize() {
        if (isSampled()) {
            HostCache.InstanceHolder.instance.addPendingHost("stats.example");
        }
    }

    public static boolean isSampled() {
        return randomBucketA < -1L;
    }

    public final void setServerIps(final ArrayList<String> list) {
        this.lock.writeLock().lock();
        this.serverIps.clear();
        for (int size = list.size(), i = 0; i < size; ++i) {
            if (size > 0) {
                // Only reached when list has an entry, so an empty list clears serverIps but
                // leaves useDefaultIps as it was.
                HttpDnsConfig.useDefaultIps = false;
            }
            this.serverIps.add(list.get(i));
        }
        this.lock.writeLock().unlock();
    }

    public final String buildServerUrl() {
        return this.scheme + this.serverHost + ":" + String.valueOf(this.serverPort) + this.serverPath;
    }

    public static boolean isDebug() {
        return HttpDnsConfig.debugEnabled;
    }

    public final void recordFailure(final int n) {
        // An argument of 3 also drops the known server IPs before the failure is counted.
        if (n == 3) {
            this.lock.writeLock().lock();
            this.serverIps.clear();
            this.lock.writeLock().unlock();
        }
        this.lock.writeLock().lock();
        // Only the first failure of a run stamps firstFailTime, so the thirty-minute expiry in
        // clearFailCountIfExpired is measured from it.
        if (this.failCount == 0) {
            this.firstFailTime = System.currentTimeMillis();
        }
        ++this.failCount;
        this.lock.writeLock().unlock();
    }

    public final void resetFailCount() {
        this.lock.writeLock().lock();
        this.failCount = 0;
        this.firstFailTime = System.currentTimeMillis();
        this.lock.writeLock().unlock();
    }

    public final void setInProgress(final boolean inProgress) {
        this.lock.writeLock().lock();
        if (this.inProgress != inProgress) {
            this.inProgress = inProgress;
        }
        this.lock.writeLock().unlock();
    }

    final long getLastSyncTime() {
        // The read lock keeps the 64-bit read from seeing a half-written value and makes writes
        // under the write lock visible.
        this.lock.readLock().lock();
        final long lastSyncTime = this.lastSyncTime;
        this.lock.readLock().unlock();
        return lastSyncTime;
    }

    final void setLastSyncTime(final long lastSyncTime) {
        this.lock.writeLock().lock();
        this.lastSyncTime = lastSyncTime;
        this.lock.writeLock().unlock();
    }

    /**
     * Produces {"host":..,"port":..,"ips":[{"ip":..}]} from the current server IPs. With no IPs,
     * or if building fails before anything is added, the object stays empty and null is returned.
     */
    public final JSONObject toServerJson() {
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        this.lock.readLock().lock();
        try {
            for (int i = 0; i < this.serverIps.size(); ++i) {
                final String ip = this.serverIps.get(i);
                final JSONObject ipJson = new JSONObject();
                ipJson.put("ip", ip);
                jsonArray.put(ipJson);
            }
            if (jsonArray.length() > 0) {
                jsonObject.put("host", this.serverHost);
                jsonObject.put("port", this.serverPort);
                jsonObject.put("ips", jsonArray);
            }
        }
        catch (Exception ex) {
            HttpDnsLog.logError("httpdns", "create server Json failed: " + ex.getMessage());
        }
        finally {
            this.lock.readLock().unlock();
            if (jsonObject.length() <= 0) {
                return null;
            }
        }
        return jsonObject;
    }

    public final boolean isEnabled() {
        this.lock.readLock().lock();
        final boolean enabled = this.enabled;
        this.lock.readLock().unlock();
        return enabled;
    }

    public static void markTimeout() {
        HttpDnsConfig.timedOut.set(true);
        HttpDnsConfig.timeoutStart.set(System.currentTimeMillis());
    }

    public static void clearTimeout() {
        HttpDnsConfig.timedOut.set(false);
    }

    public static boolean isTimedOut() {
        // True only when a timeout was marked and more than timeoutWindow has passed since: marked
        // at t, it reads false until t+120000 ms, then true until clearTimeout.
        return HttpDnsConfig.timedOut.get() && System.currentTimeMillis() - HttpDnsConfig.timeoutStart.get() > HttpDnsConfig.timeoutWindow;
    }

    public final boolean clearFailCountIfExpired() {
        // 1800000 ms is thirty minutes: failures first seen at t are cleared by a call after
        // t+1800000, and the true result lets getOrigin send a new request.
        if (this.failCount > 0 && this.firstFailTime + 1800000L < System.currentTimeMillis()) {
            HttpDnsLog.logError("httpdns", "[clearFailCount] - true.");
            this.resetFailCount();
            return true;
        }
        return false;
    }

    static {
        HttpDnsConfig.randomBucketA = 0L;
        HttpDnsConfig.useDefaultIps = true;
        // 3600000 ms is one hour.
        HttpDnsConfig.defaultTtl = 3600000L;
        HttpDnsConfig.timedOut = new AtomicBoolean(false);
        HttpDnsConfig.timeoutWindow = 120000L;
        HttpDnsConfig.timeoutStart = new AtomicLong();
        HttpDnsConfig.debugEnabled = false;
    }

    private static final class InstanceHolder {
        static HttpDnsConfig INSTANCE;
        static {
            InstanceHolder.INSTANCE = new HttpDnsConfig();
        }
    }
}
