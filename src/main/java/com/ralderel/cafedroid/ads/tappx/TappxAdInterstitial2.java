/*
 * Runs a Tappx interstitial whose type parameter is the Activity itself, so the interstitial field
 * holds the activity given to the Tappx helper. load passes that activity, Ads.idt and the
 * listener to TAPPXAdInterstitial.ConfigureAndShow, and show does nothing. The listener sets
 * status to Received, Presenting, Presented, Dismissed, Leaved or Failed under a lock static to
 * this class.
 */
package com.ralderel.cafedroid.ads.tappx;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsInterstitial;
import com.tappx.TAPPXAdInterstitial;

public class TappxAdInterstitial2  extends AdsInterstitial<Activity>
{
    private static final String TAG = TappxAdInterstitial2.class.getSimpleName();

    private static final Object lock = new Object();

    final AdListener listener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            synchronized (lock)
            {
                // Received is overwritten by Presenting within the same lock, so code that
                // synchronizes on lock never sees Received from this callback.
                status = Status.Received;
                if (debug)
                {
                    // Prints the milliseconds left before showBefore, truncated, and negative when
                    // the load came after it.
                    Log.d(TAG, "onAdLoaded timeout=" + (showBefore - System.nanoTime()) / 1_000_000);
                }

                status = Status.Presenting;
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            synchronized (lock)
            {
                status = Status.Failed;
                if (debug)
                {
                    Log.d(TAG, "onAdFailedToLoad");
                }
            }
        }

        @Override
        public void onAdClosed()
        {
            synchronized (lock)
            {
                status = Status.Dismissed;

                if (debug)
                {
                    Log.d(TAG, "onAdClosed");
                }
            }
        }

        @Override
        public void onAdLeftApplication()
        {
            synchronized (lock)
            {
                status = Status.Leaved;
                if (debug)
                {
                    Log.d(TAG, "onAdLeftApplication");
                }
            }
        }

        @Override
        public void onAdOpened()
        {
            synchronized (lock)
            {
                status = Status.Presented;

                if (debug)
                {
                    Log.d(TAG, "onAdOpened");
                }
                // Records the show in the shared fields and under the same three preference keys
                // the Amazon interstitial writes, so shows from both networks land in one record.
                interstitialLastShown = interstitialCallCount;
                interstitialLastNanos = System.nanoTime();

                commit(sp.edit()
                        .putLong("ads.interstitial.last.shown", interstitialCallCount)
                        .putLong("ads.interstitial.last.nanos", interstitialLastNanos)
                        .putLong("ads.interstitial.last.base", Uptime.getBaseMillis()));
            }
        }

    };

    public TappxAdInterstitial2(Activity interstitial, Handler handler)
    {
        super(interstitial, handler);
    }

    @Override
    protected void load()
    {
        // Ads.idt is read on every load rather than the key cached by TappxAd.init.
        TAPPXAdInterstitial.ConfigureAndShow(interstitial, Ads.idt, listener);
    }

    @Override
    protected void show()
    {
    }

}
