/*
 * Implements the storage adapter contract by forwarding each call to an optional delegate adapter,
 * and returns fallback values when no delegate is set, so callers can use it before one is
 * attached. It also owns a table of three host slots, and the adapter's version picks which slot
 * is read. That version comes back through this same environment, so the delegate decides the live
 * slot, and slot 0 is used while the delegate is absent.
 */
package com.selrino.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.selrino.uploader.StorageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge StorageAdapter
 */
public final class ArupEnvironment implements StorageAdapter {

    /**
     * Package-private; while it is null every override below returns its fallback, for example
     * getVersion gives 0 and writeBytes gives -1.
     */
    StorageAdapter delegate;

    public Context context;

    /**
     * Built during field initialization with this environment as provider, so slot lookups follow
     * the delegate's version; a server setting that is not a valid URI makes constructing the
     * environment itself throw.
     */
    public final HostTable hosts = new HostTable(this);

    @Override
    public final int getVersion() {
        return delegate != null ? delegate.getVersion() : 0;
    }

    @Override
    public final String getDeviceId() {
        return delegate != null ? delegate.getDeviceId() : null;
    }

    @Override
    public final String getCacheDir() {
        return delegate != null ? delegate.getCacheDir() : null;
    }

    @Override
    public final String getRootDir() {
        // Read into a local once so the null check and the call use the same adapter even if the
        // field is reassigned in between.
        final StorageAdapter adapter = delegate;
        if (adapter != null) {
            final String dir = adapter.getRootDir();
            // A null or empty root from the delegate is treated like a missing delegate and
            // replaced by the literal fallback below.
            if (!TextUtils.isEmpty(dir)) {
                return dir;
            }
        }
        return "0";
    }

    @Override
    public final String getAppKey() {
        return delegate != null ? delegate.getAppKey() : null;
    }

    @Override
    public final String getChannel() {
        final StorageAdapter adapter = delegate;
        if (adapter != null) {
            final String channel = adapter.getChannel();
            // Empty channel strings are normalized to null, so callers need only a null check.
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    public final String resolvePath(String path) {
        // Without a delegate the path is passed through unchanged rather than turned into null.
        return delegate != null ? delegate.resolvePath(path) : path;
    }

    @Override
    public final int writeBytes(Context context, String uri, byte[] content) {
        return delegate != null ? delegate.writeBytes(context, uri, content) : -1;
    }

    @Override
    public final byte[] readBytes(Context context, String uri) {
        return delegate != null ? delegate.readBytes(context, uri) : null;
    }

    @Override
    public final byte[] writeCache(Context context, String uri, byte[] content) {
        return delegate != null ? delegate.writeCache(context, uri, content) : null;
    }

    @Override
    public final boolean isDebug() {
        return delegate != null ? delegate.isDebug() : false;
    }

    public static final class HostTable {

        /**
         * One host pair per version slot, indexed like states; the constructor sets both halves of
         * each pair to the same host.
         */
        public final Pair<String, String>[] hostAddresses = new Pair[3];

        public final HostState[] states = new HostState[3];

        public static final class HostState {

            public List<Pair<String, Integer>> addresses = new ArrayList<>();

            public int count = 0;

            public List<Pair<Boolean, Pair<String, Integer>>> failures = new ArrayList<>();

            public int failCount = 0;

            /**
             * Stays null until something assigns it; getResolvedHost returns it as is.
             */
            public Pair<String, Long> resolved;

            public long expireTime = 0L;

            /**
             * Private, so only code inside the enclosing environment class can create slot state.
             */
            private HostState() {
            }
        }

        public final StorageAdapter provider;

        HostTable(StorageAdapter provider) {
            // Every environment's host and address come from the one server setting.
            String host = java.net.URI.create(com.ali.babasecurity.config.AppConfig.server()).getHost();
            hostAddresses[0] = new Pair<String, String>(host, host);
            hostAddresses[1] = new Pair<String, String>(host, host);
            hostAddresses[2] = new Pair<String, String>(host, host);

            states[0] = new HostState();
            states[1] = new HostState();
            states[2] = new HostState();

            this.provider = provider;
        }

        public final Pair<String, Long> getResolvedHost() {
            // Versions 0 to 2 map to the slot of the same index; any other value, including a
            // negative one, falls back to slot 0.
            switch (provider.getVersion()) {
                case 0:
                    return states[0].resolved;
                case 1:
                    return states[1].resolved;
                case 2:
                    return states[2].resolved;
                default:
                    return states[0].resolved;
            }
        }

        public final long getExpireTime() {
            // type stays 0 for versions outside 0 to 2, so version 5 reads states[0].expireTime,
            // which matches the fallback in getResolvedHost.
            int type = 0;
            switch (provider.getVersion()) {
                case 0:
                    type = 0;
                    break;
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
            }
            return states[type].expireTime;
        }
    }
}
