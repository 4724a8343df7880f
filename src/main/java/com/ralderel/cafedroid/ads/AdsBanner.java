/*
 * Base for banner ads; records its context and the current Ads id revision.
 */
package com.ralderel.cafedroid.ads;

import android.content.Context;

abstract public class AdsBanner extends Ads
{
	protected final Context context;
	
	private volatile int idRevision;
	
	protected AdsBanner(Context context)
	{
		this.context = context;
		this.idRevision = Ads.idRevision;
	}
}
