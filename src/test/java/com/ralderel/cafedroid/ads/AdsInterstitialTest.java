package com.ralderel.cafedroid.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import com.ralderel.cafecore.util.Uptime;
import com.welmeria.retweet.StandInRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(StandInRunner.class)
public class AdsInterstitialTest
{
    /** The period the loads below pass, 6000 ms, in System.nanoTime() units. Kept short so that
     *  now - 2 * PERIOD stays positive on a machine up for some seconds: a value that is not
     *  positive would be taken as unset, and another test's stored time read instead. */
    private static final long PERIOD = 6_000_000_000L;

    /** Ads keeps these in statics, which outlive the test in the sandbox. */
    @After
    public void resetStatics()
    {
        AdsInterstitial.interstitialCallCount = 0;
        AdsInterstitial.interstitialLastShown = 0;
        AdsInterstitial.interstitialLastNanos = 0;
        Ads.avoidInterstitialnanoTime = 0;
        Ads.sp.edit().remove("ads.interstitial.last.nanos").remove("ads.interstitial.last.base").commit();
    }

    @Test
    public void anInterstitialLoadsOnlyPastEveryGate()
    {
        Ads.init(RuntimeEnvironment.getApplication());
        final int[] loads = {0};
        final AdsInterstitial<Object> ad = new AdsInterstitial<Object>(new Object(), new Handler(Looper.getMainLooper()))
        {
            @Override protected void load() { loads[0]++; }
            @Override protected void show() { }
        };
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        final long now = System.nanoTime();
        AdsInterstitial.interstitialCallCount = 3;
        AdsInterstitial.interstitialLastShown = 1;
        AdsInterstitial.interstitialLastNanos = now - 2 * PERIOD;
        Ads.avoidInterstitialnanoTime = 0;

        // From the 5th call, then every 3 calls, at most once every 6 seconds.
        // The 4th call is past every other gate, so the start count alone turns it away.
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Rejected, ad.status);
        ad.load(3, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Queued, ad.status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdsInterstitial.Status.Receiving, ad.status);
        assertEquals(1, loads[0]);
        // While one is on its way, a call is not even counted.
        ad.load(1, 5, 3, 6000);
        assertEquals(7, AdsInterstitial.interstitialCallCount);

        ad.status = AdsInterstitial.Status.Dismissed;
        AdsInterstitial.interstitialLastShown = 7;
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Rejected, ad.status);
        AdsInterstitial.interstitialLastShown = 1;
        AdsInterstitial.interstitialLastNanos = now - PERIOD / 6;
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Rejected, ad.status);
        AdsInterstitial.interstitialLastNanos = now - 2 * PERIOD;
        Ads.avoidInterstitialnanoTime = now + PERIOD / 2;
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Rejected, ad.status);
        Ads.avoidInterstitialnanoTime = 0;
        ad.load(1, 5, 3, 6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loads[0]);
    }

    @Test
    public void aLoadDoneBeforeThePostReturnsAndAShowStoredByTheLastBootCount()
    {
        Ads.init(RuntimeEnvironment.getApplication());
        // A handler whose thread runs the load before post() returns.
        final AdsInterstitial<Object> ad = new AdsInterstitial<Object>(new Object(), new Handler(Looper.getMainLooper())
        {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis)
            {
                msg.getCallback().run();
                return true;
            }
        })
        {
            @Override protected void load() { }
            @Override protected void show() { }
        };
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        AdsInterstitial.interstitialCallCount = 5;
        AdsInterstitial.interstitialLastShown = 1;
        AdsInterstitial.interstitialLastNanos = System.nanoTime() - 2 * PERIOD;
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Receiving, ad.status);

        // Shown a second ago, stored by the last boot, whose clock started five days before this one's.
        final long days = TimeUnit.DAYS.toMillis(5);
        Ads.sp.edit().putLong("ads.interstitial.last.nanos", System.nanoTime() + days * 1000000L - PERIOD / 6)
                .putLong("ads.interstitial.last.base", Uptime.getBaseMillis() - days).commit();
        AdsInterstitial.interstitialLastNanos = 0;
        ad.status = AdsInterstitial.Status.Dismissed;
        ad.load(1, 5, 3, 6000);
        assertEquals(AdsInterstitial.Status.Rejected, ad.status);
    }
}
