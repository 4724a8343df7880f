package com.ralderel.cafecore.util;

import java.util.Random;

/**
 * A closed range of longs that draws gaussian values inside it.
 */
public class Range
{
    private final long min;
    private final long max;
    private final Random random = new Random();

    private Range(long min, long max)
    {
        this.min = min;
        this.max = max;
    }

    public static Range getInstance(long min, long max)
    {
        return new Range(min, max);
    }

    /**
     * @return a normally distributed value centred in the range, with the range spanning six
     *         standard deviations; draws outside it are drawn again
     */
    public long nextGaussian()
    {
        final double mean = (min + max) / 2.0;
        final double sigma = (max - min) / 6.0;
        for (;;)
        {
            final long value = Math.round(mean + sigma * random.nextGaussian());
            if (value >= min && value <= max)
            {
                return value;
            }
        }
    }
}
