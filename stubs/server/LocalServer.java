package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's servers (config, skins, feedback, upgrade, cleanup data, face model and
 * upload, log upload, About's official pages). JDK only; answers on 127.0.0.1 from the data folder
 * next to this file, fills {{base}} with its own address so every follow-up URL points back here,
 * builds the zips, images and the upgrade APK at run time, serves byte ranges, and keeps whatever
 * is posted, printing its text fields.
 *
 * Run: javac --release 8 -d /tmp/pk-server stubs/server/LocalServer.java
 *      java -cp /tmp/pk-server server.LocalServer 8089 stubs/server/data
 * then start the app with -Dprivacyknight.server=http://127.0.0.1:8089 (the default).
 */
public final class LocalServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Key name and type the app's SecurityUtils encrypts POST bodies with (see the SecurityGuard stand-in). */
    private static final String STATIC_KEY = "privacyknight_static";
    private static final int STATIC_TYPE = 16;

    private static LocalServer started;

    private final HttpServer http;
    private final ServerSocket front;
    private final File data;
    private final String base;
    private static final Map<String, List<String>> posted = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
    private final Map<String, byte[]> generated = new HashMap<String, byte[]>();

    public LocalServer(int port, File data) throws IOException {
        this.data = data;
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + front.getLocalPort();
        frontDoor(front, http.getAddress().getPort());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", "error".getBytes(UTF8));
                } finally {
                    ex.close();
                }
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("LocalServer on " + base + " data " + data.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        new LocalServer(port, dir);
    }

    /**
     * For tests: starts one server per JVM and points the app at it through the system property
     * privacyknight.server. Uses the property's port when it is set, else the default 8089 when
     * free, else any free port.
     */
    public static synchronized LocalServer startForTests() throws IOException {
        if (started == null) {
            File dir = new File("stubs/server/data");
            String prop = System.getProperty("privacyknight.server");
            int port = prop == null ? 8089 : Integer.parseInt(prop.replaceAll(".*:(\\d+).*", "$1"));
            try {
                started = new LocalServer(port, dir);
            } catch (IOException e) {
                started = new LocalServer(0, dir);
            }
            System.setProperty("privacyknight.server", started.base);
            // The app reads its api host once (dispatch.ApiConstants); if that already happened with
            // another address, serve that address too when its port is free.
            try {
                String host = (String) Class.forName("com.ali.babasecurity.dispatch.ApiConstants").getField("apiHost").get(null);
                if (host != null && !host.equals(started.base) && host.startsWith("http://127.0.0.1:")) {
                    new LocalServer(Integer.parseInt(host.replaceAll(".*:(\\d+).*", "$1")), dir);
                }
            } catch (Throwable ignored) {
            }
        }
        // another test may have pointed the setting elsewhere meanwhile
        System.setProperty("privacyknight.server", started.base);
        return started;
    }

    /**
     * The JDK server refuses a request line with raw characters such as braces or quotes; this
     * door on the public port percent-encodes such characters in the request line and passes the
     * connection on. Replies close the connection, so each carries one request.
     */
    private static void frontDoor(final ServerSocket front, final int inner) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!front.isClosed()) {
                    try {
                        final Socket in = front.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    pass(in, inner);
                                } catch (IOException e) {
                                    try {
                                        in.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }, "LocalServer-conn").start();
                    } catch (IOException e) {
                        // next connection
                    }
                }
            }
        }, "LocalServer-door");
        t.setDaemon(true);
        t.start();
    }

    private static void pass(Socket in, int inner) throws IOException {
        Socket out = new Socket("127.0.0.1", inner);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        InputStream is = in.getInputStream();
        int b;
        while ((b = is.read()) != -1 && b != '\n') {
            line.write(b);
        }
        StringBuilder fixed = new StringBuilder();
        for (byte x : line.toByteArray()) {
            int c = x & 0xff;
            fixed.append(c > 126 || "{}|\\^`\"<>".indexOf(c) >= 0 ? String.format("%%%02X", c) : String.valueOf((char) c));
        }
        out.getOutputStream().write((fixed + "\n").getBytes("ISO-8859-1"));
        pipe(is, out.getOutputStream(), out);
        pipe(out.getInputStream(), in.getOutputStream(), in);
    }

    private static void pipe(final InputStream from, final OutputStream to, final Socket close) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = from.read(buf)) > 0; ) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        close.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "LocalServer-pipe");
        t.setDaemon(true);
        t.start();
    }

    public String base() {
        return base;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    /** Bodies posted to a path, oldest first; POSTs the app encrypted are kept decrypted. */
    public List<String> posted(String path) {
        List<String> l = posted.get(path);
        return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
    }

    public void clearPosted() {
        posted.clear();
    }

    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            keep(path, readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
        }
        System.out.println("LocalServer " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (path.equals("/api/conf/comm_conf.do")) {
            json(ex, template("comm_conf_" + q.get("name") + ".json"));
        } else if (path.equals("/api/vcs/version_conf.do")) {
            json(ex, template("version_conf.json"));
        } else if (path.startsWith("/gw/mtop.atlas.getBaseUpdateList")) {
            json(ex, template("mtop_update.json"));
        } else if (path.equals("/api/conf/skin.do")) {
            json(ex, skinList(q.get("language")));
        } else if (path.equals("/api/conf/privacy_cleanup.do")) {
            json(ex, template("privacy_cleanup.json"));
        } else if (path.equals("/api/report/user_feedback.do") || path.equals("/api/report/app_report.do")
                || path.equals("/log/upload.do")) {
            json(ex, "{\"ec\":\"0\",\"data\":{}}");
        } else if (path.equals("/api/test/error.do")) {
            json(ex, "{\"ec\":\"" + q.get("ec") + "\"}");
        } else if (path.equals("/faceLogin/upload.htm")) {
            List<String> l = posted(path);
            json(ex, "{\"fileId\":\"" + md5(l.isEmpty() ? new byte[0] : l.get(l.size() - 1).getBytes(UTF8)) + "\"}");
        } else if (path.equals("/log/push2.do")) {
            reply(ex, 200, "text/plain", "ok".getBytes(UTF8));
        } else if (path.equals("/_posted")) {
            StringBuilder sb = new StringBuilder("[");
            for (String s : posted(q.get("path"))) {
                sb.append(sb.length() > 1 ? "," : "").append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            json(ex, sb.append("]").toString());
        } else {
            byte[] file = file(path);
            if (file == null) {
                reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
            } else {
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".zip") ? "application/zip"
                        : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
                // the downloaders ask for inclusive byte ranges ("bytes=100-267" or "bytes=100-")
                Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (r.matches() && Long.parseLong(r.group(1)) < file.length) {
                    int from = Integer.parseInt(r.group(1));
                    int to = r.group(2).isEmpty() ? file.length - 1 : (int) Math.min(Long.parseLong(r.group(2)), file.length - 1);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
                    reply(ex, 206, type, Arrays.copyOfRange(file, from, to + 1));
                } else {
                    reply(ex, 200, type, file);
                }
            }
        }
    }

    /** Files served at follow-up URLs: generated ones, else data/files/NAME. */
    private synchronized byte[] file(String path) throws Exception {
        if (generated.containsKey(path)) {
            return generated.get(path);
        }
        byte[] b = null;
        Matcher skin = Pattern.compile("/skins/(\\d+)/(system\\.zip|preview\\.png)").matcher(path);
        if (skin.matches()) {
            int id = Integer.parseInt(skin.group(1));
            b = skin.group(2).equals("preview.png") ? png(colorOf(id), 90, 160) : skinZip(id);
        } else if (path.equals("/files/privacyknight.apk")) {
            b = zip(new String[]{"AndroidManifest.xml", "classes.dex"}, new byte[][]{
                    "<manifest package=\"com.ali.babasecurity.privacyknight\"/>".getBytes(UTF8), "dex\n035".getBytes(UTF8)});
        } else if (path.equals("/apk/promote/face_model.zip")) {
            b = zip(new String[]{"MN.dat", "Face.mid"}, new byte[][]{"face model data\n".getBytes(UTF8), "face mid data\n".getBytes(UTF8)});
        } else if (path.matches("/files/(splash|banner|push)\\.png")) {
            b = png(path.contains("splash") ? new Color(0x3366cc) : path.contains("banner") ? new Color(0xcc6633) : new Color(0x33aa66), 72, 128);
        } else if (path.equals("/files/website_full.db")) {
            b = sqliteDb();
        } else if (path.startsWith("/files/") && !path.contains("..")) {
            File f = new File(new File(data, "files"), path.substring(7));
            b = f.isFile() ? readAll(new java.io.FileInputStream(f)) : null;
        }
        if (b != null) {
            generated.put(path, b);
        }
        return b;
    }

    /** Skin list filtered by language (English when none match), links pointing here. */
    private String skinList(String language) throws Exception {
        String[] rows = read("skins.tsv").split("\n");
        List<String> match = new ArrayList<String>(), en = new ArrayList<String>();
        for (String row : rows) {
            if (row.startsWith("#") || row.trim().isEmpty()) {
                continue;
            }
            String[] c = row.split("\t");
            int id = Integer.parseInt(c[0]);
            String item = "{\"id\":" + id + ",\"size\":" + file("/skins/" + id + "/system.zip").length
                    + ",\"download_link\":\"" + base + "/skins/" + id + "/system.zip\""
                    + ",\"preview_image_path\":\"" + base + "/skins/" + id + "/preview.png\""
                    + ",\"publish_time\":" + c[4] + ",\"country\":\"\",\"language\":\"" + c[1] + "\",\"label\":\"" + c[2]
                    + "\",\"name\":\"" + c[3] + "\",\"encoded\":false}";
            if (c[1].equals(language)) {
                match.add(item);
            }
            if (c[1].equals("en")) {
                en.add(item);
            }
        }
        List<String> list = match.isEmpty() ? en : match;
        // the envelope every reply of the api host has: "ec" and the payload under "data"
        StringBuilder sb = new StringBuilder("{\"ec\":\"0\",\"data\":{\"status\":0,\"list\":[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? "," : "").append(list.get(i));
        }
        return sb.append("]}}").toString();
    }

    /** A skin package: the images SkinLoader reads and skin_config.json with int colours. */
    private byte[] skinZip(int id) throws Exception {
        Color c = colorOf(id);
        String[] names = {"background_image.png", "pattern_default_image.png", "pattern_selected_image.png",
                "pattern_error_image.png", "password_default_image.png", "password_selected_image.png",
                "password_delete_default_image.png", "password_delete_selected_image.png", "preview_image.png",
                "skin_config.json"};
        byte[][] bodies = new byte[names.length][];
        for (int i = 0; i < names.length - 1; i++) {
            bodies[i] = png(i == 0 ? c : c.brighter(), i == 0 ? 90 : 24, i == 0 ? 160 : 24);
        }
        int rgb = c.getRGB();
        String[] keys = {"pattern_line_default_color", "pattern_line_error_color", "title_default_color", "title_error_color",
                "password_number_default_color", "password_number_selected_color", "password_indicator_stroke_color",
                "password_indicator_fill_color", "password_indicator_error_color"};
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.length; i++) {
            sb.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":").append(keys[i].contains("error") ? 0xffff0000 : rgb);
        }
        bodies[names.length - 1] = sb.append("}").toString().getBytes(UTF8);
        return zip(names, bodies);
    }

    private static Color colorOf(int id) {
        return new Color(Color.HSBtoRGB((id * 0.17f) % 1f, 0.6f, 0.8f));
    }

    /** The cleanup database, built with the sqlite3 tool from website_full.tsv; null without the tool. */
    private byte[] sqliteDb() throws Exception {
        File db = File.createTempFile("website_full", ".db");
        db.delete();
        StringBuilder sql = new StringBuilder("CREATE TABLE dnsType (dns TEXT, type INTEGER, title TEXT);\n");
        for (String row : read("website_full.tsv").split("\n")) {
            String[] c = row.split("\t");
            if (c.length == 3 && !row.startsWith("#")) {
                sql.append("INSERT INTO dnsType VALUES('").append(c[0].replace("'", "''")).append("',")
                        .append(Integer.parseInt(c[1].trim())).append(",'").append(c[2].replace("'", "''")).append("');\n");
            }
        }
        try {
            Process p = new ProcessBuilder("sqlite3", db.getAbsolutePath()).start();
            p.getOutputStream().write(sql.toString().getBytes(UTF8));
            p.getOutputStream().close();
            if (p.waitFor() != 0 || !db.isFile()) {
                return null;
            }
            return readAll(new java.io.FileInputStream(db));
        } catch (IOException e) {
            System.out.println("LocalServer: no sqlite3 tool, website_full.db not served");
            return null;
        } finally {
            db.delete();
        }
    }

    /** A data file with {{base}}, {{md5:/path}}, {{size:/path}}, {{date:+N}} (days, yyyy/MM/dd/HH/mm/ss) filled in. */
    private String template(String name) throws Exception {
        String s = read(name).replace("{{base}}", base);
        Matcher m = Pattern.compile("\\{\\{(md5|size|date):([^}]+)\\}\\}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v;
            if (m.group(1).equals("date")) {
                long days = Long.parseLong(m.group(2).replace("+", ""));
                v = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
            } else {
                byte[] f = file(m.group(2));
                v = f == null ? "" : m.group(1).equals("md5") ? md5(f) : String.valueOf(f.length);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String read(String name) throws IOException {
        File f = new File(data, name);
        if (!f.isFile()) {
            return "{\"ec\":\"404\"}";
        }
        return new String(readAll(new java.io.FileInputStream(f)), UTF8);
    }

    private void keep(String path, byte[] body, String type) {
        String text = new String(body, UTF8);
        String plain = decrypt(text.trim());
        if (plain != null) {
            text = plain;
        }
        List<String> l = posted.get(path);
        if (l == null) {
            l = Collections.synchronizedList(new ArrayList<String>());
            posted.put(path, l);
        }
        l.add(text);
        System.out.println("LocalServer POST " + path + " (" + type + ", " + body.length + " bytes)" + readable(text, body, type));
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "pk-server-posted");
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + path.replace('/', '_')));
            out.write(body);
            out.close();
        } catch (IOException ignored) {
        }
    }

    /** What a reader can use of a posted body: its text, or each multipart field's text or file size; no binary. */
    static String readable(String text, byte[] body, String type) {
        Charset latin = Charset.forName("ISO-8859-1");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (!b.find()) {
            return printable(text) ? ": " + (text.length() > 2000 ? text.substring(0, 2000) + "..." : text) : "";
        }
        StringBuilder sb = new StringBuilder(":");
        // ISO-8859-1 keeps one char per byte, so sizes are byte counts
        for (String part : new String(body, latin).split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head > 0 ? part.substring(0, head) : "");
            if (name.find()) {
                String value = part.substring(head + 4).replaceAll("\r\n$", "");
                String utf8 = new String(value.getBytes(latin), UTF8);
                sb.append(' ').append(name.group(1)).append('=').append(part.substring(0, head).contains("filename=")
                        || !printable(utf8) ? "(" + value.length() + " bytes)" : utf8);
            }
        }
        return sb.toString();
    }

    private static boolean printable(String s) {
        return !Pattern.compile("[\\x00-\\x08\\x0e-\\x1f\\ufffd]").matcher(s).find();
    }

    /** Undoes the SecurityGuard stand-in's staticSafeEncrypt; null when the body is not its output. */
    static String decrypt(String b64) {
        try {
            byte[] in = Base64.getDecoder().decode(b64);
            byte[] d = MessageDigest.getInstance("SHA-256").digest((STATIC_TYPE + ":" + STATIC_KEY).getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(d, 0, 16, "AES"), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] png(Color c, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(String[] names, byte[][] bodies) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        for (int i = 0; i < names.length; i++) {
            ZipEntry e = new ZipEntry(names[i]);
            e.setTime(1500000000000L);
            z.putNextEntry(e);
            z.write(bodies[i]);
            z.closeEntry();
        }
        z.close();
        return out.toByteArray();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.getBytes(UTF8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
