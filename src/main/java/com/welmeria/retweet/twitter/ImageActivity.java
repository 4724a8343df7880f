/*
 * Shows one photo at full size. The URL arrives as the Intent's EXTRA_TEXT and is requested at
 * 1024 by 1024 through the AvatarLoader that the launching code places in the static field.
 * onStart and onStop report the activity to the default analytics tracker.
 */
package com.welmeria.retweet.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.welmeria.retweet.R;
import com.welmeria.retweet.cache.AvatarLoader;
import com.ralderel.cafedroid.analytics.AnalyticsTracker;

import java.io.IOException;
import java.net.URL;

public class ImageActivity extends Activity
{
    private static final AnalyticsTracker analyticsTracker = AnalyticsTracker.getDefaultTracker();

    /**
     * Must be set before the activity is created, since onCreate uses it at once;
     * CursorTweetAdapter sets it in its photo click listener.
     */
    public static volatile AvatarLoader avatarLoader;

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        // Gives the shared loader a Handler on this activity's thread, replacing the one the
        // adapter set.
        avatarLoader.setHandler(new Handler());
        imageView = (ImageView) findViewById(R.id.photo);

        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);

        try
        {
            imageView.setHorizontalFadingEdgeEnabled(true);
            imageView.setHorizontalScrollBarEnabled(true);
            imageView.setVerticalFadingEdgeEnabled(true);
            imageView.setVerticalScrollBarEnabled(true);
            // A malformed URL string makes new URL throw MalformedURLException, which is an
            // IOException, so the trace is printed and the image stays empty.
            avatarLoader.loadUrl(imageView, new URL(url), 1024, 1024, false);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        analyticsTracker.reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        analyticsTracker.reportActivityStop(this);
    }
}
