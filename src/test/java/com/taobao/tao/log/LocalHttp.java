/*
 * Runs one shared com.sun HttpServer on a loopback port chosen by the system for the log upload
 * tests, and points AppConfig's server property at it. Every request, on any path, is stored at
 * the same index in POSTS (its path and full URI) and BODIES (its body). Each is answered with a
 * JSON url that ends with the number of bodies received so far. waitForPost polls those lists for
 * the nth request to a given path.
 */
package com.taobao.tao.log;

import com.ali.babasecurity.config.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A local HTTP server on 127.0.0.1 for the log upload tests; the server setting points at it. */
final class LocalHttp {
    /**
     * POSTS and BODIES run in parallel: entry i of each describes the same request, and the
     * handler adds to both before replying.
     */
    static final List<String[]> POSTS = Collections.synchronizedList(new ArrayList<String[]>());
    static final List<byte[]> BODIES = Collections.synchronizedList(new ArrayList<byte[]>());
    private static HttpServer server;

    /**
     * The synchronized null check makes repeated calls reuse the first server, while the property
     * is still set on every call, because a test's teardown may have cleared or replaced it.
     */
    static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws java.io.IOException {
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Reads until read returns -1 or 0, collecting the whole request body before
                    // recording it.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    POSTS.add(new String[] {ex.getRequestURI().getPath(), ex.getRequestURI().toString()});
                    BODIES.add(body.toByteArray());
                    // The url ends with the running body count; for example, the third request
                    // received gets .../files/3.
                    byte[] reply = ("{\"url\":\"http://127.0.0.1/files/" + BODIES.size() + "\"}").getBytes("UTF-8");
                    ex.sendResponseHeaders(200, reply.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(reply);
                    out.close();
                }
            });
            server.start();
        }
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Counts the requests to path in arrival order and returns the body of the one at zero-based
     * position index, so index 1 finds the second upload to that path; it retries every 50 ms and
     * returns null after timeoutMs.
     */
    static byte[] waitForPost(String path, int index, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            // Iterating a synchronized list requires holding the list's own lock, which the
            // handler's add also takes.
            synchronized (POSTS) {
                for (int i = 0; i < POSTS.size(); i++) {
                    if (POSTS.get(i)[0].equals(path) && seen++ == index) {
                        return BODIES.get(i);
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
