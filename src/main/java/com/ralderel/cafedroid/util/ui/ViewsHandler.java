/*
 * Holds a Handler in a package-visible final field.
 */
package com.ralderel.cafedroid.util.ui;

import android.os.Handler;

public class ViewsHandler
{
    final Handler handler;

    public ViewsHandler(Handler handler)
    {
        this.handler = handler;
    }
}
