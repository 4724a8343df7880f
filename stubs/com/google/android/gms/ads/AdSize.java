/*
 * Stand-in for Google Mobile Ads' AdSize: the banner sizes AdMob asks for, in dp; the placeholder
 * AdView takes its layout size from them.
 */
package com.google.android.gms.ads;

/**
 * Size of a banner in dp. A negative width fills the parent's width.
 */
public class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    private AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
