/*
 * Drives the settings screen end to end and checks that the app applies the chosen values. The
 * test signs in, opens main, taps the setup button and builds MainPreferenceActivity from the
 * intent main started for a result. It then changes every preference, checks the summaries and the
 * feedback row, and finishes the screen. The screen's result is fed back into main, after which
 * App's fields and settings must hold the new values. A last refresh shows that tweets limited to
 * Wi-Fi download nothing on the test's mobile network.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.welmeria.retweet.twitter.TwitterRetweetTask;
import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafedroid.logging.LogStatusNotifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The settings screen from the setup button.
 */
public class SettingsTest extends AppTestSupport
{
    @Test
    public void everySettingIsShownStoredAndAppliedOnReturn() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        main.findViewById(R.id.setup).performClick();
        // The screen is built from this same intent, so the later receiveResult can pair the
        // result with main's pending request.
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final MainPreferenceActivity screen =
                Robolectric.buildActivity(MainPreferenceActivity.class, started.intent).setup().get();

        list(screen, "ui.theme").setValue("light");
        list(screen, "connectivity.tweets").setValue("wifi");
        list(screen, "connectivity.avatars").setValue("disabled");
        // The value "2" is expected to show as the summary "Vibration" below.
        list(screen, "notify.mode").setValue("2");
        check(screen, "notify.morse").setChecked(true);
        check(screen, "notify.tweets").setChecked(false);
        check(screen, "notify.favorite").setChecked(true);
        check(screen, "ui.toasts").setChecked(false);
        check(screen, "ui.avatar.mini").setChecked(true);
        ((EditTextPreference) screen.findPreference("retweet.keep.max")).setText("3");
        ((EditTextPreference) screen.findPreference("retweet.battery.level")).setText("35");

        // Summaries show each list's entry text rather than its stored value, so "light" reads
        // "Light" and "wifi" reads "Wi-Fi only".
        assertEquals("Light", screen.findPreference("ui.theme").getSummary());
        assertEquals("Wi-Fi only", screen.findPreference("connectivity.tweets").getSummary());
        assertEquals("Vibration", screen.findPreference("notify.mode").getSummary());
        // An edit-text preference's summary is the typed text itself.
        assertEquals("35", screen.findPreference("retweet.battery.level").getSummary());

        // The feedback link, the last row, opens the mail app with its variables filled.
        final ListView rows = screen.getListView();
        // The adapter count minus one is the last row; a null view and id 0 are enough for the
        // click handler.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        // The expected mailto string carries the app name, version name, version code and package
        // in its subject.
        assertEquals("mailto:feedback@example.com?subject=Retweet 1.0 (1) com.welmeria.retweet",
                shadowOf(screen).getNextStartedActivity().getDataString());

        screen.finish();
        // Without this step main's onActivityResult never runs, and none of the App values below
        // would change.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        assertEquals(R.style.AppBaseTheme_Light, App.appTheme);
        assertTrue(App.avatarMini);
        assertTrue(App.buildNotifier(main, new Handler(), "t") instanceof LogStatusNotifier);
        assertEquals(Connectivity.Mode.Wifi, App.settings.getTweetsConnectivity());
        assertEquals(Connectivity.Mode.Disabled, App.settings.getAvatarsConnectivity());
        // Image connectivity is never touched on the screen, so it is expected to stay Enabled.
        assertEquals(Connectivity.Mode.Enabled, App.settings.getImagesConnectivity());
        // The combined bitmask is expected to be 134 (2 | 4 | 128) after the notify choices above.
        assertEquals(2 | 4 | 128, App.settings.getNotifyStagesMode());
        assertEquals(3, App.settings.getRetweetKeepMax());
        assertEquals(35, App.settings.getBatteryLevel());

        // Tweets on Wi-Fi only: a swipe on Robolectric's mobile network keeps nothing.
        final AtomicBoolean ended = new AtomicBoolean();
        // Only onUnconnect records anything; it marks the end of the download round that the
        // refresh below starts.
        App.twitterDownloadTask.setStageListener(new TwitterRetweetTask.StageListener()
        {
            public void onConnect() {}
            public void onStart() {}
            public void onStop() {}
            public void onUnconnect() { ended.set(true); }
        }, null);
        main.swipeRefreshListener.onRefresh();
        // waitFor polls the flag until the round ends, and only then can the empty list and zero
        // stored tweets be checked.
        waitFor("the download's end", ended::get);
        assertEquals(0, rows(main));
        assertEquals(0, App.twitterDownloadTask.getTweetDAO().selectCount());
    }

    private static ListPreference list(MainPreferenceActivity screen, String key)
    {
        return (ListPreference) screen.findPreference(key);
    }

    private static CheckBoxPreference check(MainPreferenceActivity screen, String key)
    {
        return (CheckBoxPreference) screen.findPreference(key);
    }
}
