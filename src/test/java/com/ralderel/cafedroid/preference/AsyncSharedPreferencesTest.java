/*
 * Checks AsyncSharedPreferences, which wraps a stored SharedPreferences. It answers reads at once
 * from the changes it holds, and writes them to the wrapped store after the interval it is given,
 * in milliseconds.
 */
package com.ralderel.cafedroid.preference;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;


import com.welmeria.retweet.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class AsyncSharedPreferencesTest
{
    private static SharedPreferences stored(String name)
    {
        final SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
        // Each call resets the named file to kept, gone and n, committed synchronously, so each
        // case starts from the same three values.
        stored.edit().putString("kept", "old").putString("gone", "old").putInt("n", 1).commit();
        return stored;
    }

    @Test
    public void commitsReadBackAtOnceAndReachStorageWithinTheInterval() throws Exception
    {
        SharedPreferences stored = stored("slow");
        // An interval no test outlasts: what follows is read from the changes held back.
        final AsyncSharedPreferences slow = new AsyncSharedPreferences(stored, 3600000);
        // commit reports true even though nothing has reached the wrapped store yet.
        assertTrue(slow.edit().putInt("n", 2).remove("gone").putBoolean("b", true).commit());
        assertEquals(2, slow.getInt("n", 0));
        assertFalse(slow.contains("gone"));
        assertEquals("old", slow.getString("kept", null));
        // Three keys: kept and n remain, gone is removed and b is added.
        assertEquals(3, slow.getAll().size());
        assertEquals(1, stored.getInt("n", 0));
        // clear() comes first in its commit and hides every stored value.
        slow.edit().putLong("l", 5L).clear().commit();
        assertNull(slow.getString("kept", null));
        assertEquals(5L, slow.getLong("l", 0));

        stored = stored("fast");
        final AsyncSharedPreferences fast = new AsyncSharedPreferences(stored, 100);
        fast.edit().putString("s", "one").remove("gone").commit();
        fast.edit().putFloat("f", 1.5f).commit();
        // Waits up to ten seconds until both commits' changes are in the wrapped store: the
        // removal from the first and the float from the second.
        for (int i = 0; stored.contains("gone") || !stored.contains("f"); i++)
        {
            assertTrue("not written", i < 500);
            Thread.sleep(20);
        }
        // The first commit's put arrived as well, not only the second commit's changes.
        assertEquals("one", stored.getString("s", null));
    }
}
