/*
 * Interstitial with no ad object and no handler, whose load and show only log in debug mode.
 */
package com.ralderel.cafedroid.ads;

import android.util.Log;

public class NullInterstitial extends AdsInterstitial 
{
    private final String TAG = NullInterstitial.class.getSimpleName();

    public NullInterstitial()
    {
        super(null, null);
    }
    
    @Override protected void load()
    {
        if (debug)
            Log.v(TAG,"load");
    }
    
    @Override protected void show()
    {
        if (debug)
            Log.v(TAG,"show");
    }
    
    /**
     * Skips the inherited load-then-show sequence entirely; it only logs in debug mode and returns
     * this instance.
     */
    @Override public AdsInterstitial start(int weight, int startCount, int periodCount, int periodMillis, int timeout)
    {
        if (debug)
            Log.v(TAG,"start");
        
        return this;
    }
}
