/*
 * Drives the face model download from FeatureGuideActivity against a JDK HttpServer on a free
 * loopback port. setUp builds a STORED zip and points AppConfig.SERVER_PROPERTY at the server. It
 * also resets the FaceModelDownloader singleton and reports a connected mobile network. The
 * server's handler stalls the first ranged request after 64 KiB until the test counts down
 * release. That pause lets the test find the dialog, read the size, answer it and check the
 * resumed request. The download then ends with files unpacked and prefs set. tearDown counts
 * release down before stopping the server, so a handler still waiting is let go.
 */
package com.ali.babasecurity.privacyknight.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yunos.faceunlock.SetupFaceLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * From the feature guide the face model zip is downloaded from the local
 * server; on mobile data the download stops at the first progress for a confirmation showing what
 * is left, then continues where it stopped (a Range request), is unpacked and the prefs are set.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceModelDownloadJobTest {
    HttpServer server;
    /**
     * Range headers in the order the server thread received them; requests without a Range header
     * are not recorded.
     */
    final List<String> ranges = new ArrayList<String>();
    /**
     * Counted down by the handler once the first 64 KiB have been flushed, which tells the test
     * the download is under way.
     */
    final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds the first ranged response after its first 64 KiB, for up to 20 seconds; both the test
     * and tearDown count it down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    byte[] modelData;
    byte[] zip;
    /**
     * When set, a resume request (start above 0) gets the whole file with status 200 instead of
     * the asked-for part.
     */
    boolean ignoreRangeOnResume;

    @Before
    public void setUp() throws Exception {
        modelData = new byte[300 * 1024];
        // Seed 1 gives the same 300 KiB of model bytes on every run, so the zip and its offsets do
        // not change between runs.
        new Random(1).nextBytes(modelData);
        zip = zip(modelData, "MID".getBytes("UTF-8"));
        // Port 0 makes the system pick a free port; the chosen one is read back from getAddress
        // when the server URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/promote/face_model.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                try {
                    OutputStream out = exchange.getResponseBody();
                    if (range == null) {
                        exchange.sendResponseHeaders(200, zip.length);
                        out.write(zip);
                    } else {
                        ranges.add(range);
                        // Expects the form bytes=start-end with both numbers present; if parsing
                        // fails, the catch below still closes the exchange.
                        String[] se = range.substring("bytes=".length()).split("-");
                        int start = Integer.parseInt(se[0]);
                        int end = Integer.parseInt(se[1]);
                        if (start == 0) {
                            // The declared length covers the whole asked-for span, even though the
                            // body is sent in two writes; for bytes=0-(L-1) that is L.
                            exchange.sendResponseHeaders(206, end - start + 1);
                            // the first part, then wait until the test has seen progress
                            out.write(zip, 0, 64 * 1024);
                            out.flush();
                            firstPartSent.countDown();
                            release.await(20, TimeUnit.SECONDS);
                            // Writes the rest of the span, from 64 KiB up to and including end:
                            // end + 1 - 65536 bytes.
                            out.write(zip, 64 * 1024, end + 1 - 64 * 1024);
                        } else if (ignoreRangeOnResume) {
                            exchange.sendResponseHeaders(200, zip.length);
                            out.write(zip);
                        } else {
                            exchange.sendResponseHeaders(206, end - start + 1);
                            // Sends exactly the requested slice of the zip, so a client that
                            // resumes at start gets bytes start through end.
                            out.write(zip, start, end - start + 1);
                        }
                    }
                } catch (Exception e) {
                    // the app closed the connection
                } finally {
                    // Closing in finally ends every exchange, including one whose write failed
                    // after the client closed the connection.
                    exchange.close();
                }
            }
        });
        server.start();
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // The singleton is cleared through reflection so each test gets a new downloader instead
        // of one left by an earlier test in the same JVM.
        Field instance = FaceModelDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_MOBILE network is what makes the download stop and ask, as described
        // above.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Must come before stop, or a handler still inside await would keep its thread busy for up
        // to 20 seconds.
        release.countDown();
        server.stop(0);
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    @Test
    public void downloadAsksOnMobileDataResumesUnzipsAndSetsPrefs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<FeatureGuideActivity> guide = Robolectric.buildActivity(FeatureGuideActivity.class,
                new Intent(app, FeatureGuideActivity.class).putExtra("feature", 6));
        // The theme is set before setup, so it is in place when the activity's views are built.
        guide.get().setTheme(R.style.AppTheme);
        guide.setup();
        guide.get().findViewById(R.id.j0).performClick();
        assertTrue(firstPartSent.await(20, TimeUnit.SECONDS));

        FaceModelDownloader downloader = FaceModelDownloader.getInstance(app);
        Dialog dialog = null;
        // Polls up to 200 times; each settle sleeps 20 ms for background threads and then runs 50
        // ms of main-looper time, so posted work reaches the UI.
        for (int i = 0; i < 200 && dialog == null; i++) {
            settle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof MessageDialog);
        // The downloader must already know the full zip length while only the first 64 KiB have
        // arrived.
        assertEquals(zip.length, downloader.fileSize);
        String left = MessageDialog.getMessageView((MessageDialog) dialog).getText().toString();
        // Only the leading string and the trailing M are checked, so the exact amount left does
        // not matter.
        assertTrue(left, left.startsWith(app.getString(R.string.ef)) && left.endsWith("M"));
        // Lets the held first response go on (or fail if the client already closed it), and the
        // sleep gives that time before the dialog is answered.
        release.countDown();
        Thread.sleep(300);

        dialog.findViewById(R.id.f5).performClick();
        File mid = null;
        for (int i = 0; i < 400 && !PrefsUtils.getBoolean("pref_unzip_finished", false); i++) {
            settle();
        }
        assertTrue(PrefsUtils.getBoolean("pref_unzip_finished", false));
        String dir = PrefsUtils.getRawString("FACE_MODEL_FILE_PATH");
        // Polls for Face.mid on its own; mid keeps the last File checked, and the assert below
        // uses it.
        for (int i = 0; i < 100 && !(mid = new File(dir, "Face.mid")).exists(); i++) {
            settle();
        }
        assertArrayEquals(modelData, read(new File(dir, "MN.dat")));
        assertTrue(mid.exists());
        // Exactly two ranged requests, the second not starting at 0: the download resumed instead
        // of starting over. This holds when the resume was answered with 200 too.
        assertTrue(ranges.toString(), ranges.size() == 2 && !ranges.get(1).startsWith("bytes=0-"));
        assertTrue(downloader.downloadTask.complete);

        // back on the guide after the finished download, one tap starts the face setup
        guide.pause().resume();
        settle();
        settle();
        // Each call removes one started intent, so this empty loop clears the queue and the next
        // check sees only what the tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what was started before the tap
        }
        guide.get().findViewById(R.id.j0).performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        // The null guard makes a missing start fail as a mismatch against null instead of a
        // NullPointerException.
        assertEquals(SetupFaceLock.class.getName(), setup == null ? null : setup.getComponent().getClassName());
    }

    static void settle() throws InterruptedException {
        // The sleep lets download and unzip threads run; idleFor then moves the paused main looper
        // 50 ms ahead and runs whatever is due.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static byte[] zip(byte[] model, byte[] mid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws a ZipException; the data is then kept byte for byte.
        zip.setMethod(ZipOutputStream.STORED);
        for (Object[] e : new Object[][] {{"MN.dat", model}, {"Face.mid", mid}}) {
            byte[] data = (byte[]) e[1];
            ZipEntry entry = new ZipEntry((String) e[0]);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    static byte[] read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until -1 so the whole file is returned, however many reads that takes.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileStillUnzips() throws Exception {
        // Runs the same scenario again, but the server answers the resume with the whole file and
        // status 200; the extracted files and prefs must still come out right.
        ignoreRangeOnResume = true;
        downloadAsksOnMobileDataResumesUnzipsAndSetsPrefs();
    }
}
