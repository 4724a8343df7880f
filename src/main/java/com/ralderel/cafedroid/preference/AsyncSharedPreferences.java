/*
 * Wraps another SharedPreferences so that commits return at once while reads still see them. Each
 * Editor gathers its own changes, and commit moves them under the shared lock into the pending
 * overlay, marking a clear with pendingClear. Commit then schedules the single flush task unless
 * one is already queued. Every getter first checks the overlay under the same lock and falls back
 * to the wrapped preferences only when the overlay says nothing about the key. The flush, on the
 * shared daemon thread, writes the whole overlay through one wrapped editor, commits it and
 * empties the overlay, and that is when registered listeners hear the changes.
 */
package com.ralderel.cafedroid.preference;

import android.content.SharedPreferences;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * SharedPreferences over other SharedPreferences whose editor commits return at once: the
 * changes are read back right away from an in-memory overlay and reach the wrapped preferences
 * in one commit at most maxWaitingForCommitIntervalMillis later.
 */
public class AsyncSharedPreferences implements SharedPreferences
{
    /**
     * Also names the flusher thread.
     */
    private static final String TAG = AsyncSharedPreferences.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();

    /** Marks a removed key in the overlay. */
    private static final Object REMOVED = new Object();

    /** One daemon thread writes for every instance; the writes are short and rare. */
    private static final ScheduledExecutorService flusher =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                }
            });

    private final SharedPreferences preferences;
    private final int maxWaitingForCommitIntervalMillis;

    /**
     * Guards pending, pendingClear and flushScheduled, and is taken by every getter, by commit and
     * by flush.
     */
    private final Object lock = new Object();
    /** Committed changes not yet written; only these, so later direct writes to the wrapped preferences show through. */
    private final Map<String, Object> pending = new HashMap<String, Object>();
    /** A committed clear() not yet written: the wrapped values are hidden until then. */
    private boolean pendingClear = false;
    /**
     * True from the commit that schedules flush until flush starts, so that at most one flush task
     * is queued per instance.
     */
    private boolean flushScheduled = false;

    private final Runnable flush = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                // Reset first. A commit waiting on the lock during this run then sees false and
                // schedules a new flush for its changes.
                flushScheduled = false;
                SharedPreferences.Editor editor = preferences.edit();
                // A wrapped editor applies clear before its puts whatever the call order, so
                // values committed after the clear survive it.
                if (pendingClear)
                {
                    editor.clear();
                }
                for (Map.Entry<String, Object> entry : pending.entrySet())
                {
                    put(editor, entry.getKey(), entry.getValue());
                }
                // The wrapped commit runs while the lock is held, so getters and commits on other
                // threads wait for the write.
                boolean ok = editor.commit();
                if (debug) Log.v(TAG, "flush " + pending.size() + " ok=" + ok);
                // Emptied only after the commit, so readers never see a gap between the overlay
                // and the wrapped values.
                pending.clear();
                pendingClear = false;
            }
        }
    };

    /**
     * maxWaitingForCommitIntervalMillis is counted from the first commit after a flush. With 500,
     * commits at 0 ms and 300 ms reach the wrapped preferences together in one write at about 500
     * ms.
     */
    public AsyncSharedPreferences(SharedPreferences preferences, int maxWaitingForCommitIntervalMillis)
    {
        this.preferences = preferences;
        this.maxWaitingForCommitIntervalMillis = maxWaitingForCommitIntervalMillis;
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value)
    {
        // REMOVED is compared by identity. Only Editor fills pending, so any value that is none of
        // the boxed types is a String set.
        if (value == REMOVED) editor.remove(key);
        else if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putStringSet(key, (Set<String>) value);
    }

    /**
     * @return the overlay's value of key (REMOVED when it is removed or cleared), or null when
     *         the wrapped preferences hold the answer. Call under lock.
     */
    private Object overlay(String key)
    {
        // change stores REMOVED instead of null, so a null here only means the key has no pending
        // change.
        Object value = pending.get(key);
        // After a pending clear, a key with no later change reads as removed, hiding the wrapped
        // value that flush will erase.
        if (value == null && pendingClear) value = REMOVED;
        return value;
    }

    @Override
    public Map<String, ?> getAll()
    {
        synchronized (lock)
        {
            // A new map, so changes the caller makes to it touch neither the overlay nor the
            // wrapped preferences.
            Map<String, Object> all = new HashMap<String, Object>();
            // Wrapped values are skipped when a clear is pending.
            if (!pendingClear) all.putAll(preferences.getAll());
            for (Map.Entry<String, Object> entry : pending.entrySet())
            {
                if (entry.getValue() == REMOVED) all.remove(entry.getKey());
                else all.put(entry.getKey(), entry.getValue());
            }
            return all;
        }
    }

    @Override
    public String getString(String key, String defValue)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getString(key, defValue);
            // The cast throws ClassCastException when the key was committed with another type.
            return (value == REMOVED) ? defValue : (String) value;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getStringSet(key, defValues);
            return (value == REMOVED) ? defValues : (Set<String>) value;
        }
    }

    @Override
    public int getInt(String key, int defValue)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getInt(key, defValue);
            return (value == REMOVED) ? defValue : (Integer) value;
        }
    }

    @Override
    public long getLong(String key, long defValue)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getLong(key, defValue);
            return (value == REMOVED) ? defValue : (Long) value;
        }
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getFloat(key, defValue);
            return (value == REMOVED) ? defValue : (Float) value;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.getBoolean(key, defValue);
            return (value == REMOVED) ? defValue : (Boolean) value;
        }
    }

    @Override
    public boolean contains(String key)
    {
        synchronized (lock)
        {
            Object value = overlay(key);
            if (value == null) return preferences.contains(key);
            return value != REMOVED;
        }
    }

    @Override
    public SharedPreferences.Editor edit()
    {
        // Each call returns a separate Editor, so changes made on one editor stay invisible to
        // others until it commits.
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Listeners hear the changes when they reach the wrapped preferences.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Collects its changes and moves them into the overlay on commit or apply, clear first,
     * as SharedPreferences.Editor does.
     */
    private class Editor implements SharedPreferences.Editor
    {
        /**
         * The last change per key wins, and removals are held as REMOVED.
         */
        private final Map<String, Object> changes = new HashMap<String, Object>();
        private boolean clear = false;

        private SharedPreferences.Editor change(String key, Object value)
        {
            // Guards only this editor's state. commit takes this monitor before lock, and flush
            // takes only lock, so the two locks are always taken in the same order.
            synchronized (this)
            {
                // A null value removes the key, as in SharedPreferences.Editor.
                changes.put(key, (value == null) ? REMOVED : value);
                return this;
            }
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value)
        {
            return change(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values)
        {
            // A copy, so later changes to the caller's set do not leak in.
            return change(key, (values == null) ? null : new HashSet<String>(values));
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value)
        {
            return change(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value)
        {
            return change(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value)
        {
            return change(key, value);
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value)
        {
            return change(key, value);
        }

        @Override
        public SharedPreferences.Editor remove(String key)
        {
            return change(key, REMOVED);
        }

        @Override
        public SharedPreferences.Editor clear()
        {
            synchronized (this)
            {
                // Only a flag. commit applies it before this editor's changes, so keys put on the
                // same editor survive the clear.
                clear = true;
                return this;
            }
        }

        @Override
        public boolean commit()
        {
            synchronized (this)
            {
                synchronized (lock)
                {
                    // With wrapped {a=1, b=2}, clear().putInt("b", 3).commit() leaves pending
                    // {b=3} and pendingClear set. getInt("a", 0) then gives 0 and getInt("b", 0)
                    // gives 3 until flush writes exactly that.
                    if (clear)
                    {
                        pending.clear();
                        pendingClear = true;
                    }
                    pending.putAll(changes);
                    if (!flushScheduled)
                    {
                        // One write for everything committed until it runs.
                        flushScheduled = true;
                        // Later commits never push this back, so the wait is bounded by the
                        // interval plus the time until the flusher thread is free.
                        flusher.schedule(flush, maxWaitingForCommitIntervalMillis, TimeUnit.MILLISECONDS);
                    }
                }
                // Reset so that the editor can be reused for a new batch.
                changes.clear();
                clear = false;
                // Returns true before anything is written, and the flush's result is only logged.
                return true;
            }
        }

        @Override
        public void apply()
        {
            // commit already returns without writing, so apply needs nothing else.
            commit();
        }
    }
}
