/*
 * Bridges java.util.logging to Android's log. setup replaces the root logger's handlers with one
 * shared instance and sets the level of the named loggers. publish then shortens the logger name
 * into a tag of at most 23 characters, maps the level to an Android priority, expands the message
 * with MessageFormat and appends any stack trace.
 */
package com.ralderel.cafedroid.logging;

import android.util.Log;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AndroidLoggingHandler extends Handler {
	static private final Object lock = new Object();
	static private final AndroidLoggingHandler INSTANCE = new AndroidLoggingHandler();

	static private volatile Handler[] oldHandlers = null;
	
	
	/* package */ static final Object[] empty = new Object[0];
	@Override public void flush() { }
	@Override public void close() { }

	
	private static volatile boolean useAndroidLevel = false;

	/**
	 * super.isLoggable applies the handler's level and filter before any tag or format work is
	 * done.
	 */
	@Override public void publish(LogRecord record) { if (super.isLoggable(record)) {
		try {
			String tag = record.getLoggerName();
			
			// Android tags are limited to 23 characters
			if (tag == null) tag = "";
			else if (tag.length() <= 23) ;
			else
			{ 
				// A long tag keeps the simple name after the last dot when that fits in 23
				// characters, and otherwise the last 23 characters; e.g.
				// org.acme.sync.NetworkScheduler becomes NetworkScheduler. With no dot, dot is -1
				// and the whole name is measured.
				final int dot = tag.lastIndexOf(".");
				final int limitLen = 23;
				final int usingLen = tag.length() - dot - 1; 
				tag = (usingLen <= limitLen) ? tag.substring(dot + 1) 
							    			 : tag.substring(tag.length() - limitLen);
			}
			
			final int level = getAndroidLevel(record.getLevel()); 
			// While useAndroidLevel is false, every record that passes the handler level is
			// written; when it is true, Android's per-tag setting also filters.
			if (!useAndroidLevel || Log.isLoggable(tag, level)) {
				String msg  = record.getMessage();
				Object[] param = record.getParameters();
				
				if (msg != null) {
					// Messages go through MessageFormat even without parameters, so quote
					// characters in plain messages are processed as well.
					if (param == null) param = empty;
					msg = format(msg, param); 
				}
				else msg = "";
				
				final Throwable tr = record.getThrown();
				
				// A thrown exception's stack trace is appended on a new line, so it shares one log
				// entry with the message.
				if (tr != null) msg += "\n" + Log.getStackTraceString(tr); 
				Log.println(level, tag, msg);
			}
		} catch (Exception ex) {
			Log.println(Log.WARN, AndroidLoggingHandler.class.getSimpleName(), ex.toString());
		}
    }}

	private static String format(String msg, Object... params) {
		try {
			msg = MessageFormat.format(msg, 
					params == null ? AndroidLoggingHandler.empty : params);
		} catch (Exception ex) {
			// A malformed pattern falls back to the raw message, and the error is logged only at
			// verbose level.
			Log.println(Log.VERBOSE, AndroidLoggingHandler.class.getSimpleName(), ex.toString());
		}
		return msg;
	}
	
	static public void setup(Level level, String... loggers) {
		synchronized(lock) {
			// After this, INSTANCE is the root logger's only handler. Calling setup twice removes
			// INSTANCE and adds it back, so it is still the only one.
			final Logger rootLogger = LogManager.getLogManager().getLogger("");
			oldHandlers = rootLogger.getHandlers();
	
			for (Handler handler : oldHandlers) {
				rootLogger.removeHandler(handler);
			}
			rootLogger.addHandler(INSTANCE);
	
			// Only the named loggers get the given level; all others keep their own.
			for (String loggerName : loggers) {
				Logger.getLogger(loggerName).setLevel(level);
			}
		}
	}

	/**
	 * Maps levels by upper bounds: FINER and FINE give VERBOSE, CONFIG gives DEBUG, SEVERE gives
	 * ERROR, and anything above SEVERE gives ASSERT.
	 */
	static int getAndroidLevel(Level level) {
		final int ilevel = level.intValue();
		
		return 
			ilevel <= Level.FINE.intValue() ? Log.VERBOSE : 
			ilevel <= Level.CONFIG.intValue() ? Log.DEBUG : 
			ilevel <= Level.INFO.intValue() ? Log.INFO : 
			ilevel <= Level.WARNING.intValue() ? Log.WARN : 
			ilevel <= Level.SEVERE.intValue() ? Log.ERROR : 
			Log.ASSERT ;
	}
	
}
