/*
 * Creates Tappx banners and interstitials, and hands back a NullBanner or NullInterstitial when
 * ads may not be shown or creation throws. Both factories run the one-time init, create a Handler
 * on the calling thread inside the try, and pass it to the ad object for its later UI work.
 */
package com.ralderel.cafedroid.ads.tappx;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;
import com.ralderel.cafedroid.ads.AdsInterstitial;
import com.ralderel.cafedroid.ads.NullBanner;
import com.ralderel.cafedroid.ads.NullInterstitial;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TappxAd extends Ads {

    private static final String TAG = TappxAd.class.getSimpleName();

    
    // never block access to write access
    private static volatile String appKey = null;

    /**
     * A non-null appKey marks setup as done, so Ads.init runs only on the first call.
     */
    private static void init(Activity context) {
        if (appKey == null) {
            Ads.init(context);
            appKey = Ads.idt;
        }
    }

    @SuppressWarnings("FinalMethod")
    public static AdsBanner addBanner(Activity context, int parentLayoutId, boolean top) {
        if (mayShowAds(context)) {
            try {
                init(context);
                final Handler handler = new Handler();

                // The layout lookup happens inside the banner constructor; a bad id or view type
                // throws there and is caught and logged below.
                return new TappxAdAdsBanner(context, parentLayoutId, handler, top, Ads.idt);

            } catch (Exception ex) {
                Logger.getLogger(TappxAd.class.getName()).log(Level.SEVERE, "addAdView", ex);
            }
        }
        return new NullBanner();
    }

    public static AdsInterstitial addInterstitial(Activity context) {

        try {
            if (mayShowAds(context)) {
                init(context);

                final Handler handler = new Handler();
                return new TappxAdInterstitial2(context, handler);
            }
        } catch (Exception ex) {
            Log.e(TAG, "addAdView", ex);
        }

        return new NullInterstitial();
    }


}
