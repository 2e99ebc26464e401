/*
 * Loads image files into textures on the caller's thread, which must have a current GL context,
 * decoding into bitmaps reused through BitmapAllocationCache; long operations run inline. start()
 * fixes the max texture size, querying GL when given 0, and stop() clears the cache; after stop(),
 * start() can set a new size.
 */
package com.calralio.graava.channels.gles.context;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;

import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.BitmapAllocationCache;
import com.calralio.graava.channels.gles.utils.BitmapLoader;

import java.io.File;

public class SyncGlContext extends GlContext {

    private int maxTextureSize = 0;

    private BitmapAllocationCache bitmapAllocationCache = new BitmapAllocationCache();

    private boolean started = false;

    public void start(int preferedMaxTextureSize) {
        if (!started) {
            started = true;
            maxTextureSize = preferedMaxTextureSize;
            // GL is queried only when preferedMaxTextureSize is 0; any nonzero value is used as
            // given.
            initTextureParams();
        }
    }

    private void initTextureParams() {
        if (maxTextureSize == 0) {
            int[] tmp = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tmp, 0);
            maxTextureSize = tmp[0];
        }
    }

    public void stop() {
        if (started) {
            started = false;
            bitmapAllocationCache.clear();
        }
    }

    @Override
    public void executeLongOperation(Runnable action) {
        action.run();
    }

    @Override
    public void loadImageFileToTexture(File imageFile, Texture texture, ImageInfo resultImageInfo) {
        Point realSizeOfBitmap = BitmapLoader.loadBitmapSize(imageFile);
        int sampleSize = BitmapLoader.calculateSampleSize(realSizeOfBitmap, maxTextureSize);
        // Integer division gives the decode size: 4001x3000 at sample size 2 becomes 2000x1500.
        Point sizeOfBitmap = new Point(realSizeOfBitmap.x / sampleSize, realSizeOfBitmap.y / sampleSize);

        Bitmap bitmapForReuse = bitmapAllocationCache.getOrAllocateCache(sizeOfBitmap);

        Bitmap loaded = BitmapLoader.loadBitmap(imageFile, sampleSize, bitmapForReuse);
        boolean needReturn = false;

        // A null result from decoding into the cached bitmap falls back to a fresh bitmap capped
        // at maxTextureSize, recycled once uploaded.
        if (loaded == null) {
            loaded = BitmapLoader.loadBitmap(imageFile, maxTextureSize);
            needReturn = true;
        }

        texture.loadBitmap(loaded);

        resultImageInfo.width = loaded.getWidth();
        resultImageInfo.height = loaded.getHeight();
        // The computed sample size is reported even when the fallback decode was used.
        resultImageInfo.sampleSize = sampleSize;

        if (needReturn) {
            loaded.recycle();
        }

        // The cached bitmap goes back to the cache after the upload, whether or not the decode
        // used it.
        bitmapAllocationCache.returnCache(sizeOfBitmap, bitmapForReuse);

    }
}
