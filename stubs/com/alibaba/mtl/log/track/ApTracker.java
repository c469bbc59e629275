package com.alibaba.mtl.log.track;

/**
 * Stand-in for the mtl access-point tracker: start and stop set whether it runs.
 */
public class ApTracker {
    private static final ApTracker INSTANCE = new ApTracker();
    private volatile boolean running;

    public static ApTracker getInstance() {
        return INSTANCE;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
