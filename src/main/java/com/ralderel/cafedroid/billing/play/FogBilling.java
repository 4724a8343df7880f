/*
 * Wraps IabHelper behind the InAppBilling interface. The constructor builds the helper from a
 * public key kept in the app's meta-data. Each public method forwards to the helper, first logging
 * its arguments in debuggable builds. logd renders those arguments by type, showing values for
 * strings, booleans and integers but only class names for other objects.
 */
package com.ralderel.cafedroid.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralderel.cafecore.crypto.StringCipher;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafedroid.os.ManifestData;
import com.ralderel.cafedroid.os.MetaData;

import java.text.MessageFormat;
import java.util.List;

public class FogBilling implements InAppBilling { 
	static private final String TAG = FogBilling.class.getSimpleName();
	static private final boolean debug = Debug.isDebuggable();

	/**
	 * Shared base64 cipher that the constructor uses to decode the stored key.
	 */
	static private final StringCipher sc = StringCipher.getInstance("base64");
	
	
	/*package*/ final IabHelper iabHelper;
			
	FogBilling(Context ctx) {
		// Default meta-data entry name that holds the key.
		this(ctx, "iab-pk");
	}

	FogBilling(Context ctx, String KeyName) {
		final Bundle bundle = MetaData.getBundle(ctx);
		// The key text comes from the manifest meta-data bundle and the package name from the
		// manifest; both feed the xor step below.
		final String key = bundle.getString(KeyName); 
		final String pkg = ManifestData.getPackageName(ctx); 
		// the public key is stored base64 encoded and xor-ed with the package name
		final String base64PublicKey = StringCipher.xor(sc.decode(key), pkg);

		iabHelper = new IabHelper(ctx, base64PublicKey);
	}

	public void startSetup(OnIabSetupFinishedListener callback) {
		if (debug) logd("startSetup({0})", callback);
		iabHelper.startSetup(callback);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode
			, OnIabPurchaseFinishedListener callback, String extraData) {
		if (debug) logd("launchPurchaseFlow({0}, {1}, {2}, {3}, {4})"
				, act, sku, requestCode, callback, extraData);
		
		iabHelper.launchPurchaseFlow(act, sku, requestCode, callback, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku
			,int requestCode, OnIabPurchaseFinishedListener callback, String extraData) {

		if (debug) logd("launchSubscriptionPurchaseFlow({0}, {1}, {2}, {3}, {4})"
				, act, sku, requestCode, callback, extraData);

		iabHelper.launchSubscriptionPurchaseFlow(act, sku, requestCode, callback, extraData);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug) logd("handleActivityResult({0}, {1}, {2})", requestCode, resultCode, data);
		
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public Inventory queryInventory(boolean queryDetails, List<String> extraSkus) 
	throws IabException 
	{
		if (debug) logd("queryInventory({0}, {1})", queryDetails, extraSkus);
		
		return iabHelper.queryInventory(queryDetails, extraSkus);
	}
	
	/** It dumps when log is enable, using the data types to format the values 
	 * @param fmt: string format using {0}, {1} parameters
	 * @param args: the formatter arguments: {0}, {1}, ...*/ static private void logd(String fmt, Object... args) {
		// Each argument becomes a string first, so MessageFormat prints it verbatim instead of
		// applying its own number formatting; e.g. logd("queryInventory({0}, {1})", true, new
		// ArrayList()) logs queryInventory(true, ArrayList).
		final String[] strings = new String[args.length];

		// using (args[i].getClass) to format
		for (int i = 0; i < args.length; i++) { 
			final Object o = args[i];
			if (o == null) {
				strings[i] = "null";
				continue;
			}
			final Class c = o.getClass();

			// Strings are quoted so empty or blank values stay visible. Only the exact String,
			// Boolean and Integer classes show their values, so a Long shows as Long.
			if (c == String.class) {
				strings[i] = "\"" + o + "\"";
			}
			else if (c == Boolean.class || c == Integer.class) {
				strings[i] = o.toString();
			}
			else {
				strings[i] = c.getSimpleName();
			}
		}
		
		final String txt = MessageFormat.format(fmt, (Object[]) strings);
		// debug is checked again here, so direct calls are also silent in non-debuggable builds.
		if (debug) Log.d(TAG, txt);
	}

	
	boolean isSetupDone() {
		// Reads the helper's mSetupDone field directly rather than through a method.
		return iabHelper.mSetupDone; 
	}

}
