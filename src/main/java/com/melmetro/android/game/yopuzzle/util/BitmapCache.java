/*
 * An LRU cache of bitmaps measured in bytes, so its limit counts pixel memory rather than entries.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thread-safe bitmap cache by key, holding up to an eighth of the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache() {
        // Because sizeOf returns bytes, the limit is in bytes too. For example, a 256 MB heap
        // allows 32 MB of bitmaps before the least recently used ones are evicted.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public void clear() {
        evictAll();
    }
}
