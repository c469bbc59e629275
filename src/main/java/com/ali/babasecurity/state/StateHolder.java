/*
 * One global int, 0 until set; volatile makes writes visible across threads, but a get followed by
 * a set is not atomic.
 */
package com.ali.babasecurity.state;

public final class StateHolder {
    private static volatile int state = 0;

    public static final int getState() {
        return state;
    }

    public static final void setState(int state) {
        StateHolder.state = state;
    }
}
