/*
 * Stand-in for Google Analytics' GoogleAnalytics: one per process; makes the Trackers and, once
 * automatic activity reports are enabled, sends each tracker a hit per activity start and stop.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of analytics: the trackers and the activity reports.
 */
public class GoogleAnalytics
{
    private static final String TAG = GoogleAnalytics.class.getSimpleName();

    private static final Object classLock = new Object();
    private static volatile GoogleAnalytics instance = null;

    private final List<Tracker> trackers = new CopyOnWriteArrayList<Tracker>();
    private volatile boolean autoActivityReports = false;

    public static GoogleAnalytics getInstance(Context context)
    {
        synchronized (classLock)
        {
            if (instance == null)
                instance = new GoogleAnalytics();
            return instance;
        }
    }

    private GoogleAnalytics()
    {
        // One per process: made by getInstance.
    }

    public void enableAutoActivityReports(Application application)
    {
        Log.d(TAG, "enableAutoActivityReports " + application.getClass().getName());
        autoActivityReports = true;
    }

    public Tracker newTracker(int configResId)
    {
        final Tracker tracker = new Tracker(configResId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * The trackers made so far, oldest first.
     */
    public List<Tracker> getTrackers()
    {
        return new ArrayList<Tracker>(trackers);
    }

    public void reportActivityStart(Activity activity)
    {
        report("activityStart", activity);
    }

    public void reportActivityStop(Activity activity)
    {
        report("activityStop", activity);
    }

    private void report(String hitType, Activity activity)
    {
        // Activity reports count only once they were enabled for the application.
        if (autoActivityReports)
        {
            final Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("hitType", hitType);
            hit.put("screenName", activity.getClass().getName());
            for (Tracker tracker : trackers)
                tracker.send(hit);
        }
    }
}
