/*
 * Extends the timeline paging loop with Android behaviour: it keeps its paging state (id bounds,
 * loop and sync times, tweet counters) in private shared preferences, holds a partial CPU wake
 * lock while the loop runs, and stops the loop when the battery gets low. The constructor restores
 * the saved state through restoreVariables, adjusting the two time values with AndroidUptime, and
 * then writes it straight back. It registers itself as the battery observer, so readings arrive in
 * update. onStartLoop and onStopLoop pair the wake lock and battery monitoring around the base
 * loop.
 */
package com.ralderel.twitter4android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.ralderel.cafecore.util.GenericObserver;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.net.AndroidConnectivity;
import com.ralderel.cafedroid.os.Battery;
import com.ralderel.cafedroid.os.BatteryObservable;
import com.ralderel.cafedroid.preference.AsyncSharedPreferences;
import com.ralderel.cafedroid.util.AndroidUptime;
import com.ralderel.cafetweet.TimelinePaging;
import com.ralderel.cafetweet.TwitterHelper;

import twitter4j.StatusListener;

public class AndroidTimelinePaging extends TimelinePaging
		implements GenericObserver<AndroidTimelinePaging, Battery>
{
	private final SharedPreferences sp;
	private final WakeLock cpuLock;
	private final Context context;
	
	/**
	 * Minimum battery level needed to keep working. The default 0 turns the check in update off,
	 * so the loop is never stopped because of the battery until setBatteryLevel is given a
	 * positive value.
	 */
	private volatile int batteryLevel = 0;
	private final BatteryObservable<AndroidTimelinePaging> batteryObservable;

	public AndroidTimelinePaging(Context context, String preferenceId, 
			Timeline timeline,
			TwitterHelper twitterHelper,
			StatusListener remoteTweetListener)
	{
		super(timeline, twitterHelper, remoteTweetListener,
				new AndroidConnectivity(context));
		this.context = context.getApplicationContext();
		
		// open the preferences
		sp = new AsyncSharedPreferences(
				context.getSharedPreferences(preferenceId, Context.MODE_PRIVATE),
				4321);
		
		// adquire a cpu wakelock
		PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
		cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ".WakeLock");
		
		// add the battery observer
		batteryObservable = new BatteryObservable<AndroidTimelinePaging>(this, context, false);
		batteryObservable.addObserver(this);
		
		// naive restore
		// Its own key: "nextLoop" holds the saved value itself.
		Uptime uptime = new AndroidUptime(sp, "uptime");
		long idMin         =                 sp.getLong("idMin", 0);
		long idCur         =                 sp.getLong("idCur", 0);
		long idMax         =                 sp.getLong("idMax", 0);
		// Only nextLoop and lastSync go through uptime.adjust, because they are uptime readings on
		// the scale of the process that saved them; ids and counters are read as stored.
		long nextLoop      = uptime.adjust(sp.getLong("nextLoop", 0));
		long lastSync      = uptime.adjust(sp.getLong("lastSync", 0));
		int tweetDownCount =                 sp.getInt("tweetDownCount", 0);
		int tweetUsedCount =                 sp.getInt("tweetUsedCount", 0);
		int retweetedCount =                 sp.getInt("retweetedCount", 0);
		int favoritedCount =                 sp.getInt("favoritedCount", 0);
		
		// On a first run no key exists yet, so every value restores as its default of 0.
		restoreVariables(idMin, idCur, idMax, nextLoop, lastSync,
				tweetDownCount, tweetUsedCount, retweetedCount, favoritedCount);
		// Saved again in this process's scale, whose base AndroidUptime has just stored: left in
		// the old one, they would be misread by a later process if this one saves nothing.
		backupVariables();
	}

	@Override
	public void update(AndroidTimelinePaging sender, Battery data)
	{
		// With batteryLevel 20, a reading of 15 while unplugged (getPlugged 0) makes go2work false
		// and stops a running loop. A reading of 25, or any plugged state, leaves the loop
		// running.
		if (batteryLevel>0)
		{
			// should we terminate?
			// we should have enough battery to work
			boolean goodBattery = data.getLevel()>=batteryLevel;
			
			// or be plugged
			boolean plugged     = data.getPlugged() != 0;
			
			boolean go2work = (goodBattery || plugged);
			
			if (!go2work)
			{
				// The isStarted check means stop is only called on a loop that is running.
				if (isStarted())
					stop();
			}
		}
	}

	public void setBatteryLevel(int batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	@Override
	protected void backupVariables(long idMin, long idCur, long idMax,
			long nextLoop, long lastSync, int tweetDownCount,
			int tweetUsedCount, int retweetedCount, int favoritedCount)
	{
		// The key names must match those read in the constructor; a key renamed on only one side
		// would restore as 0.
		sp.edit().
			putLong("idMin"        , idMin        ).
			putLong("idCur"        , idCur        ).
			putLong("idMax"        , idMax        ).
			
			putLong("nextLoop"     , nextLoop     ).
			putLong("lastSync"     , lastSync     ).
			
			putInt("tweetDownCount", tweetDownCount).
			putInt("tweetUsedCount", tweetUsedCount).
			putInt("retweetedCount", retweetedCount).
			putInt("favoritedCount", favoritedCount).
			
			commit();		
	}
	
	@Override
	protected void onStartLoop()
	{
		// adquire the lock
		cpuLock.acquire();
		
		// start monitoring the battery state
		batteryObservable.start();		
		
		super.onStartLoop();
	}
	
	@Override
	protected void onStartRound()
	{
		super.onStartRound();
	}

	@Override
	protected void onStopRound()
	{
		super.onStopRound();
	}

	@Override
	protected void onStopLoop()
	{
		super.onStopLoop();

		// Torn down in the reverse order of onStartLoop.
		batteryObservable.stop();
		
		cpuLock.release();
	}



}
