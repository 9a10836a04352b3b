/*
 * Hands out increasing integers from one shared atomic counter, so callers on different threads
 * each get a distinct value.
 */
package com.valvoria.school;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process, so two PendingIntents for equal
 * intents never share (and overwrite) each other's extras.
 */
public final class RequestCodes {
    /**
     * The first call to next returns 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
