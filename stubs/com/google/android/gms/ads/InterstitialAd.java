/*
 * Stand-in for Google Mobile Ads' InterstitialAd: it loads and reports loaded; show() reports
 * opened, then closed, as if the user dismissed the ad at once. Nothing is drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Interstitial placeholder. Its reports reach the listener through the main looper.
 */
public class InterstitialAd
{
    private static final String TAG = InterstitialAd.class.getSimpleName();

    // Posting keeps the reports out of the caller's own call: AdMob sets the listener after
    // loadAd, and sets its status after show() returns, before the opened report must arrive.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile AdListener listener = null;
    private volatile String adUnitId = null;

    public InterstitialAd(Context context)
    {
        // Nothing is drawn, so the context is not kept.
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        Log.d(TAG, "loadAd unit=" + adUnitId + " " + request);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdLoaded();
            }
        });
    }

    public void show()
    {
        Log.d(TAG, "show unit=" + adUnitId);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdOpened();
            }
        });
        // A second post, so the ad counts as on screen between the two reports.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdClosed();
            }
        });
    }
}
