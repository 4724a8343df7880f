/*
 * Stand-in for the Amazon Mobile Ads' AdProperties: what a loaded ad tells about itself; the
 * callers read nothing from it.
 */
package com.amazon.device.ads;

/**
 * Properties of a loaded ad, handed to {@link AdListener#onAdLoaded(Ad, AdProperties)}.
 */
public class AdProperties
{
}
