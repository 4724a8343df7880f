package com.ralderel.cafedroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts common intents.
 */
public final class InvokeIntents
{
    private InvokeIntents()
    {
    }

    /**
     * Opens the url in a browser of the user's choice. It may be called off the UI thread.
     */
    public static void invokeWebChooser(Context context, String title, String url)
    {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final Intent chooser = Intent.createChooser(view, title);
        // Only an activity can start another one within its own task.
        if (!(context instanceof Activity))
        {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
