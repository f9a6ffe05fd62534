/*
 * An in-memory bitmap cache for Volley's ImageLoader, backed by an LRU map whose capacity and
 * entry sizes are both counted in kilobytes.
 */
package com.mitaren.inex.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public ImageCache() {
        this(computeCacheSize());
    }

    private ImageCache(int maxSize) {
        super(maxSize);
    }

    private static int computeCacheSize() {
        // Capacity is one eighth of the heap limit in KB; for example, a 256 MB heap gives 262144
        // KB, so 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        return maxMemory / 8;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer division, so a bitmap under 1 KB counts as 0 against capacity.
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
