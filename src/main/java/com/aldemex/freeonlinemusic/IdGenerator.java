/*
 * Returns consecutive ints from one atomic counter, so callers on any thread get distinct codes;
 * the 24-bit mask keeps the seed between 0 and 16777215.
 */
package com.aldemex.freeonlinemusic;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes; seeded from the clock so codes of an earlier run differ. */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    static int next() { return NEXT.getAndIncrement(); }
}
