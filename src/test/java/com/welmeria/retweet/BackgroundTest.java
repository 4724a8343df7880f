/*
 * Checks downloads that run with no activity on screen. The first test enables the three boot
 * receivers, sends BOOT_COMPLETED and follows the repeating alarm this schedules through one
 * download. It then reports a lost network and checks that the alarm is cancelled. The second test
 * binds a set-up DownloadService into the sandbox and holds the download thread on a latch at its
 * first summary update. It checks the foreground notification while the thread is held and the
 * new-tweets notification once it is released.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welmeria.retweet.download.BootCompletedBroadcastReceiver;
import com.welmeria.retweet.download.ConnectivityChangeAlarmTimer;
import com.welmeria.retweet.download.DownloadBroadcastReceiver;
import com.welmeria.retweet.download.DownloadService;
import com.ralderel.cafedroid.util.AlarmTimer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads with no activity shown: the boot and connectivity alarm, the foreground service
 * and the new-tweets notification.
 */
public class BackgroundTest extends AppTestSupport
{
    @Before
    public void trustedAndSignedIn() throws Exception
    {
        // The trusted names and hashtag that both tests' counts depend on, such as the seven
        // stored tweets.
        trust("droid_news, CafeDev", "#android");
    }

    @Test
    public void bootSetsTheAlarmWhoseBroadcastDownloadsAndOfflineCancelsIt() throws Exception
    {
        // As the play button left them.
        for (Class<?> receiver : new Class<?>[] {BootCompletedBroadcastReceiver.class,
                ConnectivityChangeAlarmTimer.class, DownloadBroadcastReceiver.class})
        {
            // Enabled directly, as the play button would do, because no activity is started in
            // this test.
            AlarmTimer.setBootAlarmEnabled(app, receiver, true);
        }
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, which advances only when the test idles it, so the
        // alarm exists only after this.
        idle();

        // One alarm, repeating every fifteen minutes on elapsed time and waking the device, whose
        // PendingIntent carries the download action.
        assertEquals(1, alarms.getScheduledAlarms().size());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals("com.welmeria.retweet.DOWNLOAD_TWEETS", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Sending the PendingIntent acts as the alarm going off; the download it starts ends
        // later, hence the wait.
        alarm.operation.send();
        waitFor("the alarm's download", () -> roundsEnded.get() == 1);
        // The round started by the alarm stores seven tweets, the same count PlayTest's round from
        // the play button lists.
        assertEquals(7, App.twitterDownloadTask.getTweetDAO().selectCount());

        // A null active network is how the sandbox reports being offline; the CONNECTIVITY_ACTION
        // broadcast then lets the connectivity receiver cancel the alarm.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRoundRunsInTheForegroundAndTellsOfNewTweets() throws Exception
    {
        final DownloadService service = Robolectric.setupService(DownloadService.class);
        // Binding in the sandbox hands back this service's binder, so the app reaches the same
        // instance that the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The round waits at its first tweet until the test has seen it in the foreground: the
        // service is bound through the main looper, which runs only when the test idles it.
        final CountDownLatch release = new CountDownLatch(1);
        // Counts summary updates on the download thread; only the first one blocks, so later
        // updates pass once the latch is released.
        final AtomicInteger held = new AtomicInteger();
        App.twitterDownloadTask.addSummaryObserver((sender, data) -> {
            // Updates on the main looper are skipped, so the test thread, which runs that looper,
            // never blocks itself.
            if (Looper.myLooper() != Looper.getMainLooper() && held.getAndIncrement() == 0)
            {
                try
                {
                    release.await();
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupt flag so the download thread can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        });

        App.startDownload();
        // Both conditions are needed: a held thread alone does not show that the service has
        // posted its notification.
        waitFor("the foreground", () -> held.get() > 0 && notifications.getNotification(1234567) != null);
        assertEquals(1234567, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Reading the timeline", text(notifications.getNotification(1234567)));
        // The new-tweets notification is not posted while the round is still running.
        assertNull(notifications.getNotification(7654321));

        release.countDown();
        waitFor("the round's end", () -> roundsEnded.get() == 1);
        // At the round's end the service leaves the foreground, its notification goes, and the
        // new-tweets notification takes its place with a blue light.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications.getNotification(1234567));
        assertNotNull(notifications.getNotification(7654321));
        assertEquals("New tweets to retweet", text(notifications.getNotification(7654321)));
        assertEquals(Color.BLUE, notifications.getNotification(7654321).ledARGB);
    }

    private static String text(Notification notification)
    {
        // Throws NullPointerException if the notification carries no EXTRA_TEXT.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
