/*
 * Checks AlarmTimer's registration and cancelling of alarms with AlarmManager, and its switches
 * for receivers declared in the manifest. The results are read back through Robolectric's shadows.
 */
package com.ralderel.cafedroid.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.ralderel.cafedroid.market.ReferrerReceiver;
import com.welmeria.retweet.download.DownloadBroadcastReceiver;
import com.welmeria.retweet.StandInRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(StandInRunner.class)
public class AlarmTimerTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmsAreSetOncePerIdAndActionAndCancelled()
    {
        // The third argument true marks the repeating alarm: first fire 123 ms from now, then
        // every 900000 ms. The one-shot alarm has interval 0.
        final AlarmTimer.Alarm[] every = {new AlarmTimer.Alarm(1, "test.EVERY", true, 123L, 900000L)};
        final AlarmTimer.Alarm once = new AlarmTimer.Alarm(2, "test.ONCE", false, 5000L, 0L);
        AlarmTimer.registerAlarms(app, new AlarmTimer.Alarm[]{every[0], once});
        // Registering the same id and action again leaves two alarms in all, not three.
        AlarmTimer.registerAlarms(app, every);

        List<ScheduledAlarm> set = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, set.size());
        // The shadow's list order is not relied on: the repeating alarm is picked by its nonzero
        // interval.
        final ScheduledAlarm repeating = set.get(0).interval > 0 ? set.get(0) : set.get(1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, repeating.type);
        assertEquals(900000L, repeating.interval);
        // Measured on elapsed realtime with a wakeup type, and exact equality holds because
        // Robolectric's clock does not move during the test.
        assertEquals(SystemClock.elapsedRealtime() + 123L, repeating.triggerAtTime);
        assertEquals("test.EVERY", shadowOf(repeating.operation).getSavedIntent().getAction());

        // Cancelling with the same Alarm removes only that one, leaving test.ONCE.
        AlarmTimer.cancelAlarms(app, every);
        set = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals("test.ONCE", shadowOf(set.get(0).operation).getSavedIntent().getAction());
    }

    @Test
    public void aReceiverIsEnabledAsTheManifestSaysUntilSwitched()
    {
        // The starting state follows each receiver's manifest declaration: one disabled, one
        // enabled.
        assertFalse(AlarmTimer.isBootAlarmEnabled(app, DownloadBroadcastReceiver.class));
        assertTrue(AlarmTimer.isBootAlarmEnabled(app, ReferrerReceiver.class));
        // Each receiver is switched to the opposite state, then read back.
        AlarmTimer.setBootAlarmEnabled(app, DownloadBroadcastReceiver.class, true);
        AlarmTimer.setBootAlarmEnabled(app, ReferrerReceiver.class, false);
        assertTrue(AlarmTimer.isBootAlarmEnabled(app, DownloadBroadcastReceiver.class));
        assertFalse(AlarmTimer.isBootAlarmEnabled(app, ReferrerReceiver.class));
    }
}
