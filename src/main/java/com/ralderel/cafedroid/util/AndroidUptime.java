package com.ralderel.cafedroid.util;

import android.content.SharedPreferences;

import com.ralderel.cafecore.util.Uptime;

/**
 * Uptime whose saved base comes from shared preferences: it reads the base of the process that
 * saved the values under key, then stores this process's base there for the values it saves.
 */
public class AndroidUptime extends Uptime
{
    public AndroidUptime(SharedPreferences sp, String key)
    {
        super(sp.getLong(key, 0));
        sp.edit().putLong(key, getBaseMillis()).commit();
    }
}
