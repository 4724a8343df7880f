package com.ralderel.cafedroid.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps each parameter of its "referrer" extra
 * (a query string such as utm_source=a&amp;utm_term=b) in its own shared preferences. The values
 * are kept as they come, still URL-encoded; readers decode them.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
    private static final String TAG = ReferrerReceiver.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();

    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String referrer = intent.getStringExtra("referrer");
        if (debug) Log.d(TAG, "referrer=" + referrer);
        if (referrer == null) return;

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        for (String parameter : referrer.split("&"))
        {
            // Split at the first '=' only; a parameter without one has an empty value.
            final int eq = parameter.indexOf('=');
            if (eq < 0) editor.putString(parameter, "");
            else editor.putString(parameter.substring(0, eq), parameter.substring(eq + 1));
        }
        // The app may read them right after this receiver returns.
        editor.commit();
    }
}
