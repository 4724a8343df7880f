/*
 * Base for intent builders, holding the Context that subclasses such as SendEmail use to start
 * activities.
 */
package com.ralderel.cafedroid.app;

import android.content.Context;

public abstract class IntentBuilder {

    final Context context;

    public IntentBuilder(Context context) {
        super();
        this.context = context;
    }
}
