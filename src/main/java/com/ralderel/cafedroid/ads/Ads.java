/*
 * Chooses which of three ad networks (AdMob, Amazon, Tappx) serves each banner or interstitial,
 * using static state shared under one lock. init loads the publisher ids and a checksum from
 * private preferences, falls back to manifest meta-data, and reads a rate for each network.
 * mayShowAds checks the ids against an Adler-32 checksum of the ids and the package name.
 * addBanner and addInterstitial choose the network whose count divided by its rate is lowest.
 * synchronizeCounters loads the counts from preferences and saves them back.
 * verifyGooglePlayServicesAvailability checks Play services once and can ask the user at most once
 * a week to repair it.
 */
package com.ralderel.cafedroid.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.ads.admob.AdMob;
import com.ralderel.cafedroid.ads.admob.AdMobRecoverableException;
import com.ralderel.cafedroid.ads.admob.AdMobUnrecoverableException;
import com.ralderel.cafedroid.ads.amazon.AmazonAd;
import com.ralderel.cafedroid.ads.tappx.TappxAd;
import com.ralderel.cafedroid.os.AndroidVersion;
import com.ralderel.cafedroid.os.MetaData;
import com.ralderel.cafedroid.preference.AsyncSharedPreferences;
import com.ralderel.cafedroid.util.AndroidUptime;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

public abstract class Ads
{
	/**
	 * Decides how verifyGooglePlayServicesAvailability handles a Play services error the user can
	 * fix: AskAndThrow schedules the repair dialog and then throws, while JustThrow only throws.
	 */
	public static enum Recover
	{
		AskAndThrow,
		JustThrow;
	}
	
	private final static String TAG = Ads.class.getSimpleName();
	/**
	 * init sets this store, so any method that reads or writes preferences needs init to have run
	 * first.
	 */
	protected static volatile AsyncSharedPreferences sp;
	protected static boolean debug = Debug.isDebuggable();
	
	private final static Object lock = new Object();
	private final static SecureRandom secureRandom = new SecureRandom();
	/**
	 * Starts at a random value from 1 to 3. mayShowAds decrements it each time it finds missing or
	 * sentinel ids, so the limit differs from one process to the next.
	 */
	private final static AtomicInteger lives = new AtomicInteger(secureRandom.nextInt(3)+1);
	private volatile static String packageName = null;
	
	protected volatile static boolean smartBanner = true;
	protected transient volatile static String idb = null; // to get a real one => https://www.google.com/ads/admob/
	/**
	 * idi, ida and idt are filled by init and setId from the ADS_PUBLISHER_ID_INTERS, _AMAZON and
	 * _TAPPX keys.
	 */
	protected transient volatile static String idi = null;
	protected transient volatile static String ida = null;
	protected transient volatile static String idt = null;
	/**
	 * mayShowAds compares this expected value with checksum computed over idb, idi, ida and idt
	 * concatenated.
	 */
	private transient volatile static String checkSum = null;
	/**
	 * These fields hold the ids and checksum that mayShowAds last checked, so it recomputes the
	 * Adler-32 only when one of them changes.
	 */
	private transient volatile static String lastBannerId = null;
	private transient volatile static String lastIntersId = null;
	private transient volatile static String lastAmazonId = null;
	private transient volatile static String lastTappxId = null;
	private transient volatile static String lastCheckSum = null;
	/**
	 * adsNotShown starts false, so addBanner and addInterstitial call mayShowAds only after an
	 * earlier call has found all four ids equal to "ValarDohaeris".
	 */
	private transient volatile static boolean adsAreShown = false;
	private transient volatile static boolean adsNotShown = false;
	
	/**
	 * These are weights for the rotation, and the default of 50 each gives every network an equal
	 * share. A rate of zero or below makes that network's quotient Integer.MAX_VALUE, so the
	 * network wins only when a competitor has the same quotient.
	 */
	private volatile static int adMobBannerRate = 50;
	private volatile static int amazonBannerRate = 50;
	private volatile static int tappxBannerRate = 50;
	private volatile static int adMobIntersRate = 50;
	private volatile static int amazonIntersRate = 50;
	private volatile static int tappxIntersRate = 50;

