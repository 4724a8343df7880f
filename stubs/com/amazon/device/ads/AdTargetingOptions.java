/*
 * Stand-in for the Amazon Mobile Ads' AdTargetingOptions: the floor price a banner load asks for;
 * the placeholder logs it.
 */
package com.amazon.device.ads;

/**
 * Targeting of one banner load.
 */
public class AdTargetingOptions
{
    volatile long floorPrice = 0;

    public void setFloorPrice(long floorPrice)
    {
        this.floorPrice = floorPrice;
    }
}
