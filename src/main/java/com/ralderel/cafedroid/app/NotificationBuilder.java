/*
 * Forwards each setter to one wrapped Notification.Builder and returns this, so calls chain in any
 * order before getNotification asks that builder for the finished Notification.
 */
package com.ralderel.cafedroid.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Chained notification setters on Notification.Builder (no channel: the app targets SDK below 26).
 */
public class NotificationBuilder
{
    private final Notification.Builder builder;

    public NotificationBuilder(Context context)
    {
        this.builder = new Notification.Builder(context);
    }

    public NotificationBuilder setSmallIcon(int icon)
    {
        builder.setSmallIcon(icon);
        return this;
    }

    public NotificationBuilder setTicker(CharSequence ticker)
    {
        builder.setTicker(ticker);
        return this;
    }

    public NotificationBuilder setContentTitle(CharSequence title)
    {
        builder.setContentTitle(title);
        return this;
    }

    public NotificationBuilder setContentText(CharSequence text)
    {
        builder.setContentText(text);
        return this;
    }

    public NotificationBuilder setContentIntent(PendingIntent intent)
    {
        builder.setContentIntent(intent);
        return this;
    }

    public NotificationBuilder setAutoCancel(boolean autoCancel)
    {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /**
     * The colour is ARGB and the on and off times are in milliseconds; all three pass straight
     * through unchecked.
     */
    public NotificationBuilder setLights(int argb, int onMs, int offMs)
    {
        builder.setLights(argb, onMs, offMs);
        return this;
    }

    /**
     * The builder is kept after this, so setters called later still change it and a later call
     * reflects them.
     */
    public Notification getNotification()
    {
        return builder.build();
    }
}
