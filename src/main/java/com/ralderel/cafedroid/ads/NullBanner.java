/*
 * Banner built with a null context and no ad view; in debug mode it only logs its construction.
 */
package com.ralderel.cafedroid.ads;

import android.util.Log;

public class NullBanner extends AdsBanner 
{
    private final String TAG = NullBanner.class.getSimpleName();

    public NullBanner() 
    {
        super(null);
        
        if (debug)
            Log.v(TAG,"constructor");
    }
}
