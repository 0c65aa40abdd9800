/*
 * Counts process-wide from 0 upward, so the first code is 1 and every call gets a new value.
 */
package com.miritix.akon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in their extras are not
 * taken for one another.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {

        // Atomic, so concurrent callers never share a code until the counter wraps past
        // Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
