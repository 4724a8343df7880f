package com.ralderel.cafetweet;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.twitter4android.AndroidTimelinePaging;
import com.welmeria.retweet.StandInRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import twitter4j.Status;
import twitter4j.StatusAdapter;
import twitterserver.TwitterServer;

/**
 * The pager against the Twitter stand-in, and the state its Android form saves. Plain Java, but
 * twitter4j probes Android classes on first use, which only the sandbox can load.
 */
@RunWith(StandInRunner.class)
public class TimelinePagingTest
{
    private TwitterServer server;
    private final List<Long> delivered = new CopyOnWriteArrayList<Long>();
    /** down, used and nextLoop of the last backup. */
    private final long[] backup = new long[3];

    /** Signed in with the PIN the stand-in's page shows, as a browser would read it. */
    private TimelinePaging paging() throws Exception
    {
        server = TwitterServer.start(new File("src/test/resources/paging-world.json"));
        final TwitterHelper helper = new TwitterHelper("stub-consumer-key", "stub-consumer-secret")
        {
            @Override public boolean loadAccessTokenSecret() { return !emptyAccessTokenSecret(); }
            @Override public boolean startAuthorization() { return false; }
            @Override public boolean storeAccessTokenSecret() { return true; }
        };
        helper.requestToken();
        try (InputStream in = new URL(helper.getUrl()).openStream())
        {
            final Matcher pin = Pattern.compile("id=\"pin\">(\\d+)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(pin.find());
            helper.requestAccess(pin.group(1));
        }
        return new TimelinePaging(TimelinePaging.Timeline.Home, helper, new StatusAdapter()
        {
            @Override public void onStatus(Status status) { delivered.add(status.getId()); }
        }, new Connectivity()
        {
            @Override public boolean isEnabled() { return true; }
        })
        {
            @Override
            protected void backupVariables(long idMin, long idCur, long idMax, long nextLoop,
                    long lastSync, int down, int used, int retweeted, int favorited)
            {
                backup[0] = down;
                backup[1] = used;
                backup[2] = nextLoop;
            }
        };
    }

    private static void round(TimelinePaging paging) throws Exception
    {
        paging.start();
        // Robolectric's clock stands still here: the wait is counted in steps of 20 ms.
        for (int i = 0; paging.isStarted(); i++)
        {
            assertTrue("round timed out", i < 3000);
            Thread.sleep(20);
        }
    }

    @Test
    public void roundsPageBelowTheLastTweetAndAboveTheNewestAndSkipTooOldOnes() throws Exception
    {
        final TimelinePaging paging = paging();
        round(paging);
        assertEquals(List.of(7003L, 7001L), delivered);
        assertEquals(3, backup[0]);
        assertEquals(2, backup[1]);

        // since_id is now the newest tweet seen: nothing comes again.
        round(paging);
        assertEquals(2, delivered.size());
        assertEquals(3, backup[0]);
    }

    @Test
    public void aRateLimitedPagePushesTheNextLoopPastTheReset() throws Exception
    {
        final TimelinePaging paging = paging();
        server.setRateLimit(0);
        round(paging);
        assertTrue(backup[2] - System.nanoTime() > 800_000_000_000L);

        server.setRateLimit(15);
        round(paging);
        assertTrue(delivered.isEmpty());
        assertEquals(0, backup[0]);
    }

    @Test
    public void aWaitSavedBeforeARebootHoldsInEachLaterProcess() throws Exception
    {
        final Context app = RuntimeEnvironment.getApplication();
        final SharedPreferences saved = app.getSharedPreferences("paging", Context.MODE_PRIVATE);
        // Ten minutes of wait left, saved by the last boot, whose clock started five days before
        // this one's.
        final long days = TimeUnit.DAYS.toMillis(5);
        final long wait = TimeUnit.MINUTES.toNanos(10);
        final long lastBase = Uptime.getBaseMillis() - days;
        saved.edit().putLong("uptime", lastBase).putLong("nextLoop", System.nanoTime() + days * 1000000L + wait).commit();

        // A first process of this boot that runs no round, then the next one, once the first has
        // written its preferences.
        new AndroidTimelinePaging(app, "paging", TimelinePaging.Timeline.Home, null, null);
        for (int i = 0; saved.getLong("uptime", 0) == lastBase; i++)
        {
            assertTrue("nothing written", i < 500);
            Thread.sleep(20);
        }
        final long[] nextLoop = new long[1];
        new AndroidTimelinePaging(app, "paging", TimelinePaging.Timeline.Home, null, null)
                .addSummaryObserver((sender, data) -> nextLoop[0] = data.nextLoop);
        assertTrue(Math.abs(nextLoop[0] - System.nanoTime() - wait) < TimeUnit.MINUTES.toNanos(1));
    }
}