	/**
	 * This is a System.nanoTime deadline. addInterstitial returns a NullInterstitial before it,
	 * but only while avoidInterstitialCounting is true. init restores the deadline from the stored
	 * value through avoidInterstitialUptime.adjust.
	 */
	volatile static long avoidInterstitialnanoTime = 0;
	volatile static boolean avoidInterstitialCounting = false;
	volatile static AndroidUptime avoidInterstitialUptime;
	
    protected volatile static int refreshRateMillis = 60 * 1000; // every minute
	protected final static HashSet<String> testDevices = new HashSet<String>();
	protected volatile static int gender = 0;
	volatile static Recover recover = Recover.AskAndThrow;
	
	private volatile static boolean useShowErrorDialogFragment = false;
	
	private volatile static long showErrorDialogLastShown = 0;
	/**
	 * The weekly limit on the repair dialog, held in nanoseconds so it can be compared with
	 * System.nanoTime.
	 */
	private volatile static long showErrorDialogFrequency = TimeUnit.DAYS.toNanos(7);
	
	/**
	 * Once set, both selectors skip AdMob and fall to Amazon, even when Tappx has the lower
	 * quotient.
	 */
	private volatile static boolean unavailableGooglePlayServices = false;
	private volatile static boolean verifiedGooglePlayServices = false;

	private volatile static boolean initialized = false;
	/**
	 * setId increments this on every call, and each AdsBanner records the value current when it is
	 * constructed.
	 */
	protected volatile static int idRevision = 0;

	private final static Pattern patternAdsUrl = Pattern.compile("^http://(googleads[.]g[.]doubleclick[.]net|c[.]w[.]inmobi[.]com)");
	/**
	 * These count the ad requests per network. Each count is incremented just before that network
	 * is asked for an ad, and synchronizeCounters adds the stored totals to it once.
	 */
	protected volatile static int adMobBannerCount = 0;
	protected volatile static int amazonBannerCount = 0;
	protected volatile static int tappxBannerCount = 0;
	protected volatile static int adMobIntersCount = 0;
	protected volatile static int amazonIntersCount = 0;
	protected volatile static int tappxIntersCount = 0;
	/**
	 * countLoading marks that the background load has started. countLoaded marks that it has
	 * finished, and only after that are counts written back, so stored totals are never
	 * overwritten before they have been read.
	 */
	private volatile static boolean countLoading = false;
	private volatile static boolean countLoaded = false;
	/**
	 * After a recoverable AdMob error this is set to 100 and decremented once per request that
	 * reaches the fallback, including the failing one. AdMob is therefore skipped for the next 99
	 * requests, banners and interstitials together. unrecoverable skips it for the rest of the
	 * process.
	 */
	static volatile int recoverable = 0;
	static volatile boolean unrecoverable = false;

	/**
	 * default behavior is to ask, then throw
	 * @param recover the default behavior or recover from google-play-services problems are user can recover 
	 */
	public static void setRecover(Recover recover)
	{
		Ads.recover = recover;
	}
	
	private volatile boolean visible = false;
	public boolean isVisible()
	{
		return visible;
	}
	
    /**
     * Returns the milliseconds left before the interstitial deadline, or 0 once it has passed,
     * whatever avoidInterstitialCounting is. For example, a deadline 2.5e9 ns away gives 2500.
     */
    public static int getAvoidInterstitial() {
        return (int) (Math.max(0, avoidInterstitialnanoTime - System.nanoTime()) / TimeUnit.MILLISECONDS.toNanos(1));
    }
	
