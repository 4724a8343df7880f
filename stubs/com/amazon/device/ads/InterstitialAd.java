/*
 * Stand-in for the Amazon Mobile Ads' InterstitialAd: it loads and reports loaded; showAd()
 * reports dismissed, as if the user closed the ad at once. Nothing is drawn.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Interstitial placeholder. Its reports reach the listener through the main looper.
 */
public class InterstitialAd implements Ad
{
    private static final String TAG = InterstitialAd.class.getSimpleName();

    // Posting keeps the reports out of the caller's own call: AmazonAdInterstitial calls showAd
    // inside onAdLoaded and sets its status after it returns, before the dismissal must arrive.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile AdListener listener = null;

    public InterstitialAd(Context context)
    {
        // Nothing is drawn, so the context is not kept.
    }

    public void setListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd()
    {
        if (AdRegistration.logging)
            Log.d(TAG, "loadAd appKey=" + AdRegistration.appKey);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdLoaded(InterstitialAd.this, new AdProperties());
            }
        });
    }

    public void showAd()
    {
        if (AdRegistration.logging)
            Log.d(TAG, "showAd");

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdDismissed(InterstitialAd.this);
            }
        });
    }
}
