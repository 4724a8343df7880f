package com.welmeria.retweet;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.retweet.download.DownloadService;
import com.welmeria.retweet.twitter.TwitterRetweetTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitterserver.TwitterServer;

/**
 * What the app tests share: the app as its manifest builds it, the Twitter stand-in with the sample
 * world loaded afresh, and waits that let the main looper run what the app's threads post.
 */
@RunWith(StandInRunner.class)
public abstract class AppTestSupport
{
    static final File WORLD = new File("stubs/twitterserver/sample-world.json");
    private static final Pattern PIN = Pattern.compile("id=\"pin\">(\\d+)<");

    protected TwitterServer server;
    protected App app;
    final AtomicInteger roundsEnded = new AtomicInteger();

    @Before
    public void setUpStandIns() throws Exception
    {
        followRealClock();
        server = TwitterServer.start(WORLD);
        app = (App) RuntimeEnvironment.getApplication();
        // Robolectric hands a bound connection no binder of its own: the service's is given here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }

    /**
     * The preferences singleton outlives the test's application in this class loader.
     */
    @After
    public void forgetSettings()
    {
        MainPreferences.instance = null;
    }

    /**
     * The PIN that the stand-in's authorization page shows, read as the browser would.
     */
    static String pin(String authorizationUrl) throws Exception
    {
        try (InputStream in = new URL(authorizationUrl).openStream())
        {
            final Matcher matcher = PIN.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return matcher.find() ? matcher.group(1) : null;
        }
    }

    /**
     * Stores a token of the stand-in where the app keeps it, as a past authorization left it.
     */
    void signIn() throws Exception
    {
        final Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("stub-consumer-key", "stub-consumer-secret");
        final RequestToken request = twitter.getOAuthRequestToken();
        final AccessToken access = twitter.getOAuthAccessToken(request, pin(request.getAuthorizationURL()));
        app.getSharedPreferences("TwitterRetweetTask", Context.MODE_PRIVATE).edit()
                .putString("accessToken", access.getToken())
                .putString("accessSecret", access.getTokenSecret())
                .commit();
    }

    /**
     * Signed in, with the trusted accounts and hashtags stored, and the rounds that end counted in
     * roundsEnded, as no screen shows them.
     */
    void trust(String trusted, String hashtags) throws Exception
    {
        signIn();
        App.settings.setTrusted(trusted);
        App.settings.setHashTag(hashtags);
        App.settings.commit();
        App.twitterDownloadTask.setStageListener(new TwitterRetweetTask.StageListener()
        {
            public void onConnect() {}
            public void onStart() {}
            public void onStop() {}
            public void onUnconnect() { roundsEnded.incrementAndGet(); }
        }, null);
    }

    MainActivity startMain()
    {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Robolectric's clock, the app's System.nanoTime, stands still unless moved: set to follow the
     * real one before the app's threads read it, the app's own delays (DelayBarrier, nextLoop) pass
     * as they would, across tests too.
     */
    static void followRealClock()
    {
        ShadowSystemClock.advanceBy(Duration.ofMillis(
                Math.max(0, Instant.now().toEpochMilli() - SystemClock.uptimeMillis())));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, or fails after a minute.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 1200; i++)
        {
            followRealClock();
            idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static int rows(MainActivity main)
    {
        return ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    static String text(MainActivity main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the summary shows the round's counts and the loop has let go of its wake lock.
     */
    static void roundOver(MainActivity main, String counts) throws Exception
    {
        final PowerManager.WakeLock loop = ShadowPowerManager.getLatestWakeLock();
        waitFor(counts, () -> text(main, R.id.summary).startsWith(counts) && !loop.isHeld());
    }
}
