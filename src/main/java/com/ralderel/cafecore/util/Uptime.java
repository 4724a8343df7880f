package com.ralderel.cafecore.util;

/**
 * Carries System.nanoTime() values across processes. nanoTime has an arbitrary origin per process
 * (on Android, the boot), so a saved value means nothing to a later process unless the wall-clock
 * time of that origin (the base) was saved with it.
 */
public class Uptime
{
    private final long savedBaseMillis;

    /**
     * @param savedBaseMillis getBaseMillis() of the process that saved the values; 0 = unknown
     */
    public Uptime(long savedBaseMillis)
    {
        this.savedBaseMillis = savedBaseMillis;
    }

    /**
     * @return wall-clock millis at nanoTime 0 of this process
     */
    public static long getBaseMillis()
    {
        return System.currentTimeMillis() - System.nanoTime() / 1000000L;
    }

    /**
     * @param savedNanoTime a nanoTime value of the process that saved the base
     * @return the same instant in this process's nanoTime scale; 0 stays 0 (unset), and with an
     *         unknown base the value is taken as already in this scale
     */
    public long adjust(long savedNanoTime)
    {
        if (savedNanoTime == 0 || savedBaseMillis == 0)
        {
            return savedNanoTime;
        }
        return savedNanoTime + (savedBaseMillis - getBaseMillis()) * 1000000L;
    }

    /**
     * @return wall-clock millis of a nanoTime value of this process
     */
    public static long getTimeMillis(long nanoTime)
    {
        return getBaseMillis() + nanoTime / 1000000L;
    }
}
