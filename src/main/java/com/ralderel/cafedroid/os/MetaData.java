package com.ralderel.cafedroid.os;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The application's manifest meta-data (the application element's meta-data entries).
 */
public final class MetaData
{
    private static final String TAG = MetaData.class.getSimpleName();

    private MetaData()
    {
    }

    /**
     * @return the meta-data bundle, or null when the application declares none or its info
     *         cannot be read
     */
    public static Bundle getBundle(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Callers treat null as "no meta-data" and fall back to their defaults.
            Log.e(TAG, "getBundle", ex);
            return null;
        }
    }
}
