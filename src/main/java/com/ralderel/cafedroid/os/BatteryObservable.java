package com.ralderel.cafedroid.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.util.GenericObservable;

/**
 * Watches the battery broadcasts between start() and stop() and tells the observers each
 * battery state.
 */
public class BatteryObservable<S> extends GenericObservable<S, Battery>
{
    private static final String TAG = BatteryObservable.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();

    private final Context context;
    /** true: tell only when the level or the power source differ from the last state told. */
    private final boolean changesOnly;

    private volatile Battery last = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            Battery battery = new Battery(intent);
            if (debug) Log.v(TAG, "level=" + battery.getLevel() + " plugged=" + battery.getPlugged());

            Battery previous = last;
            if (changesOnly && previous != null
                    && previous.getLevel() == battery.getLevel()
                    && previous.getPlugged() == battery.getPlugged())
            {
                return;
            }
            last = battery;

            setChanged();
            notifyObservers(battery);
        }
    };

    public BatteryObservable(S sender, Context context, boolean changesOnly)
    {
        super(sender);
        // The application context outlives the receiver's registration, whoever created us.
        this.context = context.getApplicationContext();
        this.changesOnly = changesOnly;
    }

    public void start()
    {
        // ACTION_BATTERY_CHANGED is sticky: the current state arrives right after registering.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop()
    {
        context.unregisterReceiver(receiver);
        last = null;
    }
}
