/*
 * Hands out codes from one process-wide atomic counter, so concurrent callers never get the same
 * one.
 */
package com.valronex.anggacandracovermusikmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in extras compare equal, so each
 * PendingIntent gets a fresh code. The counter starts from the clock, so a new process does not
 * repeat codes of PendingIntents an earlier one may have left alive.
 */
public final class IdGenerator {

    /**
     * The mask keeps the low 30 bits of the seconds, so the start is at most 1073741823, leaving
     * over a billion codes before int overflow.
     */
    private static final AtomicInteger NEXT =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF));

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.incrementAndGet();
    }
}
