/*
 * Drives the OAuth PIN flow through TwitterAuthorizationActivity, building that screen from the
 * intent that the main screen or the download task started. browserPage then reads the authorize
 * URL out of the browser chooser that the screen's button opens. The first test types the PIN that
 * pin() takes from that URL and checks that a token can then be loaded. The second seeds a revoked
 * token, lets one round fail and checks that a new authorization URL is still produced.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.ralderel.twitter4android.TwitterAuthorizationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthorizeTest extends AppTestSupport
{
    @Test
    public void thePinFromTheBrowserPageStoresTheAccessToken() throws Exception
    {
        final MainActivity main = startMain();
        // Before the PIN is entered, nothing loads as a stored token, so startMain alone must have
        // launched the request.
        assertFalse(App.twitterDownloadTask.loadAccessTokenSecret());
        final Intent start = shadowOf(main).getNextStartedActivity();
        // Started for the result that the main screen waits for.
        assertEquals(9875, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The screen is built from the very intent the main screen started, so it gets the same
        // extras as a real launch.
        final TwitterAuthorizationActivity auth =
                Robolectric.buildActivity(TwitterAuthorizationActivity.class, start).setup().get();

        final String page = browserPage(auth);
        // The page is the assertion message, so a failure shows the URL that was actually opened.
        assertTrue(page, page.startsWith(server.getBaseUrl() + "oauth/authorize?oauth_token="));

        ((EditText) auth.findViewById(com.ralderel.twitter4android.R.id.edit_pin)).setText(pin(page));
        auth.findViewById(com.ralderel.twitter4android.R.id.ok).performClick();
        // The screen may finish after the click returns, so the test polls isFinishing instead of
        // asserting at once.
        waitFor("the screen to close", auth::isFinishing);

        // On success this screen returns RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(auth).getResultCode());
        assertTrue(App.twitterDownloadTask.loadAccessTokenSecret());
    }

    @Test
    public void aRevokedTokenGivesWayToANewAuthorization() throws Exception
    {
        trust("nobody", "#none");
        // The token is written straight into the task's preferences, so the first round uses a
        // token the server refuses.
        app.getSharedPreferences("TwitterRetweetTask", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "revoked").putString("accessSecret", "revoked").commit();
        App.startDownload(true);
        // Exactly one refused round has to end before authorization is restarted.
        waitFor("the round that the stand-in refuses", () -> roundsEnded.get() == 1);

        App.twitterDownloadTask.startTwitterAuthorization();
        final TwitterAuthorizationActivity auth = Robolectric.buildActivity(
                TwitterAuthorizationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(browserPage(auth).startsWith(server.getBaseUrl() + "oauth/authorize?oauth_token="));
    }

    /**
     * The authorization page, from the browser chooser that the button opens.
     */
    private static String browserPage(TwitterAuthorizationActivity auth) throws Exception
    {
        auth.findViewById(com.ralderel.twitter4android.R.id.go_to_twitter).performClick();
        final Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because a lambda can
        // capture only effectively final locals.
        waitFor("the browser chooser", () -> (chooser[0] = shadowOf(auth).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real VIEW intent in EXTRA_INTENT, and that intent's data string is
        // the page URL.
        final Intent browse = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        return browse.getDataString();
    }
}
