package com.ralderel.cafedroid.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralderel.cafecore.net.Connectivity;

/**
 * Connectivity from the ConnectivityManager's active network: enabled when it is connected,
 * and in Wifi mode only when that network is Wi-Fi.
 */
@SuppressWarnings("deprecation")
public class AndroidConnectivity extends Connectivity
{
    /** How often a connecting network is looked at again while waiting for it. */
    private static final long POLL_MILLIS = 100;

    private final ConnectivityManager cm;
    /** How long isEnabled waits for a network that is still connecting; 0 does not wait. */
    private final int timeoutMillis;

    public AndroidConnectivity(Context context)
    {
        this(context, 0);
    }

    public AndroidConnectivity(Context context, int timeoutMillis)
    {
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public boolean isEnabled()
    {
        // System.nanoTime runs on while this thread sleeps, whatever clock SystemClock is given.
        final long deadline = System.nanoTime() + timeoutMillis * 1000000L;
        NetworkInfo info = cm.getActiveNetworkInfo();
        while (info != null && !info.isConnected() && info.isConnectedOrConnecting()
                && System.nanoTime() - deadline < 0)
        {
            try
            {
                Thread.sleep(POLL_MILLIS);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                break;
            }
            info = cm.getActiveNetworkInfo();
        }

        boolean enabled = getMode() != Mode.Disabled && info != null && info.isConnected();
        if (enabled && getMode() == Mode.Wifi)
        {
            enabled = info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return enabled;
    }
}
