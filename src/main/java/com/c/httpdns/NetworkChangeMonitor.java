/*
 * Watches connectivity broadcasts through one shared instance and starts a resolve request when
 * the active network's type changes. register stores the context once, records the current type
 * and registers a receiver. Calls with a null context, or after the first registration, do
 * nothing. On each broadcast with an available network, the receiver compares getNetworkType with
 * the stored type. If they differ, it stores the new type, resets the failure count in
 * HttpDnsConfig and sends an HTTPDNSREQUEST_NETWORKCHANGE request.
 */
package com.c.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChangeMonitor {
    Context context = null;
    int networkType = NetworkType.OTHER;
    private BroadcastReceiver networkReceiver = null;

    private NetworkChangeMonitor() {
    }

    public final void register(Context context) {
        // The loop body returns on every path, so it runs once; the lock stops two concurrent
        // first calls from both registering.
        while (true) {
            synchronized (this) {
                // This tests the parameter, which shadows the field; the field test below makes
                // registration happen at most once.
                if (context == null) {
                    return;
                }
                if (this.context != null) {
                    return;
                }
                this.context = context;
                this.networkType = getNetworkType();
                this.networkReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        try {
                            String action = intent.getAction();
                            HttpDnsLog.logError("httpdns", "context onreceive :" + context);
                            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                                // A lost or unavailable network leaves the stored type unchanged.
                                // So going from WIFI to no network and back to WIFI triggers
                                // nothing, while WIFI to MOBILE does.
                                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                                    int newType = NetworkChangeMonitor.this.getNetworkType();
                                    boolean changed = false;
                                    try {
                                        if (newType != NetworkChangeMonitor.this.networkType) {
                                            NetworkChangeMonitor.this.networkType = newType;
                                            changed = true;
                                        }
                                    }
                                    catch (Throwable e) {
                                        throw e;
                                    }
                                    if (changed) {
                                        HttpDnsLog.logDebug("httpdns", "httpdns network change");
                                        HttpDnsConfig.getInstance().resetFailCount();
                                        HttpDnsService.InstanceHolder.INSTANCE.sendRequest(ResolveTaskType.HTTPDNSREQUEST_NETWORKCHANGE);
                                    }
                                    return;
                                }
                            }
                        }
                        catch (Throwable e) {
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                this.context.registerReceiver(this.networkReceiver, filter);
                return;
            }
        }
    }

    /**
     * Maps the active network to a NetworkType. ConnectivityManager type 0 (mobile) gives MOBILE,
     * 1 (wifi) gives WIFI, and any other available type gives OTHER. No context, no active
     * network, or an unavailable other type gives NONE.
     */
    public final int getNetworkType() {
        int result = NetworkType.NONE;
        HttpDnsLog.logError("httpdns", "context getNetWorkType :" + this.context);
        if (this.context != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int type = activeNetworkInfo.getType();
                if (type == 0) {
                    result = NetworkType.MOBILE;
                }
                else if (type == 1) {
                    result = NetworkType.WIFI;
                }
                else if (activeNetworkInfo.isAvailable()) {
                    result = NetworkType.OTHER;
                }
            }
        }
        return result;
    }

    static final class InstanceHolder {
        static NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }
}
