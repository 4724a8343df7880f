/*
 * Stand-in for the Amazon Mobile Ads' DefaultAdListener: an AdListener whose callbacks only log;
 * subclasses override what they need.
 */
package com.amazon.device.ads;

import android.util.Log;

/**
 * AdListener that logs every event.
 */
public class DefaultAdListener implements AdListener
{
    private static final String TAG = DefaultAdListener.class.getSimpleName();

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties)
    {
        Log.v(TAG, "onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error)
    {
        Log.v(TAG, "onAdFailedToLoad=" + error.getMessage());
    }

    @Override
    public void onAdExpanded(Ad ad)
    {
        Log.v(TAG, "onAdExpanded");
    }

    @Override
    public void onAdCollapsed(Ad ad)
    {
        Log.v(TAG, "onAdCollapsed");
    }

    @Override
    public void onAdDismissed(Ad ad)
    {
        Log.v(TAG, "onAdDismissed");
    }
}
