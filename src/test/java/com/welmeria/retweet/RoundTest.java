/*
 * Checks what stored preferences change in a download round: the vibration or sound pattern of
 * stage signals, the stop on low battery and the cap on kept tweets. Each test writes the default
 * shared preferences, reloads them with App.loadSettings and starts a round. It waits until
 * roundsEnded passes the value it had before the start. A summary observer added in the @Before
 * method can hold the download thread on a latch, so heldRound can send a battery broadcast midway
 * through a round.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.welmeria.retweet.twitter.TweetDAO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What a round does by the settings: stage signals, the battery guard, keep max.
 */
public class RoundTest extends AppTestSupport
{
    /** While set, the loop's thread waits on it at its first tweet, so the test can act mid-round. */
    private volatile CountDownLatch hold;
    /**
     * Set by the download thread once it waits on the latch, so the test knows the hold has been
     * reached.
     */
    private volatile boolean holding;

    @Before
    public void trustedAndSignedIn() throws Exception
    {
        trust("droid_news, CafeDev", "#android");
        App.twitterDownloadTask.addSummaryObserver((sender, data) -> {
            // Read once into a local because the test may clear the field while the thread is
            // checking it.
            final CountDownLatch latch = hold;
            // Never blocks the main looper, which the test itself runs.
            if (latch != null && Looper.myLooper() != Looper.getMainLooper())
            {
                holding = true;
                try
                {
                    latch.await();
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Test
    public void stageSignalsPlayTheirModesPattern() throws Exception
    {
        settings().putString("notify.mode", "2").putBoolean("notify.morse", true)
                .putBoolean("notify.start", true).putBoolean("notify.tweets", false).commit();
        round();
        // Morse "KA" at 10 wpm (dot 120 ms, letter gap 360 ms), after Android's leading pause.
        assertArrayEquals(new long[] {0, 360, 120, 120, 120, 360, 360, 120, 120, 360, 360},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // Sums the bytes written to any AudioTrack during the second round.
        final AtomicInteger bytes = new AtomicInteger();
        final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
        // The listener is registered statically, outside this test, so it is removed in finally.
        ShadowAudioTrack.addAudioDataListener(listener);
        try
        {
            settings().putString("notify.mode", "1").putBoolean("notify.morse", false).commit();
            round();
            // The simple start "i" (..) lasts 720 ms: 5760 16-bit samples at 8000 Hz.
            assertEquals(11520, bytes.get());
        }
        finally
        {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void lowBatteryStopsTheLoopUnlessPlugged() throws Exception
    {
        settings().putInt("retweet.battery.level", 50).commit();
        // Unplugged at 15% against a limit of 50%, the loop stops after its first tweet, so one
        // tweet is kept.
        heldRound(0);
        assertEquals(1, kept().size());

        // Plugged in at the same level, the round runs on and all seven tweets are kept.
        heldRound(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(7, kept().size());
    }

    @Test
    public void keepMaxDeletesTheOldestAfterARound() throws Exception
    {
        settings().putInt("retweet.keep.max", 3).commit();
        round();
        // Of the 7 kept, the 4 with no retweet stamp go first; 5009 came retweeted, with a stamp.
        final List<Long> kept = kept();
        assertEquals(3, kept.size());
        assertTrue(kept.contains(5009L));
    }

    private android.content.SharedPreferences.Editor settings()
    {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private void round() throws Exception
    {
        App.loadSettings();
        // The target is taken before the start, so a round that ends quickly is not missed.
        final int end = roundsEnded.get() + 1;
        App.startDownload();
        waitFor("the round's end", () -> roundsEnded.get() >= end);
    }

    /**
     * A round that meets a battery at 15% at its first tweet.
     */
    private void heldRound(int plugged) throws Exception
    {
        App.loadSettings();
        final int end = roundsEnded.get() + 1;
        // Cleared before the new latch so the wait below sees this round's hold, not an earlier
        // one.
        holding = false;
        hold = new CountDownLatch(1);
        App.startDownload();
        waitFor("the first tweet", () -> holding);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
        hold.countDown();
        // Cleared after the release so that later rounds pass the observer without waiting.
        hold = null;
        waitFor("the round's end", () -> roundsEnded.get() >= end);
    }

    private static List<Long> kept()
    {
        final List<Long> ids = new ArrayList<>();
        // The cursor is closed by try-with-resources even if reading a row fails.
        try (Cursor cursor = App.twitterDownloadTask.getTweetDAO().selectCursor(0, 100))
        {
            while (cursor.moveToNext())
            {
                ids.add(TweetDAO.select(cursor).id);
            }
        }
        // Sorted newest id first so that the result does not depend on the cursor's order.
        ids.sort(Collections.reverseOrder());
        return ids;
    }
}
