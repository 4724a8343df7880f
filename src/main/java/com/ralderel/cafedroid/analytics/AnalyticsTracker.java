/*
 * Pairs a GoogleAnalytics handle with one Tracker so callers can report activity lifecycle and
 * send event hits. AnalyticsBuilder.newTracker passes its shared analytics handle to the
 * package-private factory here, and getDefaultTracker lazily creates and caches one tracker from
 * the default builder.
 */
package com.ralderel.cafedroid.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static final Object classLock = new Object();
    private static volatile AnalyticsTracker instance = null;

    private final GoogleAnalytics analytics;
    private final Tracker tracker;

    static AnalyticsTracker newTracker(
            GoogleAnalytics analytics,
            int settingsXml,
            boolean enableAdvertisingIdCollection) {

        Tracker tracker = analytics.newTracker(settingsXml);
        // The builder's advertising-ID setting is applied before the wrapper is created.
        tracker.enableAdvertisingIdCollection(enableAdvertisingIdCollection);
        return new AnalyticsTracker(analytics, tracker);
    }

    public static AnalyticsTracker getDefaultTracker() {
        // The lock makes concurrent first calls create a single tracker. A default builder must
        // already exist, and later builder changes never replace the cached tracker.
        synchronized(classLock) {
            if (instance != null) {
                return instance;
            }
            return instance = AnalyticsBuilder.getDefaultBuilder().newTracker();
        }
    }

    AnalyticsTracker(GoogleAnalytics analytics, Tracker tracker) {
        super();
        this.analytics = analytics;
        this.tracker = tracker;
    }

    public void reportActivityStart(Activity activity) {
        analytics.reportActivityStart(activity);
    }

    public void reportActivityStop(Activity activity) {
        analytics.reportActivityStop(activity);
    }

    /**
     * Sends one event hit through this tracker rather than the analytics handle.
     */
    public void sendEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
