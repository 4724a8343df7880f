/*
 * Walks the user through PIN-based Twitter authorization. The static start methods store the
 * helper and the theme in static fields, which the activity instance created later by the system
 * reads, and then launch the screen either plainly or for a result. The "go to Twitter" button
 * requests a token on a new thread and opens the returned URL in a browser chooser. The OK button
 * sends the typed PIN on another thread and, if it is accepted, sets RESULT_FIRST_USER and
 * finishes. Cancel finishes with no result set.
 */
package com.ralderel.twitter4android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralderel.cafedroid.util.InvokeIntents;
import com.ralderel.cafetweet.TwitterHelper;

import twitter4j.TwitterException;

public class TwitterAuthorizationActivity extends Activity
{
	private static final String TAG = TwitterAuthorizationActivity.class.getSimpleName();
	
	Button goToTwitter;
	Button buttonCancel;
	EditText editTextPin;
	Button accessRequest;
	
	/**
	 * Static because the system builds the activity from an Intent that carries no helper object;
	 * the latest start call overwrites both values.
	 */
	private static volatile TwitterHelper twitterHelper;
	private static volatile int theme;
	
	Handler handler;
	
	public static boolean startTwitterAuthorization(Context context, TwitterHelper twitterHelper)
	{
		return startTwitterAuthorization(context, twitterHelper, 0);
	}
	
	public static boolean startTwitterAuthorization(Context context, TwitterHelper twitterHelper, int theme)
	{
		// A theme of 0 keeps the manifest theme, and a requestCode of -1 selects a plain
		// startActivity.
		return startTwitterAuthorization(context, twitterHelper, theme, -1);
	}
	
	/**
	 * A requestCode of 0 or more starts the screen for a result, which needs an activity.
	 */
	private static boolean startTwitterAuthorization(Context context, TwitterHelper twitterHelper, int theme, int requestCode)
	{
		TwitterAuthorizationActivity.twitterHelper = twitterHelper;
		TwitterAuthorizationActivity.theme = theme;
		
		boolean res = true;
		
    	Intent intent = new Intent(context, TwitterAuthorizationActivity.class);
		
		try
		{
			// If the context is not an Activity, the cast throws; the exception is caught below,
			// and the method returns false.
			if (requestCode >= 0)
				((Activity) context).startActivityForResult(intent, requestCode);
			else
				context.startActivity(intent);
		}
		catch (Exception ex)
		{
			res = false;
			Log.e(TAG, "showTwitterAuthorization", ex);
		}

		return res;
	}
	
	public static boolean startTwitterAuthorization(Activity activity, int requestCode, TwitterHelper twitterHelper)
	{
		return startTwitterAuthorization(activity, twitterHelper, 0, requestCode);
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (theme!=0)
        	this.setTheme(theme);
        
        setContentView(R.layout.twitter_authorize);
        
        goToTwitter     = (Button)findViewById(R.id.go_to_twitter);
        buttonCancel    = (Button)findViewById(R.id.cancel);
        editTextPin     = (EditText)findViewById(R.id.edit_pin);
        accessRequest   = (Button)findViewById(R.id.ok);
        
        goToTwitter .setOnClickListener(tokenRequestListener);
        buttonCancel    .setOnClickListener(cancelListener);
        accessRequest.setOnClickListener(accessRequestListener);
        
        handler = new Handler();
    }
    
    private Runnable launchTwitter = new Runnable()
    {
		
		@Override
		public void run()
		{
			try
			{
				// A network round trip, which is why both buttons run their work on a new thread
				// instead of the UI thread.
				boolean good = twitterHelper.requestToken();
				
				// When requestToken returns false, nothing is opened and the user can press the
				// button again.
				if (good)
				{
					String url = twitterHelper.getUrl();
	    			InvokeIntents.invokeWebChooser(
	    					TwitterAuthorizationActivity.this, 
	    					getString(R.string.select_web_browser_chooser_title), url);
				}
			}
			catch (IllegalStateException ex)
			{
				// Every failure clears the token state so a later attempt starts fresh; only
				// IllegalStateException also closes the helper.
				twitterHelper.resetAccessTokenSecret();
				Log.e(TAG, "launchTwitter", ex);
				twitterHelper.close();
			}
			catch (TwitterException ex)
			{
				twitterHelper.resetAccessTokenSecret();
				Log.e(TAG, "launchTwitter", ex);
			}
			catch (Exception ex)
			{
				twitterHelper.resetAccessTokenSecret();
				Log.e(TAG, "launchTwitter", ex);
			}

		}
	};
	
	private Runnable accessTwitter = new Runnable()
    {
		
		@Override
		public void run()
		{
			try
			{
				String pin = editTextPin.getText().toString();
				
				boolean ok = twitterHelper.requestAccess(pin);
				// A rejected PIN or an exception leaves the screen open so the user can try
				// another PIN.
				if (ok)
				{
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
			catch (TwitterException ex)
			{
				Log.e(TAG, "accessTwitter", ex);
			}
		}
	};
    
    private View.OnClickListener tokenRequestListener = new View.OnClickListener()
    {

		@Override
		public void onClick(View v)
		{
			new Thread(launchTwitter).start();
		}
	};
	
	private View.OnClickListener accessRequestListener = new View.OnClickListener()
    {

		@Override
		public void onClick(View v)
		{
			new Thread(accessTwitter).start();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener()
    {

		@Override
		public void onClick(View v)
		{
			// No setResult here, so a caller that started the screen for a result receives
			// RESULT_CANCELED.
			finish();
		}
	};
}
