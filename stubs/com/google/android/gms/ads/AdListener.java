/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks of a banner or interstitial; by
 * default each one only logs, subclasses override what they need.
 */
package com.google.android.gms.ads;

import android.util.Log;

/**
 * Ad events. The stand-in ads call them on the main thread.
 */
public abstract class AdListener
{
    private static final String TAG = AdListener.class.getSimpleName();

    public void onAdLoaded()
    {
        Log.v(TAG, "onAdLoaded");
    }

    public void onAdFailedToLoad(int errorCode)
    {
        Log.v(TAG, "onAdFailedToLoad=" + errorCode);
    }

    public void onAdOpened()
    {
        Log.v(TAG, "onAdOpened");
    }

    public void onAdClosed()
    {
        Log.v(TAG, "onAdClosed");
    }

    public void onAdLeftApplication()
    {
        Log.v(TAG, "onAdLeftApplication");
    }
}
