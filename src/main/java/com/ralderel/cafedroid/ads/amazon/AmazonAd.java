/*
 * Builds banners and interstitials backed by the Amazon ads library, and returns a NullBanner or
 * NullInterstitial placeholder whenever ads may not be shown or setup throws. Each factory checks
 * mayShowAds, then runs the one-time init that registers the app key with AdRegistration, and then
 * creates the library object. Banners read the shared floor price when they are created, so
 * setFloorPrice affects only banners added afterwards.
 */
package com.ralderel.cafedroid.ads.amazon;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;
import com.ralderel.cafedroid.ads.AdsInterstitial;
import com.ralderel.cafedroid.ads.NullBanner;
import com.ralderel.cafedroid.ads.NullInterstitial;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AmazonAd extends Ads {

    private static final String TAG = AmazonAd.class.getSimpleName();

    // never block access to write access
    private static volatile long floorPrice = 0;

    // never block access to write access
    private static volatile String appKey = null;

    /**
     * This method allows to set the floorPrice of the banner
     *
     * @param floorPrice the floor price used for banner requests
     */
    public static void setFloorPrice(long floorPrice) {
        AmazonAd.floorPrice = floorPrice;
    }

    /**
     * Runs once per process: the non-null key marks registration as done, so later calls skip
     * Ads.init and the AdRegistration setup.
     */
    private static void init(Activity context) {
        if (appKey == null) {
            Ads.init(context);
            AdRegistration.enableLogging(debug);
            AdRegistration.setAppKey(Ads.ida);
            appKey = Ads.ida;
        }
    }

    static AdsBanner addBanner(Activity context, AdSize adSize, LinearLayout parent, boolean top) {
        if (mayShowAds(context)) {
            try {
                AmazonAd.init(context);

                final AdLayout adView = new AdLayout(context);

                // Index 0 puts the banner above the parent's existing children; otherwise it is
                // appended after them.
                if (top) {
                    parent.addView(adView, 0);
                } else {
                    parent.addView(adView);
                }

                // update ad targeting information
                final AdTargetingOptions adOptions = new AdTargetingOptions();

                // The floor price is copied into these options now, and the banner reuses them for
                // every later load.
                adOptions.setFloorPrice(floorPrice);

                // Request the ad.
                return new AmazonAdAdsBanner(context, adView, adOptions, parent);
            } catch (Exception ex) {
                // Any failure, including a null parent, is logged and falls through to the
                // placeholder, so callers never get null.
                Logger.getLogger(AmazonAd.class.getName()).log(Level.SEVERE, "addAdView", ex);
            }
        }
        return new NullBanner();
    }

    public static AdsBanner addBanner(Activity context, LinearLayout parent, boolean top) {
        return addBanner(context, smartBanner ? AdSize.SIZE_AUTO : AdSize.SIZE_300x50, parent, top);
    }

    @SuppressWarnings("FinalMethod")
    public static AdsBanner addBanner(Activity context, int parentLayoutId, boolean top) {
        // The id must name a LinearLayout: another view type throws ClassCastException here,
        // outside any try. An unknown id gives null, which ends in a NullBanner.
        final LinearLayout layout = (LinearLayout) context.findViewById(parentLayoutId);
        return AmazonAd.addBanner(context, layout, top);
    }

    public static AdsInterstitial addInterstitial(Activity context) {

        // This is created before the try, so the calling thread needs a Looper; the handler is
        // bound to that thread.
        final Handler handler = new Handler();

        try {
            if (mayShowAds(context)) {
                AmazonAd.init(context);

                final InterstitialAd interstitialAd = new InterstitialAd(context);
                return new AmazonAdInterstitial(interstitialAd, handler);
            }
        } catch (Exception ex) {
            Log.e(TAG, "addAdView", ex);
        }

        return new NullInterstitial();
    }

}