	/**
	 * ask the user if want to try to fix the problem with google-play-services, but only once every week.
	 * this method might have no effect if the dialog has been shown recently. 
	 * @param activity the activity related to the error
	 */
	protected static void showGooglePlayServicesAvailabilityErrorDialog(final int resultCode, final Activity activity)
	{
		// The last-shown time is read from the preferences with the base of the clock that wrote
		// it, so the weekly limit holds across restarts of the process and reboots.
		final long frequencyNanoseconds = showErrorDialogFrequency;
		final long lastShown = new Uptime(sp.getLong("show.error.dialog.base", 0))
				.adjust(sp.getLong("show.error.dialog", 0));
		// The dialog is offered only when at least showErrorDialogFrequency has passed since the
		// stored time; otherwise the call does nothing.
		final long mustBeGreaterThan = lastShown + frequencyNanoseconds;
		final long nowNanoseconds = System.nanoTime();
		
		if (nowNanoseconds >= mustBeGreaterThan)
		{
			// Ask the user to update google play services if necessary
			final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				};
				
			// The timestamp is written inside this runnable, before either dialog is attempted, so
			// a dialog that fails to appear still starts the next weekly wait.
			activity.runOnUiThread(new Runnable() // just to be sure is on the UI thread
			{
				@Override
				public void run()
				{
					commit(sp.edit().putLong("show.error.dialog", System.nanoTime())
							.putLong("show.error.dialog.base", Uptime.getBaseMillis()));
					
					// The fragment variant is tried only when useShowErrorDialogFragment is set
					// and the OS is Honeycomb or newer. If it throws, the code logs the error and
					// falls through to the plain dialog.
					boolean re_try_alternative = useShowErrorDialogFragment && AndroidVersion.os.SDK >= Build.VERSION_CODES.HONEYCOMB;
					
					if (re_try_alternative) {
						try {
							GooglePlayServicesUtil.showErrorDialogFragment(
									resultCode,
									activity, 
									resultCode, // requestCode
									cancel);
							// Returning here keeps the plain dialog from being shown on top of the
							// fragment.
							return;
						} catch (Exception ex) {
							Log.w(TAG, "GooglePlayServicesUtil.showErrorDialogFragment");
						}
					}
					// fall back to a plain dialog
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
							resultCode,
							activity, 
							resultCode, // requestCode
							cancel);
					// getErrorDialog can return null for a result code it has no dialog for; in
					// that case the code only logs.
					if (dialog != null) {
						dialog.show();
					} else {
						Log.w(TAG, "dialog==null");
					}
				}
			});
		}
	}
	
	/**
	 * determine if google play services exists and is available.
	 * @param activity the activity that wants to use google play services, for example to publish ads
	 * @throws AdMobRecoverableException if the google play services are not available for some user recoverable reason
	 * @throws AdMobUnrecoverableException if the google play services are not available for some unrecoverable reason (android.os.Build.VERSION.SDK_INT<=8 or the error is not user recoverable) 
	 */
	protected static void verifyGooglePlayServicesAvailability(Activity activity) throws AdMobRecoverableException, AdMobUnrecoverableException
	{
		// The flag is set before the check, so the check runs once per process whatever its
		// outcome. Later calls return without throwing even if services were unavailable, and
		// callers then rely on unavailableGooglePlayServices.
		if (!verifiedGooglePlayServices) // only check once
		{
			try
			{
				verifiedGooglePlayServices = true;

				// Check that Google Play services APK is up to date
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
				if (resultCode != ConnectionResult.SUCCESS)
				{
					unavailableGooglePlayServices = true;

					// An error counts as recoverable only above Froyo and when the library reports
					// that the user can fix it; every other failure is unrecoverable. This local
					// variable hides the static recoverable field.
					boolean recoverable = AndroidVersion.os.SDK > Build.VERSION_CODES.FROYO && GooglePlayServicesUtil.isUserRecoverableError(resultCode);
					
					if (recoverable) {
						// Ask the user to update google play services if necessary
						if (recover == Recover.AskAndThrow) {
							showGooglePlayServicesAvailabilityErrorDialog(resultCode, activity);
						}
						
						// This is thrown right after the dialog is queued; the dialog itself runs
						// later on the UI thread.
						throw new AdMobRecoverableException(); // AdMobRecoverableException => app could work after a while
					} else {
						throw new AdMobUnrecoverableException(); // AdMobUnrecoverableException => app will NOT work at all
					}
				}
			}
			catch (AdMobRecoverableException ex)
			{
				Log.w(TAG, "recoverable error on google play services", ex);
				throw ex;
			}
			catch (AdMobUnrecoverableException ex)
			{
				Log.e(TAG, "unrecoverable error on google play services", ex);
				throw ex;
			}
			catch (Exception ex) 
			{
				Log.e(TAG, "error on google play services", ex);
				activity.finish();
			}
		}
	}
	
	/**
	 * The body runs only while initialized is false; setId clears that flag when it is given
	 * incomplete ids. Ids saved by setId in preferences take priority over manifest meta-data. If
	 * any of the four stored ids is missing, all four ids and the checksum are reloaded from the
	 * manifest.
	 */
	public static void init(Context context)
	{
		if (!initialized)
		{
			sp = new AsyncSharedPreferences(
					context.getSharedPreferences("cafedroid.Ads", Context.MODE_PRIVATE),
					1234);
			
			Bundle applicationMetaData = MetaData.getBundle(context);
			packageName = context.getPackageName();
				
			try
			{
				idb = sp.getString("ADS_PUBLISHER_ID_BANNER", null);  // to get a real one => https://www.google.com/ads/admob/
				idi = sp.getString("ADS_PUBLISHER_ID_INTERS", null);  // to get a real one => https://www.google.com/ads/admob/
				ida = sp.getString("ADS_PUBLISHER_ID_AMAZON", null);  // to get a real one => https://sdk.amazon.com/dashboard/mobile-ad-network/apps/new
				idt = sp.getString("ADS_PUBLISHER_ID_TAPPX", null);  // to get a real one => http://www.tappx.com
				checkSum = sp.getString("ADS_PUBLISHER_CHECK_SUM", null);
				
				// Each rate falls back to its current value when the meta-data lacks the key or is
				// absent.
				adMobBannerRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_ADMOB_BANNER_RATE", adMobBannerRate) : adMobBannerRate;
				amazonBannerRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_AMAZON_BANNER_RATE", amazonBannerRate) : amazonBannerRate;
				tappxBannerRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_TAPPX_BANNER_RATE", tappxBannerRate) : tappxBannerRate;
				adMobIntersRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_ADMOB_INTERS_RATE", adMobIntersRate) : adMobIntersRate;
				amazonIntersRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_AMAZON_INTERS_RATE", amazonIntersRate) : amazonIntersRate;
				tappxIntersRate = applicationMetaData != null ? applicationMetaData.getInt("ADS_PUBLISHER_TAPPX_INTERS_RATE", tappxIntersRate) : tappxIntersRate;
				
				avoidInterstitialUptime = new AndroidUptime(sp, "ADS_AVOID_INTERSTITIAL_UPTIME");
				avoidInterstitialnanoTime = avoidInterstitialUptime.adjust(sp.getLong("ADS_AVOID_INTERSTITIAL_VALUE", 0));
			}
			catch (Exception ex)
			{
				idb = null;
				idi = null;
				ida = null;
				idt = null;
				checkSum = null;
				if (debug) Log.d(TAG, "init", ex);
			}
				
			// For example, if preferences hold banner and interstitial ids but no Amazon id, all
			// four ids and the checksum are replaced by the manifest values, and a missing key
			// leaves null.
			if (idb == null || idi == null || ida == null || idt == null)
			{
				idb = applicationMetaData != null ? applicationMetaData.getString("ADS_PUBLISHER_ID_BANNER") : null;
				if (idb == null && debug) Log.d(TAG, "add to AndroidManifest.xml <meta-data android:name=\"ADS_PUBLISHER_ID_BANNER\" android:value=\"YOUR AdMob Banner ID\"/>");

				idi = applicationMetaData != null ? applicationMetaData.getString("ADS_PUBLISHER_ID_INTERS") : null;
				if (idi == null && debug) Log.d(TAG, "add to AndroidManifest.xml <meta-data android:name=\"ADS_PUBLISHER_ID_INTERS\" android:value=\"YOUR AdMob Interstitial ID\"/>");

				ida = applicationMetaData != null ? applicationMetaData.getString("ADS_PUBLISHER_ID_AMAZON") : null;
				if (ida == null && debug) Log.d(TAG, "add to AndroidManifest.xml <meta-data android:name=\"ADS_PUBLISHER_ID_AMAZON\" android:value=\"YOUR Amazon app key\"/>");

				idt = applicationMetaData != null ? applicationMetaData.getString("ADS_PUBLISHER_ID_TAPPX") : null;
				if (idt == null && debug) Log.d(TAG, "add to AndroidManifest.xml <meta-data android:name=\"ADS_PUBLISHER_ID_TAPPX\" android:value=\"YOUR Tappx key\"/>");

				checkSum = applicationMetaData != null ? applicationMetaData.getString("ADS_PUBLISHER_CHECK_SUM") : null;
				if (checkSum == null && debug) Log.d(TAG, "add to AndroidManifest.xml <meta-data android:name=\"ADS_PUBLISHER_CHECK_SUM\" android:value=\"CHECKSUM\"/>");
			}
			
			// Test devices are read only in debug builds. The list is split on commas without
			// trimming, so "a, b" adds "a" and " b". The HashSet removes duplicates when init runs
			// again.
			String testDevicesString = debug && applicationMetaData != null ? applicationMetaData.getString("TEST_DEVICES") : null;
			for (String testDevice : (testDevicesString!=null)?testDevicesString.split(","):(new String[]{}))
			{
				testDevices.add(testDevice);
			}
			
			// This is set last, so an exception thrown earlier in the method leaves init able to
			// run again.
			initialized = true;
		}
	}
	
	/**
	 * The result of commit is ignored, so a failed write is not reported to callers.
	 */
	protected static void commit(final SharedPreferences.Editor editor)
	{
		editor.commit();
	}
	
	/**
	 * The ids are accepted only when the banner id, interstitial id and checksum are all non-null;
	 * the Amazon and Tappx ids are stored as given. Otherwise all preferences are cleared,
	 * including counters and the dialog timestamp, and init reruns on next use. sp must already be
	 * set by init. idRevision is bumped in both cases.
	 */
	public static void setId(
			String idBanner,
			String idInters,
			String idAmazon,
			String idTappx,
			String cs)
	{
		synchronized (lock)
		{
			if (idBanner != null && idInters != null && cs != null)
			{
				idb = idBanner;
				idi = idInters;
				ida = idAmazon;
				idt = idTappx;
				checkSum = cs;
				commit(sp.edit()
						.putString("ADS_PUBLISHER_ID_BANNER", idBanner)
						.putString("ADS_PUBLISHER_ID_INTERS", idInters)	
						.putString("ADS_PUBLISHER_ID_AMAZON", idAmazon)	
						.putString("ADS_PUBLISHER_ID_TAPPX", idTappx)	
						.putString("ADS_PUBLISHER_CHECK_SUM", cs));
			}
			else
			{
				commit(sp.edit()
						.clear());
				initialized = false;
			}
			++idRevision;
		}
	}
	
	/**
	 * Runs Adler-32 over the default-charset bytes of ids, then the package name, then two fixed
	 * strings, and returns lowercase hex without leading zeros, so 0x0a0b0c0d gives "a0b0c0d".
	 * packageName must be set by init.
	 */
	public static String checksum(String ids)
	{
		Adler32 a32 = new Adler32();
		a32.update(ids.getBytes());
		a32.update(packageName.getBytes());
		a32.update("ValarMorghulis".getBytes());
		a32.update("ValarDohaeris".getBytes());
		return Long.toHexString(a32.getValue()).toLowerCase();
	}
	
	/**
	 * Returns true only for real-looking ids. Missing or sentinel ids spend one life and return
	 * false. All ids equal to "ValarDohaeris" set adsNotShown and return false. A checksum
	 * mismatch turns every id into "ValarMorghulis", so the next call takes the first branch.
	 */
	protected static boolean mayShowAds(Context context)
	{
		synchronized (lock)
		{
			init(context);
			
			boolean mustShow = false;
			
			if (idb == null || idi == null || ida == null || idt == null || checkSum == null ||
				idb.equals("ValarMorghulis") || idi.equals("ValarMorghulis") || ida.equals("ValarMorghulis") || idt.equals("ValarMorghulis"))
			{
				// With lives at 2 the calls go 1, 0, -1, so the third bad call clears preferences
				// and throws; starting at 1, the second bad call throws.
				if (lives.decrementAndGet() < 0)
				{
					sp.edit().clear().commit();
					throw new IllegalStateException("illegal value poisoned object state");
				}
			}
			else if (idb.equals("ValarDohaeris") && 
					 idi.equals("ValarDohaeris") &&
					 ida.equals("ValarDohaeris") &&
					 idt.equals("ValarDohaeris"))
			{
				adsAreShown = false;
				adsNotShown = true;
			}
			else
			{
				if (!idb.equals(lastBannerId) ||
				    !idi.equals(lastIntersId) ||
					!ida.equals(lastAmazonId) ||
					!idt.equals(lastTappxId) ||
					!checkSum.equals(lastCheckSum))
				{
					lastCheckSum = checksum(idb + idi + ida + idt);
				
					// lastCheckSum keeps the computed value while checkSum keeps the expected one,
					// so a later unchanged call skips this block.
					idb = checkSum.equals(lastCheckSum) ? idb : "ValarMorghulis";
					idi = checkSum.equals(lastCheckSum) ? idi : "ValarMorghulis";
					ida = checkSum.equals(lastCheckSum) ? ida : "ValarMorghulis";
					idt = checkSum.equals(lastCheckSum) ? idt : "ValarMorghulis";
					
					lastBannerId = idb;
					lastIntersId = idi;
					lastAmazonId = ida;
					lastTappxId = idt;
				}
				
				adsAreShown = true;
				adsNotShown = false;
				
				mustShow = true;
			}

			return mustShow;
		}
	}
	
	/**
	 * The first call starts a thread that adds the stored totals to the in-memory counts, so
	 * requests made before loading finishes are kept. The thread waits on the same lock until the
	 * caller releases it. Calls made while loading write nothing. Calls after loading save counts
	 * before the caller increments, so storage trails memory by one request.
	 */
	private static void synchronizeCounters(Activity activity)
	{
		synchronized (lock)
		{
			// The stored counts are loaded once, on a background thread, whether or not init has
			// already run.
			if (!countLoading)
			{
				countLoading = true;
				init(activity);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							adMobBannerCount += sp.getInt("admob.banner.count", 0);
							amazonBannerCount += sp.getInt("amazon.banner.count", 0);
							tappxBannerCount += sp.getInt("tappx.banner.count", 0);
							adMobIntersCount += sp.getInt("admob.interstitial.count", 0);
							amazonIntersCount += sp.getInt("amazon.interstitial.count", 0);
							tappxIntersCount += sp.getInt("tappx.interstitial.count", 0);
							countLoaded = true;
						}
					}
				}).start();
			}
			else if (countLoaded)
			{
				commit(sp.edit()
						.putInt("admob.banner.count", adMobBannerCount)
						.putInt("amazon.banner.count", amazonBannerCount)
						.putInt("tappx.banner.count", tappxBannerCount)
						.putInt("admob.interstitial.count", adMobIntersCount)
						.putInt("amazon.interstitial.count", amazonIntersCount)
						.putInt("tappx.interstitial.count", tappxIntersCount));
			}
		}
	}
	
	/**
	 * Returns a NullBanner when mayShowAds rejects the ids. Otherwise AdMob is chosen when its
	 * quotient is not above the other two. If AdMob is skipped or fails, Amazon is chosen when its
	 * quotient is not above Tappx's, or when Play services are unavailable, and Tappx is chosen
	 * otherwise.
	 */
	public static AdsBanner addBanner(Activity activity, int layoutId, boolean loadOnStart) throws AdMobRecoverableException, AdMobUnrecoverableException
	{
		synchronized (lock)
		{
			AdsBanner result;

			if (adsNotShown && !mayShowAds(activity))
			{
				result = new NullBanner();
			}
			else
			{
				synchronizeCounters(activity);
				
				int adMobC = adMobBannerRate > 0 ? adMobBannerCount / adMobBannerRate : Integer.MAX_VALUE; // if count=7 and rate=3 then c=2
				int amazonC = amazonBannerRate > 0 ? amazonBannerCount / amazonBannerRate : Integer.MAX_VALUE;
				int tappxC = tappxBannerRate > 0 ? tappxBannerCount / tappxBannerRate : Integer.MAX_VALUE;
				
				if (debug) Log.v(TAG, "Banner(AdMob/Amazon) count=" + adMobBannerCount + "/" + amazonBannerCount + "/" + tappxBannerCount + " div=" + adMobC + "/" + amazonC + "/" + tappxC);
				
				// Once the total passes 32767 and every count is at least its rate, each count
				// drops by one rate. Every quotient then falls by exactly 1, so their order holds:
				// counts 20000/10000/3000 at rates of 50 become 19950/9950/2950.
				if (adMobBannerCount+amazonBannerCount+tappxBannerCount > Short.MAX_VALUE && adMobBannerCount >= adMobBannerRate  && amazonBannerCount >= amazonBannerRate && tappxBannerCount >= tappxBannerRate) {
					adMobBannerCount -= adMobBannerRate;
					amazonBannerCount -= amazonBannerRate;
					tappxBannerCount -= tappxBannerRate;
				}

				// Ties go to AdMob. For example, with rates of 50 and counts 100/99/120 the
				// quotients are 2/1/2, so AdMob loses and Amazon, at 1 ≤ 2, is chosen.
				if (recoverable==0 && !unrecoverable && adMobC <= amazonC && adMobC <= tappxC && !unavailableGooglePlayServices)
				{
					try
					{
						// The count rises before the call, so a failed AdMob attempt still counts
						// against AdMob's share.
						++adMobBannerCount;
						result = AdMob.addBanner(activity, layoutId, loadOnStart);
						// Returning here skips the recoverable decrement below, which is already 0
						// whenever this branch runs.
						return result;
					}
					catch (AdMobRecoverableException ex)
					{
						recoverable = 100; // skip AdMob for the next requests
					}
					catch (AdMobUnrecoverableException ex) 
					{
						unrecoverable = true;
					}
				}
				if (recoverable>0)
				{
					--recoverable;
				}
				
				if (amazonC <= tappxC || unavailableGooglePlayServices) {
					++amazonBannerCount;
					result = AmazonAd.addBanner(activity, layoutId, loadOnStart);
				}
				else {
					++tappxBannerCount;
					result = TappxAd.addBanner(activity, layoutId, loadOnStart);
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Same selection as addBanner, using the interstitial counts and rates, with one extra check:
	 * while the avoid window is active, a NullInterstitial is returned.
	 */
	public static AdsInterstitial addInterstitial(Activity activity) throws AdMobRecoverableException, AdMobUnrecoverableException
	{
		synchronized (lock)
		{
			AdsInterstitial result;

			if (adsNotShown && !mayShowAds(activity))
			{
				result = new NullInterstitial();
			}
			else
			{
				// Requests skipped by the avoid window touch no counters, so they do not shift the
				// rotation.
				if (avoidInterstitialCounting && System.nanoTime() <= avoidInterstitialnanoTime) {
					result = new NullInterstitial();
				} else {
				
					synchronizeCounters(activity);
					
					int adMobC = adMobIntersRate > 0 ? adMobIntersCount / adMobIntersRate : Integer.MAX_VALUE; // if count=7 and rate=3 then c=2
					int amazonC = amazonIntersRate > 0 ? amazonIntersCount / amazonIntersRate : Integer.MAX_VALUE;
					int tappxC = tappxIntersRate > 0 ? tappxIntersCount / tappxIntersRate : Integer.MAX_VALUE;
					
					if (debug) Log.v(TAG, "Inters(AdMob/Amazon) count=" + adMobIntersCount + "/" + amazonIntersCount + "/" + tappxIntersCount + " div=" + adMobC + "/" + amazonC + "/" + tappxC);
					
					if (adMobIntersCount+amazonIntersCount+tappxIntersCount > Short.MAX_VALUE && adMobIntersCount >= adMobIntersRate && amazonIntersCount >= amazonIntersRate && tappxIntersCount >= tappxIntersRate) {
						adMobIntersCount -= adMobIntersRate;
						amazonIntersCount -= amazonIntersRate;
						tappxIntersCount -= tappxIntersRate;
					}
	
					if (recoverable==0 && !unrecoverable && adMobC <= amazonC && adMobC <= tappxC && !unavailableGooglePlayServices)
					{
						try
						{
							++adMobIntersCount;
							result = AdMob.addInterstitial(activity);
							return result;
						}
						catch (AdMobRecoverableException ex)
						{
							recoverable = 100; // skip AdMob for the next requests
						}
						catch (AdMobUnrecoverableException ex) 
						{
							unrecoverable = true;
						}
					} 
					if (recoverable>0)
					{
						--recoverable;
					}
					
					if (amazonC <= tappxC || unavailableGooglePlayServices) {
						++amazonIntersCount;
						result = AmazonAd.addInterstitial(activity);
					}
					else {
						++tappxIntersCount;
						result = TappxAd.addInterstitial(activity);
					}
				}
			}
			
			return result;
		}
	}
}
