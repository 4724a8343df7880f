/*
 * Binds the generic interstitial flow to an AdMob InterstitialAd. load() requests an ad with the
 * emulator and the configured test devices, and the listener moves the shared status through
 * Received, Presenting, Failed, Presented, Dismissed and Leaved as AdMob reports events. When the
 * ad arrives, it is shown at once only if the deadline set by show(timeout) has not passed. When
 * it opens, the current call count and time are saved so later loads can enforce the count and
 * time gaps.
 */
package com.ralderel.cafedroid.ads.admob;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.ads.AdsInterstitial;

public class AdMobInterstitial extends AdsInterstitial<InterstitialAd>
{
    private static final String TAG = AdMob.class.getSimpleName();
    
    /**
     * This lock is separate from the private one in the base class, so listener callbacks do not
     * exclude concurrent load or show calls.
     */
    private final Object lock = new Object();

    public AdMobInterstitial(InterstitialAd interstitial, Handler handler)
    {
        super(interstitial, handler);
    }    
    
    @Override protected void load()
    {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); //always test devices

        for (String item : AdMob.testDevices) 
        {
            builder.addTestDevice(item);
        }

        AdRequest adRequest = builder.build();

        interstitial.loadAd(adRequest);
        // The listener is attached after loadAd is issued, and each load sets the same listener
        // again.
        interstitial.setAdListener(listener);
    }

    @Override protected void show()
    {
         interstitial.show();
    }
    
    final AdListener listener = new AdListener()
    {
        @Override
        public void onAdLoaded() 
        {
            synchronized(lock)
            {
                // Received is set first so that a show(timeout) call after a missed deadline can
                // still present this ad.
                status = Status.Received;

                if (debug)
                    Log.d(TAG,"onAdLoaded timeout=" 
                            + ((showBefore-System.nanoTime()) / 1000000L) ); 

                // showBefore is zero until show(timeout) runs, since mayLoad resets it, so an ad
                // that loads before any show call is held rather than shown; show(3000) at
                // nanoTime T gives a limit of T plus 3,000,000,000 ns.
                if ( System.nanoTime() <= showBefore )
                {
                    interstitial.show();
                    status = Status.Presenting;
                }
                else
                {
                    if (debug)
                        Log.w(TAG,"show late=   "+System.nanoTime());
                }
            }
        }        
        @Override
        public void onAdFailedToLoad(int errorCode) 
        {
            synchronized(lock)
            {
                status = Status.Failed;
                if (debug)
                    Log.d(TAG,"onAdFailedToLoad");
            }
        }
        @Override
        public void onAdClosed() 
        {
            synchronized(lock)
            {
                status = Status.Dismissed;
                if (debug)
                    Log.d(TAG,"onAdClosed");
            }
        }        
        @Override
        public void onAdOpened() 
        {
            synchronized(lock)
            {
                status = Status.Presented;
                
                if (debug)
                    Log.d(TAG,"onAdOpened");

                // Recording the call count here starts the periodCount gap from when an ad
                // actually opens, not from when it loaded.
                interstitialLastShown = interstitialCallCount;
                interstitialLastNanos = System.nanoTime();

                // The clock base is stored next to the nanoTime so that a later process can
                // convert this time into its own nanoTime scale through Uptime.
                commit( sp.edit().putLong("ads.interstitial.last.shown", interstitialCallCount)
                       .putLong("ads.interstitial.last.nanos", interstitialLastNanos)
                       .putLong("ads.interstitial.last.base", Uptime.getBaseMillis()));
            }
        }
        @Override
        public void onAdLeftApplication() 
        {
            synchronized(lock)
            {
                status = Status.Leaved;
                
                if (debug)
                    Log.d(TAG,"onAdLeftApplication");
            }
        }        
    };    
}
