/*
 * Checks that AndroidLoggingHandler.setup routes java.util.logging records from the named loggers
 * to the Android log, as ShadowLog captures it. The tag is the logger name's last segment cut to
 * its final 23 characters. Levels map to Android priorities, and parameters are formatted into the
 * message. Thrown exceptions are appended after it.
 */
package com.ralderel.cafedroid.logging;

import static org.junit.Assert.*;

import android.util.Log;

import com.welmeria.retweet.StandInRunner;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(StandInRunner.class)
public class AndroidLoggingHandlerTest
{
    @Test
    public void recordsReachTheAndroidLogUnderAShortTagAtTheMappedPriority()
    {
        // The root logger is the JVM's, not the sandbox's: its handlers are put back after.
        final Logger root = LogManager.getLogManager().getLogger("");
        // Saved before setup runs so the finally block can rebuild the exact set.
        final Handler[] saved = root.getHandlers();
        try
        {
            check();
        }
        finally
        {
            // Every handler present now is removed first, including any that setup added, and then
            // the saved ones go back, so later tests see the original set.
            for (Handler handler : root.getHandlers())
            {
                root.removeHandler(handler);
            }
            for (Handler handler : saved)
            {
                root.addHandler(handler);
            }
        }
    }

    private static void check()
    {
        // Held here, so the levels setup gives them are not collected with them.
        final Logger deep = Logger.getLogger("org.example.deep.package.VeryLongClassNameIndeed");
        final Logger flat = Logger.getLogger("org.example.ClassNameFarLongerThanTwentyThreeChars");
        // FINE is the level the named loggers get, so the FINEST record below never reaches the
        // log.
        AndroidLoggingHandler.setup(Level.FINE, deep.getName(), flat.getName());

        // MessageFormat-style parameters are filled in: "{0} of {1}" with 1 and "two" becomes "1
        // of two".
        deep.log(Level.WARNING, "{0} of {1}", new Object[]{1, "two"});
        // An unclosed brace is logged as written rather than dropping the record.
        deep.log(Level.FINE, "open {0", "x");
        deep.log(Level.FINEST, "below the logger's level");
        flat.log(Level.SEVERE, "failed", new IllegalStateException("boom"));

        // The last segment, VeryLongClassNameIndeed, is exactly 23 characters and so is kept
        // whole; two records arrive, as FINEST was filtered.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("VeryLongClassNameIndeed");
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("1 of two", items.get(0).msg);
        // FINE maps to VERBOSE, and WARNING to WARN.
        assertEquals(Log.VERBOSE, items.get(1).type);
        assertEquals("open {0", items.get(1).msg);

        // A longer last segment keeps only its final 23 characters.
        items = ShadowLog.getLogsForTag("gerThanTwentyThreeChars");
        assertEquals(1, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        // The exception's toString follows the message on a new line, ahead of its stack trace.
        assertTrue(items.get(0).msg.startsWith("failed\njava.lang.IllegalStateException: boom"));
    }
}
