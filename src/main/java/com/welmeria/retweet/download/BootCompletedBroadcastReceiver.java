package com.welmeria.retweet.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG=BootCompletedBroadcastReceiver.class.getSimpleName();
    private final boolean debug=Debug.isDebuggable();
    
    @Override
    public void onReceive(Context ctx, Intent i)
    {
        String action=i.getAction();
        
        if (debug) Log.d(TAG, "onReceive() action="+action);
        
        // Whatever action arrives, it only goes to the log and is then turned into the app's
        // CONNECTIVITY_CHANGE broadcast.
        Intent ccI=new Intent("com.welmeria.retweet.CONNECTIVITY_CHANGE");
        ctx.sendBroadcast(ccI);
    }
}
