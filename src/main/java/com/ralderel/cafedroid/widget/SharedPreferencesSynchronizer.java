/*
 * Extends AsyncSharedPreferences with a string-keyed map of listeners. Calling load() tells each
 * listener to load, passing an apply flag through to it.
 */
package com.ralderel.cafedroid.widget;

import android.content.SharedPreferences;

import com.ralderel.cafedroid.preference.AsyncSharedPreferences;

import java.util.HashMap;
import java.util.Set;

public class SharedPreferencesSynchronizer
        extends AsyncSharedPreferences
{

    public SharedPreferencesSynchronizer(SharedPreferences preferences, int maxWaitingForCommitIntervalMillis)
    {
        super(preferences, maxWaitingForCommitIntervalMillis);
    }

    static abstract class OnValueChangedListener
    {
        public abstract void load(boolean apply);
    }

    final HashMap<String, OnValueChangedListener> listeners = new HashMap<String, OnValueChangedListener>();

    public void load()
    {
        // With no argument, load passes apply as false.
        load(false);
    }

    public void load(boolean apply)
    {
        // Listeners are called in HashMap iteration order, not in the order they were added.
        for (OnValueChangedListener item : listeners.values())
        {
            item.load(apply);
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        return null;
    }
}
