/*
 * Wraps an AdView and reacts to its ad events through one listener installed in the constructor.
 * Every callback logs in debug mode and then defers to the base listener. A failed load also
 * removes the view from its parent and, unless the error is a network error, adds 100 to the
 * shared banner count.
 */
package com.ralderel.cafedroid.ads.admob;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralderel.cafedroid.ads.AdsBanner;

public class AdMobAdsBanner extends AdsBanner
{
    private static final String TAG = AdMobAdsBanner.class.getSimpleName();
    
    private final ViewGroup parent;
    private final AdView adView;
    
    public AdMobAdsBanner(Context context, ViewGroup parent, AdView adView)
    {
        super(context);
        this.parent = parent;
        this.adView = adView;
        // listener is a field initializer, so it is already assigned when this constructor body
        // runs.
        adView.setAdListener(listener);
    }

    /* ****** AdListener ********************************************************/    
    
    final AdListener listener = new AdListener()
    {
        @Override
        public void onAdLoaded() 
        {
            if (debug)
                Log.v(TAG,"AdListener.onAdLoaded");
            
            super.onAdLoaded();
        }        
        @Override
        public void onAdFailedToLoad(int errorCode) 
        {
            if (debug)
                Log.v(TAG,"AdListener.onAdFailedToLoad="+errorCode);

            // network errors do not penalize the banner count
            if ( errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR )
            {
                adMobBannerCount += 100;
            }
            
            // Drops the failed view from the layout so it no longer takes space there.
            parent.removeView(adView);
            super.onAdFailedToLoad(errorCode);
        }
        @Override
        public void onAdClosed() 
        {
            if (debug)
                Log.v(TAG,"AdListener.onAdClosed");

            super.onAdClosed();
        }        
        @Override
        public void onAdLeftApplication() 
        {
            if (debug)
                Log.v(TAG,"AdListener.onAdLeftApplication");

            super.onAdLeftApplication();
        }        
        @Override
        public void onAdOpened() 
        {
            if (debug)
                Log.v(TAG,"AdListener.onAdOpened");

            super.onAdOpened();
        }        
    };    
}
