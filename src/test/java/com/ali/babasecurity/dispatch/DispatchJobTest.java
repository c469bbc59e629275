/*
 * Drives HttpRequest through the dispatcher against one local server shared by the class, and
 * checks what reaches the callback. The cases are a POST whose recorded body holds the parameters
 * plus sign fields, and a GET whose query and headers survive. Error cases are a server error, a
 * missing path, an unreachable port and a truncated response. Every test goes through run, which
 * points the callback at a two-slot array and pumps the main looper until one slot fills.
 */
package com.ali.babasecurity.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ali.babasecurity.privacyknight.net.ApiEndpoints;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import server.LocalServer;

/**
 * The dispatch layer other code uses, against the local server. A POST arrives
 * with its body encrypted by the SecurityGuard stand-in; server errors and an unreachable server
 * come back as the code's error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchJobTest {
    /**
     * Shared by every test; its record of posted bodies lasts from one test to the next.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    /** Runs the request and waits for its callback on the main looper. */
    static Object[] run(HttpRequest request) throws Exception {
        // Slot 0 receives a TaskResult on success, slot 1 an ErrorInfo on failure; callers cast
        // whichever slot their case expects.
        final Object[] out = new Object[2];
        // Routing results through the dispatcher's main handler is what lets
        // ShadowLooper.idleMainLooper below deliver the callback.
        request.setHandler(Dispatcher.getInstance().mainHandler);
        request.callback = new RequestTask.ResultCallback() {
            @Override
            public void onSuccess(TaskResult result) {
                out[0] = result;
            }

            @Override
            public void onFailure(TaskResult.ErrorInfo error) {
                out[1] = error;
            }
        };
        request.execute();
        // At most 250 rounds of a 20 ms real sleep, about 5 seconds, giving the worker thread real
        // time while the main looper is drained each round; it stops as soon as either slot is
        // set.
        for (int i = 0; i < 250 && out[0] == null && out[1] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no callback", out[0] != null || out[1] != null);
        // The callback ran while this thread idled the main looper, so the test thread must be the
        // main looper's thread.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        return out;
    }

    @Test
    public void feedbackPostArrivesEncryptedAndDecryptsOnTheServer() throws Exception {
        // Drops bodies from earlier tests so the count of one below refers to this request alone.
        server.clearPosted();
        HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication());
        request.url = ApiEndpoints.FeedbackUrl.url;
        request = request.addParam("contact", "me@mail.example").addParam("advise", "more skins");
        request.method = "POST";
        Object[] out = run(request);
        assertNotNull(out[0]);

        // Exactly one body must reach the feedback path; it parses as JSON with the parameters
        // under data beside sign and appKey.
        List<String> posted = server.posted("/api/report/user_feedback.do");
        assertEquals(1, posted.size());
        JSONObject body = new JSONObject(posted.get(0));
        assertEquals("more skins", body.getJSONObject("data").getString("advise"));
        assertTrue(body.has("sign") && body.has("appKey"));
    }

    @Test
    public void serverErrorsAndUnreachableServerGiveErrorCodes() throws Exception {
        HttpRequest ec = new HttpRequest(RuntimeEnvironment.getApplication());
        ec.url = server.base() + "/api/test/error.do";
        // addParam returns a request, so method is set on the same chain; the ec value is echoed
        // back in the server's error message.
        ec.addParam("ec", "7").method = "GET";
        TaskResult.ErrorInfo error = (TaskResult.ErrorInfo) run(ec)[1];
        // An error reported by the server comes back as code 2200 with subCode 2201.
        assertEquals(2200, error.code);
        assertEquals(2201, error.subCode);

        HttpRequest missing = new HttpRequest(RuntimeEnvironment.getApplication());
        missing.url = server.base() + "/api/nothing.do";
        missing.method = "GET";
        error = (TaskResult.ErrorInfo) run(missing)[1];
        // A missing path gives code 1100 with the HTTP status 404 as subCode.
        assertEquals(1100, error.code);
        assertEquals(404, error.subCode);

        HttpRequest down = new HttpRequest(RuntimeEnvironment.getApplication());
        // Nothing is expected to listen on this loopback port, so the connection fails.
        down.url = "http://127.0.0.1:9/api/conf/comm_conf.do";
        down.method = "GET";
        error = (TaskResult.ErrorInfo) run(down)[1];
        // A failed connection shares code 1100 with the 404 case but carries subCode 1101 instead
        // of a status.
        assertEquals(1100, error.code);
        assertEquals(1101, error.subCode);
    }

    @Test
    public void getRequestSendsQueryAndTheTaskHeaders() throws Exception {
        HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication());
        request.url = server.base() + "/api/conf/comm_conf.do";
        // For GET the parameter becomes a query string written back into request.url, as the
        // assertion on the URL shows.
        request.addParam("name", "official_version").method = "GET";
        request.addHeader("X-Test", "1");
        TaskResult result = (TaskResult) run(request)[0];
        // The comm_conf endpoint answers name=official_version with JSON whose function_version is
        // 2.
        assertEquals(2, result.getResponse().json.getInt("function_version"));
        assertEquals(server.base() + "/api/conf/comm_conf.do?name=official_version", request.url);
        // the headers HttpTask adds are in the snapshot the call was built from
        assertEquals("adclient", request.call.get("User-Agent"));
        assertEquals("1", request.call.get("X-Test"));
        // Only presence and a non-empty value of X-Qb-Index are checked, not its content.
        assertFalse(request.call.get("X-Qb-Index").isEmpty());
    }

    @Test
    public void aQueryValueWithSpacesAndAmpersandsArrivesWhole() throws Exception {
        HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication());
        request.url = server.base() + "/api/test/error.do";
        // Space, '&' and '=' inside a value must be encoded, or the server would split them into
        // further parameters; the message echoes the value exactly as received.
        request.addParam("ec", "7 & 8=9").method = "GET";
        TaskResult.ErrorInfo error = (TaskResult.ErrorInfo) run(request)[1];
        assertEquals("server error code is 7 & 8=9", error.message);
    }

    @Test
    public void aBodyCutShortStillReachesTheCallback() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 suffices for the single
        // connection.
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                s.getInputStream().read(new byte[4096]);
                // Declares 100 bytes but sends only six before the socket closes, so the client
                // reads a truncated body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"ec\":".getBytes("UTF-8"));
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication());
        request.url = "http://127.0.0.1:" + cut.getLocalPort() + "/api/conf/comm_conf.do";
        request.method = "GET";
        TaskResult.ErrorInfo error = (TaskResult.ErrorInfo) run(request)[1];
        cut.close();
        // A truncated body reports subCode 1101, the same as an unreachable server.
        assertEquals(1101, error.subCode);
    }
}
