/*
 * Stand-in for the Amazon Mobile Ads' Ad: the ad (banner or interstitial) an AdListener callback
 * is about.
 */
package com.amazon.device.ads;

/**
 * An ad that reports to an {@link AdListener}.
 */
public interface Ad
{
}
