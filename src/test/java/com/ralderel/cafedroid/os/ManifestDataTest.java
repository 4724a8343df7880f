package com.ralderel.cafedroid.os;

import static org.junit.Assert.*;

import android.os.Build;

import com.ralderel.cafecore.util.var.Variables;
import com.welmeria.retweet.StandInRunner;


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
        assertArrayEquals(new String[]{"$(x)", "${android.sdk}", "${label}", "${nope}", "${package}",
                "${version.code}", "${version.name}"}, Variables.getVariables(fmt));
        assertArrayEquals(new String[0], Variables.getVariables("$(x) only"));

        assertEquals("Retweet 1.0 (1) com.welmeria.retweet on " + Build.VERSION.SDK_INT + ", Retweet ${nope} $(x)",
                new ManifestData(RuntimeEnvironment.getApplication()).format(fmt));
    }
}
