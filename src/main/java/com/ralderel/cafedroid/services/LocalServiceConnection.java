package com.ralderel.cafedroid.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

/**
 * Binds a LocalService of the same process and hands it to onConnected.
 */
public abstract class LocalServiceConnection implements ServiceConnection
{
    private static final String TAG = LocalServiceConnection.class.getSimpleName();
    private final boolean debug = Debug.isDebuggable();

    private final Context context;
    private final Class<?> serviceClass;

    public LocalServiceConnection(Context context, Class<?> serviceClass)
    {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    public void bindService()
    {
        context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        onConnected(((LocalService.LocalBinder) binder).getService());
    }

    /**
     * The service runs in this process, so this comes only if it crashed; the binding stays and
     * onServiceConnected comes again once it is created anew.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        if (debug) Log.d(TAG, "onServiceDisconnected " + name);
    }

    /**
     * Called on the main thread once the service is bound.
     */
    public abstract void onConnected(LocalService service);
}
