/*
 * Checks how MainPreferences turns the settings screen's stored strings and booleans into a bit
 * mask of notification stages and into Connectivity modes. The test writes the default shared
 * preferences as that screen would and reads them back through one singleton. The same instance
 * gives new results after each commit, so it reads the stored values on each call. The static
 * instance is cleared before and after the test so that no other application's context is used.
 */
package com.welmeria.retweet;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafedroid.net.AndroidConnectivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class MainPreferencesTest
{
    /** The singleton outlives this test's application in the sandbox. */
    @After
    public void forgetSettings()
    {
        // Without this, the next test would get a singleton bound to this test's application.
        MainPreferences.instance = null;
    }

    @Test
    public void theSettingsScreenValuesBecomeStageBitsAndConnectivityModes()
    {
        // Cleared first as well, in case an earlier test left an instance built on another
        // application.
        MainPreferences.instance = null;
        final MainPreferences settings = MainPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The screen's defaults: the new-tweets stage only, any network.
        assertEquals(32, settings.getNotifyStagesMode());
        assertEquals(Connectivity.Mode.Enabled, settings.getAvatarsConnectivity());

        // Stored as the settings screen stores them.
        final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        stored.edit().putString("notify.mode", "2").putBoolean("notify.morse", true).commit();
        // Mode "2" gives bit 2 and morse adds 4, while the new-tweets bit 32 stays on by default:
        // 2|4|32 = 38.
        assertEquals(2 | 4 | 32, settings.getNotifyStagesMode());
        stored.edit().putString("notify.mode", "1").putBoolean("notify.morse", false).putBoolean("notify.tweets", false)
                .putBoolean("notify.start", true).putBoolean("notify.stop", true)
                .putBoolean("notify.retweet", true).putBoolean("notify.favorite", true).commit();
        // Mode "1" gives bit 1, the tweets bit 32 is cleared, and the four other stages add 8, 16,
        // 64 and 128, which makes 217 in all.
        assertEquals(1 | 8 | 16 | 64 | 128, settings.getNotifyStagesMode());

        stored.edit().putString("connectivity.tweets", "wifi").putString("connectivity.avatars", "disabled")
                .putString("connectivity.images", "enabled").commit();
        assertEquals(Connectivity.Mode.Wifi, settings.getTweetsConnectivity());
        assertEquals(Connectivity.Mode.Disabled, settings.getAvatarsConnectivity());
        assertEquals(Connectivity.Mode.Enabled, settings.getImagesConnectivity());
        // On the same network, a disabled kind may not use it.
        final AndroidConnectivity network = new AndroidConnectivity(RuntimeEnvironment.getApplication());
        // setMode returns the connectivity object, so the mode is set and checked in one chain, on
        // a network that does not change between the two lines.
        assertTrue(network.setMode(settings.getImagesConnectivity()).isEnabled());
        assertFalse(network.setMode(settings.getAvatarsConnectivity()).isEnabled());
    }
}
