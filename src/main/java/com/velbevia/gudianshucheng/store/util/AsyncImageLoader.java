/*
 * Fetches images by a path relative to PIC_BASE_PATH on background threads and caches them in a
 * static map shared through the single instance. loadDrawable returns a cached drawable at once;
 * otherwise it returns null, downloads on a new thread, and later hands the result, or null on
 * failure, to the ImageCallback on the calling thread.
 */
package com.velbevia.gudianshucheng.store.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {

    /**
     * Keys are the relative image paths; soft references let the garbage collector drop images
     * under memory pressure, so a present key can still yield a null drawable and trigger a new
     * fetch.
     */
    private static Map<String, SoftReference<Drawable>> imageCache = null;
    private static AsyncImageLoader asyncImageLoader = null;
    
    private AsyncImageLoader() {
        if (imageCache == null) {
            // Loading threads write the cache while the UI thread reads it.
            imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
        }
    }
    
    public static AsyncImageLoader getInstance() {
        if (asyncImageLoader == null) {
            asyncImageLoader = new AsyncImageLoader();
        }
        return asyncImageLoader;
    }
    
    public Drawable loadDrawable(final String imageUrl,
            final ImageCallback imageCallback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }
        // Handler() binds to the calling thread's Looper, so loadDrawable must be called from a
        // thread that has one, and the callback runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };
        // Each uncached call starts its own thread, so two calls for the same path made before
        // either finishes both download it.
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(imageUrl);
                // A failed load is not cached, so the next call retries; the callback still
                // receives null.
                if (drawable != null) {
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                }
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();
        return null;
    }
    
    private Drawable loadImageFromUrl(String url) {
    	// For the path "covers/1.jpg" the request goes to PIC_BASE_PATH followed by
    	// "covers/1.jpg".
    	String absoluteUrlStr = ConstantGDSC.PIC_BASE_PATH + url;
        InputStream inputStream = null;
		try {
			inputStream = NetUtil.downloadUrl(absoluteUrlStr, null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        try {
        	return Drawable.createFromStream(inputStream, "src");
        } finally {
        	try {
        		inputStream.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }
}
