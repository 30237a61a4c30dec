/*
 * A lazily created singleton wraps an LruCache whose budget and entry sizes are both in KB, so
 * once the total passes an eighth of the maximum heap the least recently used bitmaps are dropped;
 * e.g. a 256 MB heap gives 32768 KB, and a 1920x1080 ARGB_8888 bitmap weighs 8100 KB, so four fit.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app-wide in-memory bitmap cache, keyed by the image's local path. Thread-safe.
 */
public class ImageMemoryCache {

    private static ImageMemoryCache sInstance;
    private final LruCache<String, Bitmap> mCache;

    private ImageMemoryCache() {
        // An eighth of the heap, counted in KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // At least 1, so bitmaps under 1 KB still count against the budget.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageMemoryCache get() {
        if (sInstance == null) {
            sInstance = new ImageMemoryCache();
        }
        return sInstance;
    }

    public void addBitmapToMemory(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemory(String key) {
        return key == null ? null : mCache.get(key);
    }

    public void removeBitmapFromMemory(String key) {
        if (key != null) {
            mCache.remove(key);
        }
    }
}
