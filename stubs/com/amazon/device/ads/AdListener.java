/*
 * Stand-in for the Amazon Mobile Ads' AdListener: the callbacks of a banner or interstitial.
 */
package com.amazon.device.ads;

/**
 * Ad events. The stand-in ads call them on the main thread.
 */
public interface AdListener
{
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
