/*
 * Stand-in for the Tappx SDK's TAPPXAdInterstitial: loads a placeholder interstitial and shows it
 * as soon as it loaded; the listener hears loaded, opened, then closed.
 */
package com.tappx;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Tappx interstitials, shown through a Google InterstitialAd.
 */
public class TAPPXAdInterstitial
{
    public static void ConfigureAndShow(Activity activity, String appKey, final AdListener listener)
    {
        final InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(appKey);
        interstitial.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                listener.onAdLoaded();
                // Loading and showing are one call here, so the ad goes on screen once loaded.
                interstitial.show();
            }

            @Override
            public void onAdOpened()
            {
                listener.onAdOpened();
            }

            @Override
            public void onAdClosed()
            {
                listener.onAdClosed();
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }
}
