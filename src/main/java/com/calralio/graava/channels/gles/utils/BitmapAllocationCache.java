/*
 * Pools at most one ARGB_8888 bitmap per width and height so decode buffers can be reused.
 * getOrAllocateCache hands out and removes the pooled bitmap for a size or allocates a new one,
 * and returnCache puts a bitmap back for later callers. All methods synchronize on the instance.
 */
package com.calralio.graava.channels.gles.utils;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

public class BitmapAllocationCache {

    private Map<String, Bitmap> bitmaps;

    public BitmapAllocationCache() {
        bitmaps = new HashMap<>();
    }

    public synchronized void clear() {
        for (Bitmap bitmap : bitmaps.values()) bitmap.recycle();
        bitmaps.clear();
    }

    public synchronized Bitmap getOrAllocateCache(Point size) {
        Bitmap bitmap;
        // The key joins width and height with an x, e.g. 640x480, so 640x480 and 480x640 use
        // separate slots.
        String key = size.x + "x" + size.y;
        bitmap = bitmaps.get(key);
        if (bitmap == null)
            bitmap = allocate(size);
        else
            bitmaps.remove(key);
        return bitmap;
    }

    public synchronized void returnCache(Point size, Bitmap bitmap) {
        String key = size.x + "x" + size.y;
        // A filled slot means the pool already holds a bitmap of this size, so the returned one is
        // recycled instead of kept.
        if (bitmaps.containsKey(key)) {
            bitmap.recycle();
        } else {
            bitmaps.put(key, bitmap);
        }
    }

    private synchronized Bitmap allocate(Point size) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            clear();
            System.gc();
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

}
