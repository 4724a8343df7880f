/*
 * Drives one Amazon interstitial through the Status values of AdsInterstitial, and shows it from
 * the load callback only if it arrives before the showBefore deadline. load attaches the listener
 * and starts the request. When the ad loads in time, it is shown at once and the show is recorded
 * both in the shared fields and in preferences. All status changes happen under a lock static to
 * this class, so every instance serializes on the same monitor.
 */
package com.ralderel.cafedroid.ads.amazon;

import android.os.Handler;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.ads.AdsInterstitial;

public class AmazonAdInterstitial extends AdsInterstitial<InterstitialAd> {

    private static final String TAG = AmazonAdInterstitial.class.getSimpleName();

    private static final Object lock = new Object();

    final DefaultAdListener listener = new DefaultAdListener() {

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            synchronized (lock) {
                status = Status.Received;
                if (debug) {
                    // Logs the milliseconds left before the deadline, truncated, and negative when
                    // the ad came late; for example, 1,500,000 ns left prints 1.
                    Log.d(TAG, "onAdLoaded timeout=" + (showBefore - System.nanoTime()) / 1_000_000);
                }

                // show only if the ad arrived before the deadline
                if (System.nanoTime() <= showBefore) {
                    // onAdOpenedFake is called straight after showAd inside the same lock; Java
                    // monitors are reentrant, so its nested synchronized block does not block.
                    interstitial.showAd();
                    status = Status.Presenting;
                    onAdOpenedFake();
                } else {
                    if (debug) {
                        Log.w(TAG, "show late=   " + System.nanoTime());
                    }
                }
            }
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError error) {
            synchronized (lock) {
                status = Status.Failed;
                if (debug) {
                    Log.d(TAG, "onAdFailedToLoad");
                }
            }
        }

        @Override
        public void onAdDismissed(Ad ad) {
            synchronized (lock) {
                status = Status.Dismissed;

                if (debug) {
                    Log.d(TAG, "onAdDismissed");
                }
            }
        }

        public void onAdOpenedFake() {
            synchronized (lock) {
                status = Status.Presented;

                if (debug) {
                    Log.d(TAG, "onAdOpenedFake");
                }
                // Remembers which call count showed the ad and when, both in memory and under
                // three preference keys; the third key holds Uptime's base millis alongside the
                // nanoTime value.
                interstitialLastShown = interstitialCallCount;
                interstitialLastNanos = System.nanoTime();

                commit(sp.edit()
                        .putLong("ads.interstitial.last.shown", interstitialCallCount)
                        .putLong("ads.interstitial.last.nanos", interstitialLastNanos)
                        .putLong("ads.interstitial.last.base", Uptime.getBaseMillis()));
            }
        }

        @Override
        public void onAdExpanded(Ad ad) {
            if (debug) {
                Log.d(TAG, "onAdExpanded");
            }
            super.onAdExpanded(ad);
        }

        @Override
        public void onAdCollapsed(Ad ad) {
            if (debug) {
                Log.d(TAG, "onAdCollapsed");
            }
            super.onAdCollapsed(ad);
        }

    };

    public AmazonAdInterstitial(InterstitialAd interstitial, Handler handler) {
        super(interstitial, handler);
    }

    @Override
    protected void load()
    {
        // The listener is attached on every load, before loadAd, so the callbacks for this request
        // reach it.
        interstitial.setListener(listener);
        interstitial.loadAd();
    }

    @Override
    protected void show()
    {
        interstitial.showAd();
    }

}
