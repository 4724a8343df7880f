/*
 * Checks the two status notifiers. LogStatusNotifier writes to the Android log under its tag.
 * ToastStatusNotifier posts toasts through the given Handler. Each drops messages below its first
 * level, and the toast notifier's second level marks where toasts turn long.
 */
package com.ralderel.cafedroid.logging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;


import com.welmeria.retweet.StandInRunner;

import java.util.List;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class StatusNotifierTest
{
    @Test
    public void notifiersTellFromTheirLevelUpInTheLogOrInShortAndLongToasts()
    {
        final Context context = RuntimeEnvironment.getApplication();
        // With a SEVERE threshold, an info message is dropped, so the errors tag stays empty.
        new LogStatusNotifier(context, "errors", Level.SEVERE).i("fine");
        final LogStatusNotifier log = new LogStatusNotifier(context, "all", Level.INFO);
        log.i("started");
        log.e("failed");
        assertTrue(ShadowLog.getLogsForTag("errors").isEmpty());
        final List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("all");
        // i logs at INFO and e at ERROR, kept in call order.
        assertEquals(Log.INFO, items.get(0).type);
        assertEquals("started", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);

        final Handler main = new Handler(Looper.getMainLooper());
        // With a WARNING threshold this info toast is never posted, so the count after idling is
        // one, not two.
        new ToastStatusNotifier(context, main, Level.WARNING, Level.SEVERE).i("quiet");
        final ToastStatusNotifier toasts = new ToastStatusNotifier(context, main, Level.INFO, Level.SEVERE);
        toasts.i("downloading");
        // Posted through the handler: nothing shows before its looper runs.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("downloading", ShadowToast.getTextOfLatestToast());
        // INFO is below the long level SEVERE, so the toast is short.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        toasts.e("no network");
        shadowOf(Looper.getMainLooper()).idle();
        // e reaches SEVERE and gets a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
