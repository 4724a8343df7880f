package com.ralderel.cafedroid.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

/**
 * BroadcastReceiver base with the helpers to set and cancel broadcast alarms, and to switch
 * manifest receivers (declared android:enabled="false") on and off.
 */
public abstract class AlarmTimer extends BroadcastReceiver
{
    private static final String TAG = AlarmTimer.class.getSimpleName();
    protected static final boolean debug = Debug.isDebuggable();

    /**
     * An alarm that broadcasts new Intent(action); id tells alarms of the same action apart.
     * firstMillis counts from the moment it is registered.
     */
    public static class Alarm
    {
        private final int id;
        private final String action;
        private final boolean repeating;
        private final long firstMillis;
        private final long intervalMillis;

        public Alarm(int id, String action, boolean repeating, long firstMillis, long intervalMillis)
        {
            this.id = id;
            this.action = action;
            this.repeating = repeating;
            this.firstMillis = firstMillis;
            this.intervalMillis = intervalMillis;
        }

        private PendingIntent getPendingIntent(Context ctx)
        {
            // The same id, action and flags give back the same PendingIntent, so cancel finds it.
            return PendingIntent.getBroadcast(ctx, id, new Intent(action), 0);
        }
    }

    /**
     * Sets each alarm, replacing one set before with the same id and action.
     */
    public static void registerAlarms(Context ctx, Alarm[] alarms)
    {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (Alarm alarm : alarms)
        {
            if (debug) Log.v(TAG, "register " + alarm.id + " " + alarm.action);
            // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes.
            long first = SystemClock.elapsedRealtime() + alarm.firstMillis;
            if (alarm.repeating)
            {
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, alarm.intervalMillis,
                        alarm.getPendingIntent(ctx));
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, alarm.getPendingIntent(ctx));
            }
        }
    }

    public static void cancelAlarms(Context ctx, Alarm[] alarms)
    {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (Alarm alarm : alarms)
        {
            if (debug) Log.v(TAG, "cancel " + alarm.id + " " + alarm.action);
            am.cancel(alarm.getPendingIntent(ctx));
        }
    }

    /**
     * Enables or disables the manifest receiver cls; the state survives restarts.
     */
    public static void setBootAlarmEnabled(Context ctx, Class<?> cls, boolean enabled)
    {
        ctx.getPackageManager().setComponentEnabledSetting(
                new ComponentName(ctx, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isBootAlarmEnabled(Context ctx, Class<?> cls)
    {
        PackageManager pm = ctx.getPackageManager();
        ComponentName component = new ComponentName(ctx, cls);
        int state = pm.getComponentEnabledSetting(component);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        {
            // Never switched: the manifest's android:enabled decides.
            try
            {
                return pm.getReceiverInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                Log.e(TAG, "isBootAlarmEnabled", ex);
                return false;
            }
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
