/*
 * Stand-in for Google Analytics' Tracker: keeps every hit it is sent in a list (getHits) and logs
 * it; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracker made by {@link GoogleAnalytics#newTracker(int)} from a configuration resource.
 */
public class Tracker
{
    private static final String TAG = Tracker.class.getSimpleName();

    private final int configResId;
    private volatile boolean advertisingIdCollection = false;

    // Hits come from any thread: activities, click handlers, services.
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

    Tracker(int configResId)
    {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled)
    {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params)
    {
        hits.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
        Log.i(TAG, "config=0x" + Integer.toHexString(configResId)
                + " advertisingId=" + advertisingIdCollection + " hit=" + params);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getHits()
    {
        return new ArrayList<Map<String, String>>(hits);
    }
}
