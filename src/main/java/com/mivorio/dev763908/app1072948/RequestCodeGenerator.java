package com.mivorio.dev763908.app1072948;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        // The counter is atomic, so callers on different threads get distinct codes until the int
        // wraps past Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
