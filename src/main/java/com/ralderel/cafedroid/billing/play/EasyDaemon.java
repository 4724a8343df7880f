/*
 * Keeps billing state fresh in the background. start cancels any running task and schedules a
 * Timer task that, every periodMillis, spawns a thread running daemon. That run does setup, an
 * inventory query and ownership checks for each SKU and then for null, but only after a settings
 * change or once the stored deadline has passed; it then pushes the deadline timeoutNanos ahead.
 * Results pass through daemonOwnVerifier, which records each SKU's ownership in SharedPreferences
 * and forwards it to the caller's listener. lock guards task replacement and deadline access.
 */
package com.ralderel.cafedroid.billing.play;

import android.content.SharedPreferences;
import android.util.Log;

import com.ralderel.cafecore.crypto.simple.SimpleVoucherManager;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.util.AndroidUptime;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EasyDaemon mantiene actualizada la facturación en segundo plano
 * durante posibles cambios en la propia factura (p.ej: suscripción caducada?)
 * <p/>
 * CUANDO SE USA? <br>-cuando se quiere detectar cambios en la factura durante la ejecución
 * CUANDO NO SE USA? <br>-cuando basta con detectar los cambios la próxima vez que se lanza la app
 * @see #start(List, EasyBilling.OwnershipVerifiedListener, int, int, boolean) 
 */
public class EasyDaemon { 
	static private final boolean debug = Debug.isDebuggable();

	private final Object lock = new Object();

	private volatile List<String> skus = null;
	private volatile long timeoutNanos;
	private volatile boolean wakeup = false; 
	private volatile boolean dormant = false;
	private volatile EasyBilling.OwnershipVerifiedListener ownedChanged = null;
	private volatile long nextTimeoutNanos = 0;

	private final EasyBilling easyBilling;
	private final SharedPreferences sp;

	
	/**
	 * This is a daemon Timer thread (second argument true), so it does not keep the process alive;
	 * one Timer serves every start call and only its task is swapped.
	 */
	private final Timer timer = new Timer(EasyDaemon.class.getSimpleName(), true);
	private volatile TimerTask task = null;

	
	EasyDaemon(EasyBilling easyBilling, SharedPreferences sp) {
		this.easyBilling = easyBilling;
		this.sp = sp;
	}
	
	void start(List<String> skus, EasyBilling.OwnershipVerifiedListener ownedChanged
			, int timeoutMillis, int periodMillis, boolean force) {
		//clearing... 
		if (debug) Log.d(EasyDaemon.class.getSimpleName(), "startDaemon");
		// The long literal makes the multiplication long, so large values do not overflow int;
		// e.g. 60000 ms gives 60,000,000,000 ns.
		final long timeoutNanos = timeoutMillis * 1000000l;
		
		synchronized (lock) {
			// The old task is cancelled and purged before the new one is scheduled, so repeated
			// start calls leave only one periodic task alive.
			if (task != null) {
				task.cancel();
				timer.purge();
				task = null;
			}

			// Clearing dormant lets a run get past its checkpoints. The task is then scheduled
			// with no delay, and Timer.schedule rejects a periodMillis of zero or less.
			dormant = false;

			// SKU lists and listeners are compared by reference, so a new list with equal contents
			// still counts as a change and forces a run on the next tick.
			if (force || this.skus != skus || this.timeoutNanos != timeoutNanos
					|| this.ownedChanged != ownedChanged) 
			{	// changing ...
				this.skus = skus;
				this.timeoutNanos = timeoutNanos;
				this.ownedChanged = ownedChanged;
				wakeup = true;
			}

			// starting...
			timer.schedule(task = getTask(), 0, periodMillis);
		} // synchronized


	}
	
	private TimerTask getTask() {
		return new TimerTask() {
			@Override
			public void run() { 
				// Each tick hands its work to a new thread, so slow billing calls do not hold up
				// the shared Timer thread.
				new Thread(daemon).start();
			}
		};
	}

	private final AtomicBoolean eagerLock = new AtomicBoolean(false);

	private final Runnable daemon = new Runnable() {
		@Override
		public void run() {
			// If a previous run still holds eagerLock, this tick is skipped outright. The finally
			// that releases the lock belongs to this if, so only the holder clears it.
			if (eagerLock.compareAndSet(false, true)) 
			try {
				// wakeup is cleared before the work starts, so a start call that arrives mid-run
				// sets it again and triggers another run.
				if (wakeup || isTimeout()) { 
					wakeup = false;

					if (debug) Log.v(EasyDaemon.class.getSimpleName(), "daemon.run()");
					easyBilling.startSetup(null);
					// Returning at a dormant check skips updateTimeout, so the deadline stays
					// passed and the next tick repeats the work.
					if (dormant) return; 

					easyBilling.startQuery(skus, null, true);
					for (String sku : skus) {
						if (dormant) return; 
						easyBilling.startOwned(sku, daemonOwnVerifier);
					}
					if (dormant) return; 
					// A null SKU is also checked; daemonOwnVerifier forwards that result without
					// storing it.
					easyBilling.startOwned(null, daemonOwnVerifier);
					updateTimeout();
				}
			} 
			finally {
				eagerLock.set(false);
			}


		}
	};

	private boolean isTimeout() {
		synchronized(lock) {
			final Uptime uptime = new AndroidUptime(sp, "daemon.NEXT_TIMEOUT_UPTIME");
			final long next;
			// A nextTimeoutNanos of zero means the deadline is not loaded yet. It is then read
			// once from preferences, passed through AndroidUptime.adjust and cached, and later
			// calls use the cached value.
			if (nextTimeoutNanos == 0) {
				nextTimeoutNanos = next = uptime.adjust(sp.getLong("daemon.NEXT_TIMEOUT_NANOS", 0));
			}
			else {
				next = nextTimeoutNanos;
			}
			return System.nanoTime() >= next;
		}
	}

	private void updateTimeout() {
		synchronized(lock) {
			// Sets the deadline to now plus timeoutNanos and writes it with commit, which saves
			// synchronously, so isTimeout can load it on a later launch.
			sp.edit().putLong("daemon.NEXT_TIMEOUT_NANOS", nextTimeoutNanos = System.nanoTime() + timeoutNanos).commit();
		}
	}

	private final EasyBilling.OwnershipVerifiedListener daemonOwnVerifier
	= new EasyBilling.OwnershipVerifiedListener() {
		@Override
		public void onOwnershipVerified(String sku, boolean owned, Inventory inv, SimpleVoucherManager.Specs specs) {
			// The flag is written only when it differs from the stored one (false if absent),
			// which avoids a disk write on every check.
			if (sku != null) {
				final String key = "daemon." + sku;
				final boolean old = sp.getBoolean(key, false);
				if (owned != old) {
					sp.edit().putBoolean(key, owned).commit();
				}
			}
			ownedChanged.onOwnershipVerified(sku, owned, inv, specs);
		}
	};

}
