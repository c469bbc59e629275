package com.ali.babasecurity.config;

/**
 * The app's server settings. Every host the app talks to (the api host, the mtop gateway, the face
 * model download, the face upload, the log upload and the realtime log) is built from one base
 * address: the system property "privacyknight.server", or http://127.0.0.1:8089 when it is unset.
 * A run starts the local stand-in server (stubs/server) on that address.
 */
public final class AppConfig {

    public static final String SERVER_PROPERTY = "privacyknight.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8089";

    public static final AppConfig instance = new AppConfig();

    /** The base address, read on each call, without a trailing slash. */
    public static String server() {
        String s = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** A value read when asked for. */
    public abstract static class Value {
        public abstract String get();
    }

    public static final Value apiHost = new Value() {
        public String get() { return server(); }
    };
    public static final Value gateway = new Value() {
        public String get() { return server(); }
    };
    public static final Value appKey = new Value() {
        public String get() { return "privacyknight"; }
    };
    public static final Value qbIndex = new Value() {
        public String get() { return "1"; }
    };

    /** Face model zip (FaceModelDownloader). */
    public static String faceModelUrl() { return server() + "/apk/promote/face_model.zip"; }
    /** Face upload base, followed by "faceLogin/upload.htm" (FaceUploader). */
    public static String faceUploadBase() { return server() + "/"; }
    /** Log file upload (the uploader stand-in). */
    public static String logUploadUrl() { return server() + "/log/upload.do"; }
    /** Realtime log (RealtimeUploader). */
    public static String realtimeLogUrl() { return server() + "/log/push2.do"; }

    public String getAppKey() { return appKey.get(); }

    public String getIdentifier() { return "privacyknight_android"; }

    public static final class Keys {
        /** Key name handed to the static data encryption component. */
        public static String getStaticKey() { return "privacyknight_static"; }
    }
}
