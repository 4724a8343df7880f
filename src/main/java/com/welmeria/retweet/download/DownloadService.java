package com.welmeria.retweet.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.welmeria.retweet.MainActivity;
import com.welmeria.retweet.R;
import com.ralderel.cafedroid.app.NotificationBuilder;
import com.ralderel.cafedroid.services.LocalService;
import com.ralderel.cafedroid.services.LocalServiceConnection;

/**
 * Download service.<br>
 * 
 * This service runs in the foreground so the process priority stays raised
 * while the host activity is not visible.
 * It also provides the method to notify that there are new tweets.
 */
public class DownloadService extends LocalService
{
    private static final String TAG=DownloadService.class.getName();

    private static final int TWEETS_LED_COLOR=Color.BLUE;
    /**
     * These static fields are set only once the service connects. Until then mgr is null and
     * notifyNewTweets does nothing.
     */
    private static volatile LocalServiceConnection connection=null;
    private static volatile DownloadService keep=null;
    private static volatile NotificationManager mgr=null;


    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    public Notification buildNotification()
    {
        final NotificationBuilder nb=new NotificationBuilder(this);
        final String ticker=getString(R.string.app_name)+" - "+getString(R.string.notify_keep_ticker);

        nb.setSmallIcon(R.drawable.ic_notification).
            setTicker(ticker).
            setContentTitle(ticker).
            setContentText(getString(R.string.notify_keep_text)).
            setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,MainActivity.class), 0)).
            setAutoCancel(false);
        
        return nb.getNotification();
    }

    public static void connect(Context ctx)
    {
        // The application context is used so the binding does not depend on the lifetime of the
        // calling activity.
        final Context context=ctx.getApplicationContext();
        
        connection=new LocalServiceConnection(context,DownloadService.class)
        {
            @Override
            public void onConnected(LocalService service)
            {
                mgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                
                keep=(DownloadService)service;
                
                final Notification n=keep.buildNotification();
                // The foreground notification id differs from the new-tweets id 7654321, so
                // neither notification replaces the other.
                keep.startForeground(1234567, n);
            }
        };
        
        connection.bindService();
    }
    
    /**
     * This only leaves the foreground state and removes its notification. The binding stays, and
     * keep and mgr stay set, so notifyNewTweets still posts afterwards.
     */
    public static void disconnect()
    {
        if (keep!=null)
        {
            keep.stopForeground(true);
        }
    }
    
    /**
     * Notify that there are new tweets to be seen<br>
     * The ticker says there are new tweets and it's added to
     * the notification bar.<br>
     * Selecting it opens the main activity, where the
     * user can see the new tweets.<br>
     * <br>
     * The notification blinks.<br>
     * 
     * @param context context used to build the notification
     */
    public static void notifyNewTweets(final Context context)
    {
        // Nothing is shown before the first connect() has completed.
        if (mgr!=null)
        {
            final NotificationBuilder nb=new NotificationBuilder(context);
            final String ticker=context.getString(R.string.app_name)+" - "+context.getString(R.string.notify_tweets_text);
            nb.setSmallIcon(R.drawable.ic_notification_tweets).
                setTicker(ticker).
                setContentTitle(ticker).
                setContentText(context.getString(R.string.notify_tweets_text)).
                setContentIntent(PendingIntent.getActivity(
                    context, 
                    0, 
                    new Intent(context,MainActivity.class), 
                    0)).
                setAutoCancel(true).
                setLights(TWEETS_LED_COLOR, 1234, 1234);
            final Notification n=nb.getNotification();

            // Reusing the fixed id 7654321 replaces an earlier new-tweets notification instead of
            // stacking another.
            mgr.notify(7654321, n);

            // The main activity's list is refreshed after the notification is posted.
            MainActivity.notifyDataSetChanged();
        }
    }
}
