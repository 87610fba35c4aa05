/*
 * Keeps one counter for the whole process, and next() can be called from any thread.
 */
package com.lorvaza.sfxclashroyale;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents: a new one on each call, so that two PendingIntents
 * whose intents differ only in extras are not taken for the same one.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // incrementAndGet gives each caller a distinct value: the first call returns 1, the second
        // returns 2.
        return last.incrementAndGet();
    }
}
