/*
 * Writes status records to Android's log under a fixed tag. It picks the Log method from the
 * record level's threshold and passes any exception along so its stack trace is logged.
 */
package com.ralderel.cafedroid.logging;

import android.content.Context;
import android.util.Log;

import com.ralderel.cafecore.logging.AbstractStatusNotifier;

import java.util.logging.Level;

public class LogStatusNotifier extends AbstractStatusNotifier {

	final Context context;
	final String tag;

	public LogStatusNotifier(Context context, String tag, Level level) {
		super(level);
		this.context = context;
		this.tag = tag;
	}

	private final Object lock = new Object();
	/**
	 * These thresholds map java.util.logging levels onto Android priorities; DEBUG uses CONFIG, so
	 * FINE and lower fall through to verbose.
	 */
	private final int ERROR = Level.SEVERE.intValue();
	private final int WARN = Level.WARNING.intValue();
	private final int INFO = Level.INFO.intValue();
	private final int DEBUG = Level.CONFIG.intValue();
	/**
	 * Level.ALL is Integer.MIN_VALUE, so the last branch catches every remaining level; e.g. FINE
	 * (500) is below CONFIG (700) and goes to Log.v.
	 */
	private final int VERBOSE = Level.ALL.intValue();
	
	@Override protected void log(Record record) {
		final int level = record.level.intValue();
		
		// The two branches differ only in whether the exception is passed to Log.
		if (record.exception == null) {
			if (level >= ERROR) {
				Log.e(tag, record.message);
			}
			else if (level >= WARN) {
				Log.w(tag, record.message);
			}
			else if (level >= INFO) {
				Log.i(tag, record.message);
			}
			else if (level >= DEBUG) {
				Log.d(tag, record.message);
			}
			
			else if (level >= VERBOSE) {
				Log.v(tag, record.message);
			}
			
		}
		else {
			if (level >= ERROR) {
				Log.e(tag, record.message, record.exception);
			}
			else if (level >= WARN) {
				Log.w(tag, record.message, record.exception);
			}
			else if (level >= INFO) {
				Log.i(tag, record.message, record.exception);
			}
			else if (level >= DEBUG) {
				Log.d(tag, record.message, record.exception);
			}
			
			else if (level >= VERBOSE) {
				Log.v(tag, record.message, record.exception);
			}
		}
	}
}
