/*
 * Resolves a screen name to an avatar URL, caches the name-to-URL pairs on disk, and hands the URL
 * to the shared ImageLoader to fill an ImageView. Each request goes into a concurrent queue and
 * also submits the same drain loop to a thread pool sized to the processor count. Several workers
 * may therefore empty the queue at once, and a worker that finds it empty simply ends. Subclasses
 * supply the URL lookup that runs on a cache miss.
 */
package com.welmeria.retweet.cache;

import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.ralderel.cafecore.util.cache.DiskLruStringCache;
import com.ralderel.cafedroid.util.ui.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads avatar images for screen names, caching the avatar URLs on disk.
 */
public abstract class AvatarLoader 
{
    private static final String TAG=ImageLoader.class.getSimpleName();
    
    private final ImageLoader imageLoader;
    
    private final DiskLruStringCache avatarUrlCache;
    private final int defaultAvatarResource;
    
    private final ExecutorService executor=Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors());
    
    private final ConcurrentLinkedQueue<AvatarItem> queue=new ConcurrentLinkedQueue<AvatarItem>();
    
    public AvatarLoader(ImageLoader imageLoader, File cacheDir, int defaultAvatarResource, int cacheSize) throws IOException
    {
        this.defaultAvatarResource=defaultAvatarResource;
        this.imageLoader=imageLoader;
        this.avatarUrlCache=new DiskLruStringCache(
            new File(cacheDir,"avatar"), 1, cacheSize);
    }
    
    public void loadAvatar(ImageView view, String screenName, int w, int h, boolean grow)
    {
        // The grow flag travels as flags 1 or 0 and is passed to ImageLoader as flags, while the
        // loop always passes false as ImageLoader's own grow argument.
        queue.add(new AvatarItem(view,screenName,w,h,(grow)?1:0));
        executor.execute(avatarLoop);
    }

    public void loadAvatar(ImageView view, String screenName, int w, int h)
    {
        this.loadAvatar(view, screenName, w, h, false);
    }
    
    /**
     * Loads a known URL directly, bypassing both the queue and the URL cache.
     */
    public void loadUrl(ImageView view, URL url, int w, int h, boolean grow)
    {
        imageLoader.loadUrl(view, url, w, h, grow);
    }
    
    public void setHandler(Handler uiHandler)
    {
        imageLoader.setHandler(uiHandler);
    }
    
    private final Runnable avatarLoop=new Runnable()
    {
        @Override
        public void run()
        {
            for(;;)
            {
                final AvatarItem item=queue.poll();
                if (item==null)
                {
                    break;
                }
                
                ImageView view=item.view.get();
                // The cache key is lowercased so names that differ only in case share one entry,
                // while the subclass lookup still receives the name as given.
                final String screenName=item.screenName.toLowerCase();
                
                String avatarUrl=avatarUrlCache.get(screenName);
                if (avatarUrl==null)
                {
                    avatarUrl=getAvatarUrl(item.screenName);
                    // A null lookup skips the item without caching anything, so a later request
                    // for the same name tries the lookup again.
                    if (avatarUrl==null)
                    {
                        continue;
                    }
                    avatarUrlCache.put(screenName, avatarUrl);
                }
                
                try
                {
                    URL url=new URL(avatarUrl);
                    imageLoader.loadUrl(view, url, item.width, item.height, false, item.flags,
                        defaultAvatarResource);
                }
                catch(MalformedURLException ex)
                {
                    Log.e(TAG, "avatarLoop", ex);
                }
            }
        }
    };

    protected abstract String getAvatarUrl(String screenName);
    
    private static class AvatarItem
    {
        /**
         * Held weakly so a queued request does not keep a discarded view alive; get may return
         * null by the time the item is processed.
         */
        final WeakReference<ImageView> view;
        final String screenName;
        final int width;
        final int height;
        final int flags;
        
        public AvatarItem(ImageView view, String screenName, int width, int height, int flags)
        {
            this.view=new WeakReference<ImageView>(view);
            this.screenName=screenName;
            this.width=width;
            this.height=height;
            this.flags=flags;
        }
    }
}
