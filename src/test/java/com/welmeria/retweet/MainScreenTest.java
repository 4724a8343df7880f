/*
 * Exercises the main screen's player buttons, pull-to-refresh and menu. Each test starts
 * MainActivity, types or stores the trusted names and hashtag, and then presses play, stop, reset
 * or key, or pulls the list down. It then waits on the summary text and list row count that a
 * finished round leaves. The stop test acts while holding the server's monitor, so the loop is
 * still connecting when stop is pressed. The last test checks that a screen replaced by a newer
 * one no longer receives updates.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.cafedroid.util.AlarmTimer;
import com.ralderel.twitter4android.TwitterAuthorizationActivity;
import com.welmeria.retweet.download.BootCompletedBroadcastReceiver;
import com.welmeria.retweet.download.ConnectivityChangeAlarmTimer;
import com.welmeria.retweet.download.DownloadBroadcastReceiver;
import com.welmeria.retweet.twitter.Tweet;
import com.welmeria.retweet.twitter.TweetDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;
import java.util.Date;

public class MainScreenTest extends AppTestSupport
{
    @Test
    public void startShowsTheScreenAndAsksForAuthorizationWithoutAToken()
    {
        // Stored before the start so that the screen fills its fields from the settings.
        App.settings.setTrusted("droid_news");
        App.settings.setHashTag("#android");
        App.settings.commit();
        final MainActivity main = startMain();

        assertEquals("Retweet  ( 1.0 )", main.getTitle().toString());
        assertEquals("droid_news", text(main, R.id.editTrusted));
        assertEquals("#android", text(main, R.id.editHashtag));
        for (int id : new int[]{R.id.editTrusted, R.id.editHashtag, R.id.labelTrusted, R.id.labelHashtag})
        {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.setup, R.id.playerBilling, R.id.playerKey, R.id.playerReset, R.id.playerPlay})
        {
            assertTrue(main.findViewById(id) instanceof ImageButton);
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // Ready: stop is the sixth button, shown only while a download runs.
        assertEquals(View.GONE, main.findViewById(R.id.playerStop).getVisibility());
        assertTrue(text(main, R.id.summary).startsWith("dwn=0, svd=0, rtw=0, fvt=0 [?]"));
        assertEquals(0, rows(main));

        // With no stored token, starting the screen launches the authorization screen at once.
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TwitterAuthorizationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void stopDisablesTheReceiversCancelsTheAlarmAndStopsTheLoop() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        type(main, "droid_news", "#android");
        // The latest wake lock once the screen is up; its held state is taken as the sign that the
        // loop is running.
        final PowerManager.WakeLock loop = ShadowPowerManager.getLatestWakeLock();

        // The stand-in answers nothing while its lock is held, so the loop is still connecting
        // when the user presses stop.
        synchronized (server)
        {
            main.findViewById(R.id.playerPlay).performClick();
            waitFor("the loop to start", loop::isHeld);
            // Stop is pressed while the server's monitor is still held, so no round can have
            // finished first.
            main.findViewById(R.id.playerStop).performClick();
        }
        // The loop ends only after the monitor is released, and its wake lock is released with it.
        waitFor("the loop to end", () -> !loop.isHeld());

        for (Class<?> receiver : new Class<?>[]{BootCompletedBroadcastReceiver.class,
                ConnectivityChangeAlarmTimer.class, DownloadBroadcastReceiver.class})
        {
            // Stop disables all three receivers, so neither a reboot nor a network change restarts
            // downloads.
            assertFalse(receiver.getSimpleName(), AlarmTimer.isBootAlarmEnabled(main, receiver));
        }
        assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerPlay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.playerStop).getVisibility());
        assertTrue(main.findViewById(R.id.editTrusted).isEnabled());
        // No round finished, so nothing was downloaded or saved.
        assertTrue(text(main, R.id.summary).startsWith("dwn=0, svd=0"));
        assertEquals(0, rows(main));
    }

    @Test
    public void resetZeroesTheCountersAndPagesFromTheNewestTweetAgain() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        type(main, "droid_news, CafeDev", "#android");
        main.findViewById(R.id.playerPlay).performClick();
        // Waits for a finished round: 12 tweets downloaded and 12 saved.
        roundOver(main, "dwn=12, svd=12");
        main.findViewById(R.id.playerStop).performClick();
        idle();

        // Pressed after stop and idle, so no round is running while the counters are zeroed.
        main.findViewById(R.id.playerReset).performClick();
        idle();
        assertTrue(text(main, R.id.summary).startsWith("dwn=0, svd=0, rtw=0, fvt=0 [?]"));

        // Without the reset the next round would ask only for tweets newer than the newest seen.
        main.findViewById(R.id.playerPlay).performClick();
        roundOver(main, "dwn=12, svd=12");
        // The second round again downloads 12, which shows that it paged from the newest tweet,
        // and seven rows are listed.
        assertEquals(7, rows(main));
    }

    @Test
    public void swipeDownDownloadsOnlineAndRereadsTheListOffline() throws Exception
    {
        signIn();
        App.settings.setTrusted("droid_news, CafeDev");
        App.settings.setHashTag("#android");
        App.settings.commit();
        final MainActivity main = startMain();
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the offline part.
        final android.net.NetworkInfo online = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        // A tweet stored while the list was shown: only a re-read brings it in.
        final TweetDAO dao = App.twitterDownloadTask.getTweetDAO();
        dao.insert(new Tweet(42, new Date(), "kept #android", "web", 0, 0, null, null, null,
                false, null, false, null, 0, "Droid News", "droid_news", false, 0, false, ""));
        swipeDown(main);
        waitFor("the re-read list", () -> rows(main) == 1);
        // No download was started: it would have set the periodic alarm.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        shadowOf(cm).setActiveNetworkInfo(online);
        swipeDown(main);
        // Online, the same pull runs a full round.
        roundOver(main, "dwn=12, svd=12");
        // Eight rows: the seven the round keeps plus the tweet stored by hand.
        assertEquals(8, rows(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerPlay).getVisibility());
    }

    @Test
    public void menuHolesScrollToTheFirstAndLastTweetNeitherRetweetedNorFavourited() throws Exception
    {
        // A data set of twenty tweets on the hashtag, some retweeted and some favourited.
        server.load(new File("src/test/resources/holes-world.json"));
        signIn();
        final MainActivity main = startMain();
        type(main, "cafedev", "#hole");
        main.findViewById(R.id.playerPlay).performClick();
        roundOver(main, "dwn=20, svd=20");
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(20, rows(main));
        // Row 17 starts off screen, so a scroll to it shows in the visible range.
        assertTrue(list.getLastVisiblePosition() < 17);

        // Rows are newest first: 0-1 retweeted, 18-19 favourited, so the holes are 2 and 17.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_last_hole));
        // scrolled first idles two seconds so that the smooth scroll settles.
        scrolled(list, 17);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_first_hole));
        scrolled(list, 2);
    }

    @Test
    public void aNewScreenTakesTheKeyAndTheOneItReplacesLetsGo() throws Exception
    {
        signIn();
        // Set up before the second screen, so that two screens exist at once, as after a relaunch.
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity second = startMain();
        // The first, finished by the second, stops only after the second has started.
        first.pause().stop().destroy();
        ((TextView) first.get().findViewById(R.id.summary)).setText("gone");

        // The key button on the new screen asks for authorization with the same request code,
        // 9875, used at start.
        second.findViewById(R.id.playerKey).performClick();
        assertEquals(9875, shadowOf(second).getNextStartedActivityForResult().requestCode);
        second.findViewById(R.id.playerReset).performClick();
        idle();
        // The old summary keeps its marker text: the reset reached only the new screen.
        assertEquals("gone", text(first.get(), R.id.summary));
        assertTrue(text(second, R.id.summary).startsWith("dwn=0"));
    }

    private static void type(MainActivity main, String trusted, String hashtag)
    {
        ((EditText) main.findViewById(R.id.editTrusted)).setText(trusted);
        ((EditText) main.findViewById(R.id.editHashtag)).setText(hashtag);
    }

    /**
     * The list pulled down: SwipeRefreshLayout calls this listener when its spinner settles, at the
     * end of an animation that Robolectric, drawing no frames, never ends.
     */
    private static void swipeDown(MainActivity main)
    {
        // Calls the listener directly, which is what the end of the pull would do.
        main.swipeRefreshListener.onRefresh();
        idle();
    }

    private static void scrolled(ListView list, int position)
    {
        // Two seconds of main-looper time let a smooth scroll finish before the positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(position + " in " + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition(),
                list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
    }
}
