package com.ralderel.cafecore.util.concurrent;

import com.ralderel.cafecore.util.Range;

/**
 * DelayBarrier is a delay barrier that could be use to delay process, enforcing a minimum delay between
 * consecutive awaits.
 *
 */
public class DelayBarrier
{
  private final Object lock = new Object();
  private volatile long next = 0;
  private volatile int count = 0;

  private final boolean strict;
  private final long nanos;
  private final Range gauss;

  public DelayBarrier(int millis)
  {
    this(millis, false, 0);
  }

  public DelayBarrier(int millis, boolean strict, int gaussMillis)
  {
    this.strict = strict;
    this.nanos = (millis * 1000000L);
    long gaussNanos = (gaussMillis * 1000000L);
    // The range spans 0 to gaussNanos, whichever sign gaussMillis has.
    this.gauss = gaussMillis == 0 ? null : Range.getInstance(
        Math.min(0L, gaussNanos),
        Math.max(0L, gaussNanos)
    );
  }

  /**
   *
   * @return milliseconds spent waiting in this call (0 means no wait was needed)
   */
  public int await()
  {
    synchronized (this.lock)
    {
      long start = System.nanoTime();
      long time = start;
      boolean interrupted = false;

      while (time < this.next)
      {
        // Splits the remaining time for wait(ms, ns), with ns in 0..999999. For example, 2,500,000
        // ns gives 2 ms and 500,000 ns.
        long diff = (this.next - time);
        long ms = (diff / 1000000L);
        int ns = (int) (diff % 1000000L);
        try
        {
          this.lock.wait(ms, ns);
        } catch (InterruptedException e)
        {
          // Non-strict mode stops waiting on interrupt. Strict mode keeps waiting. Either way the
          // interrupt flag is restored when the wait ends.
          interrupted = true;
          if (!this.strict)
          {
            break;
          }
        }
        time = System.nanoTime();
      }
      if (interrupted)
      {
        Thread.currentThread().interrupt();
      }
      long random = this.gauss == null ? 0 : this.gauss.nextGaussian();
      // The next deadline counts from when this call passes, not from the previous deadline.
      this.next = time + this.nanos + random;

      this.count++;

      return (int) ((time - start) / 1000000L);
    }
  }
}
