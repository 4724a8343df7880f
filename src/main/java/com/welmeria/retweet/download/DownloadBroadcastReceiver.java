/*
 * Starts a download through App.startDownload(true) on every broadcast it receives, without
 * reading the intent, and logs only in debuggable builds.
 */
package com.welmeria.retweet.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmeria.retweet.App;
import com.ralderel.cafecore.os.Debug;

public class DownloadBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG=DownloadBroadcastReceiver.class.getSimpleName();
    private final boolean debug=Debug.isDebuggable();
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (debug) Log.d(TAG, "onReceive()");
        
        App.startDownload(true);
    }
}
