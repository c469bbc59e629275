package com.yunos.faceunlock;

/**
 * Stand-in for the YunOS face SDK's global holder: a singleton with one slot (a) for the host
 * application's hook object. The SDK defines the hook with no methods.
 */
public final class f {
    private static final f instance = new f();

    public a_2 a;

    public static f a() {
        return instance;
    }

    public interface a_2 {
    }
}
