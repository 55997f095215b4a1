package com.garnevia.lagudidikempotoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two intents
 * replace each other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
