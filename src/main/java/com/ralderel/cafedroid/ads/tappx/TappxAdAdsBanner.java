/*
 * Shows a Tappx banner inside a layout found by id and reloads it on a fixed period while it is
 * enabled and visible. The Tappx helper returns a PublisherAdView, and each refresh passes the
 * current view back in and keeps whichever view it returns. Ticks run on a daemon Timer thread,
 * but the reload itself is posted to the Handler. The listener toggles enabled on open, close,
 * leaving the app and load; a failed load stops the timer and removes the view.
 */
package com.ralderel.cafedroid.ads.tappx;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;
import com.tappx.TAPPXAdBanner;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TappxAdAdsBanner extends AdsBanner {

    private static final String TAG = TappxAdAdsBanner.class.getSimpleName();

    private final Timer timer = new Timer(TAG, true);

    private volatile boolean enabled = true;

    // the parent of the banner
    private final ViewGroup parent;

    // the banner view
    volatile PublisherAdView adBanner = null;

    /**
     * Handler from the thread that built the banner; reloads and Destroy are posted to it.
     */
    private final Handler handler;

    private final AdListener listener = new AdListener() {

        @Override
        public void onAdLoaded() {
            if (debug) {
                Log.v(TAG, "AdListener.onAdLoaded");
            }
            enabled = true;
        }


        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (debug) {
                Log.v(TAG, "AdListener.onAdFailedToLoad=" + errorCode);
            }
            // Network errors leave tappxBannerCount unchanged; every other code adds 100 before
            // the banner is torn down.
            if (errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR ) {
                tappxBannerCount += 100;
            }
            enabled = false;
            timer.purge();
            timer.cancel();
            parent.removeView(adBanner);
        }

        @Override
        public void onAdOpened() {
            if (debug) {
                Log.v(TAG, "AdListener.onAdOpened");
            }
            enabled = false;
        }

        @Override
        public void onAdClosed() {
            if (debug) {
                Log.v(TAG, "AdListener.onAdClosed");
            }
            enabled = true;
        }

        @Override
        public void onAdLeftApplication() {
            if (debug) {
                Log.v(TAG, "AdListener.onAdLeftApplication");
            }
            // Refresh stays off after the user leaves the app until a later close or load sets
            // enabled again.
            enabled = false;
        }
    };

    public TappxAdAdsBanner(final Activity activity, final int parentLayoutId, final Handler handler, final boolean top, final String appKey) {
        super(activity);
        // Kept only so a failed load can remove the banner view from this parent.
        this.parent = (ViewGroup) activity.findViewById(parentLayoutId);

        this.handler = handler;

        // The position flag is 0 when top is set and 1 otherwise. The adBanner argument is null
        // here, and the returned view is kept for refreshes and Destroy.
        this.adBanner = TAPPXAdBanner.ConfigureAndShowInLinearLayout(activity, parentLayoutId, this.adBanner, appKey, (top ? 0 : 1), false, listener);

        if (debug) {
            Log.v(TAG, "explicit refresh (constructor)");
        }

        // The first reload follows one full period after the load made just above.
        timer.schedule(refresh(new WeakReference<TappxAdAdsBanner>(this), parentLayoutId, top, appKey), Ads.refreshRateMillis,  Ads.refreshRateMillis);
    }

    /**
     * Static, so the task holds the banner, and through it the activity, only weakly: the timer
     * thread would otherwise keep them from finalize(), which cancels the timer.
     */
    private static TimerTask refresh(final WeakReference<TappxAdAdsBanner> weak, final int parentLayoutId, final boolean top, final String appKey) {
        return new TimerTask() {
            @Override
            public void run() {
                final TappxAdAdsBanner banner = weak.get();
                if (banner != null && banner.enabled && banner.isVisible() && banner.adBanner != null) {
                    banner.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler thread, because a failure, an open or
                            // finalize may have cleared enabled between posting and running.
                            if (banner.enabled && banner.isVisible() && banner.adBanner != null) {
                                if (debug) {
                                    Log.v(TAG, "explicit refresh ok");
                                }

                                // load a new Ad
                                banner.adBanner = TAPPXAdBanner.ConfigureAndShowInLinearLayout((Activity) banner.context, parentLayoutId, banner.adBanner, appKey, (top ? 0 : 1), false, banner.listener);

                            } else {
                                if (debug) {
                                    Log.v(TAG, "explicit refresh denied (handler)");
                                }
                            }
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

    @Override
    protected void finalize() throws Throwable {
        enabled = false;
        timer.purge();
        timer.cancel();
        if (adBanner != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // adBanner is read when the runnable runs on the handler's thread, not on the
                    // finalizer thread that calls this method.
                    TAPPXAdBanner.Destroy(adBanner);
                }
            });
        }
        super.finalize();
    }
}
