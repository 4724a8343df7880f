/*
 * Wraps one GoogleAnalytics handle for an Application and hands out trackers configured from an
 * XML resource id, with the advertising-ID setting fixed per builder. newBuilder creates a builder
 * and makes it the process-wide default, which AnalyticsTracker.getDefaultTracker reads, so
 * newBuilder or setDefaultBuilder must run before the first default tracker is requested.
 */
package com.ralderel.cafedroid.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;

public class AnalyticsBuilder {
    private static Object classLock = new Object();
    private static volatile AnalyticsBuilder instance = null;

    private final GoogleAnalytics analytics;
    private final int settingsXml;
    private final boolean enableAdvertisingIdCollection;

    public static AnalyticsBuilder newBuilder(Application app, int settingsXml, boolean enableAdvertisingIdCollection) {
        // Each call replaces the default, so the most recently created builder wins.
        instance = new AnalyticsBuilder(app, settingsXml, enableAdvertisingIdCollection);
        return instance;
    }

    public static void setDefaultBuilder(AnalyticsBuilder builder) {
        instance = builder;
    }

    public static AnalyticsBuilder getDefaultBuilder() {
        return instance;
    }

    private AnalyticsBuilder(Application app, int settingsXml, boolean enableAdvertisingIdCollection) {
        this.analytics = GoogleAnalytics.getInstance(app);
        this.settingsXml = settingsXml;
        this.enableAdvertisingIdCollection = enableAdvertisingIdCollection;

        // auto measure activity
        analytics.enableAutoActivityReports(app);
    }

    public AnalyticsTracker newTracker() {
        // Uses the settings resource given at construction.
        return newTracker(settingsXml);
    }

    public AnalyticsTracker newTracker(int settingsXml) {
        return AnalyticsTracker.newTracker(analytics, settingsXml, enableAdvertisingIdCollection);
    }
}
