package com.ralderel.twitter4android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralderel.cafecore.crypto.StringCipher;
import com.ralderel.cafecore.util.Strings;
import com.ralderel.cafedroid.os.MetaData;
import com.ralderel.cafedroid.preference.AsyncSharedPreferences;
import com.ralderel.cafetweet.TwitterHelper;

/**
 * Twitter helper that keeps the access token and secret in shared preferences and starts the PIN
 * authorization screen.
 */
public class AndroidTwitterHelper extends TwitterHelper
{
	// just for starting the intent
	private final Context context;

	// just in case we want to use startActivityForResult
	private final int requestCode;
	
	// until we finish
	private volatile Activity activity = null;
	
	// used for storing the tokens
	private final AsyncSharedPreferences settings;
	
	// the IDs for the access tokens (just in case we open several accounts)
	private volatile String accessTokenKey;
	private volatile String accessSecretKey;
	
	private AndroidTwitterHelper(String consumerKey, String consumerSecret,
			Context context, int requestCode, AsyncSharedPreferences settings,
			String screenUser)
	{
		super(consumerKey, consumerSecret);
				
		this.context = context;
		this.requestCode = requestCode;
		this.settings = settings;
		
		setScreenUser(screenUser);

	}
	
	/**
	 * Prefixing the keys with the screen user keeps the tokens of several accounts apart, for
	 * example "bob" gives "bob.accessToken". Null or empty falls back to the unprefixed keys.
	 */
	public void setScreenUser(String screenUser)
	{
		if (Strings.isEmptyOrNull(screenUser))
		{
			// no user yet
			this.accessTokenKey  = "accessToken";
			this.accessSecretKey = "accessSecret";			
		}
		else
		{
			this.accessTokenKey  = screenUser + ".accessToken";
			this.accessSecretKey = screenUser + ".accessSecret";			
		}		
	}
	
	@Override
	public boolean startAuthorization()
	{
		// Use the activity once one is set, otherwise the stored context.
		return (activity != null) ?
				TwitterAuthorizationActivity.startTwitterAuthorization(activity, requestCode, this) :
				TwitterAuthorizationActivity.startTwitterAuthorization(context, this);
	}

	@Override
	public boolean storeAccessTokenSecret()
	{
		// Without settings nothing is stored and false is returned.
		return (settings != null) ?
				settings
					.edit()
						.putString(accessTokenKey,  getAccessToken())
						.putString(accessSecretKey, getAccessSecret())
					.commit()
				: false;
	}

	@Override
	public boolean loadAccessTokenSecret()
	{
		boolean res = false;
		
		if (settings != null)
		{
			// Missing keys give null, and null is passed on as is.
			String accessToken =  settings.getString(accessTokenKey,  null);
			String accessSecret = settings.getString(accessSecretKey, null);
			
			
			setAccessToken(accessToken);
			setAccessSecret(accessSecret);
			
			// True only when the loaded pair is not empty.
			if (emptyAccessTokenSecret() == false)
				res = true;
			
		}
		
		return res;
	}
	
	public static AndroidTwitterHelper 	getInstance(
			Context context, int requestCode, 
			AsyncSharedPreferences settings)
	{
		// Reads the consumer values from the meta-data keys "consumerKey" and "consumerSecret",
		// with no screen user.
		return getInstance(context, requestCode, settings, null,
				"consumerKey", "consumerSecret");
	}
	
	public static AndroidTwitterHelper 	getInstance(
				Context context, int requestCode, 
				AsyncSharedPreferences settings,
				String screenUser, 
				String propertyConsumerKey,
				String propertyConsumerSecret)
	{
		// xor cipher keyed by the package name
		StringCipher cipher = StringCipher.getXorInstance(context.getPackageName());
		StringCipher base64 = StringCipher.getInstance("base64");

		// the consumer keys are stored obfuscated in the meta data
		Bundle metaData = MetaData.getBundle(context);

		// get the values first decoding from base64 and later decrypting
		// with the xor cipher
		String consumer = cipher.decode(
				base64.decode(metaData.getString(propertyConsumerKey)));
		String secret = cipher.decode(
				base64.decode(metaData.getString(propertyConsumerSecret)));

		return new AndroidTwitterHelper(consumer, secret, context, requestCode, 
				settings, screenUser);
	}
	
	/**
	 * Set this before startAuthorization to launch from the activity. Passing null switches back
	 * to the context.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

}
