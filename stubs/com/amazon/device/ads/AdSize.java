/*
 * Stand-in for the Amazon Mobile Ads' AdSize: the two banner sizes AmazonAd picks between; the
 * placeholder banner does not read them.
 */
package com.amazon.device.ads;

/**
 * Banner size: SIZE_AUTO fits the screen, SIZE_300x50 is a fixed slot.
 */
public class AdSize
{
    public static final AdSize SIZE_AUTO = new AdSize();
    public static final AdSize SIZE_300x50 = new AdSize();

    private AdSize()
    {
        // Only the two constants exist.
    }
}
