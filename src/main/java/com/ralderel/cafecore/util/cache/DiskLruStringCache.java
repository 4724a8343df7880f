package com.ralderel.cafecore.util.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * String values kept on disk under string keys, least recently used dropped first, through
 * DiskLruCache. Keys must match DiskLruCache's [a-z0-9_-]{1,120}.
 */
public class DiskLruStringCache
{
    private static final String TAG = DiskLruStringCache.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TAG);

    private final DiskLruCache cache;

    /**
     * @param maxSize bytes the cache may take on disk
     */
    public DiskLruStringCache(File dir, int appVersion, int maxSize) throws IOException
    {
        this.cache = DiskLruCache.open(dir, appVersion, 1, maxSize);
    }

    /**
     * @return the value kept for key, or null when none is (or the disk fails: a cache miss)
     */
    public String get(String key)
    {
        try
        {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null)
            {
                return null;
            }
            try
            {
                return snapshot.getString(0);
            }
            finally
            {
                snapshot.close();
            }
        }
        catch (IOException ex)
        {
            logger.log(Level.WARNING, "get " + key, ex);
            return null;
        }
    }

    /**
     * Keeps value under key. When another thread is writing the same key, that write wins and
     * this one is dropped; a disk failure drops it too (it is only a cache).
     */
    public void put(String key, String value)
    {
        DiskLruCache.Editor editor = null;
        try
        {
            editor = cache.edit(key);
            if (editor == null)
            {
                return;
            }
            editor.set(0, value);
            editor.commit();
        }
        catch (IOException ex)
        {
            logger.log(Level.WARNING, "put " + key, ex);
            if (editor != null)
            {
                editor.abortUnlessCommitted();
            }
        }
    }
}
