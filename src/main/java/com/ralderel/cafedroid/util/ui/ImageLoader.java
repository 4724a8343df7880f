package com.ralderel.cafedroid.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafedroid.net.AndroidConnectivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews: the bytes are cached on disk, the decoded bitmaps in
 * memory, and downloads happen on an executor only while the connectivity mode allows them.
 */
public class ImageLoader
{
    private static final String TAG = ImageLoader.class.getSimpleName();
    private final boolean debug = Debug.isDebuggable();
    /** loadUrl flag: scale small images up to the size asked. */
    private static final int GROW = 1;

    private final int loadingResource;
    private final boolean showLoading;
    private final int timeoutMillis;
    private final DiskLruCache diskCache;
    private final LruCache<String, Bitmap> memoryCache;
    private final AndroidConnectivity connectivity;
    private final ExecutorService executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors());
    /** The last request of each view, so a late load does not overwrite a recycled row. */
    private final Map<ImageView, String> requests =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private volatile Handler handler = new Handler(Looper.getMainLooper());

    /** @param showLoading whether the view shows loadingResource while its image loads */
    public ImageLoader(Context context, File cacheDir, int loadingResource, boolean showLoading,
            int diskCacheBytes, int memoryCacheBytes, int timeoutMillis) throws IOException
    {
        this.loadingResource = loadingResource;
        this.showLoading = showLoading;
        this.timeoutMillis = timeoutMillis;
        this.diskCache = DiskLruCache.open(cacheDir, 1, 1, diskCacheBytes);
        this.memoryCache = new LruCache<String, Bitmap>(memoryCacheBytes)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return value.getByteCount();
            }
        };
        this.connectivity = new AndroidConnectivity(context);
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void setConnectivityMode(Connectivity.Mode mode)
    {
        connectivity.setMode(mode);
    }

    public void loadUrl(ImageView view, URL url, int w, int h, boolean grow)
    {
        loadUrl(view, url, w, h, grow, 0, loadingResource);
    }

    /** A null view only fills the disk cache. On failure the view shows defaultResource. */
    public void loadUrl(final ImageView view, final URL url, final int w, final int h, boolean grow,
            int flags, final int defaultResource)
    {
        final String key = hash(url.toString());
        final boolean scaleUp = grow || (flags & GROW) == GROW;
        final String memoryKey = key + "_" + w + "x" + h + (scaleUp ? "g" : "");
        if (view != null)
        {
            requests.put(view, memoryKey);
            final Bitmap cached = memoryCache.get(memoryKey);
            if (cached != null)
            {
                post(view, memoryKey, cached, 0);
                return;
            }
            if (showLoading) post(view, memoryKey, null, loadingResource);
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = null;
                try
                {
                    final byte[] bytes = getBytes(key, url);
                    // Without a view the bytes are only cached on disk.
                    if (view != null && bytes != null) bitmap = decode(bytes, w, h, scaleUp);
                    if (bitmap != null) memoryCache.put(memoryKey, bitmap);
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "loadUrl " + url, ex);
                }
                if (view != null) post(view, memoryKey, bitmap, defaultResource);
            }
        });
    }

    /** Sets the bitmap, or the resource when it is null, unless the view was asked for another image since. */
    private void post(final ImageView view, final String memoryKey, final Bitmap bitmap, final int resource)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!memoryKey.equals(requests.get(view))) return;
                if (bitmap != null) view.setImageBitmap(bitmap);
                else view.setImageResource(resource);
            }
        });
    }

    /** The bytes from the disk cache, else downloaded and cached; null when offline for this mode. */
    private byte[] getBytes(String key, URL url) throws IOException
    {
        try (DiskLruCache.Snapshot snapshot = diskCache.get(key))
        {
            if (snapshot != null) return read(snapshot.getInputStream(0));
        }
        if (!connectivity.isEnabled())
        {
            if (debug) Log.d(TAG, "no connectivity for " + url);
            return null;
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        final byte[] bytes;
        try
        {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            bytes = read(connection.getInputStream());
        }
        finally
        {
            connection.disconnect();
        }
        // Null while another thread writes the same entry; that one caches it.
        final DiskLruCache.Editor editor = diskCache.edit(key);
        if (editor != null)
        {
            try (OutputStream out = editor.newOutputStream(0))
            {
                out.write(bytes);
            }
            editor.commit();
        }
        return bytes;
    }

    /** Decoded with inSampleSize near the size asked, then fitted to it (up only when scaleUp). */
    private static Bitmap decode(byte[] bytes, int w, int h, boolean scaleUp)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = 1;
        while (w > 0 && h > 0 && options.outWidth / (options.inSampleSize * 2) >= w
                && options.outHeight / (options.inSampleSize * 2) >= h)
        {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null || w <= 0 || h <= 0) return bitmap;
        final float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        if (scale < 1 || (scaleUp && scale > 1))
        {
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private static byte[] read(InputStream stream) throws IOException
    {
        try (InputStream in = stream)
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** DiskLruCache keys allow only [a-z0-9_-], so the URL is hashed. */
    private static String hash(String s)
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Every Java platform has MD5.
            throw new IllegalStateException(ex);
        }
    }
}
