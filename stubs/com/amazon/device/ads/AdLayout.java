/*
 * Stand-in for the Amazon Mobile Ads' AdLayout: a placeholder banner, a grey "Ad" text, that
 * shows in the layout it is added to and tells its listener each load succeeded.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Banner placeholder. Every load succeeds; the report reaches the listener through the main
 * looper.
 */
public class AdLayout extends TextView implements Ad
{
    private static final String TAG = AdLayout.class.getSimpleName();

    // AmazonAdAdsBanner reloads from its timer thread; reports still arrive on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile AdListener listener = null;

    public AdLayout(Context context)
    {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdTargetingOptions options)
    {
        if (AdRegistration.logging)
            Log.d(TAG, "loadAd appKey=" + AdRegistration.appKey + " floorPrice=" + options.floorPrice);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final AdListener current = listener;
                if (current != null)
                    current.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
    }

    /**
     * Drops the listener, so a load still on its way reports to no one.
     */
    public void destroy()
    {
        listener = null;
    }
}
