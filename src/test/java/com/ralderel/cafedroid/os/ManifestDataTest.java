/*
 * Checks Variables' placeholder search and substitution, then ManifestData.format, which fills
 * placeholders from the app's manifest and the build.
 */
package com.ralderel.cafedroid.os;

import static org.junit.Assert.*;

import android.os.Build;

import com.ralderel.cafecore.util.var.Variables;
import com.welmeria.retweet.StandInRunner;


import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class ManifestDataTest
{
    @Test
    public void variablesAreFoundOnceSortedAndFilledFromTheManifest()
    {
        final String fmt = "${label} ${version.name} (${version.code}) ${package} on ${android.sdk}, ${label} ${nope} $(x)";
        // The repeated ${label} appears once, and the result is in string order, so $(x) comes
        // first because '(' sorts before '{'.
        assertArrayEquals(new String[]{"$(x)", "${android.sdk}", "${label}", "${nope}", "${package}",
                "${version.code}", "${version.name}"}, Variables.getVariables(fmt));
        // The parenthesis form alone is found and filled too.
        assertArrayEquals(new String[]{"$(x)"}, Variables.getVariables("$(x) only"));
        assertEquals("1 2", Variables.formatVariables("$(a) $(b)", Variables.getVariables("$(a) $(b)"),
                Map.of("$(a)", 1, "$(b)", 2)));

        // Known names are filled from the manifest and Build.VERSION, while the unknown ${nope}
        // and $(x) stay as written.
        assertEquals("Retweet 1.0 (1) com.welmeria.retweet on " + Build.VERSION.SDK_INT + ", Retweet ${nope} $(x)",
                new ManifestData(RuntimeEnvironment.getApplication()).format(fmt));
    }
}
