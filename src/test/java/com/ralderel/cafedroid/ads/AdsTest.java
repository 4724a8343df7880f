package com.ralderel.cafedroid.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.ralderel.cafedroid.ads.amazon.AmazonAdAdsBanner;
import com.welmeria.retweet.AppTestSupport;
import com.welmeria.retweet.MainActivity;
import com.welmeria.retweet.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's banner and interstitial on the ad stand-ins, and the network each goes to.
 * Ads' counters are static and outlive tests, so each test sets those it relies on.
 */
public class AdsTest extends AppTestSupport
{
    @Before
    public void noAdMobBackOff()
    {
        Ads.recoverable = 0;
        Ads.unrecoverable = false;
        Ads.avoidInterstitialnanoTime = 0;
    }

    @Test
    public void theBannerGoesAtopTheMainLayoutAndTheInterstitialIsShown()
    {
        counts(0, 0, 0, 0, 0, 0);
        // Past the start and period counts; a last show stored by another boot's clock (ahead of
        // now) does not count as recent.
        AdsInterstitial.interstitialCallCount = 1000;
        AdsInterstitial.interstitialLastShown = 1;
        AdsInterstitial.interstitialLastNanos = System.nanoTime() + TimeUnit.HOURS.toNanos(1);

        final Activity main = start();
        final ViewGroup layout = (ViewGroup) main.findViewById(R.id.mainLayout);
        assertTrue(layout.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(1, Ads.adMobBannerCount);
        assertEquals(1, Ads.adMobIntersCount);
        // The stand-in's opened report records the show at the current call count.
        assertEquals(AdsInterstitial.interstitialCallCount, AdsInterstitial.interstitialLastShown);
    }

    @Test
    public void eachGoesToTheNetworkWithTheLowestCountPerRate()
    {
        // Rates 50: quotients 1/1/1 go to AdMob (ties go to it first) though it has the most.
        counts(99, 60, 50, 100, 149, 50);
        final ViewGroup layout = (ViewGroup) start().findViewById(R.id.mainLayout);
        assertTrue(layout.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(100, Ads.adMobBannerCount);
        // 2/2/1: Tappx.
        assertEquals(51, Ads.tappxIntersCount);

        counts(100, 99, 50, 0, 0, 0);
        final ViewGroup second = (ViewGroup) start().findViewById(R.id.mainLayout);
        // 2/1/1: Amazon, before Tappx on a tie.
        assertTrue(second.getChildAt(0) instanceof com.amazon.device.ads.AdLayout);
        assertEquals(100, Ads.amazonBannerCount);
    }

    @Test
    public void theStoredCountsAreAddedThoughInitRanFirst() throws Exception
    {
        // As in a new process where the app's own init call came first.
        Ads.init(app);
        for (String flag : new String[] {"countLoading", "countLoaded"})
        {
            final Field field = Ads.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        Ads.sp.edit().putInt("admob.banner.count", 40).commit();
        counts(0, 0, 0, 0, 0, 0);
        start();
        // The load thread adds them to the banner just counted.
        for (int i = 0; Ads.adMobBannerCount != 41; i++)
        {
            assertTrue("the stored count is not added", i < 100);
            Thread.sleep(20);
        }
    }

    @Test
    public void aBannerNoScreenHoldsIsFreedThoughItsTimerRuns() throws Exception
    {
        final WeakReference<AdsBanner> banner = new WeakReference<AdsBanner>(
                new AmazonAdAdsBanner(app, new AdLayout(app), new AdTargetingOptions(), new LinearLayout(app)));
        // The stand-in's load report, posted to the main looper, holds it until then.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; banner.get() != null; i++)
        {
            assertTrue("the banner is still held", i < 100);
            System.gc();
            Thread.sleep(20);
        }
    }

    private static void counts(int adMobBanner, int amazonBanner, int tappxBanner,
            int adMobInters, int amazonInters, int tappxInters)
    {
        Ads.adMobBannerCount = adMobBanner;
        Ads.amazonBannerCount = amazonBanner;
        Ads.tappxBannerCount = tappxBanner;
        Ads.adMobIntersCount = adMobInters;
        Ads.amazonIntersCount = amazonInters;
        Ads.tappxIntersCount = tappxInters;
    }

    private static Activity start()
    {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
