package com.ralderel.cafedroid.os;

import android.os.Build;

/**
 * The running Android version, read as {@code AndroidVersion.os.SDK}.
 */
public final class AndroidVersion
{
    /** The version of the system this process runs on. */
    public static final AndroidVersion os = new AndroidVersion(Build.VERSION.SDK_INT);

    /** The SDK (API) level. */
    public final int SDK;

    private AndroidVersion(int sdk)
    {
        this.SDK = sdk;
    }
}
