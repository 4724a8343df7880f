package com.welmeria.retweet.download;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmeria.retweet.App;
import com.ralderel.cafedroid.util.AlarmTimer;

public class ConnectivityChangeAlarmTimer extends AlarmTimer
{
    private static final String TAG=ConnectivityChangeAlarmTimer.class.getSimpleName();

    /**
     * Both sets share id, action and the 15-minute interval. They differ only in a first alarm
     * after 123 ms versus 15 minutes, and register picks between them by time since the last sync.
     */
    private static final Alarm[] alarmsLater=new Alarm[]
    {
        new Alarm( 1, "com.welmeria.retweet.DOWNLOAD_TWEETS", true,  
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES),
    };

    private static final Alarm[] alarmsNow=new Alarm[]
    {
        new Alarm( 1, "com.welmeria.retweet.DOWNLOAD_TWEETS", true,  
                    123L, AlarmManager.INTERVAL_FIFTEEN_MINUTES),
    };
    
    public ConnectivityChangeAlarmTimer()
    {
        if (debug) Log.d(TAG, "AlarmTimer()");
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        if (debug) Log.v(TAG, "onReceive");
        if (App.isOnline())
        {
            // getLastSync must return a System.nanoTime value, or dt has no meaning. The threshold
            // is 900000000000 ns = 900 s = 15 minutes.
            final long dt=System.nanoTime()-App.twitterDownloadTask.getLastSync();
            // download right away if the last sync is 15 minutes (in nanoseconds) old or more
            register(ctx,dt>=900000000000L);
        }
        else
        {
            // When offline, the repeating download alarm is cancelled until connectivity returns.
            unregister(ctx);
        }
    }

    public static void register(Context ctx, boolean now)
    {
        if (debug) Log.v(TAG, "register now="+now);

        registerAlarms(ctx, now?alarmsNow:alarmsLater);
    }

    public static void unregister(Context ctx)
    {
        if (debug) Log.v(TAG, "unregister");

        // both alarm sets use the same id and action
        cancelAlarms(ctx, alarmsNow);
    }
}
