package com.ralderel.cafedroid.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service bound from its own process: the binder hands the service object itself to
 * LocalServiceConnection.
 */
public class LocalService extends Service
{
    private final IBinder binder = new LocalBinder();

    class LocalBinder extends Binder
    {
        LocalService getService()
        {
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
