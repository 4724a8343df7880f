/*
 * Answers every broadcast it receives, whatever its action, by sending the app's own
 * connectivity-change broadcast; the incoming action is only logged, in debuggable builds.
 */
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
    public void onReceive(Context ctx, Intent intent)
    {
        String action=intent.getAction();
        
        if (debug) Log.d(TAG, "onReceive() action="+action);
        
        ctx.sendBroadcast(new Intent("com.welmeria.retweet.CONNECTIVITY_CHANGE"));
    }
}
