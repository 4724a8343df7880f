/*
 * Tests DelayBarrier against System.nanoTime. The first await returns 0 at once, and the next
 * await on the same barrier lasts at least the 80 ms delay. With an interrupt pending, the lax
 * barrier (second argument false) returns long before its 5000 ms, while the strict one still
 * waits its 80 ms.
 */
package com.ralderel.cafecore.util.concurrent;

import static org.junit.Assert.*;

import org.junit.Test;

public class DelayBarrierTest
{
    private static long millisSince(long start)
    {
        return (System.nanoTime() - start) / 1000000L;
    }

    @Test
    public void consecutiveAwaitsAreSpacedAndOnlyStrictWaitsThroughInterrupts()
    {
        final DelayBarrier barrier = new DelayBarrier(80);
        assertEquals(0, barrier.await());
        long start = System.nanoTime();
        barrier.await();
        assertTrue(millisSince(start) >= 80);

        final DelayBarrier lax = new DelayBarrier(5000, false, 0);
        lax.await();
        start = System.nanoTime();
        Thread.currentThread().interrupt();
        lax.await();
        assertTrue(millisSince(start) < 4000);
        // Thread.interrupted() checks that the flag is still set and also clears it, so the strict
        // case and any later test start without an interrupt.
        assertTrue(Thread.interrupted());

        final DelayBarrier strict = new DelayBarrier(80, true, 0);
        strict.await();
        start = System.nanoTime();
        Thread.currentThread().interrupt();
        strict.await();
        assertTrue(millisSince(start) >= 80);
        assertTrue(Thread.interrupted());
    }

    /**
     * A spread below zero only ever shortens the delay: with none, no await waits. Spreads over
     * 2147 ms do not fit an int of nanoseconds.
     */
    @Test
    public void aNegativeSpreadNeverAddsAWait()
    {
        final DelayBarrier barrier = new DelayBarrier(0, false, -5000);
        final long start = System.nanoTime();
        for (int i = 0; i < 8; i++)
        {
            barrier.await();
        }
        // Eight awaits with no delay and a spread of -5000 finish under a second, so the spread
        // added no waiting.
        assertTrue(millisSince(start) < 1000);
    }
}
