/*
 * Stand-in for Google Mobile Ads' AdView: a placeholder banner, a grey "Ad" text of its AdSize,
 * that shows in the layout it is added to and tells its listener it loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Banner placeholder. Every load succeeds; the report reaches the listener through the main
 * looper.
 */
public class AdView extends TextView
{
    private static final String TAG = AdView.class.getSimpleName();

    // Reports go through the main looper, so a listener set right after loadAd (as AdMob does)
    // still hears them, and loads asked from other threads report on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile AdListener listener = null;
    private volatile String adUnitId = null;

    public AdView(Context context)
    {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize)
    {
        final float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(
                adSize.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(adSize.width * density),
                Math.round(adSize.height * density)));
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
}
