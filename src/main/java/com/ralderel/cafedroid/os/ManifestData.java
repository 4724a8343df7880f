package com.ralderel.cafedroid.os;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ralderel.cafecore.util.var.Variables;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's manifest data as ${...} variables: ${package}, ${version.name},
 * ${version.code}, ${label}, and the system's ${android.release}, ${android.sdk},
 * ${device.manufacturer} and ${device.model}.
 */
public class ManifestData
{
    private static final String TAG = ManifestData.class.getSimpleName();

    /** Keys are whole tokens ("${package}"), as Variables.formatVariables looks them up. */
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public ManifestData(Context context)
    {
        final PackageManager pm = context.getPackageManager();
        final String packageName = getPackageName(context);

        put("package", packageName);
        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            put("version.name", info.versionName);
            put("version.code", info.versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Unknown version variables stay as they are in the formatted text.
            Log.e(TAG, "ManifestData", ex);
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        put("label", appInfo.loadLabel(pm));
        put("android.release", Build.VERSION.RELEASE);
        put("android.sdk", Build.VERSION.SDK_INT);
        put("device.manufacturer", Build.MANUFACTURER);
        put("device.model", Build.MODEL);
    }

    private void put(String name, Object value)
    {
        variables.put("${" + name + "}", value);
    }

    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    /**
     * @return fmt with every known ${...} variable replaced by its value; unknown ones are kept
     */
    public String format(String fmt)
    {
        return Variables.formatVariables(fmt, Variables.getVariables(fmt), variables);
    }
}
