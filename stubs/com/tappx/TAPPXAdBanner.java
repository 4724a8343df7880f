/*
 * Stand-in for the Tappx SDK's TAPPXAdBanner: puts a placeholder PublisherAdView banner in a
 * LinearLayout, loads it (its listener hears it loaded), and takes it out again.
 */
package com.tappx;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Tappx banners, shown through a PublisherAdView.
 */
public class TAPPXAdBanner
{
    /**
     * Adds a new banner to the layout (position 0 on top, else at the bottom), or reloads the one
     * given, and returns it.
     *
     * @param autoRefresh the stand-in never refreshes on its own; the caller passes false and
     *                    refreshes by calling again with its banner
     */
    public static PublisherAdView ConfigureAndShowInLinearLayout(Activity activity, int layoutId,
            PublisherAdView adView, String appKey, int position, boolean autoRefresh,
            AdListener listener)
    {
        if (adView == null)
        {
            adView = new PublisherAdView(activity);
            adView.setAdUnitId(appKey);
            adView.setAdSize(AdSize.SMART_BANNER);

            final LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
            if (position == 0)
                layout.addView(adView, 0);
            else
                layout.addView(adView);
        }
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Takes the banner out of its layout; a load still on its way reports to no one.
     */
    public static void Destroy(PublisherAdView adView)
    {
        adView.setAdListener(null);
        final ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(adView);
    }
}
