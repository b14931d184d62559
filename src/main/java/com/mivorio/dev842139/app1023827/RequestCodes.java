package com.mivorio.dev842139.app1023827;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct per call and across restarts. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet() & 0x7fffffff;
    }
}
