/*
 * Stand-in for Google Mobile Ads' PublisherAdView (the banner view the Tappx SDK hands back): the
 * same placeholder banner as the stand-in AdView.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdView;

/**
 * Banner placeholder of a publisher (Tappx) ad.
 */
public class PublisherAdView extends AdView
{
    public PublisherAdView(Context context)
    {
        super(context);
    }
}
