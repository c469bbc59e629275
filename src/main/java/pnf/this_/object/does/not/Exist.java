/*
 * Static hooks that do nothing: check methods return false and void methods have empty bodies, so
 * callers' reportStatus(checkEnvironment() ? 1 : 0) always passes 0 to a no-op.
 */
package pnf.this_.object.does.not;

import unnamed.Marker;

public class Exist {
    /**
     * Not written by any method shown here.
     */
    public static int status = 0;

    public void testdex2jarcrash(byte value, @Marker int i){
    }

    public static void reportStatus(int i){
    }

    public static boolean checkEnvironment() {
        return false;
    }

    public static void mark(int i) {
    }

    public static boolean check() {
        return false;
    }

    public static boolean a() {
        return false;
    }

    public static void b(int i) {
    }
}
