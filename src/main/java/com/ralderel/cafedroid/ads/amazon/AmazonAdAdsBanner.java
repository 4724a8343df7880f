/*
 * Keeps one Amazon banner view loaded and refreshes it on a fixed period until a load fails or the
 * banner is collected. The constructor attaches the listener, loads the first ad and starts a
 * daemon Timer. Each tick checks the volatile enabled flag and visibility before it posts a new
 * load to the view's thread. The listener turns enabled off while the ad is expanded and on again
 * once it collapses or loads; a failed load stops the timer and removes the view for good.
 */
package com.ralderel.cafedroid.ads.amazon;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AmazonAdAdsBanner extends AdsBanner {

    private static final String TAG = AmazonAdAdsBanner.class.getSimpleName();

    /**
     * Runs on a daemon thread; once cancelled it cannot be scheduled again, so a failed banner
     * never resumes refreshing.
     */
    private final Timer timer = new Timer(TAG, true);

    /**
     * Written by listener callbacks and finalize and read on the timer thread, hence volatile.
     */
    private volatile boolean enabled = true;

    // the banner view
    private final AdLayout adView;

    // the ad options of the banner
    private final AdTargetingOptions adOptions;

    // the parent of the banner
    private final LinearLayout parent;

    private final AdListener listener = new DefaultAdListener() {
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            if (debug) {
                Log.v(TAG, "AdListener.onAdLoaded");
            }
            enabled = true;
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            if (debug) {
                Log.v(TAG, "AdListener.onAdFailedToLoad=" + adError.getMessage());
            }
            // Only non-network errors add to amazonBannerCount; a network failure still removes
            // the banner below.
            if (adError.getCode() != AdError.ErrorCode.NETWORK_ERROR) {
                amazonBannerCount += 100;
            }
            enabled = false;
            // The timer is stopped before the view leaves the layout, so no later tick posts a
            // load to a detached view.
            timer.purge();
            timer.cancel();
            parent.removeView(adView);
        }

        @Override
        public void onAdExpanded(Ad ad) {
            if (debug) {
                Log.v(TAG, "AdListener.onAdExpanded");
            }
            enabled = false;
        }

        @Override
        public void onAdCollapsed(Ad ad) {
            if (debug) {
                Log.v(TAG, "AdListener.onAdCollapsed");
            }
            enabled = true;
        }
    };

    public AmazonAdAdsBanner(Context context, AdLayout adView, AdTargetingOptions adOptions, LinearLayout parent) {
        super(context);

        this.adView = adView;
        this.adOptions = adOptions;
        this.parent = parent;

        // The listener is set before the first load so the result of that load reaches it.
        this.adView.setListener(listener);

        load();

        // The first refresh comes one period after this initial load: with a rate of 30000 ms,
        // loads happen at 0 s, 30 s, 60 s and so on.
        timer.schedule(refresh(new WeakReference<AmazonAdAdsBanner>(this)), Ads.refreshRateMillis, Ads.refreshRateMillis);
    }

    /**
     * Static, so the task holds the banner only weakly: the timer thread would otherwise keep it
     * from finalize(), which cancels the timer.
     */
    private static TimerTask refresh(final WeakReference<AmazonAdAdsBanner> weak) {
        return new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread; the load itself is posted to the view's UI thread.
                final AmazonAdAdsBanner banner = weak.get();
                if (banner != null && banner.enabled && banner.isVisible()) {
                    if (debug) {
                        Log.v(TAG, "explicit refresh ok");
                    }
                    banner.adView.post(new Runnable() {
                        @Override
                        public void run() {
                            banner.load();
                        }
                    });
                } else {
                    if (debug) {
                        Log.v(TAG, "explicit refresh denied (timer)");
                    }
                }
            }
        };
    }

    private void load() {
        if (debug) {
            Log.v(TAG, "load()");
        }
        // Reuses the options built in AmazonAd.addBanner, so each refresh keeps the same floor
        // price.
        adView.loadAd(adOptions);
    }

    @Override
    protected void finalize() throws Throwable {
        enabled = false;
        timer.purge();
        timer.cancel();
        adView.destroy();
        super.finalize();
    }
}
