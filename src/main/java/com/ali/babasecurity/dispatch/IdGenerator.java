/*
 * Hands out process-wide sequence numbers 0, 1, 2 and so on; AtomicLong keeps them unique across
 * threads.
 */
package com.ali.babasecurity.dispatch;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {
    private static AtomicLong counter = new AtomicLong(0L);

    public static long next() {
        return counter.getAndIncrement();
    }
}
