package com.ralderel.cafedroid.os;

import android.content.Context;

import java.io.File;

/**
 * Where the application keeps its files.
 */
public final class Storage
{
    private Storage()
    {
    }

    /**
     * @return the application's cache directory on external storage, or the internal one when
     *         external storage is not available (getExternalCacheDir gives null then)
     */
    public static File getCacheStorageDir(Context context)
    {
        File dir = context.getExternalCacheDir();
        return (dir != null) ? dir : context.getCacheDir();
    }
}
