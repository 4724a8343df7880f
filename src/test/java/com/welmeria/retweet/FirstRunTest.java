/*
 * Checks what the main screen does on its first launches. The changelog dialog shows on first run
 * and not on the next start. It shows again once the stored version code is set lower, loading the
 * file named for the default locale's language. The install referrer broadcast fills the trusted
 * and hashtag fields, but a later referrer does not change values already stored.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * What the first launch shows and takes: the changelog and the install referrer.
 */
public class FirstRunTest extends AppTestSupport
{
    @Test
    public void theChangelogShowsOnFirstRunAndAfterAnUpdateInTheUsersLanguage() throws Exception
    {
        signIn();
        startMain();
        assertEquals("file:///android_asset/help/html/changelog-eng.html", changelog());
        // The number of dialogs shown so far, so the next start can be shown to add none.
        final int shown = ShadowDialog.getShownDialogs().size();

        startMain();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // An older version stored: the app was updated since.
        app.getSharedPreferences("com.ralderel.cafedroid.ShowChangeLog", Context.MODE_PRIVATE).edit().putInt("versionCode", 0).commit();
        // The default locale is global to the JVM, so it is restored in finally, or later tests
        // would run in Spanish.
        final Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try
        {
            startMain();
        }
        finally
        {
            Locale.setDefault(locale);
        }
        // The file name follows the three-letter ISO language code: Spanish gives spa, as English
        // gave eng.
        assertEquals("file:///android_asset/help/html/changelog-spa.html", changelog());
    }

    @Test
    public void theInstallReferrerFillsTrustedAndHashtagOnTheFirstLaunchOnly() throws Exception
    {
        signIn();
        // URL-encoded: %2C%20 decodes to ", " and %23 to "#", which gives the values asserted
        // below.
        referrer("utm_source=droid_news%2C%20CafeDev&utm_term=%23android");
        MainActivity main = startMain();
        assertEquals("droid_news, CafeDev", ((EditText) main.findViewById(R.id.editTrusted)).getText().toString());
        assertEquals("#android", ((EditText) main.findViewById(R.id.editHashtag)).getText().toString());

        referrer("utm_source=random_joe&utm_term=%23monday");
        // This second referrer leaves the trusted names from the first launch in place.
        main = startMain();
        assertEquals("droid_news, CafeDev", ((EditText) main.findViewById(R.id.editTrusted)).getText().toString());
    }

    private void referrer(String referrer)
    {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // The referrer receiver runs only when the main looper is idled.
        idle();
    }

    private static String changelog()
    {
        // The latest dialog created, which must be showing for the URL to count.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf((WebView) dialog.findViewById(com.ralderel.cafedroid.R.id.web_alert_dialog_content))
                .getLastLoadedUrl();
    }
}
