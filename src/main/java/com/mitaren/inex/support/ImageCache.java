package com.mitaren.inex.support;

import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.a.a.a.h;

public class ImageCache extends g<String, Bitmap> implements h.b {
    public ImageCache() {
        this(computeCacheSize());
    }

    private ImageCache(int maxSize) {
        super(maxSize);
    }

    /**
     * The limit is in KiB, one eighth of the max heap. For example, 256 MiB gives 262144 / 8 =
     * 32768.
     */
    private static int computeCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        return maxMemory / 8;
    }

    @Override
    public Bitmap a(String key) {
        return a((Object) key);
    }

    @Override
    public void a(String key, Bitmap bitmap) {
        a((Object) key, (Object) bitmap);
    }

    /**
     * KiB, matching that limit. 1600-byte rows times 400 rows gives 625. Bitmaps under 1 KiB count
     * as 0.
     */
    @Override
    protected int b(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
