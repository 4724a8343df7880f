/*
 * Recognises a mail-sending intent. It returns true only when the action is SEND, SENDTO or
 * SEND_MULTIPLE and the data string starts with mailto: in any letter case; a null intent, action
 * or data gives false.
 */
package com.ralderel.cafedroid.content;

import android.content.Intent;

public class Intents {
	static public boolean isMailTo(Intent intent) {
		boolean result = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			final String data = intent.getDataString();

			result = action != null 
					&& data != null && data.toLowerCase().startsWith("mailto:")
					&& (Intent.ACTION_SEND.equals(action)
						|| Intent.ACTION_SENDTO.equals(action)
						||Intent.ACTION_SEND_MULTIPLE.equals(action));
		}
		
		return result;
	}
}
