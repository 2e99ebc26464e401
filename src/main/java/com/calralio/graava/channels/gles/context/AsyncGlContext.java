/*
 * Runs GL work on a background thread whose EGL context is created sharing the context current
 * when this object was constructed, and loads image files into textures there. start() fixes the
 * max texture size and starts a Looper thread that builds an EglCore and a 1x1 offscreen surface.
 * executeLongOperation() posts work to that thread, first waiting until its handler exists, and
 * loadImageFileToTexture() may only be called from such posted work. stop() drops pending work,
 * quits the looper and clears the bitmap cache.
 */
package com.calralio.graava.channels.gles.context;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.BitmapAllocationCache;
import com.calralio.graava.channels.gles.utils.BitmapLoader;

import java.io.File;

public class AsyncGlContext extends GlContext {

    private int maxTextureSize = 0;
    /**
     * Read from the constructing thread, so the object must be built where the GL context to share
     * with is current.
     */
    private EGLContext sharedEglContext;

    private EglCore eglCore;
    private OffscreenSurface offscreenSurface;

    private BitmapAllocationCache bitmapAllocationCache = new BitmapAllocationCache();

    private Handler handler;
    /** The background thread's looper; unlike the handler, stop() leaves it for a running operation. */
    private Looper looper;
    private Thread thread;
    private Runnable looperWrapper = new Runnable() {
        @Override
        public void run() {
            // The handler is published and waiters woken before the EGL setup, so early posts
            // simply queue until loop() starts after makeCurrent.
            Looper.prepare();
            looper = Looper.myLooper();
            handler = new Handler();
            synchronized (handlerLock) {
                handlerLock.notifyAll();
            }
            eglCore = new EglCore(sharedEglContext, 2);
            offscreenSurface = new OffscreenSurface(eglCore, 1, 1);
            // Making the 1x1 surface current gives this thread a GL context for every posted
            // operation.
            offscreenSurface.makeCurrent();
            try {
                Looper.loop();
            } finally {
                offscreenSurface.release();
                eglCore.release();
            }
        }
    };

    private boolean started = false;

    private final Object handlerLock = new Object();

    public AsyncGlContext() {
        sharedEglContext = EGL14.eglGetCurrentContext();
    }

    public void start(int preferedMaxTextureSize) {
        if (!started) {
            started = true;
            maxTextureSize = preferedMaxTextureSize;
            // With preferedMaxTextureSize 0 the limit is queried from GL on the calling thread,
            // which then needs a current context.
            initTextureParams();
            if (thread == null) {
                thread = new Thread(looperWrapper, "Background gl thread");
                thread.start();
            }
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
            if (handler != null) {
                // Queued posts are dropped; quitSafely lets the message already running finish
                // before the loop ends.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quitSafely();
                thread = null;
                handler = null;
            }
            bitmapAllocationCache.clear();
        }
    }

    private void waitForHandler() {
        try {
            if (handler == null) {
                synchronized (handlerLock) {
                    if (handler == null) {
                        // Blocks until looperWrapper publishes the handler; an interrupt ends the
                        // wait silently.
                        handlerLock.wait();
                    }
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    public void executeLongOperation(Runnable action) {
        // Calls made while not started are dropped without running.
        if (started) {
            waitForHandler();
            handler.post(action);
        }
    }

    @Override
    public void loadImageFileToTexture(File imageFile, Texture texture, ImageInfo resultImageInfo) {
        // Throws unless called on the background looper thread, i.e. from work passed to
        // executeLongOperation().
        if (looper == null || Looper.myLooper() != looper) {
            throw new IllegalStateException("Can use only in AsyncGlContext long operation");
        }

        Point realSizeOfBitmap = BitmapLoader.loadBitmapSize(imageFile);
        int sampleSize = BitmapLoader.calculateSampleSize(realSizeOfBitmap, maxTextureSize);
        // E.g. a 4000x3000 image with sample size 2 decodes into a 2000x1500 bitmap taken from the
        // cache.
        Point sizeOfBitmap = new Point(realSizeOfBitmap.x / sampleSize, realSizeOfBitmap.y / sampleSize);

        Bitmap bitmapForReuse = bitmapAllocationCache.getOrAllocateCache(sizeOfBitmap);

        Bitmap loaded = BitmapLoader.loadBitmap(imageFile, sampleSize, bitmapForReuse);
        boolean needReturn = false;

        // If decoding into the reused bitmap yields null, a fresh bitmap capped at maxTextureSize
        // is decoded and recycled after upload, since the cache does not hold it.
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

        // The cached bitmap is returned in both cases, after the upload.
        bitmapAllocationCache.returnCache(sizeOfBitmap, bitmapForReuse);
    }
}
