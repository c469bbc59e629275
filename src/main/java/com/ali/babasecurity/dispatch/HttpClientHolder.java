/*
 * Lazily builds one process-wide OkHttp client and hands it to the tasks through the
 * package-private client field. The client keeps no cookies: its CookieJar drops every cookie a
 * response sets and attaches none to requests. Timeouts are 60 seconds to connect and 600 seconds
 * each for reads and writes.
 */
package com.ali.babasecurity.dispatch;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientHolder {
    /**
     * Read directly by HttpTask and DownloadTask; assigned once, in the constructor.
     */
    OkHttpClient client;

    private HttpClientHolder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new CookieJar() {
            @Override
            public final void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            }

            @Override
            public final List<Cookie> loadForRequest(HttpUrl url) {
                return Collections.emptyList();
            }
        });

        // connect timeout 60s
        TimeUnit connectUnit = TimeUnit.MILLISECONDS;
        // These checks run on constants: 60000 ms converts to 60000 ms, which is above zero and
        // below 2147483647, and the unit is non-null, so none of them throws.
        if (60000L < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (connectUnit == null) {
            throw new IllegalArgumentException("unit == null");
        }
        long connectMillis = connectUnit.toMillis(60000L);
        if (connectMillis > 2147483647L) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (connectMillis == 0L && 60000L > 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        builder.connectTimeout(connectMillis, TimeUnit.MILLISECONDS);

        // read timeout 600s
        TimeUnit readUnit = TimeUnit.MILLISECONDS;
        // Same checks for the 600000 ms read timeout; 600000 is also within int range, so they
        // pass.
        if (600000L < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (readUnit == null) {
            throw new IllegalArgumentException("unit == null");
        }
        long readMillis = readUnit.toMillis(600000L);
        if (readMillis > 2147483647L) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (readMillis == 0L && 600000L > 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        builder.readTimeout(readMillis, TimeUnit.MILLISECONDS);

        // write timeout 600s
        TimeUnit writeUnit = TimeUnit.MILLISECONDS;
        // Same checks again for the write timeout, which uses the same 600000 ms value.
        if (600000L < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (writeUnit == null) {
            throw new IllegalArgumentException("unit == null");
        }
        long writeMillis = writeUnit.toMillis(600000L);
        if (writeMillis > 2147483647L) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (writeMillis == 0L && 600000L > 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        builder.writeTimeout(writeMillis, TimeUnit.MILLISECONDS);

        client = builder.build();
    }

    /**
     * volatile, so a thread that sees a non-null instance also sees its fully built client.
     */
    private static volatile HttpClientHolder instance = null;

    /**
     * Double-checked locking: the first check skips the lock once the holder exists, and the
     * second check inside the lock stops two threads that both saw null from each building a
     * client. If the constructor throws, instance stays null and the next call tries again.
     */
    public static HttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }

        return instance;
    }
}
