package com.ralderel.cafedroid.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ralderel.cafedroid.web.WebAlertDialog;

/**
 * Shows the changelog page once on the first run and once after each update of the app.
 */
public class ShowChangeLog
{
    private static final String TAG = ShowChangeLog.class.getSimpleName();
    private static final String PREFERENCES = "com.ralderel.cafedroid.ShowChangeLog";
    private static final String KEY_VERSION_CODE = "versionCode";

    private final SharedPreferences sp;
    private final int versionCode;

    private ShowChangeLog(Context context)
    {
        this.sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try
        {
            this.versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // The app's own package is always installed.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The state lives in SharedPreferences, so a new object each call sees the same state as a
     * kept one would, without holding on to a context.
     */
    public static ShowChangeLog getInstance(Context context)
    {
        return new ShowChangeLog(context.getApplicationContext());
    }

    /**
     * True on the first run (no version stored) and after the versionCode changed.
     */
    public boolean isUpdate()
    {
        return sp.getInt(KEY_VERSION_CODE, -1) != versionCode;
    }

    public void show(Activity activity, String url, int titleId, int iconId)
    {
        WebAlertDialog.create(activity, activity.getString(titleId), null, url, iconId, null).show();
        sp.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }
}
