/*
 * Generates increasing int ids from one process-wide atomic counter.
 */
package com.ellador.lagudianpiesesha;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        // The first id is 1. Concurrent callers never get the same value.
        return lastId.incrementAndGet();
    }
}
