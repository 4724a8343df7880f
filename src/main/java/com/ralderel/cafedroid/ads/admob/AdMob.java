/*
 * Helpers that build AdMob banners and interstitials for an activity, falling back to NullBanner
 * or NullInterstitial when ads are not allowed for the activity or setup throws. The addBanner
 * overloads resolve a layout and a banner size, then pass into addAdView. addAdView builds one
 * shared AdRequest with gender and test devices, attaches an AdView at the top or bottom of the
 * parent and starts loading it. addInterstitial creates a Handler on the calling thread and wraps
 * a fresh InterstitialAd with it, leaving the actual load to a later load call.
 */
package com.ralderel.cafedroid.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;
import com.ralderel.cafedroid.ads.AdsInterstitial;
import com.ralderel.cafedroid.ads.NullBanner;
import com.ralderel.cafedroid.ads.NullInterstitial;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdMob 
        extends Ads
{
    private static String TAG = AdMob.class.getSimpleName();
    private static volatile AdRequest request = null;
    
    public static void init(Context context)       
    {
        Ads.init(context);
    }
    
    /**
     * The Google Play services check runs before the try, so its exceptions reach the caller,
     * while any failure while building the view is logged and yields a NullBanner.
     */
    static AdsBanner addAdView(Activity activity, AdSize adSize, LinearLayout parent, boolean top)
            throws AdMobRecoverableException, AdMobUnrecoverableException
    {
        AdsBanner banner;
        
        if (mayShowAds(activity))
        {
            verifyGooglePlayServicesAvailability(activity);
            
            try 
            {
                // Note: you can also call (static) the AdMob#init()
                init(activity);

                AdRequest.Builder builder = new AdRequest.Builder();

                // Gender is set only for the female or male constant; any other value leaves the
                // request without one.
                if ( gender==AdRequest.GENDER_FEMALE || gender==AdRequest.GENDER_MALE )
                    builder.setGender(gender);

                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); //always test devices

                for (String item : Ads.testDevices) 
                {
                    builder.addTestDevice(item);
                }
                
                // The built request is stored in the shared static field, replacing the one from
                // any earlier call.
                request = builder.build();
                
                AdView adView = new AdView(activity); 
                adView.setAdUnitId(Ads.idb);
                adView.setAdSize(adSize);

                // Index 0 places the ad above the parent's existing children; otherwise it is
                // appended after them.
                if ( top )
                {
                    parent.addView(adView, 0);
                }
                else
                {
                    parent.addView(adView);
                }

                adView.loadAd(request);

                // The view is added and loading has begun before the wrapper exists, so the
                // wrapper's listener is attached after loadAd.
                banner = new AdMobAdsBanner(activity, parent, adView);
            }
            catch (Exception ex)
            {
               Logger.getLogger(AdMob.class.getName()).log(Level.SEVERE, "addAdView", ex);
               banner = new NullBanner();
            }            
        }
        else
        {
            banner = new NullBanner();
        }
        
        return banner;            
    }    
    
    public static AdsBanner addBanner(Activity activity, LinearLayout parent, boolean top)
            throws AdMobRecoverableException, AdMobUnrecoverableException
    {
        // smartBanner selects between the full-width smart banner and the fixed standard banner
        // size.
        return addAdView(activity, smartBanner ? AdSize.SMART_BANNER : AdSize.BANNER, parent, top);
    }
    
    public static AdsBanner addBanner(Activity activity, int parentLayoutId, boolean top)
            throws AdMobRecoverableException, AdMobUnrecoverableException
    {
        // The cast requires the id to name a LinearLayout; a view of another type throws
        // ClassCastException here, outside addAdView's catch.
        LinearLayout layout = (LinearLayout) activity.findViewById(parentLayoutId);
        return addBanner(activity, layout, top);
    }
    
    public static AdsBanner addBanner(Activity activity, int parentLayoutId)
            throws AdMobRecoverableException, AdMobUnrecoverableException
    {
        // Defaults to placing the banner at the bottom of the layout.
        return addBanner(activity, parentLayoutId, false);
    }
    
    public static AdsInterstitial addInterstitial(Activity activity)
            throws AdMobRecoverableException, AdMobUnrecoverableException
    {
        // Created before the try on the calling thread, so that thread needs a Looper; the
        // interstitial's load() is later posted to this handler.
        Handler handler = new Handler();
        
        try 
        {
            if (mayShowAds(activity))
            {
                init(activity);
                verifyGooglePlayServicesAvailability(activity);

                InterstitialAd ia = new InterstitialAd(activity);

                ia.setAdUnitId(Ads.idi);

                return new AdMobInterstitial(ia, handler);
            }

        }
        catch ( AdMobRecoverableException ex )
        {
           // Both AdMob exception types are rethrown ahead of the generic catch so they reach the
           // caller instead of becoming a NullInterstitial.
           throw ex;
        }
        catch ( AdMobUnrecoverableException ex )
        {
           throw ex;
        }
        catch (Exception ex)
        {
           Logger.getLogger(AdMob.class.getName()).log(Level.SEVERE, "addAdView", ex);
           return new NullInterstitial();
        }
        
        // Reached when ads are not allowed for this activity.
        return new NullInterstitial();
    }    
}
