/*
 * Shows status records as toasts, posting each one through the given Handler so the Toast is
 * created on that handler's thread.
 */
package com.ralderel.cafedroid.logging;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.ralderel.cafecore.logging.AbstractStatusNotifier;

import java.util.logging.Level;

public class ToastStatusNotifier extends AbstractStatusNotifier {
	private static final String TAG = ToastStatusNotifier.class.getSimpleName();
	final Context context;
	final Handler handler;
	final int shortLevel, longLevel;
	
	public ToastStatusNotifier(Context context, Handler handler, Level shortLevel, Level longLevel) {
		// shortLevel goes to the superclass; longLevel is used only to pick the toast duration.
		super(shortLevel);
		this.context = context;
		this.handler = handler;

		this.shortLevel = shortLevel.intValue();
		this.longLevel = longLevel.intValue();
	}

	@Override protected void log(final Record record) {
		// Records at or above longLevel stay on screen longer; e.g. with INFO and WARNING, a
		// SEVERE record gets LENGTH_LONG and an INFO record gets LENGTH_SHORT.
		final int duration = 
			record.level.intValue() >= longLevel ?
				Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		
		// record and duration are final so the posted Runnable can read them later on the
		// handler's thread.
		handler.post(new Runnable() {
			@Override public void run() {
				Toast.makeText(context, record.message, duration).show();
			}
		});
	}


}
