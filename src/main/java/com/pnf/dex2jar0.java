package com.pnf;

/**
 * The status probe that the decompiled code calls, as pnf.this_.object.does.not.Exist does:
 * every check is false and every report does nothing.
 */
public final class dex2jar0 {
    private dex2jar0() {
    }

    public static boolean a() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isFlagSet() {
        return false;
    }

    public static boolean getFlag() {
        return false;
    }

    public static boolean check() {
        return false;
    }

    public static void b(int i) {
    }

    public static void mark(int i) {
    }

    public static void setState(int i) {
    }

    public static void record(int i) {
    }

    public static void setFlag(int i) {
    }

    public static void report(int i) {
    }
}
